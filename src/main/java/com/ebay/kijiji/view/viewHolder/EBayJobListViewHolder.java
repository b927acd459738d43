/*
 * Finds and keeps every view of one job listing row. These include the text for title, location,
 * seller, post date, salary and rate, the layouts for the badge, tag and company areas, and the
 * watch-list, share and apply action areas. Only lookups happen here; an adapter binds data and
 * click handlers to these public fields.
 */
package com.ebay.kijiji.view.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

public class EBayJobListViewHolder extends RecyclerView.ViewHolder {

    public ImageView logo;
    public TextView title;
    public TextView location;
    public TextView sellerName;
    public TextView date;
    public TextView price;
    public TextView perView;
    public ImageView favouriteStar;

    public RelativeLayout urgentContainer;
    public RelativeLayout featureContainer;
    public RelativeLayout eBayAdListViewLty;
    public RelativeLayout companyContainer;
    public LinearLayout locationContainer;
    public LinearLayout tagContainer;
    public LinearLayout watchListLayout;
    public LinearLayout shareLayout;
    public LinearLayout applyLayout;

    public EBayJobListViewHolder(View itemView) {
        super(itemView);

        logo = (ImageView) itemView.findViewById(R.id.logo);
        title = (TextView) itemView.findViewById(R.id.title);
        location = (TextView) itemView.findViewById(R.id.location);
        sellerName = (TextView) itemView.findViewById(R.id.seller_name);
        date = (TextView) itemView.findViewById(R.id.date_post);
        // The price field is bound to the view with the salary_number id.
        price = (TextView) itemView.findViewById(R.id.salary_number);
        perView = (TextView) itemView.findViewById(R.id.per_view);

        // Each cast must match the view type in the layout: RelativeLayout for these four
        // containers and LinearLayout for the location and tag containers.
        urgentContainer = (RelativeLayout) itemView.findViewById(R.id.urgent_container);
        featureContainer = (RelativeLayout) itemView.findViewById(R.id.feature_container);
        eBayAdListViewLty = (RelativeLayout) itemView.findViewById(R.id.eBayAdListViewLty);
        // companyContainer and tagContainer use the generic ids container_3 and container_2.
        companyContainer = (RelativeLayout) itemView.findViewById(R.id.container_3);

        locationContainer = (LinearLayout) itemView.findViewById(R.id.location_container);
        tagContainer = (LinearLayout) itemView.findViewById(R.id.container_2);

        // favouriteStar uses the watch_list_image id, which is separate from the watch_list layout
        // looked up below.
        favouriteStar = (ImageView) itemView.findViewById(R.id.watch_list_image);

        watchListLayout = (LinearLayout) itemView.findViewById(R.id.watch_list);
        shareLayout = (LinearLayout) itemView.findViewById(R.id.share);
        applyLayout = (LinearLayout) itemView.findViewById(R.id.apply);

    }
}
