package com.ebay.kijiji.activity.camera.squarecamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.ebay.kijiji.Log;

/**
 * The surface CameraFragment shows the camera preview in; CameraFragment sizes it and hands it the
 * open camera (null once released). A tap focuses the camera.
 */
@SuppressWarnings("deprecation")
public class SquareCameraPreview extends SurfaceView {

    private Camera mCamera;

    public SquareCameraPreview(Context context) {
        super(context);
    }

    public SquareCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareCameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCamera == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            try {
                mCamera.autoFocus(null);
            } catch (RuntimeException e) {
                // autoFocus fails when the preview is not running (for example right after a shot).
                Log.d("Can't focus camera: " + e);
            }
        }
        return true;
    }
}
