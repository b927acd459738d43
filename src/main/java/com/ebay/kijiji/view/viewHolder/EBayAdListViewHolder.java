/*
 * Holds the views of one row in an ad list so an adapter can bind the title, location, time,
 * price, image, background image and bookmark icon without searching the row again. It does no
 * layout or binding itself. Every field is public and is filled once in the constructor. An id
 * missing from the inflated layout leaves its field null.
 */
package com.ebay.kijiji.view.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class EBayAdListViewHolder extends RecyclerView.ViewHolder {
    public View locationLty;
    public ImageView image, imageBg, favouriteStar;
    public TextView title, location, date, price;
    public CircleImageView userImage;
    public LinearLayout eBayAdListViewLty;

    public EBayAdListViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.eBayAdListViewImage);
        imageBg = (ImageView) itemView.findViewById(R.id.eBayAdListViewImageBg);
        title = (TextView) itemView.findViewById(R.id.eBayAdListViewTitle);
        location = (TextView) itemView.findViewById(R.id.eBayAdListViewLocation);
        // The location group is kept as a plain View, unlike the location text above it.
        locationLty = itemView.findViewById(R.id.eBayAdListViewLocationLty);
        date = (TextView) itemView.findViewById(R.id.eBayAdListViewTime);
        price = (TextView) itemView.findViewById(R.id.eBayAdListViewPrice);
        favouriteStar = (ImageView) itemView.findViewById(R.id.eBayAdListViewBookmark);
        eBayAdListViewLty = (LinearLayout) itemView.findViewById(R.id.eBayAdListViewLty);
    }
}
