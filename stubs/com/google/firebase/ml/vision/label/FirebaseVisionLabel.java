// Plain stand-in of firebase-ml-vision's FirebaseVisionLabel (not served): one label of an image.
package com.google.firebase.ml.vision.label;

public class FirebaseVisionLabel {
	private final String a;
	private final float b;
	private final String c;

	public FirebaseVisionLabel(String label, float confidence, String entityId) {
		this.a = label;
		this.b = confidence;
		this.c = entityId;
	}

	public String getLabel() {
		return this.a;
	}

	public float getConfidence() {
		return this.b;
	}

	public String getEntityId() {
		return this.c;
	}
}
