/*
 * Wraps a list row whose container holds one content view. The view is placed at construction if
 * the container is empty, or later replaced through changeContentView.
 */
package com.ebay.kijiji.view.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ebay.kijiji.R;

public class EBayRecycleViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout mContent;

    public EBayRecycleViewHolder(View itemView) {
        this(itemView, null);
    }

    public EBayRecycleViewHolder(View itemView, View content) {
        super(itemView);
        mContent = (RelativeLayout) itemView.findViewById(R.id.eBayAdContentLty);
        // Skips adding content when the container already has a child or no content was given.
        if (mContent.getChildCount() < 1 && content != null)
            mContent.addView(content);
    }
    public void changeContentView(View contentView) {
        // The container is cleared first so the new view becomes its only child.
        mContent.removeAllViewsInLayout();
        // The incoming view is detached from its current parent before being added. This empties
        // that entire parent, not only this view.
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeAllViews();
        }
        mContent.addView(contentView);
    }
}
