/*
 * Gives one cached on-device face detector per Firebase app persistence key and options. On a
 * cache miss, getInstance builds a FaceDetectionModel from the app and options, hands it to
 * OnDeviceDetector, and logs a create event carrying the options' proto form. detectInImage
 * forwards the image to the base detect with true, and close forwards to the base close. The
 * static map is the only state shared across instances, and getInstance's lock guards it.
 */
package com.google.firebase.ml.vision.face;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseApp;

import com.google.android.gms.internal.firebase_ml.DetectorKey;
import com.google.android.gms.internal.firebase_ml.FaceDetectionModel;
import com.google.android.gms.internal.firebase_ml.FaceDetectorStats;
import com.google.android.gms.internal.firebase_ml.OnDeviceDetector;
import com.google.android.gms.internal.firebase_ml.UsageEventBuilder;
import com.google.android.gms.internal.firebase_ml.UsageEventType;
import com.google.android.gms.internal.firebase_ml.UsageLogger;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseVisionFaceDetector extends OnDeviceDetector<List<FirebaseVisionFace>> implements Closeable {
	// One instance per app and options
	private static final Map<DetectorKey<FirebaseVisionFaceDetectorOptions>, FirebaseVisionFaceDetector> detectors = new HashMap<>();

	private FirebaseVisionFaceDetector(FirebaseApp app, FirebaseVisionFaceDetectorOptions options) {
		super(app, new FaceDetectionModel(app, options));
		// The create event carries the proto form of the options, built by toProto.
		FaceDetectorStats.Builder stats = FaceDetectorStats.newBuilder().setOptions(options.toProto());
		UsageLogger.getInstance(app, 1).log(UsageEventBuilder.create().setFaceDetectorStats(stats), UsageEventType.ON_DEVICE_FACE_CREATE);
	}

	/**
	 * Synchronized so the get-then-put on the unsynchronized HashMap happens as one step; the
	 * app's application context must also be non-null before anything is built.
	 */
	public static synchronized FirebaseVisionFaceDetector getInstance(FirebaseApp firebaseApp, FirebaseVisionFaceDetectorOptions options) {
		FirebaseVisionFaceDetector detector;
		Preconditions.checkNotNull(firebaseApp, "You must provide a valid FirebaseApp.");
		Preconditions.checkNotNull(firebaseApp.getPersistenceKey(), "Firebase app name must not be null");
		Preconditions.checkNotNull(firebaseApp.getApplicationContext(), "You must provide a valid Context.");
		Preconditions.checkNotNull(options, "You must provide a valid FirebaseVisionFaceDetectorOptions.");
		// Equality here comes from FirebaseVisionFaceDetectorOptions.equals, so options that differ only in minimum face size
		// get separate detectors.
		DetectorKey<FirebaseVisionFaceDetectorOptions> key = DetectorKey.of(firebaseApp.getPersistenceKey(), options);
		detector = detectors.get(key);
		if (detector == null) {
			detector = new FirebaseVisionFaceDetector(firebaseApp, options);
			detectors.put(key, detector);
		}

		return detector;
	}

	@Override
	public void close() {
		super.close();
	}

	public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage visionImage) {
		return super.detect(visionImage, true);
	}
}
