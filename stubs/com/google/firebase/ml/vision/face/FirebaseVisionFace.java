// Plain stand-in of firebase-ml-vision's FirebaseVisionFace (not served): a face as the stand-in face
// model (d.e.b.b.f.m.t7) reports it. It holds no landmarks, so getLandmark answers null.
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public class FirebaseVisionFace {
	public static final int INVALID_ID = -1;
	public static final float UNCOMPUTED_PROBABILITY = -1.0f;
	private final Rect a;
	private final float b;
	private final float c;
	private final float d;
	private final float e;
	private final float f;
	private final int g;

	public FirebaseVisionFace(Rect boundingBox, float headEulerAngleY, float headEulerAngleZ, float smilingProbability,
			float leftEyeOpenProbability, float rightEyeOpenProbability, int trackingId) {
		this.a = boundingBox;
		this.b = headEulerAngleY;
		this.c = headEulerAngleZ;
		this.d = smilingProbability;
		this.e = leftEyeOpenProbability;
		this.f = rightEyeOpenProbability;
		this.g = trackingId;
	}

	public Rect getBoundingBox() {
		return this.a;
	}

	public float getHeadEulerAngleY() {
		return this.b;
	}

	public float getHeadEulerAngleZ() {
		return this.c;
	}

	public FirebaseVisionFaceLandmark getLandmark(int landmarkType) {
		return null;
	}

	public float getSmilingProbability() {
		return this.d;
	}

	public float getLeftEyeOpenProbability() {
		return this.e;
	}

	public float getRightEyeOpenProbability() {
		return this.f;
	}

	public int getTrackingId() {
		return this.g;
	}
}
