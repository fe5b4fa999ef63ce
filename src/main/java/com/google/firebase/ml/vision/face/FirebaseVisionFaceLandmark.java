/*
 * Pairs a landmark type code with its FirebaseVisionPoint position in two final fields. The
 * package-private constructor means only code in the face package creates them.
 * getFaceLandmarkType returns the stored code unchanged, for comparison with the constants here.
 */
package com.google.firebase.ml.vision.face;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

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
	private final FirebaseVisionPoint position;
	private final int type;

	FirebaseVisionFaceLandmark(int type, FirebaseVisionPoint position) {
		this.type = type;
		this.position = position;
	}

	public int getFaceLandmarkType() {
		return this.type;
	}

	public FirebaseVisionPoint getPosition() {
		return this.position;
	}
}
