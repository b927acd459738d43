/*
 * Shows one path through a tree as a vertical stack of rows: the ancestors of a focus item, the
 * focus item itself, then its children. initView inflates the layout and builds the first list.
 * Each rebuild then runs updateDataSource, hideRows, collapseRows (only when some rows must go),
 * showRows and expandRows. Rows are matched across rebuilds by item id, so rows that survive are
 * reused and rebound rather than recreated. A row click updates the selection, reports to the
 * listener, and either moves the focus to the clicked item or reports a final pick. initView must
 * run first, because the other steps use the container it looks up.
 */
package com.ebay.kijiji.activity.postad.stacklist;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ebay.kijiji.R;
import com.ebay.kijiji.model.TreeViewItemInterface;

import java.util.ArrayList;
import java.util.List;

public class EBayStackListView extends FrameLayout {

    /**
     * Callbacks for row clicks; superitem is the focus item at the moment of the click, and
     * OnItemNavigate is sent before any OnItemClick for the same click.
     */
    public interface EBayStackListViewSelectionListener {
        void OnItemNavigate(View view, int index, TreeViewItemInterface item, TreeViewItemInterface superitem);
        void OnItemClick(View view, int index, TreeViewItemInterface item, TreeViewItemInterface superitem);
        void OnItemLongClick(View view, int index, TreeViewItemInterface item, TreeViewItemInterface superitem);
    }

    /**
     * When set, the topmost ancestor (the one with no parent) gets no row.
     */
    private boolean hideRootNode = false;
    /**
     * When set, every click moves the focus to the clicked item, even a leaf, instead of reporting
     * OnItemClick for leaves.
     */
    private boolean expandLeafNodeMode = false;
    private boolean enableCheck;
    private boolean doubleClickMode;
    /**
     * Maximum number of ancestor rows above the focus item; -1 means no limit.
     */
    private int levelToShow  = -1;

    /**
     * Focus item: its row is followed by one row per child. Despite the name, it changes as the
     * user navigates.
     */
    private TreeViewItemInterface initItem;
    private TreeViewItemInterface selectedValue;
    /**
     * Value from initView, restored by clearSelectedValue.
     */
    private TreeViewItemInterface defaultItem;

    private EBayStackListViewSelectionListener mListener;
    private LinearLayout container;

    /**
     * Rows to show, in display order; rebuilt as a new list on every updateDataSource.
     */
    private ArrayList<EBayStackListDataItem> datasource;

    public EBayStackListView(Context context) {
        super(context);
    }

