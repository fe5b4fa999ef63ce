// Plain stand-in of firebase-ml-vision's usage logger: no usage log is kept here.
package com.google.android.gms.internal.firebase_ml;

import com.google.firebase.FirebaseApp;

public final class UsageLogger {
	private UsageLogger() {
	}

	public static UsageLogger getInstance(FirebaseApp app, int n) {
		return new UsageLogger();
	}

	public void log(UsageEventBuilder event, UsageEventType type) {
	}
}
