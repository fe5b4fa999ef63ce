// Plain stand-in of firebase-ml-vision's FirebaseVisionFace (not served): a face as the stand-in face
// model (FaceDetectionModel) reports it. It holds no landmarks, so getLandmark answers null.
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public class FirebaseVisionFace {
	public static final int INVALID_ID = -1;
	public static final float UNCOMPUTED_PROBABILITY = -1.0f;
	private final Rect boundingBox;
	private final float headEulerAngleY;
	private final float headEulerAngleZ;
	private final float smilingProbability;
	private final float leftEyeOpenProbability;
	private final float rightEyeOpenProbability;
	private final int trackingId;

	public FirebaseVisionFace(Rect boundingBox, float headEulerAngleY, float headEulerAngleZ, float smilingProbability,
			float leftEyeOpenProbability, float rightEyeOpenProbability, int trackingId) {
		this.boundingBox = boundingBox;
		this.headEulerAngleY = headEulerAngleY;
		this.headEulerAngleZ = headEulerAngleZ;
		this.smilingProbability = smilingProbability;
		this.leftEyeOpenProbability = leftEyeOpenProbability;
		this.rightEyeOpenProbability = rightEyeOpenProbability;
		this.trackingId = trackingId;
	}

	public Rect getBoundingBox() {
		return this.boundingBox;
	}

	public float getHeadEulerAngleY() {
		return this.headEulerAngleY;
	}

	public float getHeadEulerAngleZ() {
		return this.headEulerAngleZ;
	}

	public FirebaseVisionFaceLandmark getLandmark(int landmarkType) {
		// landmarkType is ignored, while firebase-ml-vision returns the detected landmark of that
		// type and gives null only when it was not found.
		return null;
	}

	public float getSmilingProbability() {
		return this.smilingProbability;
	}

	public float getLeftEyeOpenProbability() {
		return this.leftEyeOpenProbability;
	}

	public float getRightEyeOpenProbability() {
		return this.rightEyeOpenProbability;
	}

	public int getTrackingId() {
		return this.trackingId;
	}
}
