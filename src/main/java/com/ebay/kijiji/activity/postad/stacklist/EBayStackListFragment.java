/*
 * Hosts an EBayStackListView for picking a node from a category tree, with an optional list of
 * recent categories above it. The tree, default item and mode flags come from initStackView before
 * the view exists, or from the saved-state bundle. onCreateView copies the tree, filters property
 * categories out of the copy, configures the stack view and wires its callbacks. A choice reaches
 * the EBayStackListFragmentListener on a row click, on a recent-category click, or through the
 * Done menu item when enableCheck is set.
 */
package com.ebay.kijiji.activity.postad.stacklist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.postad.PostAdActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.analytics.GACustomDimension;
import com.ebay.kijiji.animation.AnimationHelper;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.category.EBayCategorySuggestionManager;
import com.ebay.kijiji.model.TreeViewItemInterface;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.view.adapter.EBayCategoryAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;

public class EBayStackListFragment extends Fragment implements AnimationHelper.AnimationCallback,
        EBayCategoryAdapter.EventListener {
    private TreeViewItemInterface root;
    private TreeViewItemInterface defaultItem;

    private EBayStackListView stacklistView;
    private EBayStackListFragmentListener mListener;
    private MenuItem doneItem;
    private boolean enableCheck;
    private int levelToShow;
    private boolean expandLeafNodeMode;
    private boolean doubleClickMode;
    private boolean canSelectLeafNodeOnly;
    /**
     * "HomeBrowse" adds a custom dimension to the screen view and sends category-selected events;
     * any other non-null name only tracks the screen; null tracks nothing.
     */
    private String screenName;
    private GACustomDimension cd;

    private LinearLayout recentCategoryContainer;
    private RecyclerView recentCategory;

    public EBayStackListFragment() {
        // Without this, onCreateOptionsMenu is never called and the Done item never appears.
        setHasOptionsMenu(true);
    }

    /**
     * Applied as top padding in onCreateView, so setPaddingTop only takes effect if called before
     * the view is created.
     */
    private int paddingTop = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stacklist, null, false);
        stacklistView = (EBayStackListView) view.findViewById(R.id.fragment_stacklist_stacklistView);
        recentCategoryContainer = (LinearLayout) view.findViewById(R.id.recent_category_container);
        recentCategory = (RecyclerView) view.findViewById(R.id.recent_category_list);
        recentCategory.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The container starts hidden unless the "show_recent_cat" argument is true, but the
        // recent list below is still filled either way.
        if (getArguments() == null || !getArguments().getBoolean("show_recent_cat", false)) {
            recentCategoryContainer.setVisibility(View.GONE);
        }
        // Recent categories have property categories removed and their order reversed; a null
        // result leaves the list empty.
        LinkedList<EBayCategory> recentCats = EBayCategorySuggestionManager.getInstance().getAllRecentSearches();
        LinkedList<EBayCategory> recentCategories = new LinkedList<>();

        if (recentCats != null) {
            recentCategories.addAll(EBayCategoryManager.getInstance().filterPropertyCategory(recentCats));
        }
        Collections.reverse(recentCategories);
        EBayCategoryAdapter categoryAdapter = new EBayCategoryAdapter(recentCategories, getActivity(), 1);
        categoryAdapter.setEventListener(this);
        recentCategory.setAdapter(categoryAdapter);

        // Bundle keys must match those written in onSaveInstanceState, or the restored fields fall
        // back to null, 0 or false.
        if (savedInstanceState != null) {
            initStackView((TreeViewItemInterface) savedInstanceState.getSerializable("root"),
                    (TreeViewItemInterface) savedInstanceState.getSerializable("defaultItem"),
                    savedInstanceState.getInt("levelToShow"), savedInstanceState.getBoolean("enableCheck"),
                    savedInstanceState.getBoolean("doubleClickMode"), savedInstanceState.getBoolean("expandLeafNodeMode"),
                    savedInstanceState.getBoolean("canSelectLeafNodeOnly"));

            // After recreation, a listener exists only if onAttach found a PostAdActivity host or
            // one was set again; otherwise the fragment cannot report a choice, so it opens
            // HomePageActivity with a cleared top and finishes the current activity.
            if (mListener == null) {
                Intent intent = new Intent(getActivity(), HomePageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        }

        // Runs before initView so that the view is built from the already filtered tree: a copy,
        // so the app's cached categories keep every category.
        TreeViewItemInterface[] tree = copy(root, defaultItem);
        // copy returns items in argument order: index 0 is the copied root, and index 1 is the
        // copied default item, which stays the same object as its node inside the copied tree.
        root = tree[0];
        defaultItem = tree[1];
        EBayCategoryManager.getInstance().filterPropertyCategory(root);
        stacklistView.setDoubleClickMode(doubleClickMode);
        stacklistView.setEnableCheck(enableCheck);
        stacklistView.setExpandLeafNodeMode(expandLeafNodeMode);
        stacklistView.setLevelToShow(levelToShow);
        stacklistView.initView(root, defaultItem);
        view.setPadding(0, paddingTop, 0, 0);
        // OnItemNavigate refreshes the Done item, collapses the recent list only while it is
        // visible (animationEnded then hides it), and sends a tracking event only on the
        // HomeBrowse screen for EBayCategory items.
        stacklistView.setEBayStackListViewSelectionListener(new EBayStackListView.EBayStackListViewSelectionListener() {
            @Override
            public void OnItemNavigate(View view, int position, TreeViewItemInterface selectedItem,
                                       TreeViewItemInterface defaultItem) {
                updateDoneItemStatus();
                if (recentCategoryContainer.getVisibility() == View.VISIBLE) {
                    AnimationHelper.collapse(recentCategoryContainer, EBayStackListFragment.this);
                }
                if (screenName != null && screenName.equals("HomeBrowse")) {
                    if (selectedItem instanceof EBayCategory) {
                        GA.trackEvent("HomeBrowse", "CategorySelected", getCD((EBayCategory) selectedItem), getActivity());
                    }
                }
            }

            @Override
            public void OnItemClick(View view, int position, TreeViewItemInterface selectedItem,
                                    TreeViewItemInterface defaultItem) {
                // Stored so that a later onSaveInstanceState saves the newest default item.
                EBayStackListFragment.this.defaultItem = defaultItem;
                mListener.onClick(selectedItem, defaultItem);
            }

            @Override
            public void OnItemLongClick(View view, int position, TreeViewItemInterface selectedItem,
                                        TreeViewItemInterface defaultItem) {

            }
        });
        return view;
    }

    /**
     * Only stores the values; onCreateView reads them, so this must run before the view is
     * created.
     */
    public void initStackView(TreeViewItemInterface root, TreeViewItemInterface defaultItem, int levelToShow,
                              boolean enableCheck, boolean doubleClickMode, boolean expandLeafNodeMode,
                              boolean canSelectLeafNodeOnly) {
        this.root = root;
        this.defaultItem = defaultItem;
        this.enableCheck = enableCheck;
        this.levelToShow = levelToShow;
        this.doubleClickMode = doubleClickMode;
        this.expandLeafNodeMode = expandLeafNodeMode;
        this.canSelectLeafNodeOnly = canSelectLeafNodeOnly;
    }

    public void setPaddingTop(int padding){
        paddingTop = padding;
    }
    public boolean isLeafNodeSelectableOnly() {
        return canSelectLeafNodeOnly;
    }

    public void setIsLeafNodeSelectableOnly(boolean canSelectLeafNodeOnly) {
        this.canSelectLeafNodeOnly = canSelectLeafNodeOnly;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps earlier menu items from showing; the Done item is added only when
        // enableCheck is set, and its initial visibility is then computed.
        menu.clear();
        if (enableCheck) {
            inflater.inflate(R.menu.menu_select_dialog, menu);
            doneItem = menu.findItem(R.id.action_select_done);
            updateDoneItemStatus();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_select_done:
                done();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Acts only when Done exists and leaf-only selection is on. It finds the row whose item is the
     * same object as the selected value and shows Done only if that item has zero children. For
     * example, a selected node with 3 children hides Done, while a childless one shows it. If no
     * row matches, visibility stays as it was.
     */
    private void updateDoneItemStatus() {
        if (doneItem != null && canSelectLeafNodeOnly) {
            for (int i = 0; i < stacklistView.getDatasource().size(); i++) {
                if (((EBayStackListDataItem) stacklistView.getDatasource().get(i)).item == stacklistView.getSelectedValue())
                    doneItem.setVisible(((EBayStackListDataItem) stacklistView.getDatasource().get(i)).item.getChildrenCount() == 0);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener given through the setter before attaching takes precedence; otherwise one is
        // taken from the host only when it is a PostAdActivity.
        if (mListener == null) {
            if (getContext() instanceof PostAdActivity) {
                mListener = ((PostAdActivity) getContext()).getCategoryFragmentListener();
            }
        }
    }

    public void setEBayStackListFragmentListener(EBayStackListFragmentListener listener) {
        mListener = listener;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public void animationEnded() {
        if (recentCategoryContainer != null) {
            recentCategoryContainer.setVisibility(View.GONE);
        }
    }

    public interface EBayStackListFragmentListener {
        void onClick(TreeViewItemInterface selectedItem, TreeViewItemInterface defaultItem);
    }

    private void done() {
        // Reports the stack view's current selection together with its initial value; nothing is
        // sent when no listener is set.
        if (mListener != null) {
            mListener.onClick(stacklistView.getSelectedValue(), stacklistView.getInitValue());
        }
    }

    private void reset() {
        stacklistView.clearSelectedValue();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (screenName != null) {
            if (screenName.equals("HomeBrowse")) {
                cd = new GACustomDimension("HomeBrowse");
                GA.trackScreenView(screenName, cd, getActivity());
            } else {
                GA.trackScreenView(screenName, getActivity());
            }
        }
    }

    private GACustomDimension getCD(EBayCategory category) {
        return new GACustomDimension("HomeBrowse", category);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the filtered copy of the tree; both objects must be Serializable or the cast
        // throws ClassCastException.
        outState.putSerializable("root", (Serializable) root);
        outState.putSerializable("defaultItem", (Serializable) defaultItem);
        outState.putBoolean("enableCheck", enableCheck);
        outState.putInt("levelToShow", levelToShow);
        outState.putBoolean("doubleClickMode", doubleClickMode);
        outState.putBoolean("expandLeafNodeMode", expandLeafNodeMode);
        outState.putBoolean("canSelectLeafNodeOnly", canSelectLeafNodeOnly);
    }

    /** A copy of the items, written and read together so that one in the other's tree stays in it. */
    private static TreeViewItemInterface[] copy(TreeViewItemInterface... items) {
        // Writing the whole array in one stream makes Java serialization keep shared references,
        // which is what keeps the default item inside the copied tree.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(items);
            out.close();
            return (TreeViewItemInterface[]) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onItemViewClicked(EBayCategory category) {
        mListener.onClick(category, stacklistView.getInitValue());
    }
}
