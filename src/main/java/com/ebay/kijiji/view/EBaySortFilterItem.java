/*
 * Sort or filter option row with a title and a tick icon. setCheck stores the selection and
 * restyles the row: checked grays the title and shows the tick, and unchecked turns the title
 * black and hides the tick while keeping its space.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

public class EBaySortFilterItem extends RelativeLayout {
    private TextView title;
    private ImageView checkIcon;
    private View view;
    private boolean isCheck;

    public EBaySortFilterItem(Context context) {
        super(context);
        setUpView();
    }

    public EBaySortFilterItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView();
    }

    private void setUpView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_sort_filter_item, this);
        title = (TextView) view.findViewById(R.id.view_sort_filter_title);
        checkIcon = (ImageView) view.findViewById(R.id.view_sort_filter_checkIcon);
        // The tick image is set once here, and visibility alone then marks the checked state.
        Drawable d = getResources().getDrawable(R.drawable.ico_tick);
        checkIcon.setImageDrawable(d);
    }

    /**
     * Sets the same tick drawable again and leaves its visibility as it is.
     */
    public void initCheckIcon() {
        Drawable d = getResources().getDrawable(R.drawable.ico_tick);
        checkIcon.setImageDrawable(d);
    }

    public void setTitle(String newTitle) {
        title.setText(newTitle);
    }

    /**
     * Changes only the look, not isCheck, so calling this directly can leave isCheck() disagreeing
     * with the screen; setCheck keeps both in step.
     */
    public void checkItem(boolean check) {
        if (check) {
            title.setTextColor(Color.parseColor("#808080"));
            checkIcon.setVisibility(VISIBLE);
        } else {
            title.setTextColor(Color.parseColor("#000000"));
            // INVISIBLE keeps the icon's space, so the title does not shift between states.
            checkIcon.setVisibility(INVISIBLE);
        }
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
        checkItem(isCheck);
    }
}
