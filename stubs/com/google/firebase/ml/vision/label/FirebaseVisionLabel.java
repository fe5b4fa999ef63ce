// Plain stand-in of firebase-ml-vision's FirebaseVisionLabel (not served): one label of an image.
package com.google.firebase.ml.vision.label;

public class FirebaseVisionLabel {
	private final String label;
	private final float confidence;
	private final String entityId;

	public FirebaseVisionLabel(String label, float confidence, String entityId) {
		this.label = label;
		this.confidence = confidence;
		this.entityId = entityId;
	}

	public String getLabel() {
		return this.label;
	}

	public float getConfidence() {
		return this.confidence;
	}

	public String getEntityId() {
		return this.entityId;
	}
}
