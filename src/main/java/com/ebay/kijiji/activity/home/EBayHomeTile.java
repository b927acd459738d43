/*
 * Displays two categories side by side, each with an image and a title, and forwards image clicks
 * to one listener. The side setters fill a block and make it visible, and setCategoryForImageView
 * chooses the image source and wires the click. setPhoneWidth sizes both blocks from the screen
 * width.
 */
package com.ebay.kijiji.activity.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.utils.UIUtils;

public class EBayHomeTile extends RelativeLayout {
    private static final int SPACING = 0;
    private String key = "HomeTile";
    private RelativeLayout leftBlock;
    private EBayCategory leftCategory;
    private ImageView leftImage;
    private TextView leftTitle;
    private RelativeLayout rightBlock;
    private EBayCategory rightCategory;
    private ImageView rightImage;
    private TextView rightTitle;
    private OnClickTileListener clickTileListener;

    public EBayHomeTile(Context context) {
        super(context);
        initViews();
    }

    public EBayHomeTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_home_tile, this, true);
        leftBlock = (RelativeLayout) findViewById(R.id.ItemHomeTile_left);
        leftImage = (ImageView) findViewById(R.id.ItemHomeTile_leftImage);
        leftTitle = (TextView) findViewById(R.id.ItemHomeTile_leftTitle);
        rightBlock = (RelativeLayout) findViewById(R.id.ItemHomeTile_right);
        rightImage = (ImageView) findViewById(R.id.ItemHomeTile_rightImage);
        rightTitle = (TextView) findViewById(R.id.ItemHomeTile_rightTitle);
    }

    public void setPhoneWidth(int width) {
        // Integer division happens before the multiply: width 1080 gives 180 * 2 = 360, and width
        // 1000 gives 166 * 2 = 332. The casts require the blocks' parent in the inflated layout to
        // be a LinearLayout.
        int tileHigh = (width + SPACING) / 6 * 2;
        ((LinearLayout.LayoutParams) leftBlock.getLayoutParams()).height = tileHigh;
        ((LinearLayout.LayoutParams) rightBlock.getLayoutParams()).height = tileHigh;
    }

    /**
     * Requires a non-null category, since its name and image are read at once.
     */
    public void setLeftCategory(EBayCategory category) {
        this.leftCategory = category;
        setCategoryForImageView(category, leftImage);
        leftTitle.setText(category.getLocalizedName());
        leftTitle.setVisibility(View.VISIBLE);
        leftBlock.setVisibility(View.VISIBLE);
    }

    public EBayCategory getLeftCategory() {
        return this.leftCategory;
    }

    public void setRightCategory(EBayCategory category) {
        this.rightCategory = category;
        setCategoryForImageView(category, rightImage);
        rightTitle.setText(category.getLocalizedName());
        rightTitle.setVisibility(View.VISIBLE);
        rightBlock.setVisibility(View.VISIBLE);
    }

    public EBayCategory getRightCategory() {
        return this.rightCategory;
    }

    private void setCategoryForImageView(EBayCategory category, ImageView view) {
        String imageLink = "";
        int imageResource = 0;
        // Image source priority: an explicit URL, then a positive drawable resource, then a remote
        // address built by putting the category id plus "_small" into a fixed template.
        if (category.getImageUrl() != null) {
            imageLink = category.getImageUrl();
        } else if (category.getImageResource() > 0) {
            imageResource = category.getImageResource();
        } else {
            imageLink = "https://info.gumtree.sg/mobile/cat_images/{category-id}.jpg".replaceAll("\\{category-id\\}", category.getId() + "_small");
        }

        if (imageResource > 0) {
            view.setImageResource(imageResource);
        } else {
            // A placeholder drawable is passed along with the address when the image is loaded
            // from the network.
            UIUtils.loadImageViewFromInternet(view, imageLink, R.drawable.placeholder);
        }
        view.setClickable(true);
        // The category travels as the view's tag, so the click handler reads it from the clicked
        // view.
        view.setTag(category);
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so setClickTileListener may be
                // called after the categories are set, as the fragment does.
                clickTileListener.OnClickCategory((EBayCategory) v.getTag());
            }
        });
    }

    public void setClickTileListener(OnClickTileListener listener) {
        this.clickTileListener = listener;
    }

    public interface OnClickTileListener {
        public void OnClickCategory(EBayCategory categoryId);
    }

}
