// Plain stand-in of firebase-ml-vision's FirebaseVisionPoint (not served): a landmark position.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionPoint {
	private final Float x;
	private final Float y;
	private final Float z;

	public FirebaseVisionPoint(Float x, Float y, Float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Float getX() {
		return this.x;
	}

	public Float getY() {
		return this.y;
	}

	public Float getZ() {
		return this.z;
	}
}
