package com.ebay.kijiji.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class CameraUtils {

    /**
     * Decodes the camera's JPEG data and turns it clockwise by angle degrees.
     */
    public static Bitmap rotatePicture(Context context, int angle, byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Any multiple of 360, including 0 and negatives, needs no turn, so the decoded bitmap is
        // returned as is.
        if (angle % 360 == 0) {
            return bitmap;
        }
        Bitmap rotated = BitmapUtils.rotateBitmap(angle, bitmap);
        // The unturned bitmap is freed, so callers must use only the returned one.
        bitmap.recycle();
        return rotated;
    }

    /**
     * Writes the bitmap as a JPEG into the app's external pictures folder and returns its file
     * Uri, or null when it cannot be written.
     */
    public static Uri savePicture(Context context, Bitmap bitmap) {
        File file = FileUtils.saveJpeg(bitmap, context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        return file == null ? null : Uri.fromFile(file);
    }
}
