// Plain stand-in of firebase-ml-vision's usage-log event builder (obfuscated name kept); the log is not
// kept here (a7), so it holds nothing.
package d.e.b.b.f.m;

public final class t5 {
	private t5() {
	}

	public static t5 zzem() {
		return new t5();
	}

	public t5 zzb(y5.a_2 faceOptions) {
		return this;
	}
}
