/*
 * Holds immutable face-detection settings that key the detector cache and are sent in usage
 * events. Builder starts from fast mode, no landmarks, no classifications, tracking off and a
 * minimum face size of 0.1, and build copies its values into a new instance. equals and hashCode
 * cover the same five fields and both read minFaceSize through Float.floatToIntBits. toProto maps
 * the three int settings to proto enums.
 */
package com.google.firebase.ml.vision.face;

import com.google.android.gms.common.internal.Objects;

import com.google.android.gms.internal.firebase_ml.FaceDetectorOptionsProto;

public class FirebaseVisionFaceDetectorOptions {
	/**
	 * Each setting uses 1 and 2; toProto maps 1 to NONE or FAST and 2 to ALL or ACCURATE.
	 */
	public static final int ACCURATE_MODE = 2;
	/**
	 * Mode, landmark and classification constants share the values 1 and 2, so a constant of one
	 * kind passed to another setter compiles and behaves the same as its counterpart.
	 */
	public static final int ALL_CLASSIFICATIONS = 2;
	public static final int ALL_LANDMARKS = 2;
	public static final int FAST_MODE = 1;
	public static final int NO_CLASSIFICATIONS = 1;
	public static final int NO_LANDMARKS = 1;
	private final int classificationType;
	private final float minFaceSize;
	private final int landmarkType;
	private final int modeType;
	private final boolean trackingEnabled;

	private FirebaseVisionFaceDetectorOptions(int landmarkType, int classificationType, int modeType, boolean trackingEnabled, float minFaceSize) {
		this.landmarkType = landmarkType;
		this.classificationType = classificationType;
		this.modeType = modeType;
		this.trackingEnabled = trackingEnabled;
		this.minFaceSize = minFaceSize;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FirebaseVisionFaceDetectorOptions)) {
			return false;
		}
		FirebaseVisionFaceDetectorOptions other = (FirebaseVisionFaceDetectorOptions) obj;
		// Comparing bit patterns makes NaN equal to NaN but 0.0f unequal to -0.0f, which matches
		// hashCode; so setMinFaceSize(0.0f) and setMinFaceSize(-0.0f) give unequal options and
		// separate cached detectors.
		return Float.floatToIntBits(this.minFaceSize) == Float.floatToIntBits(other.minFaceSize) && this.landmarkType == other.landmarkType && this.modeType == other.modeType && this.trackingEnabled == other.trackingEnabled && this.classificationType == other.classificationType;
	}

	public int getClassificationType() {
		return this.classificationType;
	}

	public int getLandmarkType() {
		return this.landmarkType;
	}

	public float getMinFaceSize() {
		return this.minFaceSize;
	}

	public int getModeType() {
		return this.modeType;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(Float.floatToIntBits(this.minFaceSize), this.landmarkType, this.modeType, this.trackingEnabled, this.classificationType);
	}

	public boolean isTrackingEnabled() {
		return this.trackingEnabled;
	}

	// Converts these options to their proto form; unrecognised values map to the UNKNOWN entries
	public final FaceDetectorOptionsProto toProto() {
		// minFaceSize is not carried into the proto. Example: classificationType 2, landmarkType 1
		// and modeType 5 give CLASSIFICATION_ALL, LANDMARK_NONE and MODE_UNKNOWN.
		return FaceDetectorOptionsProto.newBuilder().setClassificationType(this.classificationType != NO_CLASSIFICATIONS ? (this.classificationType != ALL_CLASSIFICATIONS ? FaceDetectorOptionsProto.ClassificationType.CLASSIFICATION_UNKNOWN : FaceDetectorOptionsProto.ClassificationType.CLASSIFICATION_ALL) : FaceDetectorOptionsProto.ClassificationType.CLASSIFICATION_NONE).setLandmarkType(this.landmarkType != NO_LANDMARKS ? (this.landmarkType != ALL_LANDMARKS ? FaceDetectorOptionsProto.LandmarkType.LANDMARK_UNKNOWN : FaceDetectorOptionsProto.LandmarkType.LANDMARK_ALL) : FaceDetectorOptionsProto.LandmarkType.LANDMARK_NONE).setModeType(this.modeType != FAST_MODE ? (this.modeType != ACCURATE_MODE ? FaceDetectorOptionsProto.ModeType.MODE_UNKNOWN : FaceDetectorOptionsProto.ModeType.MODE_ACCURATE) : FaceDetectorOptionsProto.ModeType.MODE_FAST).setTrackingEnabled(isTrackingEnabled()).build();
	}

	public static class Builder {
		private int classificationType = NO_CLASSIFICATIONS;
		private float minFaceSize = 0.1f;
		private int landmarkType = NO_LANDMARKS;
		private int modeType = FAST_MODE;
		private boolean trackingEnabled = false;

		public FirebaseVisionFaceDetectorOptions build() {
			// Arguments go in constructor order (landmark, classification, mode, tracking, size),
			// not field order, and swapping two ints would still compile. Each build returns a
			// fresh instance, so the builder can be changed and reused afterwards.
			return new FirebaseVisionFaceDetectorOptions(this.landmarkType, this.classificationType, this.modeType, this.trackingEnabled, this.minFaceSize);
		}

		/**
		 * Setters store any int without checking, and a value other than 1 or 2 reaches toProto as
		 * the UNKNOWN entry.
		 */
		public Builder setClassificationType(int classificationType) {
			this.classificationType = classificationType;
			return this;
		}

		public Builder setLandmarkType(int landmarkType) {
			this.landmarkType = landmarkType;
			return this;
		}

		public Builder setMinFaceSize(float minFaceSize) {
			this.minFaceSize = minFaceSize;
			return this;
		}

		public Builder setModeType(int modeType) {
			this.modeType = modeType;
			return this;
		}

		public Builder setTrackingEnabled(boolean trackingEnabled) {
			this.trackingEnabled = trackingEnabled;
			return this;
		}
	}
}
