// Plain stand-in of firebase-ml-vision's FirebaseVisionPoint (not served): a landmark position.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionPoint {
	private final Float a;
	private final Float b;
	private final Float c;

	public FirebaseVisionPoint(Float x, Float y, Float z) {
		this.a = x;
		this.b = y;
		this.c = z;
	}

	public Float getX() {
		return this.a;
	}

	public Float getY() {
		return this.b;
	}

	public Float getZ() {
		return this.c;
	}
}
