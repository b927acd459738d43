/*
 * One row of the more page, holding an optional icon, a title, a count bubble and a trailing
 * arrow, inflated from a row layout into the item itself. Setters fill each part, and
 * setActionMode restyles the row by coloring the title and hiding the arrow.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

public class EBayMorePageRowItem extends RelativeLayout {
    private View view;
    private ImageView thumbnail;
    private TextView titleTV;
    private TextView bubbleTV;
    private ImageView arrow;

    public EBayMorePageRowItem(Context context) {
        super(context);
        setUpView();
    }

    public EBayMorePageRowItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView();
    }

    private void setUpView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_more_page_row, this);

        thumbnail = (ImageView) view.findViewById(R.id.ItemRow_thumbnail);
        titleTV = (TextView) view.findViewById(R.id.ItemRow_title);
        bubbleTV = (TextView) view.findViewById(R.id.ItemRow_bubble);
        arrow = (ImageView) view.findViewById(R.id.ItemRow_arrow);
    }

    public void setThumbnail(Drawable drawable) {
        thumbnail.setImageDrawable(drawable);
        // Setting a drawable makes the icon visible; nothing in this class hides it again.
        thumbnail.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        titleTV.setText(title);
    }

    public void setBubble(String bubble) {
        // Null hides the bubble and clears its text; any other value, even an empty string, shows
        // it.
        if (bubble == null) {
            bubbleTV.setText("");
            bubbleTV.setVisibility(View.GONE);
        } else {
            bubbleTV.setText(bubble);
            bubbleTV.setVisibility(View.VISIBLE);
        }
    }

    public String getTitle() {
        return titleTV.getText().toString();
    }

    public void showArrow(boolean shouldShow) {
        arrow.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the arrow through showArrow, so a later showArrow(true) brings the arrow back while
     * the title keeps the theme color.
     */
    public void setActionMode() {
        titleTV.setTextColor(getResources().getColor(R.color.theme_color));
        showArrow(false);
    }
}
