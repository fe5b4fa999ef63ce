// Plain stand-in of firebase-ml-vision's FirebaseVisionImage (not served): holds the bitmap that the
// stand-in models read.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

import com.google.android.gms.common.internal.Preconditions;

public class FirebaseVisionImage {
	private final Bitmap bitmap;

	private FirebaseVisionImage(Bitmap bitmap) {
		this.bitmap = Preconditions.checkNotNull(bitmap);
	}

	public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
		return new FirebaseVisionImage(bitmap);
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
