package com.google.firebase.r.b.f;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseApp;

import d.e.b.b.f.m.a7;
import d.e.b.b.f.m.i6;
import d.e.b.b.f.m.q7;
import d.e.b.b.f.m.t5;
import d.e.b.b.f.m.t7;
import d.e.b.b.f.m.y5;
import d.e.b.b.f.m.z6;
import d.e.b.b.j.k_2;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Face detector cached per app and options, so callers with equal options share one instance.
 */
public class b_2 extends q7<List<a_2>> implements Closeable {
	// One instance per app and options
	private static final Map<z6<c_2>, b_2> c = new HashMap();

	private b_2(FirebaseApp app, c_2 options) {
		super(app, new t7(app, options));
		// The create event carries the proto form of the options, built by zzgt.
		y5.a_2 stats = y5.zzew().zzb(options.zzgt());
		a7.zza(app, 1).zza(t5.zzem().zzb(stats), i6.ON_DEVICE_FACE_CREATE);
	}

	/**
	 * Synchronized so the lookup and the put on the shared map cannot race between threads.
	 */
	public static synchronized b_2 zza(FirebaseApp firebaseApp, c_2 options) {
		b_2 detector;
		Preconditions.checkNotNull(firebaseApp, "You must provide a valid FirebaseApp.");
		Preconditions.checkNotNull(firebaseApp.getPersistenceKey(), "Firebase app name must not be null");
		Preconditions.checkNotNull(firebaseApp.getApplicationContext(), "You must provide a valid Context.");
		Preconditions.checkNotNull(options, "You must provide a valid FirebaseVisionFaceDetectorOptions.");
		// Equality here comes from c_2.equals, so options that differ only in minimum face size
		// get separate detectors.
		z6<c_2> key = z6.zzh(firebaseApp.getPersistenceKey(), options);
		detector = c.get(key);
		if (detector == null) {
			detector = new b_2(firebaseApp, options);
			c.put(key, detector);
		}

		return detector;
	}

	@Override
	public void close() {
		super.close();
	}

	public k_2<List<a_2>> detectInImage(com.google.firebase.r.b.d.a_2 visionImage) {
		return super.b(visionImage, true);
	}
}
