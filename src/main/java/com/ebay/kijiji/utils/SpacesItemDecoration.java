package com.ebay.kijiji.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts space pixels between items: half of it on each side of an item. In a grid (spanCount > 0)
 * that is all four sides; with spanCount 0 (the one-row strips) left and right only. The first
 * headerCount items (headers) get none.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int space;
    private final int headerCount;

    public SpacesItemDecoration(int spanCount, int space, int headerCount) {
        this.spanCount = spanCount;
        this.space = space;
        this.headerCount = headerCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view that is being removed has position NO_POSITION (-1). That is below any
        // headerCount of zero or more, so such a view also gets no space.
        if (parent.getChildAdapterPosition(view) < headerCount) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // Integer halving drops an odd pixel. For example, space 5 gives 2 per side, so items end
        // up 4 apart.
        int half = space / 2;
        outRect.set(half, spanCount > 0 ? half : 0, half, spanCount > 0 ? half : 0);
    }
}
