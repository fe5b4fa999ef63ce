// Plain stand-in of firebase-ml-vision's on-device detector base: it runs the detector's stand-in
// model on the calling thread and hands its answer back as a completed Task.
package com.google.android.gms.internal.firebase_ml;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

public abstract class OnDeviceDetector<T> {
	private final Model<T> model;

	protected OnDeviceDetector(FirebaseApp app, Model<T> model) {
		this.model = model;
	}

	/**
	 * A model that throws fails the task. The flag is passed on by the detectors; this stand-in does
	 * not use it.
	 */
	protected final Task<T> detect(FirebaseVisionImage image, boolean flag) {
		TaskCompletionSource<T> source = new TaskCompletionSource<>();
		try {
			source.setResult(this.model.run(image));
		} catch (Exception e) {
			source.setException(e);
		}
		return source.getTask();
	}

	// The stand-in models hold nothing to release.
	public void close() {
	}

	public interface Model<T> {
		T run(FirebaseVisionImage image) throws Exception;
	}
}
