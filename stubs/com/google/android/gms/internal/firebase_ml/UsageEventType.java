// Plain stand-in of firebase-ml-vision's usage-log event types: the ones the detectors log.
package com.google.android.gms.internal.firebase_ml;

public enum UsageEventType {
	ON_DEVICE_FACE_CREATE,
	CLOUD_DOCUMENT_TEXT_CREATE,
	CLOUD_DOCUMENT_TEXT_DETECT
}
