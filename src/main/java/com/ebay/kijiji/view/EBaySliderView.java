/*
 * Slide for the image slider library that loads either a drawable resource or a URL with Picasso
 * into a layout with an optional status-bar strip and an optional header strip. getView builds a
 * new view on each call, applies the scale type and starts the load. On success it colors both
 * strips from one pixel of the loaded bitmap, keeps the bitmap for getImageBitmap and reports to
 * the optional ImageLoadListener. onStart fires before the load and onEnd after it, on either
 * outcome. The strip flags, scale type and listener therefore need to be set before getView.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.ebay.kijiji.R;
import com.ebay.kijiji.utils.UIUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class EBaySliderView extends BaseSliderView {
    private boolean mStatusBarEnable = false;
    private boolean mHeaderBarEnable = true;
    /**
     * A value of 0 means no resource; any value above 0 wins over mUrl.
     */
    private int imageResources;
    /**
     * Stays null until a load succeeds.
     */
    private Bitmap bmp;
    private int mViewWidth;
    private int mViewHeight;
    private String mUrl;

    private ImageLoadListener mListener;

    public EBaySliderView(Context context) {
        super(context);
    }

    public EBaySliderView(Context context, int imageResources) {
        super(context);
        this.imageResources = imageResources;
    }

    public EBaySliderView(Context context, int imageResources, int mViewWidth, int mViewHeight) {
        super(context);
        this.imageResources = imageResources;
        this.mViewWidth = mViewWidth;
        this.mViewHeight = mViewHeight;
    }

    public EBaySliderView(Context context, String url) {
        super(context);
        this.mUrl = url;
    }

    public EBaySliderView(Context context, String url, int mViewWidth, int mViewHeight) {
        super(context);
        this.mUrl = url;
        this.mViewWidth = mViewWidth;
        this.mViewHeight = mViewHeight;
    }

    public void setStatusBarEnable(boolean enable) {
        this.mStatusBarEnable = enable;
    }

    public void setHeaderBarEnable(boolean enable) {
        this.mHeaderBarEnable = enable;
    }

    public Bitmap getImageBitmap() {
        return bmp;
    }

    @Override
    public View getView() {
        // A new view is inflated on each call, with no parent, so nothing is reused between calls.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.slider_view, null);
        final View statusView = v.findViewById(R.id.sliderViewForStatusBar);
        // The status strip is sized to the device width and the status bar height.
        statusView.setLayoutParams(new LinearLayout.LayoutParams(UIUtils.getDeviceWidth(), UIUtils.getStatusBarHeight()));
        final View headerView = v.findViewById(R.id.sliderViewForHeader);
        final View loadingLty = v.findViewById(R.id.loadingLty);
        if (!mStatusBarEnable) {
            statusView.setVisibility(View.GONE);
        }
        if (!mHeaderBarEnable) {
            headerView.setVisibility(View.GONE);
        }

        final ImageView target = (ImageView) v.findViewById(R.id.sliderTargetImage);
        // Scale types not listed here leave the ImageView with its default scale type.
        switch (getScaleType()) {
            case Fit:
                target.setScaleType(ImageView.ScaleType.FIT_XY);
                break;
            case CenterCrop:
                target.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case CenterInside:
                target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
        }
        // A resource id above 0 is loaded first, otherwise the URL when it is non-null. With
        // neither, no load starts, no listener calls are made and the loading layout stays
        // visible.
        if (imageResources > 0) {
            if (mListener != null) {
                mListener.onStart(this);
            }
            Picasso.with(getContext())
                    .load(imageResources)
                    .into(target, new Callback() {
                        @Override
                        public void onSuccess() {
                            loadingLty.setVisibility(View.GONE);
                            Bitmap bitmap = ((BitmapDrawable) target.getDrawable()).getBitmap();
                            // Both strips take the color at x=10, y=0, the top row of the image,
                            // so the bitmap must be at least 11 pixels wide for getPixel to accept
                            // it.
                            statusView.setBackgroundColor(bitmap.getPixel(10, 0));
                            headerView.setBackgroundColor(bitmap.getPixel(10, 0));
                            EBaySliderView.this.bmp = bitmap;
                            if (mListener != null) {
                                mListener.onEnd(true, EBaySliderView.this, bitmap);
                            }
                        }

                        @Override
                        public void onError() {
                            loadingLty.setVisibility(View.GONE);
                            if (mListener != null) {
                                mListener.onEnd(false, EBaySliderView.this, null);
                            }
                        }
                    });
        } else if (mUrl != null) {
            if (mListener != null) {
                mListener.onStart(this);
            }
            // The URL path mirrors the resource path above: the same strip coloring, stored bitmap
            // and listener calls.
            Picasso.with(getContext())
                    .load(mUrl)
                    .into(target, new Callback() {
                        @Override
                        public void onSuccess() {
                            loadingLty.setVisibility(View.GONE);
                            Bitmap bitmap = ((BitmapDrawable) target.getDrawable()).getBitmap();
                            statusView.setBackgroundColor(bitmap.getPixel(10, 0));
                            headerView.setBackgroundColor(bitmap.getPixel(10, 0));
                            EBaySliderView.this.bmp = bitmap;
                            if (mListener != null) {
                                mListener.onEnd(true, EBaySliderView.this, bitmap);
                            }
                        }

                        @Override
                        public void onError() {
                            loadingLty.setVisibility(View.GONE);
                            if (mListener != null) {
                                mListener.onEnd(false, EBaySliderView.this, null);
                            }
                        }
                    });
        }
        bindEventAndShow(v, target);
        return v;
    }

    @Override
    public BaseSliderView setScaleType(ScaleType type) {
        super.setScaleType(type);
        return this;
    }

    public void setImageLoadListener(ImageLoadListener listener) {
        mListener = listener;
    }

    /**
     * onStart is called just before a load begins. onEnd receives true and the bitmap on success,
     * or false and null on error.
     */
    public interface ImageLoadListener {
        void onStart(BaseSliderView slider);

        void onEnd(boolean result, BaseSliderView slider, Bitmap bmp);
    }
}
