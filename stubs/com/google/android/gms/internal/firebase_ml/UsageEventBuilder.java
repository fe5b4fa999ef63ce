// Plain stand-in of firebase-ml-vision's usage-log event builder; the log is not kept here
// (UsageLogger), so it holds nothing.
package com.google.android.gms.internal.firebase_ml;

public final class UsageEventBuilder {
	private UsageEventBuilder() {
	}

	public static UsageEventBuilder create() {
		return new UsageEventBuilder();
	}

	public UsageEventBuilder setFaceDetectorStats(FaceDetectorStats.Builder faceOptions) {
		return this;
	}
}
