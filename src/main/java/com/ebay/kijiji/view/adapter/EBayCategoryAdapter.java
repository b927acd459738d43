/*
 * Shows a list of categories as RecyclerView rows, restyling one shared row layout according to
 * the mode given at construction: mode 1 hides the arrow, check and icon, and mode 2 also hides
 * both separators and turns the row into a compact, fixed-height text line. The adapter holds its
 * own list, filled from the constructor argument and later replaced through setNewList, which
 * redraws every row. A tap on a row's container passes that row's category to the listener stored
 * by setEventListener, so the listener has to be set before rows can be tapped.
 */
package com.ebay.kijiji.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.model.category.EBayCategory;

import java.util.LinkedList;

public class EBayCategoryAdapter extends RecyclerView.Adapter<EBayCategoryAdapter.MyViewHolder> {

    /**
     * Needed only in mode 2, to read screen density and colour resources.
     */
    Context context;
    LinkedList<EBayCategory> categories;
    EventListener eventListener;
    /**
     * Any value other than 1 or 2 leaves the inflated layout exactly as the XML defines it.
     */
    int mode = 0;



    public EBayCategoryAdapter(LinkedList<EBayCategory> categories, Context context, int mode) {
        // Items are copied into a new list, so later changes to the caller's list do not change
        // the rows until setNewList is called.
        this.categories = new LinkedList<EBayCategory>();
        for (int i = 0; i < categories.size(); i++) {
            this.categories.add(categories.get(i));
        }
        this.mode = mode;
        this.context = context;
    }


    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the root's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stacklist_row, parent, false);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.ItemStackListRow_container);
        RelativeLayout rowHolder = (RelativeLayout) view.findViewById(R.id.item_row_holder);
        ImageView checkView = (ImageView) view.findViewById(R.id.ItemStackListRow_isCheck);
        ImageView arrowView = (ImageView) view.findViewById(R.id.ItemStackListRow_canExpand);
        ImageView icon = (ImageView) view.findViewById(R.id.ItemStackListRow_iconImage);
        TextView title = (TextView) view.findViewById(R.id.ItemStackListRow_title);
        View separator =  view.findViewById(R.id.separator);
        View separator2 =  view.findViewById(R.id.separator2);
        // Views are looked up once per holder here, so binding a recycled row does no findViewById
        // calls.
        MyViewHolder myViewHolder = new MyViewHolder(view, container, checkView, arrowView, icon, title, separator,
            separator2, rowHolder);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final EBayCategory category = categories.get(position);

        // Styling is applied on every bind and never reset, which is harmless because the mode is
        // fixed for the adapter's lifetime and so every holder gets the same changes.
        if(mode == 1) {
            holder.arrowView.setVisibility(View.GONE);
            holder.checkView.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.title.setText(category.getIdName());
        }
        if(mode == 2) {
            holder.arrowView.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
            holder.separator2.setVisibility(View.GONE);
            holder.checkView.setVisibility(View.GONE);

            // Density converts dp to pixels: at density 2.0 the side margins become 30 px and the
            // row 60 px tall, while the 5 px top margin and the title's 5/2 margins stay raw
            // pixels.
            float scale = context.getResources().getDisplayMetrics().density;

            int marginLeftRight = (int) ( scale * 15 );
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (30 * scale));
            params.setMargins(marginLeftRight, 5, marginLeftRight, 0);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.CENTER_VERTICAL);

            holder.itemRowHolder.setLayoutParams(params);
            holder.container.setLayoutParams(params1);
            holder.icon.setVisibility(View.GONE);
            params2.setMargins(5,2,5,2);
            holder.title.setLayoutParams(params2);
            holder.title.setTextSize(14);
            holder.title.setTextColor(context.getResources().getColor(R.color.com_facebook_messenger_blue));
            holder.title.setText(category.getIdName());
        }
        // The listener is created on each bind and captures this position's category, so a
        // recycled row reports the category it currently shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.onItemViewClicked(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * The existing list object is reused and refilled, and a full refresh follows because any
     * number of rows may have changed.
     */
    public void setNewList(LinkedList<EBayCategory> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        RelativeLayout itemRowHolder;
        ImageView checkView;
        ImageView arrowView;
        ImageView icon;
        View separator;
        View separator2;
        TextView title;

        public MyViewHolder(View itemView, LinearLayout container, ImageView checkView,
                            ImageView arrowView, ImageView icon, TextView title, View separator, View separator2,
                            RelativeLayout itemRowHolder) {

            super(itemView);

            this.itemRowHolder = itemRowHolder;
            this.container = container;
            this.checkView = checkView;
            this.arrowView = arrowView;
            this.icon = icon;
            this.title = title;
            this.separator = separator;
            this.separator2 = separator2;
        }
    }

    public interface EventListener {
        public void onItemViewClicked(EBayCategory category);
    }

}
