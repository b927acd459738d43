/*
 * Wraps a header row whose container holds one content view. The view is set either once at
 * construction or swapped in later through changeContentView.
 */
package com.ebay.kijiji.view.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ebay.kijiji.R;

public class EBayHeaderViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout mContent;

    public EBayHeaderViewHolder(View itemView) {
        this(itemView, null);
    }

    public EBayHeaderViewHolder(View itemView, View content) {
        super(itemView);
        mContent = (RelativeLayout) itemView.findViewById(R.id.eBayAdContentLty);
        // Content is added only when the container is empty and content was supplied, so a null
        // value or a second view is ignored.
        if (mContent.getChildCount() < 1 && content != null)
            mContent.addView(content);
    }
    public void changeContentView(View contentView) {
        mContent.removeAllViewsInLayout();
        // A view can have only one parent, so it is detached first. This clears every child of
        // that old parent, not just this view.
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeAllViews();
        }
        mContent.addView(contentView);
    }
}
