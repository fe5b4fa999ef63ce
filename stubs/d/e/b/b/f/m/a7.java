// Plain stand-in of firebase-ml-vision's usage logger (obfuscated name kept): no usage log is kept here.
package d.e.b.b.f.m;

import com.google.firebase.FirebaseApp;

public final class a7 {
	private a7() {
	}

	public static a7 zza(FirebaseApp app, int n) {
		return new a7();
	}

	public void zza(t5 event, i6 type) {
	}
}
