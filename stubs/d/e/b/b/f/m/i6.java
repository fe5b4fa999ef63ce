// Plain stand-in of firebase-ml-vision's usage-log event types (obfuscated name kept): the ones the
// detectors log.
package d.e.b.b.f.m;

public enum i6 {
	ON_DEVICE_FACE_CREATE,
	CLOUD_DOCUMENT_TEXT_CREATE,
	CLOUD_DOCUMENT_TEXT_DETECT
}
