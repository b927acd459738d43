/*
 * Full-width placeholder panel with an image, title, description and action button, inflated from
 * its layout into the view itself. The height chosen at construction decides the layout params the
 * view sets on itself. The setters then fill the text, load the image and wire the button. Turning
 * the title off moves the emphasis to the description by bolding it.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.utils.UIUtils;
import com.squareup.picasso.Picasso;

public class EBayPlaceholderView extends RelativeLayout{

    private ImageView placeholderImage;

    private TextView placeholderTitle;

    private TextView placeholderDescription;

    private Button placeholderButton;

    /**
     * Zero or a negative value means the view fills the parent's height; a positive value fixes
     * the height at that many pixels.
     */
    private int mViewHeight = 0;

    public EBayPlaceholderView(Context context) {
        super(context);
        onCreate();
    }


    public EBayPlaceholderView(Context context, int height) {
        super(context);
        mViewHeight = height;
        onCreate();
    }

    public EBayPlaceholderView(Context context, AttributeSet attrs)
    {
        // Delegates with height 0, so views created from XML attributes fill the parent's height.
        this(context, attrs, 0);
    }

    public EBayPlaceholderView(Context context, AttributeSet attrs, int height)
    {
        super(context, attrs);
        mViewHeight = height;
        onCreate();
    }

    private void onCreate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout under this view, so the findViewById calls below run on
        // this directly.
        inflater.inflate(R.layout.view_placeholder_view, this, true);

        // E.g. a height of 400 gives params of MATCH_PARENT by 400, while 0 gives MATCH_PARENT in
        // both directions.
        if (mViewHeight > 0) {
            this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mViewHeight));
        }else {
            this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        placeholderImage = (ImageView) findViewById(R.id.placeholderImage);
        placeholderTitle = (TextView) findViewById(R.id.placeholderTitle);
        placeholderDescription = (TextView) findViewById(R.id.placeholderDescription);

        placeholderButton  = (Button) findViewById(R.id.placeholderBtn);
    }

    public void setPlaceholderImage(int resId) {
        // Picasso loads the drawable resource and scales it to a 150dp square, converted to pixels
        // by dip2px, before placing it in the image view.
        Picasso.with(getContext())
                .load(resId)
                .resize((int) UIUtils.dip2px(150), (int) UIUtils.dip2px(150))
                .into(placeholderImage);
    }

    public void setPlaceholderTitle(String title) {
        this.placeholderTitle.setText(title);
    }

    public void setPlaceholderTitleEnable(boolean enable) {
        if (!enable){
            this.placeholderTitle.setVisibility(GONE);
            // With the title gone, the description is bolded to act as the heading; enabling the
            // title restores the default typeface.
            this.placeholderDescription.setTypeface(Typeface.DEFAULT_BOLD);
        }else {
            this.placeholderTitle.setVisibility(VISIBLE);
            this.placeholderDescription.setTypeface(Typeface.DEFAULT);
        }
    }

    public void setPlaceholderDescription(String description) {
        this.placeholderDescription.setText(description);
    }

    public void setPlaceholderButtonTitle(String title) {
        this.placeholderButton.setText(title);
    }

    public void setPlaceholderButtonAction(OnClickListener onClickListener) {
        // Replaces any earlier click listener on the button.
        this.placeholderButton.setOnClickListener(onClickListener);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
     */
    public void enablePlaceholderButton(boolean enable) {
        if (enable){
            this.placeholderButton.setVisibility(VISIBLE);
        } else {
            this.placeholderButton.setVisibility(GONE);
        }
    }
}
