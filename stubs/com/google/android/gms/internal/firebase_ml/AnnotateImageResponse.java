// Plain stand-in of a Cloud Vision annotate reply of firebase-ml-vision: the full text it carries. No
// cloud call is made here (CloudDetector), so none ever arrives.
package com.google.android.gms.internal.firebase_ml;

public interface AnnotateImageResponse {
	String getFullText();
}
