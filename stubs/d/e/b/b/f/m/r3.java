// Plain stand-in of the Cloud Vision image context of firebase-ml-vision (obfuscated name kept). No
// cloud request is made here (j7), so the language hints it is given go nowhere.
package d.e.b.b.f.m;

import java.util.List;

public final class r3 {
	public void zzd(List<String> languageHints) {
	}
}
