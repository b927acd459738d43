/*
 * One row of the stack list: a tree node, whether it is shown as a child of the selected node
 * (isLeaf), and whether it is the selected node.
 */
package com.ebay.kijiji.activity.postad.stacklist;

import com.ebay.kijiji.model.TreeViewItemInterface;

public class EBayStackListDataItem  {
    public TreeViewItemInterface item;

    public boolean isLeaf;
    public boolean isSelected;

    public EBayStackListDataItem(TreeViewItemInterface item, boolean leaf, boolean selected) {
        this.item = item;
        isLeaf = leaf;
        isSelected = selected;
    }
}
