// Plain stand-in of firebase-ml-vision's FirebaseVisionImage (not served): holds the bitmap that the
// stand-in models read.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

import com.google.android.gms.common.internal.Preconditions;

public class FirebaseVisionImage {
	private final Bitmap a;

	private FirebaseVisionImage(Bitmap bitmap) {
		this.a = Preconditions.checkNotNull(bitmap);
	}

	public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
		return new FirebaseVisionImage(bitmap);
	}

	public Bitmap getBitmap() {
		return this.a;
	}
}
