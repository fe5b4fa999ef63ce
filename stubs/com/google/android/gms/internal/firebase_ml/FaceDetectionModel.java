// Plain stand-in of firebase-ml-vision's on-device face model. No face model is
// available here: it answers one face whose bounding box is the whole image, with nothing else found.
package com.google.android.gms.internal.firebase_ml;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import java.util.ArrayList;
import java.util.List;

public final class FaceDetectionModel implements OnDeviceDetector.Model<List<FirebaseVisionFace>> {

	public FaceDetectionModel(FirebaseApp app, FirebaseVisionFaceDetectorOptions options) {
	}

	/**
	 * Head angles are 0, the smile and eye-open probabilities UNCOMPUTED_PROBABILITY, the tracking id
	 * INVALID_ID, and there are no landmarks. An empty image gives no face.
	 */
	@Override
	public List<FirebaseVisionFace> run(FirebaseVisionImage image) {
		Bitmap bitmap = image.getBitmap();
		List<FirebaseVisionFace> faces = new ArrayList<>();
		if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			faces.add(new FirebaseVisionFace(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), 0f, 0f,
					FirebaseVisionFace.UNCOMPUTED_PROBABILITY, FirebaseVisionFace.UNCOMPUTED_PROBABILITY,
					FirebaseVisionFace.UNCOMPUTED_PROBABILITY, FirebaseVisionFace.INVALID_ID));
		}
		return faces;
	}
}
