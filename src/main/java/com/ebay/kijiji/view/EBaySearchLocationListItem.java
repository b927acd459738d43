/*
 * List row that inflates a layout with a title and an address text view, and hands those views to
 * callers to fill in.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

public class EBaySearchLocationListItem extends RelativeLayout {
    private TextView title;
    private TextView address;
    private View view;

    public EBaySearchLocationListItem(Context context) {
        super(context);
        setUpView();
    }

    public EBaySearchLocationListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView();
    }

    private void setUpView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout to it and returns the root, so
        // view refers to this item.
        view = inflater.inflate(R.layout.view_search_location_listitem, this);
        title = (TextView) view.findViewById(R.id.ItemSearchLocationListItem_title);
        address = (TextView) view.findViewById(R.id.ItemSearchLocationListItem_address);
    }

    public View getView() {
        return view;
    }

    /**
     * Only replaces the stored reference; the displayed layout is not changed.
     */
    public void setView(View view) {
        this.view = view;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getAddress() {
        return address;
    }

    /**
     * Replaces the stored TextView reference without setting any text, and the new view is not
     * added to the layout.
     */
    public void setTitle(TextView title) {
        this.title = title;
    }

}
