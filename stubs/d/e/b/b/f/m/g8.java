// Plain stand-in of firebase-ml-vision's FaceDetectorOptions log proto (obfuscated name kept); it only
// goes to the usage log, which is not kept here (a7), so it holds nothing.
package d.e.b.b.f.m;

public final class g8 extends v9 {
	private g8() {
	}

	public static a_2 zzhn() {
		return new a_2();
	}

	public static final class a_2 {
		private a_2() {
		}

		public a_2 zzb(b_2 classificationType) {
			return this;
		}

		public a_2 zzb(c_2 landmarkType) {
			return this;
		}

		public a_2 zzb(d_2 modeType) {
			return this;
		}

		public a_2 zzu(boolean trackingEnabled) {
			return this;
		}

		public g8 zzjf() {
			return new g8();
		}
	}

	public enum b_2 {
		CLASSIFICATION_UNKNOWN,
		CLASSIFICATION_NONE,
		CLASSIFICATION_ALL
	}

	public enum c_2 {
		LANDMARK_UNKNOWN,
		LANDMARK_NONE,
		LANDMARK_ALL
	}

	public enum d_2 {
		MODE_UNKNOWN,
		MODE_FAST,
		MODE_ACCURATE
	}
}
