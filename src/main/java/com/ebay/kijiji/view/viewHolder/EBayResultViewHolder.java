/*
 * Holds the single text view, with the totalResult id, of a result-count row in a RecyclerView.
 * The constructor only looks it up.
 */
package com.ebay.kijiji.view.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ebay.kijiji.R;

public class EBayResultViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public EBayResultViewHolder(View itemView) {
        super(itemView);
        title = (TextView)itemView.findViewById(R.id.totalResult);
    }
}
