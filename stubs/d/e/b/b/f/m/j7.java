// Plain stand-in of firebase-ml-vision's cloud detector base (obfuscated name kept). The Cloud Vision
// API cannot be reached here, so every request fails.
package d.e.b.b.f.m;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

public abstract class j7 {
	protected final FirebaseApp e;
	private final String a;

	protected j7(FirebaseApp app, String feature, r3 imageContext, boolean enforceCertFingerprintMatch) {
		this.e = app;
		this.a = feature;
	}

	// Turns a cloud reply into the detector's result; with no cloud call it is never reached.
	protected abstract Object a(d3 response);

	public final <T> Task<T> zza(FirebaseVisionImage image) {
		return Tasks.forException(new FirebaseException("Cloud Vision " + this.a + " is not available here"));
	}
}
