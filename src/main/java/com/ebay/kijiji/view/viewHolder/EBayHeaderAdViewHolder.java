/*
 * Creates a search ad at run time inside a header row's container and lays it out once an ad
 * arrives. The constructor builds the SearchAdView from the item view's context, sets its size and
 * its unit id from a string resource, adds it to the container, and registers a listener. When an
 * ad loads, the listener adds a placeholder image at the left and narrows the ad so it sits to the
 * right of that image. The other callbacks only log.
 */
package com.ebay.kijiji.view.viewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.utils.UIUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.SearchAdView;

public class EBayHeaderAdViewHolder extends RecyclerView.ViewHolder {
    public SearchAdView searchAdView;
    public RelativeLayout eBayAdContentLty;
    Context mContext;


    public EBayHeaderAdViewHolder(View itemView) {
        super(itemView);
        eBayAdContentLty = (RelativeLayout) itemView.findViewById(R.id.eBayAdContentLty);

        mContext = itemView.getContext();

        // The ad view is created in code, not inflated, so the layout file does not define it.
        searchAdView = new SearchAdView(mContext);
        searchAdView.setAdSize(AdSize.SEARCH);
        searchAdView.setAdUnitId(mContext.getString(R.string.publisher_id));

        // It is added before any ad loads, so the container holds the ad view even while the view
        // is empty.
        eBayAdContentLty.addView(searchAdView);

        searchAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                final ImageView view = new ImageView(mContext);
                // The placeholder is square, a quarter of the screen width on each side. For
                // example, a width of 1080 gives 270 by 270.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth()/4, UIUtils.getDeviceWidth()/4);
                // Top and bottom are aligned to the ad view, which ties the placeholder's vertical
                // extent to the ad. ALIGN_PARENT_LEFT pins it to the left edge.
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, searchAdView.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, searchAdView.getId());
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // FIT_CENTER together with adjustViewBounds keeps the drawable's aspect ratio
                // inside those bounds.
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageResource(R.drawable.placeholder);
                view.setAdjustViewBounds(true);
                // Padding values are raw pixels, not dp.
                view.setPadding(5, 5, 5, 5);
                view.setLayoutParams(layoutParams);
                view.requestLayout();
                eBayAdContentLty.addView(view);

                // The ad gets two thirds of the width. For example, 1080 - 360 = 720, which leaves
                // room beside the 270-pixel placeholder.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth() - UIUtils.getDeviceWidth()/3, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The ad is placed right of the placeholder and pinned to the parent's right edge.
                // The margins are raw pixels.
                params.addRule(RelativeLayout.RIGHT_OF, view.getId());
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.setMargins(0, 5, 5, 5);
                searchAdView.setLayoutParams(params);
                Log.d("adsense Ad Loaded");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.d("adsense Ad onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Log.d("adsense Ad onAdLeftApplication");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // The error code i is passed on to the superclass but is not logged.
                super.onAdFailedToLoad(i);
                Log.d("adsense Ad onAdFailedToLoad");
            }
        });
    }
}
