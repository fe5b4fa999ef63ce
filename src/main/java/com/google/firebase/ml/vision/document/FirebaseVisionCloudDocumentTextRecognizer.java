/*
 * Gives one cached cloud document-text detector per Firebase app persistence key and options. On a
 * cache miss, getInstance builds one whose ImageContext carries the options' hinted languages and
 * whose constructor gets the options' cert-fingerprint flag, and the constructor logs a create
 * usage event. processImage logs a detect usage event and hands the image to CloudDetector.detect,
 * and toResult turns a response's full text into FirebaseVisionDocumentText. The static map is the
 * only state shared across instances, and getInstance's lock guards it.
 */
package com.google.firebase.ml.vision.document;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseApp;

import com.google.android.gms.internal.firebase_ml.AnnotateImageResponse;
import com.google.android.gms.internal.firebase_ml.CloudDetector;
import com.google.android.gms.internal.firebase_ml.DetectorKey;
import com.google.android.gms.internal.firebase_ml.ImageContext;
import com.google.android.gms.internal.firebase_ml.UsageEventBuilder;
import com.google.android.gms.internal.firebase_ml.UsageEventType;
import com.google.android.gms.internal.firebase_ml.UsageLogger;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseVisionCloudDocumentTextRecognizer extends CloudDetector {
	// One instance per app and options
	private static final Map<DetectorKey<FirebaseVisionCloudDocumentRecognizerOptions>, FirebaseVisionCloudDocumentTextRecognizer> detectors = new HashMap<>();

	/**
	 * Private, so only getInstance constructs it, and only on a cache miss; the create event
	 * therefore fires once per cached key, not once per getInstance call.
	 */
	private FirebaseVisionCloudDocumentTextRecognizer(FirebaseApp app, ImageContext imageContext, boolean enforceCertFingerprintMatch) {
		super(app, "DOCUMENT_TEXT_DETECTION", imageContext, enforceCertFingerprintMatch);
		UsageLogger.getInstance(app, 1).log(UsageEventBuilder.create(), UsageEventType.CLOUD_DOCUMENT_TEXT_CREATE);
	}

	/**
	 * Synchronized because the plain HashMap is read and then written; without the lock, two
	 * threads could both miss and build separate detectors for one key.
	 */
	public static synchronized FirebaseVisionCloudDocumentTextRecognizer getInstance(FirebaseApp firebaseApp, FirebaseVisionCloudDocumentRecognizerOptions options) {
		FirebaseVisionCloudDocumentTextRecognizer detector;
		Preconditions.checkNotNull(firebaseApp, "FirebaseApp must not be null");
		Preconditions.checkNotNull(firebaseApp.getPersistenceKey(), "Firebase app name must not be null");
		Preconditions.checkNotNull(options, "Options must not be null");
		DetectorKey<FirebaseVisionCloudDocumentRecognizerOptions> key = DetectorKey.of(firebaseApp.getPersistenceKey(), options);
		detector = detectors.get(key);
		if (detector == null) {
			ImageContext imageContext = new ImageContext();
			imageContext.setLanguageHints(options.getHintedLanguages());
			detector = new FirebaseVisionCloudDocumentTextRecognizer(firebaseApp, imageContext, options.isEnforceCertFingerprintMatch());
			detectors.put(key, detector);
		}

		return detector;
	}

	@Override
	protected final Object toResult(AnnotateImageResponse response) {
		return FirebaseVisionDocumentText.fromFullText(response.getFullText());
	}

	public Task<FirebaseVisionDocumentText> processImage(FirebaseVisionImage visionImage) {
		UsageLogger.getInstance(firebaseApp, 1).log(UsageEventBuilder.create(), UsageEventType.CLOUD_DOCUMENT_TEXT_DETECT);
		return super.detect(visionImage);
	}
}
