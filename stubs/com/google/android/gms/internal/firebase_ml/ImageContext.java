// Plain stand-in of the Cloud Vision image context of firebase-ml-vision. No cloud request is made
// here (CloudDetector), so the language hints it is given go nowhere.
package com.google.android.gms.internal.firebase_ml;

import java.util.List;

public final class ImageContext {
	public void setLanguageHints(List<String> languageHints) {
	}
}
