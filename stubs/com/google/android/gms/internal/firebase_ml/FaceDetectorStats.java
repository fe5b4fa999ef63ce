// Plain stand-in of firebase-ml-vision's face-options usage-log record; the log is not kept here
// (UsageLogger), so it holds nothing.
package com.google.android.gms.internal.firebase_ml;

public final class FaceDetectorStats {
	private FaceDetectorStats() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder setOptions(FaceDetectorOptionsProto options) {
			return this;
		}
	}
}
