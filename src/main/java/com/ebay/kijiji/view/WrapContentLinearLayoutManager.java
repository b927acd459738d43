package com.ebay.kijiji.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical list layout that measures its RecyclerView to the height of its rows when the
 * RecyclerView's height is wrap_content.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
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