    public EBayStackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The leaf rule below means the list for a leaf initial value shows its siblings, so the leaf
     * itself can appear checked among them.
     */
    public void initView(TreeViewItemInterface itemRoot, TreeViewItemInterface initValue) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_stacklist_view, this, true);

        container = (LinearLayout) findViewById(R.id.ItemStackListView_container);

        this.initItem = initValue;
        this.defaultItem = initValue;
        this.selectedValue = initValue;

        // A leaf is shown inside its parent's list
        if (initValue != null && initValue.getChildrenCount() == 0)
            this.initItem = initValue.getParent();

        updateDataSource(this.initItem, this.selectedValue);

    }

    /**
     * item is dereferenced right away, so it must not be null. Example: Root > Cars > Sedans with
     * item Sedans gives Root, Cars, Sedans, then the children of Sedans. With levelToShow 1 the
     * loop stops after adding Cars. With hideRootNode it skips Root, because Root has no parent.
     */
    private void updateDataSource(TreeViewItemInterface item, TreeViewItemInterface selected) {

        this.initItem = item;

        datasource = new ArrayList<EBayStackListDataItem>();
        // The focus row is checked only if it is the selection and check marks are enabled. It
        // uses reference equality, not id.
        datasource.add(new EBayStackListDataItem(item, false, selected == item && this.enableCheck));
        int count = 0;
        TreeViewItemInterface walk = item;
        while (walk.getParent() != null) {
            if (count >= levelToShow && this.levelToShow != -1)
                break;

            if (hideRootNode != true || (hideRootNode == true && walk.getParent().getParent() != null))
                datasource.add(0, new EBayStackListDataItem(walk.getParent(), false, false));

            walk = walk.getParent();

            count++ ;
        }

        if (item.getChildren() != null)
            for (Object child : item.getChildren()) {
                // Child rows are checked by reference equality with the selection, whatever
                // enableCheck is.
                datasource.add(new EBayStackListDataItem((TreeViewItemInterface) child, true, selected == (TreeViewItemInterface) child));
            }

        //Very cool |cough| fancy recycler-like 'diff' to detect if a item has been added or remove, and if so, deal with it
        hideRows();

    }

    /**
     * Rebinds each existing row to the new entry with the same id and collects the rows whose id
     * no longer appears. expandTo is the container index of the focus item's row, or -1 if it has
     * no row yet.
     */
    private void hideRows() {
        //Check if we cleared anything
        List<EBayStackListRow> availableItemToFilter = new ArrayList<EBayStackListRow>();
        int expandTo = -1;
        for (int count = 0; count < container.getChildCount(); count++) {
            EBayStackListRow row = (EBayStackListRow)container.getChildAt(count);
            boolean isKeepInList = false;
            for (int innercount = 0; innercount < datasource.size(); innercount++) {
                if (row.getRowData().item.getId().equals(datasource.get(innercount).item.getId())) {
                    row.setRowData(datasource.get(innercount));
                    isKeepInList = true;
                }
            }
            if (row.getRowData().item.getId().equals(initItem.getId())) {// we want to expand to this point >= 0
                expandTo = count;
            }
            if (!isKeepInList) {
                availableItemToFilter.add(row);
            }
        }

        // New rows are only added once the stale ones are gone: directly here, or after the fade
        // in collapseRows.
        if (availableItemToFilter.size() == 0 )
            showRows();
        else
            collapseRows(availableItemToFilter, expandTo);


    }

    /**
     * Walks datasource in order and reuses the row whose id matches, or creates one. A new row is
     * inserted at its datasource index, so it takes the position the rebuilt list gives it,
     * provided the rows before it already line up.
     */
    private void showRows(){
        //Check if we added anything
        List<EBayStackListRow> newRows = new ArrayList<EBayStackListRow>();
        for (int count = 0; count < datasource.size(); count++) {
            boolean isFound = false;
            EBayStackListRow toRows = null;
            for (int innercount = 0; innercount < container.getChildCount(); innercount++) {
                EBayStackListRow row = (EBayStackListRow)container.getChildAt(innercount);
                // If several rows share the id, the last one found wins.
                if (row.getRowData().item.getId().equals(datasource.get(count).item.getId())) {
                    isFound = true;
                    toRows = row;
                }
            }
            if (isFound == true) {
                toRows.setVisibility(View.VISIBLE);
                toRows.setRowData(datasource.get(count));
            } else {
                EBayStackListRow row = new EBayStackListRow(getContext());
                row.setRowData(datasource.get(count));
                container.addView(row, count);
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EBayStackListRow obj_rows = (EBayStackListRow)v;
                        // The selection is set to whatever row was clicked, ancestors included.
                        EBayStackListView.this.selectedValue = obj_rows.getRowData().item;

                        //Clear all check marks if necessary
                        if (EBayStackListView.this.enableCheck == true) {
                            for (int innercount = 0; innercount < container.getChildCount(); innercount++) {
                                EBayStackListRow row = (EBayStackListRow)container.getChildAt(innercount);
                                if (row.getVisibility() == View.VISIBLE)
                                    row.setChecked(false);
                            }
                            obj_rows.setChecked(true);
                        }
                        if (EBayStackListView.this.mListener!= null) {
                            EBayStackListView.this.mListener.OnItemNavigate(v, container.indexOfChild(obj_rows), obj_rows.getRowData().item, initItem);
                        }
                        // In double-click mode a first click on a node with children makes it the
                        // focus, and a second click on that same row, now the focus, sends
                        // OnItemClick.
                        if (EBayStackListView.this.doubleClickMode == true && EBayStackListView.this.initItem.getId().equals(obj_rows.getRowData().item.getId())
                                && EBayStackListView.this.mListener!= null)
                        {
                            EBayStackListView.this.mListener.OnItemClick(v, container.indexOfChild(obj_rows), obj_rows.getRowData().item, initItem);
                        } else if (EBayStackListView.this.expandLeafNodeMode == true) {
                            EBayStackListView.this.updateDataSource(obj_rows.getRowData().item, obj_rows.getRowData().item);
                        } else if (obj_rows.getRowData().item.getChildrenCount() > 0) {
                            EBayStackListView.this.updateDataSource(obj_rows.getRowData().item, obj_rows.getRowData().item);
                        } else {
                            if (EBayStackListView.this.mListener!= null) {
                                EBayStackListView.this.mListener.OnItemClick(v, container.indexOfChild(obj_rows), obj_rows.getRowData().item, initItem);
                            }
                        }
                    }
                });

                row.setVisibility(VISIBLE);
                newRows.add(row);
            }
        }

        //If we have new rows, expand them
        expandRows(newRows);

    }

    /**
     * From Lollipop on, each new row is laid out at height 0 and faded to full alpha over 250 ms.
     * Its height is restored to WRAP_CONTENT when the set starts. Older versions get WRAP_CONTENT
     * and alpha 1 at once.
     */
    private void expandRows(final List<EBayStackListRow> rows) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimatorSet set = new AnimatorSet();
            List<Animator> anims = new ArrayList<Animator>();

            for (final EBayStackListRow row : rows) {
                ViewGroup.LayoutParams lpp = row.getLayoutParams();
                lpp.height = 0;
                row.requestLayout();

                ObjectAnimator anim = ObjectAnimator.ofFloat(row, "alpha", 1.0f);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                anims.add(anim);
            }
            set.playTogether(anims);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    for (EBayStackListRow row : rows) {
                        ViewGroup.LayoutParams lpp = row.getLayoutParams();
                        lpp.height = LayoutParams.WRAP_CONTENT;
                    }
                    container.requestLayout();

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.setDuration(250);
            set.start();
        } else {
            //Set the height to wrap content
            for (EBayStackListRow cur : rows) {
                ViewGroup.LayoutParams lp = cur.getLayoutParams();
                lp.height = LayoutParams.WRAP_CONTENT;
                cur.setAlpha(1.0f);
                cur.requestLayout();
            }
        }

    }

    /**
     * Counts finished fades in the current collapse; reset at the start of each collapseRows.
     */
    private int animCompleted;

    /**
     * rows must be non-empty, since callers only pass collected stale rows. Each stale row fades
     * to alpha 0. When the last fade ends, all stale rows are removed and showRows runs, so
     * removal and re-adding never overlap.
     */
    private void collapseRows(final List<EBayStackListRow> rows, final int expandTo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimatorSet set = new AnimatorSet();
            List<Animator> anims = new ArrayList<Animator>();
            animCompleted = 0;
            for (final EBayStackListRow row : rows) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(row, "alpha", 0.0f);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animCompleted++;
                        // Only the final fade does the removal, so showRows runs once per
                        // collapse.
                        if (animCompleted == rows.size()) { // if it's finished
                            for (EBayStackListRow row : rows) {
                                row.setVisibility(GONE);
                                container.removeView(row);
                            }
                            showRows(); // before starting the next step
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                anims.add(anim);

                rows.indexOf(row);
            }

            if (rows.size() > 0) {
                // Shrinks from the first stale row's measured height to 0. It applies only to
                // stale rows whose position in rows is below expandTo; with expandTo -1 no row
                // shrinks.
                ValueAnimator va = ValueAnimator.ofInt(rows.get(0).getMeasuredHeight(), 0);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        for (EBayStackListRow row : rows) {
                            int index = rows.indexOf(row);
                            if (index < expandTo) {
                                Integer value = (Integer) animation.getAnimatedValue();
                                ViewGroup.LayoutParams lpp = row.getLayoutParams();
                                lpp.height = value;

                            }
                        }
                        container.requestLayout();
                    }
                });
                va.setDuration(250);
                anims.add(va);
            }

            set.playTogether(anims);
            // Sets the same 250 ms for every child animation, including the height animator.
            set.setDuration(250);
            set.start();
        } else {
            //Basically we hide them and then call showRows to rebind the view of all still appropriate rows
            for (EBayStackListRow cur : rows) {
                cur.setVisibility(GONE);
                container.removeView(cur);
            }

            showRows();
        }
    }

    public void setEBayStackListViewSelectionListener(EBayStackListViewSelectionListener listener) {
        this.mListener = listener;
    }

    /**
     * Applies the same leaf-to-parent rule as initView, so defaultItem must not be null here.
     */
    public void clearSelectedValue() {

        initItem = defaultItem;
        selectedValue = defaultItem;
        if (selectedValue.getChildrenCount() == 0)
            initItem = defaultItem.getParent();
        updateDataSource(initItem, selectedValue);
    }

    public TreeViewItemInterface getSelectedValue() {
        return this.selectedValue;
    }

    /**
     * Returns the current focus item, which may differ from the value given to initView after
     * navigation.
     */
    public TreeViewItemInterface getInitValue() {
        return this.initItem;
    }

    public boolean isEnableCheck() {
        return enableCheck;
    }

    /**
     * Like the other mode setters, this only affects the next rebuild. Call it before initView to
     * affect the first list.
     */
    public void setEnableCheck(boolean enableCheck) {
        this.enableCheck = enableCheck;
    }

    public int getLevelToShow() {
        return levelToShow;
    }

    public void setLevelToShow(int levelToShow) { this.levelToShow = levelToShow; }

    public boolean isHideRootNode() {
        return hideRootNode;
    }

    public void setHideRootNode(boolean hideRootNode) {
        this.hideRootNode = hideRootNode;
    }

    public void setDoubleClickMode(boolean doubleClickMode) {
        this.doubleClickMode = doubleClickMode;
    }

    public void setExpandLeafNodeMode (boolean expandLeafNodeMode) { this.expandLeafNodeMode = expandLeafNodeMode; }

    /**
     * Returns the live list, which is replaced, not changed in place, on the next rebuild.
     */
    public ArrayList<EBayStackListDataItem> getDatasource() {
        return datasource;
    }
}
