// Plain stand-in of firebase-ml-vision's face-options usage-log record (obfuscated name kept); the log
// is not kept here (a7), so it holds nothing.
package d.e.b.b.f.m;

public final class y5 {
	private y5() {
	}

	public static a_2 zzew() {
		return new a_2();
	}

	public static final class a_2 {
		private a_2() {
		}

		public a_2 zzb(g8 options) {
			return this;
		}
	}
}
