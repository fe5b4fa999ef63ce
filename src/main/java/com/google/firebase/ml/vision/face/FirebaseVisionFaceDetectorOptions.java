package com.google.firebase.ml.vision.face;

import com.google.android.gms.common.internal.Objects;

import d.e.b.b.f.m.g8;
import d.e.b.b.f.m.v9;

/**
 * Immutable options that serve as detector cache keys; equals and hashCode must cover the same
 * five fields.
 */
public class FirebaseVisionFaceDetectorOptions {
	/**
	 * Each setting uses 1 and 2; zzgt maps 1 to NONE or FAST and 2 to ALL or ACCURATE.
	 */
	public static final int ACCURATE_MODE = 2;
	public static final int ALL_CLASSIFICATIONS = 2;
	public static final int ALL_LANDMARKS = 2;
	public static final int FAST_MODE = 1;
	public static final int NO_CLASSIFICATIONS = 1;
	public static final int NO_LANDMARKS = 1;
	private final int b;
	private final float e;
	private final int a;
	private final int c;
	private final boolean d_4;

	private FirebaseVisionFaceDetectorOptions(int landmarkType, int classificationType, int modeType, boolean trackingEnabled, float minFaceSize) {
		this.a = landmarkType;
		this.b = classificationType;
		this.c = modeType;
		this.d_4 = trackingEnabled;
		this.e = minFaceSize;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isTrue = true;
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FirebaseVisionFaceDetectorOptions)) {
			return false;
		}
		FirebaseVisionFaceDetectorOptions other = (FirebaseVisionFaceDetectorOptions) obj;
		// Floats are compared by bit pattern, so 0.0f and -0.0f differ while NaN equals NaN, which
		// matches hashCode.
		if (!(Float.floatToIntBits(this.e) == Float.floatToIntBits(other.e) && this.a == other.a && this.c == other.c && this.d_4 == other.d_4 && this.b == other.b)) {
			isTrue = false;
		}
		return isTrue;
	}

	public int getClassificationType() {
		return this.b;
	}

	public int getLandmarkType() {
		return this.a;
	}

	public float getMinFaceSize() {
		return this.e;
	}

	public int getModeType() {
		return this.c;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, using the same float bits.
		return Objects.hashCode(Integer.valueOf(Float.floatToIntBits(this.e)), Integer.valueOf(this.a), Integer.valueOf(this.c), Boolean.valueOf(this.d_4), Integer.valueOf(this.b));
	}

	public boolean isTrackingEnabled() {
		return this.d_4;
	}

	// Converts these options to their proto form; unrecognised values map to the UNKNOWN entries
	public final g8 zzgt() {
		// Tracking is copied as is and minimum face size is left out; for example, landmark type 3
		// gives LANDMARK_UNKNOWN.
		return (g8) ((v9)g8.zzhn().zzb(this.b != 1 ? (this.b != 2 ? g8.b_2.CLASSIFICATION_UNKNOWN : g8.b_2.CLASSIFICATION_ALL) : g8.b_2.CLASSIFICATION_NONE).zzb(this.a != 1 ? (this.a != 2 ? g8.c_2.LANDMARK_UNKNOWN : g8.c_2.LANDMARK_ALL) : g8.c_2.LANDMARK_NONE).zzb(this.c != 1 ? (this.c != 2 ? g8.d_2.MODE_UNKNOWN : g8.d_2.MODE_ACCURATE) : g8.d_2.MODE_FAST).zzu(isTrackingEnabled()).zzjf());
	}

	/**
	 * Defaults are no landmarks, no classifications, fast mode, tracking off and a minimum face
	 * size of 0.1f. Setters accept any value without checking it.
	 */
	public static class Builder {
		private int b = 1;
		private float e = 0.1f;
		private int a = 1;
		private int c = 1;
		private boolean d = false;

		/**
		 * Each call returns a new instance, so the builder can be reused.
		 */
		public FirebaseVisionFaceDetectorOptions build() {
			return new FirebaseVisionFaceDetectorOptions(this.a, this.b, this.c, this.d, this.e);
		}

		public Builder setClassificationType(int classificationType) {
			this.b = classificationType;
			return this;
		}

		public Builder setLandmarkType(int landmarkType) {
			this.a = landmarkType;
			return this;
		}

		public Builder setMinFaceSize(float minFaceSize) {
			this.e = minFaceSize;
			return this;
		}

		public Builder setModeType(int modeType) {
			this.c = modeType;
			return this;
		}

		public Builder setTrackingEnabled(boolean trackingEnabled) {
			this.d = trackingEnabled;
			return this;
		}
	}
}
