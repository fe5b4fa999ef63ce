// Plain stand-in of firebase-ml-vision's FaceDetectorOptions log proto; it only goes to the usage log,
// which is not kept here (UsageLogger), so it holds nothing.
package com.google.android.gms.internal.firebase_ml;

public final class FaceDetectorOptionsProto {
	private FaceDetectorOptionsProto() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder setClassificationType(ClassificationType classificationType) {
			return this;
		}

		public Builder setLandmarkType(LandmarkType landmarkType) {
			return this;
		}

		public Builder setModeType(ModeType modeType) {
			return this;
		}

		public Builder setTrackingEnabled(boolean trackingEnabled) {
			return this;
		}

		public FaceDetectorOptionsProto build() {
			return new FaceDetectorOptionsProto();
		}
	}

	public enum ClassificationType {
		CLASSIFICATION_UNKNOWN,
		CLASSIFICATION_NONE,
		CLASSIFICATION_ALL
	}

	public enum LandmarkType {
		LANDMARK_UNKNOWN,
		LANDMARK_NONE,
		LANDMARK_ALL
	}

	public enum ModeType {
		MODE_UNKNOWN,
		MODE_FAST,
		MODE_ACCURATE
	}
}
