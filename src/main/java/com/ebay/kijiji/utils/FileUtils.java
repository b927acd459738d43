package com.ebay.kijiji.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileUtils {

    public interface LoadBitMapListener {
        void successLoad(Bitmap bmp);

        void failLoad();
    }

    /**
     * Writes the bitmap as a JPEG into folderName under the shared pictures folder, so other
     * apps can read it; returns the file, or null when it cannot be written.
     */
    public static File saveFile(Bitmap bitmap, String folderName) {
        // Unlike the app-specific folders used elsewhere, files here stay after the app is
        // uninstalled.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        // The mkdirs result is not checked; a missing folder shows up as a null return from the
        // write.
        dir.mkdirs();
        return saveJpeg(bitmap, dir);
    }

    /**
     * Writes the bitmap as a JPEG named after the time into dir; returns the file, or null when it
     * cannot be written.
     */
    static File saveJpeg(Bitmap bitmap, File dir) {
        return save(bitmap, Bitmap.CompressFormat.JPEG, new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    /**
     * Writes the bitmap into file in the format, at quality 90; returns the file, or null when it
     * cannot be written.
     */
    static File save(Bitmap bitmap, Bitmap.CompressFormat format, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 90 applies to JPEG. PNG is lossless and ignores it.
                bitmap.compress(format, 90, out);
            } finally {
                // Closed in finally, so the file is released even when compress throws.
                out.close();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Downloads the image at url off the main thread; the listener is called on the main thread.
     */
    public static void loadBitmap(final String url, final LoadBitMapListener listener) {
        // execute() runs on AsyncTask's shared serial executor, so this download waits behind any
        // other AsyncTask of the app.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        // A response that is not an image decodes to null and reaches failLoad,
                        // the same as a network error.
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Runs on the main thread, so the listener may touch views.
                if (bitmap != null) {
                    listener.successLoad(bitmap);
                } else {
                    listener.failLoad();
                }
            }
        }.execute();
    }
}
