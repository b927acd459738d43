package com.ebay.kijiji.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Vertical grid layout with spanCount columns that measures its RecyclerView to the height of its
 * rows when the RecyclerView's height is wrap_content.
 */
public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * True makes RecyclerView measure its children during onMeasure, so a wrap_content height fits
     * the rows.
     */
    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
