// Plain stand-in of firebase-ml-vision's on-device label detector (not served). No label model is
// available here: it answers one label for the image's mean brightness, "Bright" or "Dark".
package com.google.firebase.ml.vision.label;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import com.google.android.gms.internal.firebase_ml.OnDeviceDetector;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionLabelDetector extends OnDeviceDetector<List<FirebaseVisionLabel>> {

	public FirebaseVisionLabelDetector(FirebaseApp app) {
		super(app, new BrightnessModel());
	}

	public Task<List<FirebaseVisionLabel>> detectInImage(FirebaseVisionImage image) {
		return super.detect(image, true);
	}

	/**
	 * Mean luma (0.299 R + 0.587 G + 0.114 B) of all pixels, from 0 to 255. At 128 or more the label
	 * is "Bright" with confidence mean / 255, below it "Dark" with confidence 1 - mean / 255, so the
	 * confidence is never under 0.5. There is no knowledge-graph entity, so the entity id is null.
	 */
	private static class BrightnessModel implements OnDeviceDetector.Model<List<FirebaseVisionLabel>> {
		@Override
		public List<FirebaseVisionLabel> run(FirebaseVisionImage image) {
			Bitmap bitmap = image.getBitmap();
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] row = new int[width];
			double sum = 0;
			for (int y = 0; y < height; y++) {
				bitmap.getPixels(row, 0, width, 0, y, width, 1);
				for (int pixel : row) {
					sum += 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
				}
			}
			float mean = (float) (sum / ((double) width * height));
			List<FirebaseVisionLabel> labels = new ArrayList<>();
			if (mean >= 128) {
				labels.add(new FirebaseVisionLabel("Bright", mean / 255f, null));
			} else {
				labels.add(new FirebaseVisionLabel("Dark", 1f - mean / 255f, null));
			}
			return labels;
		}
	}
}
