/*
 * Shows a picture-source dialog and turns the chosen item into an Intent for a
 * PictureMenuListener, along with the menu type, index and tag recorded when the dialog opened.
 * createPictureDialog stores that state and shows either the basic or the delete item list. The
 * shared click listener reads the state back, prepares a fresh cache file for a camera capture,
 * and calls the listener set through setOnMenuClickListener. After a capture, getOutputFile gives
 * the file to read, and rotatePicture rewrites it upright using its EXIF orientation.
 */
package net.melnetor.elan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureMenu {
    public static final int MENU_BASIC = 0;
    public static final int MENU_DELETE = 1;
    private Context context = null;
    private ElanApplication app = null;
    /**
     * Replaced on every menu click, so it names the file for the most recent click only; the
     * caller reads it through getOutputFile once the camera returns.
     */
    private File outputFile = null;
    private PictureMenuListener menuListener = null;
    /**
     * These three are set by createPictureDialog and passed back unchanged to the listener, so the
     * click handler knows which dialog and which slot it answers.
     */
    private int menuType = 0;
    private int selectedIndex = 0;
    private String pictureTag = "0";
    public static int PHOTO_WIDTH = 1080;
    public static int PHOTO_HEIGHT = 1080;

    PictureMenu(Context context) {
        this.context = context;
        app = ElanApplication.getInstance();
    }

    /**
     * A type other than MENU_BASIC or MENU_DELETE shows a titled dialog with no items; any
     * exception while building or showing is printed and swallowed.
     */
    public void createPictureDialog(int type, int index, String tag) {
        try {
            menuType = type;
            selectedIndex = index;
            pictureTag = tag;

            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            builder.setInverseBackgroundForced(true);
            builder.setTitle(context.getString(R.string.dialog_picture_title));

            switch (type) {
                case MENU_BASIC:
                    builder.setItems(R.array.pick_basic_images, itemClickListener);
                    break;

                case MENU_DELETE:
                    builder.setItems(R.array.pick_delete_images, itemClickListener);
                    break;
            }

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The name combines the encoded account index and the millisecond clock, and the file
            // is placed in the app cache directory.
            String fileName = String.format(
                    "/%s_%s", ElanUtils.encodeBase64(app.getAccountIdx()), System.currentTimeMillis());
            String fullPath = app.getElanCacheDir() + fileName;

            outputFile = new File(fullPath);

            if (menuType == MENU_BASIC) {
                Intent intent = null;

                if (which == 0) {
                    intent = pickGallery();

                    // The gallery intent is built before the listener check, so with no listener
                    // set the click is silently dropped.
                    if (menuListener == null) return;
                    menuListener.onPictureMenuClick(menuType, which, intent, selectedIndex, pictureTag) ;
                } else if (which == 1) {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri accessUri = Build.VERSION.SDK_INT >= 24
                            ? FileProvider.getUriForFile(context, "net.melnetor.elan.fileprovider", outputFile)
                            : Uri.fromFile(outputFile);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, accessUri);
                    intent.putExtra("return-data", true);

                    if (menuListener == null) return;
                    menuListener.onPictureMenuClick(menuType, which, intent, selectedIndex, pictureTag) ;
                } else {
                    // Items beyond the first two pass a null intent, leaving the action to the
                    // listener.
                    if (menuListener == null) return;
                    menuListener.onPictureMenuClick(menuType, which, intent, selectedIndex, pictureTag) ;
                }
            } else if (menuType == MENU_DELETE) {
                if (menuListener == null) return;
                // The delete menu never builds an intent; the listener acts on the index and tag
                // alone.
                menuListener.onPictureMenuClick(menuType, which, null, selectedIndex, pictureTag) ;
            }
        }
    };

    /**
     * Maps only the three pure rotation constants; normal, undefined and flip or transpose values
     * all give 0, so such images are left unrotated.
     */
    public int exifOrientationToDegrees(int exifOrientation) {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else  if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        return 0;
    }

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Returns src when no rotation is needed or when reading EXIF or decoding fails before the new
     * path is built; otherwise returns a new cache file named by ElanUtils.getCurrentToday.
     */
    public String rotatePicture(String src) {
        String filePath = src;
        int orientation;
        String fileName;

        try {
            orientation = new ExifInterface(src).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int angle = exifOrientationToDegrees(orientation);

            if (angle == 0) {
                // 회전할 정보가 없음
                return filePath;
            }

            Bitmap srcBitmap = BitmapFactory.decodeFile(src, new BitmapFactory.Options());
            Matrix matrix = new Matrix();
            // createBitmap fits the output to the rotated bounds, so a 4000x3000 image at 90
            // degrees comes out 3000x4000.
            matrix.setRotate(angle, (float)srcBitmap.getWidth() / 2, (float)srcBitmap.getHeight() / 2);
            Bitmap rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

            // createBitmap may return the source itself, and recycling it then would destroy the
            // result.
            if (srcBitmap != rotatedBitmap) {
                srcBitmap.recycle();
            }

            fileName = ElanUtils.getCurrentToday();
            filePath = String.format("%s%s", app.getElanCacheDir(), fileName);
            File tempFile = new File(filePath);
            tempFile.createNewFile();
            FileOutputStream fileStream = new FileOutputStream(tempFile);
            // Bitmap.compress writes no EXIF, so the saved file has no orientation tag and is not
            // rotated again.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
            fileStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * Builds an ACTION_PICK request over external images, limited to image MIME types; the caller
     * starts it and receives the chosen image's URI.
     */
    public Intent pickGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        return photoPickerIntent;
    }

    public void setOnMenuClickListener(PictureMenuListener listener) {
        menuListener = listener;
    }
}
