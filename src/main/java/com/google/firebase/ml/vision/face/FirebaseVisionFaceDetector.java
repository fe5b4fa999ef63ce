package com.google.firebase.ml.vision.face;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseApp;

import d.e.b.b.f.m.a7;
import d.e.b.b.f.m.i6;
import d.e.b.b.f.m.q7;
import d.e.b.b.f.m.t5;
import d.e.b.b.f.m.t7;
import d.e.b.b.f.m.y5;
import d.e.b.b.f.m.z6;
import com.google.android.gms.tasks.Task;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Face detector cached per app and options, so callers with equal options share one instance.
 */
public class FirebaseVisionFaceDetector extends q7<List<FirebaseVisionFace>> implements Closeable {
	// One instance per app and options
	private static final Map<z6<FirebaseVisionFaceDetectorOptions>, FirebaseVisionFaceDetector> c = new HashMap();

	private FirebaseVisionFaceDetector(FirebaseApp app, FirebaseVisionFaceDetectorOptions options) {
		super(app, new t7(app, options));
		// The create event carries the proto form of the options, built by zzgt.
		y5.a_2 stats = y5.zzew().zzb(options.zzgt());
		a7.zza(app, 1).zza(t5.zzem().zzb(stats), i6.ON_DEVICE_FACE_CREATE);
	}

	/**
	 * Synchronized so the lookup and the put on the shared map cannot race between threads.
	 */
	public static synchronized FirebaseVisionFaceDetector zza(FirebaseApp firebaseApp, FirebaseVisionFaceDetectorOptions options) {
		FirebaseVisionFaceDetector detector;
		Preconditions.checkNotNull(firebaseApp, "You must provide a valid FirebaseApp.");
		Preconditions.checkNotNull(firebaseApp.getPersistenceKey(), "Firebase app name must not be null");
		Preconditions.checkNotNull(firebaseApp.getApplicationContext(), "You must provide a valid Context.");
		Preconditions.checkNotNull(options, "You must provide a valid FirebaseVisionFaceDetectorOptions.");
		// Equality here comes from FirebaseVisionFaceDetectorOptions.equals, so options that differ only in minimum face size
		// get separate detectors.
		z6<FirebaseVisionFaceDetectorOptions> key = z6.zzh(firebaseApp.getPersistenceKey(), options);
		detector = c.get(key);
		if (detector == null) {
			detector = new FirebaseVisionFaceDetector(firebaseApp, options);
			c.put(key, detector);
		}

		return detector;
	}

	@Override
	public void close() {
		super.close();
	}

	public Task<List<FirebaseVisionFace>> detectInImage(com.google.firebase.ml.vision.common.FirebaseVisionImage visionImage) {
		return super.b(visionImage, true);
	}
}
