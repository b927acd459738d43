/*
 * Caches the child views of one ad card in a grid so a RecyclerView adapter can bind them without
 * searching again. It then sizes the main image, the rounded image and the avatar margin from the
 * device width. The constructor does all lookups first, then calls setLayoutStructure, which
 * changes three of the views it just found.
 */
package com.ebay.kijiji.view.viewHolder;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.roundedView.RoundedImageView;

import de.hdodenhof.circleimageview.CircleImageView;

public class EBayAdGridViewHolder extends RecyclerView.ViewHolder {
    public RoundedImageView roundedImageView;
    public TextView title, date, price, priceDiscount;
    public CircleImageView userImage;
    public ImageView favouriteStar, editBtn, image;
    public View urgentLabel, soldOutView, label;
    public CardView cardView;
    public RelativeLayout discountContainer;
    public TextView discount;

    public EBayAdGridViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.eBayAdGridViewImage);
        roundedImageView = (RoundedImageView) itemView.findViewById(R.id.eBayAdGridViewRoundedImage);
        title = (TextView) itemView.findViewById(R.id.eBayAdGridViewText);
        cardView = (CardView) itemView.findViewById(R.id.cardRecycleView);
        date = (TextView) itemView.findViewById(R.id.eBayAdGridViewTime);
        price = (TextView) itemView.findViewById(R.id.eBayAdGridViewPrice);
        priceDiscount = (TextView) itemView.findViewById(R.id.eBayAdGridViewPriceDiscount);
        userImage = (CircleImageView) itemView.findViewById(R.id.eBayAdGridViewUserImage);
        favouriteStar = (ImageView) itemView.findViewById(R.id.eBayAdGridViewBookmark);
        editBtn = (ImageView) itemView.findViewById(R.id.eBayAdGridViewEdit);
        urgentLabel = itemView.findViewById(R.id.eBayAdGridViewUrgent);
        soldOutView = itemView.findViewById(R.id.eBayAdGridViewSoldOut);
        label = itemView.findViewById(R.id.eBayAdGridViewLabel);
        discountContainer = (RelativeLayout) itemView.findViewById(R.id.discount_container);
        discount = (TextView) itemView.findViewById(R.id.discount);

        // This must follow the lookups because it resizes image, roundedImageView and userImage.
        setLayoutStructure();
    }

    /**
     * Sizes for a two-column grid: each square image is half the screen width minus a dp gap.
     * Measurements come from UIUtils.
     */
    private void setLayoutStructure() {
        // Example: if getDeviceWidth returns 1080 and dip2px(10) returns 30, the image becomes 510
        // by 510.
        image.setLayoutParams(new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth()/2 - (int)UIUtils.dip2px(10), UIUtils.getDeviceWidth()/2 - (int)UIUtils.dip2px(10)));
        // The rounded image subtracts 14 dp instead of 10, so it is 4 dp smaller on each side than
        // the plain image.
        roundedImageView.setLayoutParams(new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth()/2 - (int)UIUtils.dip2px(14), UIUtils.getDeviceWidth()/2 - (int)UIUtils.dip2px(14)));
        // Reuses the avatar's existing params from the layout. These must be RelativeLayout
        // params, or the cast throws.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userImage.getLayoutParams();
        // The top margin is half the width minus 30 dp, which is 20 dp less than the image height
        // set above. The right margin is 10 dp.
        layoutParams.setMargins(0, UIUtils.getDeviceWidth()/2 - (int)UIUtils.dip2px(30), (int)UIUtils.dip2px(10), 0);
        userImage.setLayoutParams(layoutParams);
    }
}
