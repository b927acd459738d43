/*
 * Holds the publisher ad view and its surrounding container for an ad row in a RecyclerView. The
 * constructor looks up only those two views.
 */
package com.ebay.kijiji.view.viewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.ebay.kijiji.R;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.search.SearchAdView;

public class EBayAdvertisementViewHolder extends RecyclerView.ViewHolder {
    public SearchAdView searchAdView;
    public PublisherAdView adView;

    Context mContext;
    public RelativeLayout eBayAdvertisement;


    public EBayAdvertisementViewHolder(View itemView) {
        super(itemView);
        // The cast requires the view with the adView id in the inflated layout to be a
        // PublisherAdView.
        adView = (PublisherAdView )itemView.findViewById(R.id.adView);
        eBayAdvertisement = (RelativeLayout)itemView.findViewById(R.id.eBayAdvertisement);
    }
}
