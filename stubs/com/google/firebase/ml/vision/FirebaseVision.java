// Plain stand-in of firebase-ml-vision's FirebaseVision (not served): hands out the project's own
// face detector and the stand-in label detector for the default FirebaseApp.
package com.google.firebase.ml.vision;

import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.google.firebase.ml.vision.label.FirebaseVisionLabelDetector;

public class FirebaseVision {
	private final FirebaseApp app;

	private FirebaseVision(FirebaseApp app) {
		this.app = app;
	}

	public static FirebaseVision getInstance() {
		return new FirebaseVision(FirebaseApp.getInstance());
	}

	public FirebaseVisionFaceDetector getVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
		return FirebaseVisionFaceDetector.getInstance(this.app, options);
	}

	public FirebaseVisionLabelDetector getVisionLabelDetector() {
		return new FirebaseVisionLabelDetector(this.app);
	}
}
