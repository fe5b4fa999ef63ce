// Plain stand-in of firebase-ml-vision's FirebaseVisionCloudDocumentRecognizerOptions (not served):
// the language hints and the certificate-fingerprint flag that the cloud document recognizer reads.
package com.google.firebase.ml.vision.document;

import com.google.android.gms.common.internal.Objects;

import java.util.List;

public class FirebaseVisionCloudDocumentRecognizerOptions {
	private final List<String> hintedLanguages;
	private final boolean enforceCertFingerprintMatch;

	public FirebaseVisionCloudDocumentRecognizerOptions(List<String> hintedLanguages, boolean enforceCertFingerprintMatch) {
		this.hintedLanguages = hintedLanguages;
		this.enforceCertFingerprintMatch = enforceCertFingerprintMatch;
	}

	public List<String> getHintedLanguages() {
		return this.hintedLanguages;
	}

	// Whether the cloud request must match the app's certificate fingerprint
	public final boolean isEnforceCertFingerprintMatch() {
		return this.enforceCertFingerprintMatch;
	}

	// Options are a recognizer cache key, so equal values find the same recognizer.
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FirebaseVisionCloudDocumentRecognizerOptions)) {
			return false;
		}
		FirebaseVisionCloudDocumentRecognizerOptions other = (FirebaseVisionCloudDocumentRecognizerOptions) obj;
		return Objects.equal(this.hintedLanguages, other.hintedLanguages) && this.enforceCertFingerprintMatch == other.enforceCertFingerprintMatch;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.hintedLanguages, this.enforceCertFingerprintMatch);
	}
}
