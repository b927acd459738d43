/*
 * A frame that shows a placeholder image with a spinner while Picasso fetches a picture into a
 * hidden zoomable image, then swaps the two. setUpViews inflates the layout into this frame and
 * starts the zoomable view gone. showTouchImage drives the swap from Picasso's success callback.
 * After release() the image fields are null, so the image methods must not be called again.
 */
package com.ebay.kijiji.activity.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ebay.kijiji.R;
import com.ebay.kijiji.view.EBayTouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ItemProductViewForLoading extends FrameLayout {
    private Context mContext;
    private ImageView imageView;
    private ProgressBar loadingProgressView;
    private EBayTouchImageView touchImageView;

    public ItemProductViewForLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setUpViews();
    }

    public ItemProductViewForLoading(Context context) {
        super(context);
        mContext = context;
        setUpViews();
    }


    private void setUpViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this frame as root, the layout is attached to it and inflate returns the frame
        // itself, so the lookups below search its new children.
        View view = inflater.inflate(R.layout.view_product_image_view_loading, this);
        imageView = (ImageView) view
                .findViewById(R.id.item_product_image_view_loading_image);
        touchImageView = (EBayTouchImageView) view.findViewById(R.id.item_product_image_view_touch_image);
        loadingProgressView = (ProgressBar) view.findViewById(R.id.item_product_image_view_loading_progress);
        // Kept gone until an image has loaded, so the placeholder is what shows first.
        touchImageView.setVisibility(GONE);
    }

    public void showLoadingIcon(boolean show) {
        if (show) {
            loadingProgressView.setVisibility(VISIBLE);
        } else {
            loadingProgressView.setVisibility(GONE);
        }
    }

    /**
     * Only url is read. The placeholder is made visible before the load starts; on success it
     * becomes INVISIBLE rather than GONE, so it keeps its space in the frame.
     */
    public void showTouchImage(String url, String type,
                               ImageView.ScaleType type3) {
        showLoadingIcon(true);

        imageView.setVisibility(VISIBLE);

        Picasso.with(getContext())
                .load(url)
                .into(touchImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        showLoadingIcon(false);

                        // The callback can arrive after release() has nulled these fields, so each
                        // one is checked before use.
                        if (touchImageView != null) {
                            touchImageView.setVisibility(VISIBLE);
                        }
                        if (imageView != null) {
                            imageView.setVisibility(INVISIBLE);
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
    }


    public void setDefaultProductImageDrawable(int resId) {
        imageView.setImageDrawable(getResources().getDrawable(resId));
    }

    public void setScaleType(ImageView.ScaleType st) {
        imageView.setScaleType(st);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Only swaps the reference the other methods use; the view inside the layout stays as it is.
     */
    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void release() {
        mContext = null;
        imageView.setImageDrawable(null);
        imageView = null;
        touchImageView.setImageDrawable(null);
        touchImageView = null;
    }
}
