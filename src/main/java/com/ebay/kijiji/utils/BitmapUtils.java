package com.ebay.kijiji.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.ebay.kijiji.application.EBayApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {

    /**
     * dp converted to pixels for the context's screen density.
     */
    public static int getRealPixel(int dp, Context context) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5, giving 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The largest power of two that keeps the decoded image at least reqWidth x reqHeight.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A zero or negative size asks for no sampling, so the full image is decoded.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Doubles while the next halving still meets both sizes. For 4000x3000 down to 500x500, 2
        // gives 2000x1500 and 4 gives 1000x750, but 8 gives a height of 375, so the result is 4.
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight
                && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the size into options and allocates no pixels; the second
        // decodes with the sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decodes the image behind a content or file Uri, sampled down towards reqWidth x reqHeight;
     * null when it cannot be read.
     */
    public static Bitmap decodeSampledBitmapFromStream(Uri uri, int reqWidth, int reqHeight, Context context) {
        try {
            // Read into memory first because the data is decoded twice and a content stream cannot
            // be rewound.
            return decodeSampled(readAll(context.getContentResolver().openInputStream(uri)), reqWidth, reqHeight);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads an image from an http(s) URL or a local file path, sampled down towards size x size;
     * null when it cannot be loaded.
     */
    public static Bitmap getBitmapFromURLorFilepath(String path, int size) {
        try {
            // Any path starting with "http" is fetched as a URL, https included; anything else is
            // opened as a file. A size of zero or less decodes at full size.
            InputStream in = path.startsWith("http") ? new URL(path).openStream() : new java.io.FileInputStream(path);
            return decodeSampled(readAll(in), size, size);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The drawable of the app named name (without extension) as a Bitmap.
     */
    public static Bitmap getBitmap(String name) {
        Context context = EBayApplication.context;
        // getIdentifier returns 0 for a name with no matching drawable.
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * A width x height copy of the bitmap, scaled to cover it and cut at the centre.
     */
    public static Bitmap centerCrop(Bitmap source, int width, int height) {
        return ThumbnailUtils.extractThumbnail(source, width, height);
    }

    /**
     * A new bitmap turned clockwise by degree.
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // With filter true the result is smoothed. For angles that are not a multiple of 90, the
        // new bitmap is larger, to hold the turned corners.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Turns the JPEG at path by degree and writes it back; a file that cannot be read is left alone.
     */
    public static void rotateAndSave(int degree, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        Bitmap rotated = rotateBitmap(degree, bitmap);
        bitmap.recycle();
        // The file is overwritten in place as JPEG at quality 90, whatever its former format.
        FileUtils.save(rotated, Bitmap.CompressFormat.JPEG, new File(path));
        rotated.recycle();
    }

    /**
     * Saves the image the view shows to a PNG in the app's external pictures folder, for sharing;
     * null when the view shows no bitmap or the file cannot be written.
     */
    public static Uri getLocalBitmapUri(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        // An app-specific folder. The time in the name keeps repeated shares from reusing one
        // file.
        File dir = imageView.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = FileUtils.save(((BitmapDrawable) drawable).getBitmap(), Bitmap.CompressFormat.PNG,
                new File(dir, "share_image_" + System.currentTimeMillis() + ".png"));
        return file == null ? null : Uri.fromFile(file);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole stream is held in memory as bytes until decoding ends.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed here on every path, so callers hand over the stream and must not use it
            // afterwards.
            in.close();
        }
    }

    private static Bitmap decodeSampled(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bytes that are not an image set the size to -1. That gives sample size 1, and the second
        // decode then returns null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
