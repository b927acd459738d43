/*
 * Holds the views of a user profile row that shows up to six cached product images in two rows of
 * three, and sizes the row to fit them. The constructor looks up the views and collects the six
 * image views in id order. defineLayoutHeight then sets the background height from
 * defineShowProductHeigth and calls cacheLtyImgSettings, which opens or collapses the two image
 * rows and the gradient.
 */
package com.ebay.kijiji.view.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayFollowButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class EBayProfileListViewHolder extends RecyclerView.ViewHolder {
    public CircleImageView image;
    public TextView text, content;
    public EBayFollowButton followBtn;

    public View bgLty, userLty;

    public LinearLayout imgLty1, imgLty2;
    private View gradient1;

    public ImageView exclusiveIcon, bookMarked;

    public ArrayList<ImageView> imageViews;
    /**
     * The order here sets each view's index in imageViews, from index 0 to index 5.
     */
    private int[] imageID = new int[]{
            R.id.profile_cache_img1,
            R.id.profile_cache_img2,
            R.id.profile_cache_img3,
            R.id.profile_cache_img4,
            R.id.profile_cache_img5,
            R.id.profile_cache_img6,
    };

    /**
     * The base cell height, which is scaled by getDeviceDPI. It is public and not final, so
     * changing it affects every later height calculation.
     */
    public static int DEFAULT_CELL_HEIGHT = 70;

    public EBayProfileListViewHolder(View itemView) {
        super(itemView);

        image = (CircleImageView) itemView.findViewById(R.id.eBayUserListViewImage);
        text = (TextView) itemView.findViewById(R.id.eBayUserListViewTitle);
        content = (TextView) itemView.findViewById(R.id.eBayUserListViewContent);
        followBtn = (EBayFollowButton) itemView.findViewById(R.id.eBayUserListViewFollowBtn);

        bgLty = itemView.findViewById(R.id.eBayUserListViewLty);
        userLty = itemView.findViewById(R.id.eBayUserListViewUserLty);
        imgLty1 = (LinearLayout) itemView.findViewById(R.id.cache_img_lty1);
        imgLty2 = (LinearLayout) itemView.findViewById(R.id.cache_img_lty2);

        gradient1 = itemView.findViewById(R.id.gradient1);

        exclusiveIcon = (ImageView) itemView.findViewById(R.id.eBayUserListViewExclusiveIcon);

        // Any id missing from the layout adds a null entry, so the list always has six elements.
        imageViews = new ArrayList<>();
        for (int i = 0; i < imageID.length; i += 1) {
            ImageView imageView = (ImageView) itemView.findViewById(imageID[i]);
            imageViews.add(imageView);
        }
    }

    /**
     * Replaces the background's params with new ones of the same kind its parent uses: full screen
     * width, and a height based on the image count.
     */
    public void defineLayoutHeight(int images) {
        ViewGroup.LayoutParams layoutParams = bgLty.getLayoutParams();
        // The instanceof order matters only for types outside these three. For those, the params
        // stay unchanged.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth(), defineShowProductHeigth(images));
            bgLty.setLayoutParams(params);
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UIUtils.getDeviceWidth(), defineShowProductHeigth(images));
            bgLty.setLayoutParams(params);
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(UIUtils.getDeviceWidth(), defineShowProductHeigth(images));
            bgLty.setLayoutParams(params);
        }

        // This runs in every case, including when no branch above matched.
        cacheLtyImgSettings(images);
    }

    private void cacheLtyImgSettings(int images) {
        // The first image row is a third of the width tall when there is at least one image, and 0
        // otherwise.
        imgLty1.setLayoutParams(new LinearLayout.LayoutParams(UIUtils.getDeviceWidth(), images > 0 ? UIUtils.getDeviceWidth()/3 : 0));
        // The second image row is a third of the width tall only for 4 to 6 images, and 0
        // otherwise.
        imgLty2.setLayoutParams(new LinearLayout.LayoutParams(UIUtils.getDeviceWidth(), images > 3 && images <= 6 ? UIUtils.getDeviceWidth()/3 : 0));
        if (images > 0) {
            gradient1.setVisibility(View.VISIBLE);
        } else {
            gradient1.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so it can be called without a holder. It returns the row height in pixels for the
     * given number of images.
     */
    public static int defineShowProductHeigth(int images) {
        // Computes the ceiling of images/3: 4 images give 1 + 1 = 2 rows, and 3 images give 1 row.
        int rows = (images/3) + (images%3 == 0 ? 0 : 1);

        // Adds 7 for zero images, 11 for one or more, and nothing for a negative count. For
        // example, with images the result is 70 + 11 = 81.
        int cellHeight = DEFAULT_CELL_HEIGHT + (images >= 0 ? (images == 0 ? 7 : 11) : 0);
        // Scales the cell height by DPI and adds one third-width block per row. For example, 4
        // images at DPI 3 and width 1080 give 81*3 + 360*2 = 243 + 720 = 963. Zero or negative
        // counts add no blocks.
        return (int) (cellHeight * UIUtils.getDeviceDPI()) + UIUtils.getDeviceWidth()/3 * (images <= 0 ? 0 : rows);
    }
}
