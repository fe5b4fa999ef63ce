// Plain stand-in of firebase-ml-vision's cloud detector base. The Cloud Vision API cannot be reached
// here, so every request fails.
package com.google.android.gms.internal.firebase_ml;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

public abstract class CloudDetector {
	protected final FirebaseApp firebaseApp;
	private final String feature;

	protected CloudDetector(FirebaseApp app, String feature, ImageContext imageContext, boolean enforceCertFingerprintMatch) {
		this.firebaseApp = app;
		this.feature = feature;
	}

	// Turns a cloud reply into the detector's result; with no cloud call it is never reached.
	protected abstract Object toResult(AnnotateImageResponse response);

	public final <T> Task<T> detect(FirebaseVisionImage image) {
		return Tasks.forException(new FirebaseException("Cloud Vision " + this.feature + " is not available here"));
	}
}
