package com.google.firebase.ml.vision.face;

/**
 * Pairs a landmark type with its position; the type constants skip 2 and 8.
 */
public class FirebaseVisionFaceLandmark {
	public static final int BOTTOM_MOUTH = 0;
	public static final int LEFT_CHEEK = 1;
	public static final int LEFT_EAR = 3;
	public static final int LEFT_EYE = 4;
	public static final int LEFT_MOUTH = 5;
	public static final int NOSE_BASE = 6;
	public static final int RIGHT_CHEEK = 7;
	public static final int RIGHT_EAR = 9;
	public static final int RIGHT_EYE = 10;
	public static final int RIGHT_MOUTH = 11;
	private final com.google.firebase.ml.vision.common.FirebaseVisionPoint b;
	private final int a;

	/**
	 * Stores the type without checking it against the constants above.
	 */
	FirebaseVisionFaceLandmark(int type, com.google.firebase.ml.vision.common.FirebaseVisionPoint position) {
		this.a = type;
		this.b = position;
	}

	public int getFaceLandmarkType() {
		return this.a;
	}

	public com.google.firebase.ml.vision.common.FirebaseVisionPoint getPosition() {
		return this.b;
	}
}
