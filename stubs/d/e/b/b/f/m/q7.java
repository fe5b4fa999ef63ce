// Plain stand-in of firebase-ml-vision's on-device detector base (obfuscated name kept): it runs the
// detector's stand-in model on the calling thread and hands its answer back as a completed Task.
package d.e.b.b.f.m;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

public abstract class q7<T> {
	private final Model<T> a;

	protected q7(FirebaseApp app, Model<T> model) {
		this.a = model;
	}

	/**
	 * A model that throws fails the task. The flag is passed on by the detectors; this stand-in does
	 * not use it.
	 */
	protected final Task<T> b(FirebaseVisionImage image, boolean flag) {
		TaskCompletionSource<T> source = new TaskCompletionSource<>();
		try {
			source.setResult(this.a.run(image));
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
