package com.ebay.kijiji.activity.camera.imagezoomcrop;

/**
 * Told by the profile screens' activities when a picked cover image or a cropped avatar image is
 * ready as a local file.
 */
public interface CameraListener {
    void OnCoverImageCompleted(String imagePath);

    void OnAvatarImageCompleted(String imagePath);
}
