package com.ebay.kijiji.activity.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.camera.squarecamera.CameraFragment;

import java.util.ArrayList;

/**
 * Hosts CameraFragment. Extras: "source" (3 avatar, 4 cover image, other values the post-ad
 * photos), "image_paths" (the photos to start with), Intent.EXTRA_STREAM (shared image Uris to
 * add) and FROM_POST_AD_FORM. Returns RESULT_OK with the chosen photos under "image_paths" and
 * the source under "source".
 */
public class CameraActivity extends EBayActivity {
    public static final String FROM_POST_AD_FORM = "from_post_ad_form";
    private static final int REQUEST_ALBUM = 2001;

    private CameraFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_host);

        if (savedInstanceState == null) {
            cameraFragment = (CameraFragment) CameraFragment.newInstance(
                    getIntent().getStringArrayListExtra("image_paths"), getIntent().getIntExtra("source", 0));
            ArrayList<Uri> shared = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (shared != null) {
                cameraFragment.setDefaultImages(shared, shared.size() > 1);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.camera_host_content, cameraFragment).commit();
        } else {
            cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_host_content);
        }
    }

    public boolean isFromPostAdForm() {
        return getIntent().getBooleanExtra(FROM_POST_AD_FORM, false);
    }

    /**
     * Called by CameraFragment when the user is done.
     */
    public void returnImagePaths(ArrayList<String> imagePaths) {
        Intent data = new Intent();
        data.putStringArrayListExtra("image_paths", imagePaths);
        data.putExtra("source", getIntent().getIntExtra("source", 0));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * The album picker is started by CameraFragment from this activity; the picked images are
     * handed to the fragment, which adds them when it resumes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK && data != null && cameraFragment != null) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            cameraFragment.setDefaultImages(uris, uris.size() > 1);
        }
    }
}
