// Plain stand-in of firebase-ml-vision's FirebaseVisionDocumentText (not served): the full text of a
// cloud document reply. No cloud call is made here (d.e.b.b.f.m.j7), so none is ever built.
package com.google.firebase.ml.vision.document;

public class FirebaseVisionDocumentText {
	private final String a;

	private FirebaseVisionDocumentText(String text) {
		this.a = text;
	}

	public static FirebaseVisionDocumentText zza(String text) {
		return new FirebaseVisionDocumentText(text);
	}
}
