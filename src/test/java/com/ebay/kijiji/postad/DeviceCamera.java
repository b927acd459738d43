package com.ebay.kijiji.postad;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera: Robolectric's camera shadow, which answers only the three-callback
 * takePicture; the four-callback form (with a postview callback) reaches the same shot.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        // The postview callback is dropped and the other three go to the three-callback form the
        // shadow answers, so either call takes the same shot.
        takePicture(shutter, raw, jpeg);
    }
}
