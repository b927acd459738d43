/*
 * Runs a square camera screen where the user shoots photos or imports them from the gallery, then
 * reviews, rotates, reorders or deletes them before handing the list of file paths to the hosting
 * CameraActivity. The camera is opened and its preview started once the preview surface exists and
 * on each resume, and it is released on stop and when the session finishes. Photos and decoded
 * gallery bitmaps are center-cropped and saved on background tasks, and each saved path is
 * appended to the image slider, which holds the shared list of paths. The source value picks the
 * behavior: 3 starts on the front camera, and 3 and 4 hide the slider and keep a single picture
 * with a retake button; 4 also crops to a larger size. Tapping a slider item switches to a view
 * mode that shows the stored file in place of the live preview.
 */
package com.ebay.kijiji.activity.camera.squarecamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.ebay.draglinearlayout.DragLinearLayout;
import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.camera.CameraActivity;
import com.ebay.kijiji.activity.postad.PostAdSession;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.model.ad.EBayPicLink;
import com.ebay.kijiji.utils.BitmapUtils;
import com.ebay.kijiji.utils.CameraUtils;
import com.ebay.kijiji.view.EBayImageSliderItem;
import com.ebay.kijiji.view.EBayImageSliderView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, Camera.PictureCallback{

    public final static String SCREEN_NAME = "AdImages";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onViewCreated when state is
     * restored.
     */
    public static final String CAMERA_ID_KEY = "camera_id";
    public static final String CAMERA_FLASH_KEY = "flash_mode";
    public static final String PREVIEW_HEIGHT_KEY = "preview_height";

    /**
     * Edge lengths in pixels, used both as the width hint for picture-size selection and as the
     * center-crop size for saved images.
     */
    public static final int PICTURE_SIZE_MAX_WIDTH = 600;
    public static final int PICTURE_SIZE_MAX_WIDTH_AVATAR = 600;
    public static final int PICTURE_SIZE_MAX_WIDTH_COVERIMAGE = 1200;

    public static final int PREVIEW_SIZE_MAX_WIDTH = 600;


    /**
     * Holds a CameraInfo facing constant, which is passed directly to Camera.open as the camera
     * id.
     */
    private int mCameraID;
    /**
     * One of "auto", "on" or "off"; applied only if the camera reports it among its supported
     * flash modes.
     */
    private String mFlashMode;
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;

    /**
     * True only while a preview is running and no capture is pending, so it gates takePicture
     * against double taps.
     */
    private boolean mCameraReady = false;

    private SquareCameraPreview mPreviewView;

    /**
     * Rotation in degrees for the saved picture, recomputed each time the preview starts.
     */
    private int mDisplayOrientation;
    /**
     * Width of the preview container once laid out; the square preview side, split in half for the
     * two shutter covers.
     */
    private int mCoverHeight = 0;

    /**
     * Only saved and restored across recreation; not read elsewhere in this class.
     */
    private int mPreviewHeight;

    // duration of the shutter cover animation in ms
    private final int SHUTTER_SPEED = 200;

    /**
     * Created in onAttach so that it exists before onViewCreated enables it.
     */
    private CameraOrientationListener mOrientationListener;

    /**
     * Slider item shown in view mode, or null when the live camera is shown.
     */
    private EBayImageSliderItem currentImageHolder;
    private boolean mViewMode = false;

    public static final int MAX_IMAGE_UPLOAD_RETRY = 3;
    public static final int MAX_UPLOAD_IMAGES = 10;

    /**
     * Boxed limit compared with slider counts; it stays null until onViewCreated assigns
     * MAX_UPLOAD_IMAGES.
     */
    private Integer maxUploadImage;

    /**
     * Caller-supplied mode number; 2, 3 and 4 are checked in this class, and any other value gets
     * the default behavior.
     */
    private int source;


    //UI
    private ImageView takePhotoBtn;
    private TextView cameraLabel, doneBtnLabel;
    private TextView smileLabel;
    private EBayImageSliderView imageSlider;

    private ImageView swapCameraBtn, rotateBtn;

    private ImageView flashIcon;
    private FrameLayout doneBtn, retakeBtn;
    private ImageView cameraImagePreview;
    private FrameLayout surfaceViewCont;



    private View topCoverView, bottomCoverView;

    private ImageView albumBtn;

    /**
     * Values are stored in fields rather than an arguments Bundle, so a fragment rebuilt by the
     * system through the empty constructor starts with null paths and source 0.
     */
    public static Fragment newInstance(ArrayList<String> list, int source) {
        CameraFragment fragment = new CameraFragment();
        fragment.setImagePaths(list);
        fragment.setSource(source);
        return fragment;
    }


    public CameraFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mOrientationListener = new CameraOrientationListener(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation, start on the back camera (the front one for source 3) with the flash
        // off; otherwise restore the camera, flash and preview height the user had.
        if (savedInstanceState == null) {
            mCameraID = getBackCameraID();
            if(source == 3)
                mCameraID = getFrontCameraID();
            mFlashMode = "off";

        } else {
            mCameraID = savedInstanceState.getInt(CAMERA_ID_KEY);
            mFlashMode = savedInstanceState.getString(CAMERA_FLASH_KEY);
            mPreviewHeight = savedInstanceState.getInt(PREVIEW_HEIGHT_KEY);
        }
        mOrientationListener.enable();

        mPreviewView = (SquareCameraPreview) view.findViewById(R.id.camera_preview_view);
        // Registers this fragment for surface events; surfaceCreated is what first opens the
        // camera.
        mPreviewView.getHolder().addCallback(this);

        swapCameraBtn = (ImageView)view.findViewById(R.id.camera_change_camera);
        swapCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two facing constants and reopens the camera; when there is
                // no front camera, getFrontCameraID returns the back one, so the tap just restarts
                // the back camera.
                if(mCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCameraID = getBackCameraID();
                } else {
                    mCameraID = getFrontCameraID();
                }
                restartPreview();
            }
        });

        View btnFlash = view.findViewById(R.id.camera_flash);
        flashIcon = (ImageView)view.findViewById(R.id.camera_flash_icon);
        btnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles auto, then on, then off, then back to auto, and reapplies all parameters;
                // nothing happens while no camera is open.
                if (mCamera != null) {
                    if(mFlashMode.equalsIgnoreCase("auto")) {
                        mFlashMode = "on";
                    } else if(mFlashMode.equalsIgnoreCase("on")) {
                        mFlashMode = "off";
                    } else if(mFlashMode.equalsIgnoreCase("off"))  {
                        mFlashMode = "auto";
                    }
                    updateFlashIcon();
                    setupCamera();
                }
            }
        });

        updateFlashIcon();

        rotateBtn = (ImageView)view.findViewById(R.id.camera_rotate);
        rotateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentImageHolder != null) {
                    // Rewrites the file rotated by 90 degrees, so each tap adds a quarter turn on
                    // disk.
                    BitmapUtils.rotateAndSave(90, currentImageHolder.getImagePath());
                    currentImageHolder.setImage(currentImageHolder.getImagePath());
                    Uri uriFile;
                    if(currentImageHolder.getImagePath().startsWith("http")) {
                        uriFile = Uri.parse(EBayPicLink.getPicURL(20, currentImageHolder.getImagePath()));
                    } else {
                        uriFile = Uri.fromFile(new File(currentImageHolder.getImagePath()));
                    }
                    // Picasso would otherwise serve the cached unrotated bitmap for the same URI,
                    // so the entry is invalidated before reloading.
                    Picasso.with(getContext()).invalidate(uriFile.toString());
                    Picasso.with(getContext())
                            .load(uriFile.toString())
                            .into(cameraImagePreview);
                }
            }
        });

        albumBtn = (ImageView)view.findViewById(R.id.camera_album_btn);
        albumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The limit is checked against the current slider count; a full slider shows a
                // toast instead of opening the picker.
                if(imageSlider.getItemCount() == maxUploadImage) {

                    Toast.makeText(getActivity(), getResources().getString(R.string.MaxPhotos), Toast.LENGTH_SHORT).show();

                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Started from the activity rather than the fragment, so the result with
                    // request code 2001 is delivered to the activity.
                    getActivity().startActivityForResult(Intent.createChooser(intent,"Select Picture"), 2001);
                }
            }
        });

        takePhotoBtn = (ImageView)view.findViewById(R.id.camera_capture_image_button);
        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In view mode the capture button only returns to the live camera.
                if (mViewMode) {
                    switchViewMode(null);
                } else takePicture();
            }
        });

        imageSlider = (EBayImageSliderView)view.findViewById(R.id.camera_image_slider);

        imageSlider.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the displayed item again, or an item without a path, returns to the
                // camera; any other item is shown full size.
                switchViewMode((EBayImageSliderItem) v);
            }
        });

        imageSlider.setOnItemTrashClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discardCurrentPicture();
            }
        });


        imageSlider.setDragLinearLayoutListener(new DragLinearLayout.DragLinearLayoutListener() {
            @Override
            public void OnTouchBegin() {

            }

            @Override
            public void OnTouchEnd() {

            }

            @Override
            public void OnDrag() {
                // Dragging to reorder leaves view mode so the preview does not point at an item
                // that is moving.
                switchViewMode(null);
            }
        });

        // Runs before maxUploadImage is set; addDefaultImages does not read the limit.
        addDefaultImages();

        doneBtn = (FrameLayout)view.findViewById(R.id.camera_done);
        doneBtnLabel = (TextView)view.findViewById(R.id.camera_done_label);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops orientation updates before the activity takes the paths and moves on.
                mOrientationListener.disable();
                finishCameraSession();
            }
        });
        // Stays disabled until updateImageCountLabel decides from the item count.
        doneBtn.setEnabled(false);

        cameraLabel = (TextView)view.findViewById(R.id.camera_label);

        maxUploadImage = MAX_UPLOAD_IMAGES;


        surfaceViewCont = (FrameLayout)view.findViewById(R.id.camera_preview_view_container);
        topCoverView = view.findViewById(R.id.camera_cover_top_view);
        bottomCoverView = view.findViewById(R.id.camera_cover_bottom_view);

        cameraImagePreview = (ImageView)view.findViewById(R.id.camera_view_image);

        // Sizing waits for the first layout pass, since the container's width is 0 before then.
        if(mCoverHeight == 0) {
            surfaceViewCont.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    mCoverHeight = surfaceViewCont.getWidth();
                    // Makes the container square by setting its height to its width, e.g. 1080
                    // wide gives 1080 tall with two 540-pixel covers.
                    surfaceViewCont.getLayoutParams().height = surfaceViewCont.getWidth();
                    topCoverView.getLayoutParams().height = mCoverHeight / 2;
                    bottomCoverView.getLayoutParams().height = mCoverHeight / 2;
                    cameraImagePreview.getLayoutParams().height = mCoverHeight;
                    imageSlider.setDragAreaWidth(mCoverHeight);

                    // Covers start collapsed; the top one grows down from its top edge and the
                    // bottom one grows up from its bottom edge, closing over the middle like a
                    // shutter.
                    topCoverView.setScaleY(0.0f);
                    topCoverView.setPivotY(0);
                    bottomCoverView.setScaleY(0.0f);
                    bottomCoverView.setPivotY(mCoverHeight / 2);
                    // Removing the listener after the first run keeps the sizes from being
                    // reapplied on every layout; the older method name is needed before Jelly
                    // Bean.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mPreviewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mPreviewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }


        smileLabel = (TextView)view.findViewById(R.id.camera_smile_label);

        retakeBtn = (FrameLayout)view.findViewById(R.id.camera_retake);
        retakeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retake only matters while a picture is displayed; it goes back to the camera and
                // refreshes the label and buttons.
                if(mViewMode) {
                    switchViewMode(null);
                    updateImageCountLabel();
                }
            }
        });

        // Sources 3 and 4 hide the slider and count label and show the smile prompt instead, with
        // its own text for 4.
        if(source == 3 || source == 4  ) {
            imageSlider.setVisibility(View.GONE);
            cameraLabel.setVisibility(View.INVISIBLE);
            smileLabel.setVisibility(View.VISIBLE);
            if(source == 4)
                smileLabel.setText(getString(R.string.CameraSmileLabelCoverImage));
        }

        if(source == 2) {
            if(defaultImagePaths != null) {
            }
        }
    }

    public void finishCameraSession() {

        // The camera is released before the activity takes over, so no preview keeps running
        // behind the next screen.
        if(mCamera != null) {
            stopCameraPreview();
        }
        ((CameraActivity)getActivity()).returnImagePaths(imageSlider.getImagePaths());
        if(source == 3) {
        }

    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CAMERA_ID_KEY, mCameraID);
        outState.putString(CAMERA_FLASH_KEY, mFlashMode);
        outState.putInt(PREVIEW_HEIGHT_KEY, mPreviewHeight);
        super.onSaveInstanceState(outState);
    }

    /**
     * On failure mCamera keeps its previous value, which is null after stopCameraPreview; callers
     * check for null before starting the preview.
     */
    private void getCamera(int cameraID) {
        try {
            mCamera = Camera.open(cameraID);
            mPreviewView.setCamera(mCamera);

        } catch (Exception e) {
            Log.d("Can't open camera with id " + cameraID);
            e.printStackTrace();
        }
    }

    private void startCameraPreview() {
        // Orientation is fixed before parameters are set, so a restart after a camera switch uses
        // that camera's mounting angle.
        determineDisplayOrientation();
        try {
            setupCamera();
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();

            // Set only after startPreview succeeds; any exception leaves captures blocked.
            mCameraReady = true;
        } catch (IOException e) {
            Log.d("Can't start camera preview due to IOException " + e);
            e.printStackTrace();
        } catch (Exception e) {
            GA.trackException(e);
            Crittercism.logHandledException(e);
        }
    }

    /**
     * Detaches the camera from the preview view first, then stops and releases it; both steps
     * tolerate being called when nothing is open.
     */
    private void stopCameraPreview() {
        if(mPreviewView != null) {
            mPreviewView.setCamera(null);
        }
        if(mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        mCameraReady = false;
    }

    /**
     * Combines the sensor's mounting angle with the screen rotation. For a back camera mounted at
     * 90 with the screen at rotation 90, (90 - 90 + 360) % 360 gives 0.
     */
    private void determineDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraID, cameraInfo);

        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int displayOrientation;

        // Front cameras are mirrored, so the angle is added and then negated. A front sensor at
        // 270 with the screen at 0 gives 270, then (360 - 270) % 360 = 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }

        // The angle kept for rotating saved pictures uses the back-camera formula whichever camera
        // faces.
        mDisplayOrientation = (cameraInfo.orientation - degrees + 360) % 360;

        if(mCamera != null) {
            mCamera.setDisplayOrientation(displayOrientation);
        }
    }

    private void setupCamera() {
        Camera.Parameters parameters = mCamera.getParameters();
        // The picture size is chosen first at 4:3, and the preview is then matched to that size's
        // ratio so that the framing agrees.
        Camera.Size bestPictureSize = determineBestPictureSize(parameters, 4.0f / 3.0f);
        Camera.Size bestPreviewSize = determineBestPreviewSize(parameters, (float)bestPictureSize.width / bestPictureSize.height);

        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
        // Preview sizes are landscape, so the view's width is matched to the preview's height. A
        // 640x480 preview in a 1080-wide view gives factor 2.25, a 1080x1440 view, and a
        // translation of (1080 - 1440) / 2 = -180 that centers the image vertically in the square.
        float factor = (float)mPreviewView.getWidth() / bestPreviewSize.height;
        mPreviewView.getLayoutParams().width = (int)(factor * bestPreviewSize.height);
        mPreviewView.getLayoutParams().height = (int)(factor * bestPreviewSize.width);

        mPreviewView.setTranslationY((mPreviewView.getWidth() - mPreviewView.getLayoutParams().height) / 2);


        // Continuous-picture focus is used only when the camera lists it; otherwise the default
        // focus mode stays.
        if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        getView().findViewById(R.id.camera_flash);

        List<String> supportedModes = parameters.getSupportedFlashModes();

        // Some cameras report null when there is no flash, and then the flash setting is skipped.
        if (supportedModes != null){
            if(supportedModes.contains(mFlashMode)) {
                parameters.setFlashMode(mFlashMode);
            }
        }
        mCamera.setParameters(parameters);
    }

    /**
     * Preview sizes go through the same selection as picture sizes, with PREVIEW_SIZE_MAX_WIDTH as
     * the width argument.
     */
    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters, float targeRatio) {
        return determineBestSize(parameters.getSupportedPreviewSizes(), PREVIEW_SIZE_MAX_WIDTH, targeRatio);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters, float targetRatio) {


        // Source 4 uses the COVERIMAGE constant, source 3 the AVATAR one, and every other source
        // the default; all three are passed on as the width argument.
        int pictureWidth = (source == 4)?  PICTURE_SIZE_MAX_WIDTH_COVERIMAGE : (source == 3? PICTURE_SIZE_MAX_WIDTH_AVATAR  : PICTURE_SIZE_MAX_WIDTH);

        return determineBestSize(parameters.getSupportedPictureSizes(), pictureWidth, targetRatio);
    }

    /**
     * Picks the widest size whose width/height float equals the target exactly. With a 4:3 target,
     * 1600x1200 gives the same float and qualifies while 1920x1080 does not. With no match, the
     * last listed size is returned; an empty list would throw from get(-1).
     */
    private Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold, float targeRatio) {
        Camera.Size bestSize = null;
        int size = sizes.size();
        float previousRatio;
        for (int i = 0; i < size; i++) {
            Camera.Size s = sizes.get(i);
            previousRatio = (float) s.width / s.height;

            if (previousRatio == targeRatio
                    && (bestSize == null || s.width > bestSize.width)) {
                bestSize = s;
            }
        }

        if (bestSize == null) {
            Log.d("cannot find the best camera size");
            return sizes.get(sizes.size() - 1);
        }

        return bestSize;
    }

    /**
     * Releases the current camera and opens the one now in mCameraID; the preview only starts if
     * the open succeeded.
     */
    private void restartPreview() {
        stopCameraPreview();
        getCamera(mCameraID);
        if(mCamera != null)
            startCameraPreview();
    }

    private int getBackCameraID() {
        // Returns the facing constant, which is then used as the camera id.
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private int getFrontCameraID() {
        PackageManager pm = getActivity().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return getBackCameraID();
    }

    private void takePicture() {
        // Ignores taps while no preview is running or a previous capture has not yet come back
        // through onPictureTaken.
        if(!mCameraReady)
            return;

        if(imageSlider.getItemCount() == maxUploadImage) {

            Toast.makeText(getActivity(), getResources().getString(R.string.MaxPhotos), Toast.LENGTH_SHORT).show();

        } else {
            // Cleared before capture and set again in onPictureTaken once the preview restarts.
            mCameraReady = false;

            Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    // The covers close over SHUTTER_SPEED ms, and 250 ms after the shutter they
                    // reopen, leaving a short fully closed moment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            topCoverView.animate().scaleY(0).setDuration(SHUTTER_SPEED).start();
                            bottomCoverView.animate().scaleY(0).setDuration(SHUTTER_SPEED).start();
                        }
                    }, SHUTTER_SPEED + 50);
                    topCoverView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).scaleY(1).setDuration(SHUTTER_SPEED).start();
                    bottomCoverView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).scaleY(1).setDuration(SHUTTER_SPEED).start();
                }
            };
            // Only the JPEG callback is passed, so onPictureTaken receives compressed data.
            mCamera.takePicture(shutterCallback, null, null, this);
        }
    }


    @Override
    public void onStop() {
        // The camera is released on every stop; it is reopened in surfaceCreated or onResume.
        mOrientationListener.disable();
        stopCameraPreview();
        super.onStop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept so that later restarts in onResume and startCameraPreview can attach
        // the preview to it.
        mSurfaceHolder = holder;

        getCamera(mCameraID);
        if(mCamera != null)
            startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored, and request codes other than 1 go to the
        // superclass.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            intent.getData();
        }
    }
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            // The preview stops after a capture, so it is restarted before the data is processed
            // so that the next shot is possible.
            mCamera.startPreview();
            mCameraReady = true;
        } catch (Exception e) {
            Log.d("Can't start camera preview due to IOException " + e);
            e.printStackTrace();
        }
        // Decoding and saving run on a background task; the angle is already in 0..359, so the
        // modulo leaves it unchanged.
        saveFromBitmapData(data, mDisplayOrientation%360);
    }


    private void switchViewMode(EBayImageSliderItem newItem) {
        // A null item, the item already shown, or an item without a path returns to the live
        // camera; any other item enters view mode on it.
        if(newItem == currentImageHolder || newItem == null
                || newItem.getImagePath() == null) {
            mViewMode = false;
            if(currentImageHolder != null) {
                currentImageHolder.setTrashMode(false);
            }
            currentImageHolder = null;

            cameraImagePreview.setVisibility(View.GONE);
            swapCameraBtn.setVisibility(View.VISIBLE);
            flashIcon.setVisibility(View.VISIBLE);
            rotateBtn.setVisibility(View.GONE);

            takePhotoBtn.setImageDrawable(getResources().getDrawable(R.drawable.camera_btn));

            // For sources 3 and 4, leaving view mode discards the single picture, so retake really
            // starts over.
            if(source == 3 ||
                    source == 4) {

                imageSlider.removeAllViews();
                retakeBtn.setVisibility(View.GONE);
                albumBtn.setVisibility(View.VISIBLE);
                imageSlider.removeAllItems();

                doneBtnLabel.setText(getString(R.string.Next));
            }

        } else {
            mViewMode = true;

            swapCameraBtn.setVisibility(View.GONE);

            flashIcon.setVisibility(View.GONE);

            // Remote images cannot be rotated in place, so the rotate button is shown only for
            // local files.
            if(newItem.getImagePath().startsWith("http")) {
                rotateBtn.setVisibility(View.GONE);
            } else {
                rotateBtn.setVisibility(View.VISIBLE);
            }
            cameraImagePreview.setVisibility(View.VISIBLE);
            takePhotoBtn.setImageDrawable(getResources().getDrawable(R.drawable.camera_btn_disabled));

            if(currentImageHolder != null){
                currentImageHolder.setTrashMode(false);
            }

            currentImageHolder = newItem;

            Uri uriFile;
            if(currentImageHolder.getImagePath().startsWith("http")) {
                // Remote paths are turned into a picture URL through EBayPicLink, while local
                // paths become file URIs.
                uriFile = Uri.parse(EBayPicLink.getPicURL(20, currentImageHolder.getImagePath()));
            } else {
                uriFile = Uri.fromFile(new File(newItem.getImagePath()));
            }
            Picasso.with(getContext())
                    .load(uriFile.toString())
                    .into(cameraImagePreview);

            // Trash mode on the shown item lets the slider's trash button delete it.
            newItem.setTrashMode(true);

            if(source == 3 ||
                    source == 4) {
                retakeBtn.setVisibility(View.VISIBLE);
                albumBtn.setVisibility(View.GONE);

                doneBtnLabel.setText(getString(R.string.Done));
            }
        }
    }

    private void discardCurrentPicture() {
        // Removes the item shown in view mode and keeps its former index so the next item can be
        // shown in its place.
        int deleteIndex = imageSlider.removeItem(currentImageHolder);
        if(mViewMode) {
            if(imageSlider.getItemCount() == 0) {
                switchViewMode(null);
            } else {
                // Wraps to the first item when the removed one was last, e.g. removing index 2 of
                // 3 leaves 2 items, so index 2 becomes 0.
                if(deleteIndex >= imageSlider.getItemCount()) {
                    deleteIndex = 0;
                }
                currentImageHolder = imageSlider.getItemAt(deleteIndex);
                Picasso.with(getContext()).load(currentImageHolder.getImagePath()).into(cameraImagePreview);
                mViewMode = false;
                switchViewMode(currentImageHolder);
            }
        }
        updateImageCountLabel();

    }

    /**
     * A mode other than the three listed leaves the icon unchanged.
     */
    private void updateFlashIcon() {

        if(mFlashMode.equalsIgnoreCase("auto")) {
            flashIcon.setImageDrawable(getResources().getDrawable(R.drawable.flash_auto));
        } else if(mFlashMode.equalsIgnoreCase("on")) {
            flashIcon.setImageDrawable(getResources().getDrawable(R.drawable.flash_on));
        } else if(mFlashMode.equalsIgnoreCase("off"))  {
            flashIcon.setImageDrawable(getResources().getDrawable(R.drawable.flash_off));
        }
    }


    /**
     * Paths given before the view exists; they are added to the slider when the view is created.
     */
    ArrayList<String> defaultImagePaths;
    public void setImagePaths(ArrayList<String> list) {
        defaultImagePaths = list;
    }

    public void addDefaultImages() {
        if(defaultImagePaths == null)
            return;

        for(String path : defaultImagePaths) {
            // Added in list order, after any items the slider already holds.
            imageSlider.addItem(path, true);
        }
    }


    /**
     * Gallery URIs handed in from outside, held until the next onResume, which imports them once
     * and clears them.
     */
    private ArrayList<Uri> defaultUris;
    private boolean defaultIsMultiple;
    public void setDefaultImages(ArrayList<Uri> uris, boolean isMultiple) {
        defaultUris = uris;
        defaultIsMultiple  = isMultiple;
    }


    private void addImagesFromGallery(ArrayList<Uri> uris, boolean isMultiple) {
        Bitmap bitmap;
        // Counts items already present plus those queued in this call, since saves finish later on
        // background tasks; e.g. with 9 items and 3 URIs, one is queued and the next shows the
        // toast and stops the loop.
        int pendingCount = imageSlider.getItemCount();
        for(Uri fileUri : uris) {
            int height = BitmapUtils.getRealPixel(320, getContext());
            int width = BitmapUtils.getRealPixel(320, getContext());
            // Decoding is sampled to the square preview's size once it is laid out; before that,
            // 320 is converted by getRealPixel.
            if (surfaceViewCont != null &&surfaceViewCont.getHeight() > 0) {
                height = surfaceViewCont.getHeight();
                width = surfaceViewCont.getWidth();
            }
            Log.d("image height: " + height);
            Log.d("image width: " + width);
            bitmap = BitmapUtils.decodeSampledBitmapFromStream(fileUri, width, height, getContext());

            // A URI that fails to decode is skipped without counting toward the limit.
            if (bitmap != null) {
                if (pendingCount >= maxUploadImage) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.MaxPhotos), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    saveFromBitmap(bitmap, false);
                    pendingCount++;
                }
            }
        }
    }

    private void saveFromBitmap(final Bitmap bitmap, final boolean needRotate) {

        AsyncTask<Bitmap, Integer, String> task = new AsyncTask<Bitmap, Integer, String>() {

            @Override
            protected String doInBackground(Bitmap... bitmaps) {
                Uri uri;

                Bitmap rotated = bitmaps[0];

                // Gallery images are always cropped to the default square size, whatever the
                // source.
                rotated = BitmapUtils.centerCrop(rotated, PICTURE_SIZE_MAX_WIDTH, PICTURE_SIZE_MAX_WIDTH);
                if(needRotate) {
                    Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(90, rotated);
                    uri = CameraUtils.savePicture(getActivity(), rotatedBitmap);
                    // Both bitmaps are recycled once saved, since only the file path is kept.
                    rotatedBitmap.recycle();
                } else {
                    uri = CameraUtils.savePicture(getActivity(), rotated);
                }
                rotated.recycle();

                if(uri != null) {
                    return uri.getPath();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String path) {
                if (path != null) {
                    // Runs on the main thread, so the slider and label can be updated; a failed
                    // save adds nothing.
                    imageSlider.addItem(path, true);
                    // Tags the path as a gallery image in the shared post-ad session.
                    PostAdSession.getInstance().setImageSource(path, "album");
                    updateImageCountLabel();
                }
            }
        };
        task.execute(bitmap);
    }


    private void saveFromBitmapData(final byte[] data, final int angle) {

        AsyncTask<byte[], Integer, String> task = new AsyncTask<byte[],Integer, String>() {

            @Override
            protected String doInBackground(byte[]... bytes) {
                // Rotates the JPEG by the display angle so that the saved picture matches what the
                // preview showed.
                Bitmap rotated = CameraUtils.rotatePicture(getActivity(), angle, bytes[0]);

                // The crop size follows the same source choice used to pick the picture size.
                if(source == 4) {
                    rotated = BitmapUtils.centerCrop(rotated, PICTURE_SIZE_MAX_WIDTH_COVERIMAGE, PICTURE_SIZE_MAX_WIDTH_COVERIMAGE);
                } else if(source == 3) {
                    rotated = BitmapUtils.centerCrop(rotated, PICTURE_SIZE_MAX_WIDTH_AVATAR, PICTURE_SIZE_MAX_WIDTH_AVATAR);
                } else {
                    rotated = BitmapUtils.centerCrop(rotated, PICTURE_SIZE_MAX_WIDTH, PICTURE_SIZE_MAX_WIDTH);
                }

                Uri uri = CameraUtils.savePicture(getActivity(), rotated);
              return uri != null ? uri.getPath() : null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null) {
                    imageSlider.addItem(s, true);
                    // Tags the path as a camera image in the shared post-ad session.
                    PostAdSession.getInstance().setImageSource(s, "camera");
                    updateImageCountLabel();
                }
            }
        };
        task.execute(data);
    }




    @Override
    public void onResume() {
        super.onResume();

        updateImageCountLabel();

        // The camera is reopened only if the surface already exists; on first display
        // surfaceCreated does this instead.
        if(mCameraID == Camera.CameraInfo.CAMERA_FACING_BACK || mCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if(mSurfaceHolder != null) {
                // A camera that is still open is kept, and only its preview is restarted.
                if (mCamera == null) {
                    getCamera(mCameraID);
                }
                if (mCamera != null) {
                    startCameraPreview();
                }
            }
        }

        EBayApplication application = (EBayApplication)getActivity().getApplication();

        // Pending gallery URIs are imported once and cleared, so a later resume does not add them
        // again.
        if(defaultUris != null) {
            addImagesFromGallery(defaultUris, defaultIsMultiple);
            defaultUris = null;
            defaultIsMultiple = false;
        }
    }

    private void updateImageCountLabel() {

        // Builds the count text, using the plural label above one item, e.g. three items give the
        // plural label followed by "3 / 10".
        cameraLabel.setText(new StringBuilder().append(imageSlider.getItemCount() > 1? getResources().getString(R.string.PhotosSelected) : getResources().getString(R.string.PhotoSelected)).append(" ")
                .append(imageSlider.getItemCount()).append(" / ").append(maxUploadImage)
                .toString());

        // The default label depends on whether the activity was opened from the post-ad form; the
        // branches below may override it.
        doneBtnLabel.setText(((CameraActivity)getActivity()).isFromPostAdForm()? getString(R.string.Done) : getString(R.string.Next));


        // For sources 3 and 4, a single picture is shown right away in view mode with a Done
        // label.
        if (imageSlider.getItemCount() == 1) {

            if(source == 3 ||
                    source == 4) {
                doneBtnLabel.setText(getString(R.string.Done));
                if(!mViewMode) {
                    switchViewMode(imageSlider.getItemAt(0));
                }
            }
        }

        for(int i = 0; i < imageSlider.getItemCount(); ++ i) {
        }

        // For other sources, with no images, Done stays enabled and reads Skip so the user can
        // move on without photos.
        if(source != 3 &&
                source != 4 &&
                imageSlider.getItemCount() < 1) {
            doneBtn.setEnabled(true);
            doneBtnLabel.setText(getString(R.string.Skip));
        } else {
            // Otherwise the button is enabled and fully opaque only when at least one image
            // exists, and half transparent when there are none.
            doneBtn.setEnabled(imageSlider.getItemCount() > 0);
            doneBtn.setAlpha(imageSlider.getItemCount() > 0? 1.0f : 0.5f);
        }

    }

    public int getPhotoCount() {
        // Returns 0 before the view is created.
        return imageSlider != null? imageSlider.getItemCount() : 0;
    }

    public void setSource(int screen) {
        this.source = screen;
    }

    /**
     * Tracks device orientation, snapped to the nearest quarter turn while enabled.
     */
    private static class CameraOrientationListener extends OrientationEventListener {

        private int mCurrentNormalizedOrientation;

        public CameraOrientationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Readings are ignored while the device lies flat and reports ORIENTATION_UNKNOWN, so
            // the last known value is kept.
            if (orientation != ORIENTATION_UNKNOWN) {
                mCurrentNormalizedOrientation = normalize(orientation);
            }
        }

        /**
         * Snaps to the nearest right angle, e.g. 50 gives 90, 350 gives 0 and 315 gives 270.
         */
        private int normalize(int degrees) {
            if (degrees > 315 || degrees <= 45) {
                return 0;
            }

            if (degrees > 45 && degrees <= 135) {
                return 90;
            }

            if (degrees > 135 && degrees <= 225) {
                return 180;
            }

            if (degrees > 225 && degrees <= 315) {
                return 270;
            }
            // Every int falls in one of the four ranges above, so this throw is not reached.
            throw new RuntimeException("The physics as we know them are no more. Watch out for anomalies.");
        }
    }
}
