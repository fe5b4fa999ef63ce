/*
 * Unlike uCrop's crop screen, this stub lets the user change nothing: onCreate runs crop on the
 * intent's extras and finishes in the same call, so the caller's onActivityResult follows without
 * any user step.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.yalantis.ucrop.model.AspectRatio;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Replacement of uCrop's crop screen that does the real work, at once and without a screen: cuts
 * the centre of the source picture to the selected aspect ratio, scales it down to the max result
 * size, writes it to the destination and returns RESULT_OK with the destination Uri.
 */
public class UCropActivity extends Activity {

    public static final int SCALE = 1;
    public static final int ROTATE = 2;
    public static final int ALL = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(intent, input, output);
            // The result carries only the output Uri, unlike uCrop, whose result also gives the
            // crop aspect ratio, the image width and height and the crop offsets.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Intent intent, Uri input, Uri output) throws IOException {
        int maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        float ratio = selectedRatio(intent);

        // Decodes at the largest power-of-two reduction that still covers the result size.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = openInput(input);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        int sampleSize = 1;
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            int[] size = cropSize(bounds.outWidth, bounds.outHeight, ratio);
            float scale = fitScale(size, maxWidth, maxHeight);
            while (size[0] / (sampleSize * 2) >= size[0] * scale && size[1] / (sampleSize * 2) >= size[1] * scale) {
                sampleSize *= 2;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = openInput(input);
        Bitmap source;
        try {
            source = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (source == null) {
            throw new IOException("Cannot decode " + input);
        }

        int[] size = cropSize(source.getWidth(), source.getHeight(), ratio);
        float scale = fitScale(size, maxWidth, maxHeight);
        Bitmap cut = Bitmap.createBitmap(source,
                (source.getWidth() - size[0]) / 2, (source.getHeight() - size[1]) / 2, size[0], size[1]);
        Bitmap result = Bitmap.createScaledBitmap(cut,
                Math.max(1, Math.round(size[0] * scale)), Math.max(1, Math.round(size[1] * scale)), true);

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        String formatName = intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        if (formatName != null) {
            format = Bitmap.CompressFormat.valueOf(formatName);
        }
        int quality = intent.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);

        OutputStream out = openOutput(output);
        try {
            if (!result.compress(format, quality, out)) {
                throw new IOException("Cannot write " + output);
            }
        } finally {
            out.close();
        }
    }

    /** x / y of the aspect ratio selected in the options, or 0 for the picture's own ratio. */
    @SuppressWarnings("unchecked")
    private float selectedRatio(Intent intent) {
        ArrayList<AspectRatio> ratios = (ArrayList<AspectRatio>) intent.getSerializableExtra(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS);
        int selected = intent.getIntExtra(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT, 0);
        if (ratios == null || selected < 0 || selected >= ratios.size()) {
            return 0f;
        }
        AspectRatio ratio = ratios.get(selected);
        if (ratio.getAspectRatioX() <= 0 || ratio.getAspectRatioY() <= 0) {
            return 0f;
        }
        return ratio.getAspectRatioX() / ratio.getAspectRatioY();
    }

    /** Width and height of the largest centre cut of a width x height picture at the ratio. */
    private static int[] cropSize(int width, int height, float ratio) {
        if (ratio <= 0) {
            return new int[]{width, height};
        }
        if (width > height * ratio) {
            return new int[]{Math.max(1, Math.round(height * ratio)), height};
        }
        return new int[]{width, Math.max(1, Math.round(width / ratio))};
    }

    /** The scale, at most 1, that fits the size within the max size (none when it is 0). */
    private static float fitScale(int[] size, int maxWidth, int maxHeight) {
        if (maxWidth <= 0 || maxHeight <= 0) {
            return 1f;
        }
        return Math.min(1f, Math.min(maxWidth / (float) size[0], maxHeight / (float) size[1]));
    }

    private InputStream openInput(Uri uri) throws FileNotFoundException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return getContentResolver().openInputStream(uri);
    }

    private OutputStream openOutput(Uri uri) throws FileNotFoundException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        return getContentResolver().openOutputStream(uri);
    }
}
