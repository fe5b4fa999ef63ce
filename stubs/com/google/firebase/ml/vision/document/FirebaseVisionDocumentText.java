// Plain stand-in of firebase-ml-vision's FirebaseVisionDocumentText (not served): the full text of a
// cloud document reply. No cloud call is made here (CloudDetector), so none is ever built.
package com.google.firebase.ml.vision.document;

public class FirebaseVisionDocumentText {
	private final String text;

	private FirebaseVisionDocumentText(String text) {
		this.text = text;
	}

	public static FirebaseVisionDocumentText fromFullText(String text) {
		return new FirebaseVisionDocumentText(text);
	}
}
