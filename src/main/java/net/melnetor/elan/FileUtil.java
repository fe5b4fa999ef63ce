/*
 * Static helpers for copying a content URI into a file, resolving a media URI to a file path,
 * reading the screen size and converting between dp and px. getFileFromURI relies on copyStream;
 * the other methods stand alone.
 */
package net.melnetor.elan;

import android.content.Context;
import android.content.CursorLoader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static void copyStream(InputStream input, OutputStream output)
    {
        // Copies in 1024-byte chunks until read returns -1. Any exception ends the copy without
        // being reported, so a caller cannot tell a partial copy from a full one.
        try {

            byte[] buffer = new byte[1024];

            int bytesRead;
            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

        } catch (Exception e) {
        }
    }

    public static float dpFromPx(final Context context, final float px) {

        float dp = 0;

        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // densityDpi / 160 is the density scale: 300 px at 480 dpi is 300 / 3 = 100 dp.
            dp = px / (metrics.densityDpi / 160f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Casting to int drops the fraction before the value widens back to float: 100 px at 480
        // dpi gives 33.33, returned as 33.0.
        return (int) dp;
    }

    public static File getFileFromURI(Context context, Uri uri, String fileName) {

        File file = null;

        try {

            // fileName is used as the full path. On an open or copy failure the File is still
            // returned, possibly missing or only partly written.
            file = new File(fileName);

            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {

                copyStream(in, out);
            }

        } catch (FileNotFoundException fnfe1) {
            fnfe1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    public static String getRealPathFromURI(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
        // loadInBackground runs the query on the calling thread. If the query returns no row,
        // moveToFirst fails and getString throws.
        Cursor cursor = loader.loadInBackground();
        int column_index =
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    public static int getScreenHeight(){
        // Reads system resources rather than a Context, so no activity is needed.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(){
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float pxFromDp(final Context context, final float dp) {
        // Inverse of dpFromPx, without truncation: 100 dp at density 3 gives 300 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
