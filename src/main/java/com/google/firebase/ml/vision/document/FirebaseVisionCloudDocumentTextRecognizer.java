package com.google.firebase.ml.vision.document;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseApp;

import d.e.b.b.f.m.a7;
import d.e.b.b.f.m.d3;
import d.e.b.b.f.m.i6;
import d.e.b.b.f.m.j7;
import d.e.b.b.f.m.r3;
import d.e.b.b.f.m.t5;
import d.e.b.b.f.m.z6;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseVisionCloudDocumentTextRecognizer extends j7 {
	// One instance per app and options
	private static final Map<z6<FirebaseVisionCloudDocumentRecognizerOptions>, FirebaseVisionCloudDocumentTextRecognizer> f = new HashMap();

	private FirebaseVisionCloudDocumentTextRecognizer(FirebaseApp app, r3 requestConfig, boolean flag) {
		super(app, "DOCUMENT_TEXT_DETECTION", requestConfig, flag);
		a7.zza(app, 1).zza(t5.zzem(), i6.CLOUD_DOCUMENT_TEXT_CREATE);
	}

	/**
	 * Synchronized so the lookup and the put on the shared map happen as one step; otherwise two
	 * threads could each build and register a detector.
	 */
	public static synchronized FirebaseVisionCloudDocumentTextRecognizer zza(FirebaseApp firebaseApp, FirebaseVisionCloudDocumentRecognizerOptions options) {
		FirebaseVisionCloudDocumentTextRecognizer detector;
		Preconditions.checkNotNull(firebaseApp, "FirebaseApp must not be null");
		Preconditions.checkNotNull(firebaseApp.getPersistenceKey(), "Firebase app name must not be null");
		Preconditions.checkNotNull(options, "Options must not be null");
		// A later call with the same app key and equal options returns the cached detector, which
		// keeps the hinted languages from the first call.
		z6<FirebaseVisionCloudDocumentRecognizerOptions> key = z6.zzh(firebaseApp.getPersistenceKey(), options);
		detector = f.get(key);
		if (detector == null) {
			r3 requestConfig = new r3();
			requestConfig.zzd(options.getHintedLanguages());
			detector = new FirebaseVisionCloudDocumentTextRecognizer(firebaseApp, requestConfig, options.zzgo());
			f.put(key, detector);
		}

		return detector;
	}

	@Override
	protected final Object a(d3 response) {
		return FirebaseVisionDocumentText.zza(response.zzct());
	}

	public Task<FirebaseVisionDocumentText> processImage(com.google.firebase.ml.vision.common.FirebaseVisionImage visionImage) {
		// Logs a detect event on every call, before the request is sent.
		a7.zza(e, 1).zza(t5.zzem(), i6.CLOUD_DOCUMENT_TEXT_DETECT);
		return super.zza(visionImage);
	}
}
