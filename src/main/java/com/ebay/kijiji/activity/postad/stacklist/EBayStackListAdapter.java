/*
 * Turns a tree into one flat RecyclerView list: the path from the topmost ancestor down to the
 * selected node, then that node's direct children. Each entry is wrapped in an
 * EBayStackListDataItem that flags it as a child row or as the selected row. Each new view holder
 * gets a fresh EBayStackListRow, and every bind fills it from that list. select() rebuilds the
 * list around another node and redraws everything.
 */
package com.ebay.kijiji.activity.postad.stacklist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ebay.kijiji.model.TreeViewItemInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the ancestors of the selected node, then the selected node itself,
 * followed by the children of the selected node.
 */
public class EBayStackListAdapter extends RecyclerView.Adapter<EBayStackListAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Highest position already faded in; -1 lets position 0 animate on its first bind. select()
     * does not reset it, so after a new selection only positions past the old maximum fade in.
     */
    private int lastPosition = -1;
    private ArrayList<EBayStackListDataItem> datasource;
    private TreeViewItemInterface mRoot;
    private TreeViewItemInterface mSelectedNode;

    public EBayStackListAdapter(Context context, TreeViewItemInterface root, TreeViewItemInterface selectedNode) {
        mContext = context;
        mRoot = root;
        mSelectedNode = selectedNode;
        updateDataSource();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EBayStackListRow v = new EBayStackListRow(mContext);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((EBayStackListRow) holder.itemView).setRowData(datasource.get(position));
        setAnimation(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return datasource.size();
    }

    public void remove(int position){
        notifyItemRemoved(position);
    }

    public void add(String string, int position){
        notifyItemInserted(position);
    }

    public void select(TreeViewItemInterface selectedNode){
        mSelectedNode = selectedNode;
        datasource.clear();
        this.notifyDataSetChanged();
        // The list is rebuilt only after the first notify, so the second notify is the one that
        // makes the view reload the new rows.
        updateDataSource();
        this.notifyDataSetChanged();
    }

    /**
     * Example: selected C whose parent is B, whose parent A has no parent, and C has children x
     * and y, gives [A, B, C (selected), x (child), y (child)]. Ancestors go in at index 0, so the
     * topmost one ends first. mSelectedNode must be non-null; a null child list yields only the
     * path.
     */
    private List<EBayStackListDataItem> updateDataSource() {
        datasource = new ArrayList<>();
        TreeViewItemInterface focusItem = mSelectedNode;

        datasource.add(new EBayStackListDataItem(focusItem, false, true));

        while (focusItem.getParent() != null) {
            focusItem = focusItem.getParent();
            datasource.add(0, new EBayStackListDataItem(focusItem, false, false));
        }
        if (mSelectedNode.getChildren() != null) {
            // getChildren() yields plain objects; each is cast, so any element that is not a
            // TreeViewItemInterface throws ClassCastException.
            for (Object item : mSelectedNode.getChildren()) {
                datasource.add(new EBayStackListDataItem((TreeViewItemInterface) item, true, false));
            }
        }
        return datasource;
    }

    public TreeViewItemInterface getItem(int position)
    {
        return datasource.get(position).item;
    }

    /**
     * Because lastPosition only grows, scrolling back up shows already-seen positions without a
     * fade.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

}
