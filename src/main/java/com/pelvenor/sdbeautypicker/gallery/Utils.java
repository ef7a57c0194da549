/*
 * Holds shared constants and one static helper that reads the device's external image store
 * through the caller's content resolver. It returns the file paths containing "beautyPicker",
 * newest first by date taken.
 */
package com.pelvenor.sdbeautypicker.gallery;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class Utils {
    public final static String TAG = "sdbeautypicker";

    public final static int IO_BUFFER_SIZE = 8192;
    public final static int height = 700;
    public final static int width = 412;

    private Utils() {
    }

    /**
     * Returns an empty list when the resolver gives no cursor. An exception while reading stops
     * the scan but keeps the paths gathered so far.
     */
    public static ArrayList<String> getAllShownImagesPath(Activity activity) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ArrayList<String> listOfAllImages = new ArrayList<String>();
        String absolutePathOfImage = null;

        String[] projection = {MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        Cursor cursor = activity.getContentResolver().query(uri, projection,
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor == null) {
            return listOfAllImages;
        }

        int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        // Both column lookups sit outside the try, so a missing column throws to the caller rather
        // than yielding an empty list.
        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        try {
            // On an empty cursor this returns false and the getString below throws; the catch
            // absorbs that, so the result is empty.
            cursor.moveToFirst();
            // Keep only images whose path marks them as saved by this app
            do {
                absolutePathOfImage = cursor.getString(columnIndexData);
                if (absolutePathOfImage != null && absolutePathOfImage.contains("beautyPicker")) {
                    listOfAllImages.add(absolutePathOfImage);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {

        } finally {
            // Runs on every path once the query has produced a cursor.
            cursor.close();
        }
        return listOfAllImages;
    }
}
