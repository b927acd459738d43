package com.ebay.kijiji.activity.camera.imagezoomcrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.camera.squarecamera.CameraFragment;
import com.ebay.kijiji.utils.BitmapUtils;
import com.ebay.kijiji.utils.CameraUtils;
import com.ebay.kijiji.view.EBayTouchImageView;

/**
 * Shows the picture at the "ImagePath" extra, which the user zooms and pans, and crops it to the
 * part in view: a centred square for TYPE_CIRCLE (an avatar), the whole view for TYPE_RECTANGLE.
 * Returns RESULT_OK with "cropped_image_path" and "Type", or RESULT_ERROR with "error_msg".
 */
public class ImageCropActivity extends EBayActivity {
    public static final int TYPE_RECTANGLE = 1;
    public static final int TYPE_CIRCLE = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    private EBayTouchImageView imageView;
    private Bitmap bitmap;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        type = getIntent().getIntExtra("Type", TYPE_CIRCLE);
        String path = getIntent().getStringExtra("ImagePath");
        bitmap = path == null ? null : BitmapUtils.getBitmapFromURLorFilepath(path, CameraFragment.PICTURE_SIZE_MAX_WIDTH_COVERIMAGE);
        if (bitmap == null) {
            finishWithError();
            return;
        }
        imageView = (EBayTouchImageView) findViewById(R.id.image_crop_view);
        imageView.setImageBitmap(bitmap);

        findViewById(R.id.image_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.image_crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
    }

    private void crop() {
        // The view's bounds mapped back into the picture give the part in view.
        Matrix toBitmap = new Matrix();
        imageView.getImageMatrix().invert(toBitmap);
        RectF visible = new RectF(0, 0, imageView.getWidth(), imageView.getHeight());
        toBitmap.mapRect(visible);
        Rect area = new Rect();
        visible.round(area);
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            area.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
        if (type == TYPE_CIRCLE) {
            int size = Math.min(cropped.getWidth(), cropped.getHeight());
            cropped = BitmapUtils.centerCrop(cropped, size, size);
        }
        Uri uri = CameraUtils.savePicture(this, cropped);
        if (uri == null) {
            finishWithError();
            return;
        }
        Intent data = new Intent();
        data.putExtra("cropped_image_path", uri.getPath());
        data.putExtra("Type", type);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void finishWithError() {
        Intent data = new Intent();
        data.putExtra("error_msg", getString(R.string.ImageCropError));
        setResult(RESULT_ERROR, data);
        finish();
    }
}
