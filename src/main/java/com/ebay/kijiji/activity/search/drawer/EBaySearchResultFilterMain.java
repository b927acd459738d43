/*
 * Shell fragment for the search-result filter drawer: it takes the query from its arguments and
 * passes it to an EBaySearchResultFilterFragment placed in its container. It also offers methods
 * that swap further pages into that same container, keeping each swap on the activity's back stack
 * so popNewFragment can step back to the page before.
 */
package com.ebay.kijiji.activity.search.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ebay.kijiji.R;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.utils.UIUtils;

/**
 * 搜索结果界面侧栏视图
 * 作为筛选页面的外壳
 */
public class EBaySearchResultFilterMain extends Fragment {
    public static final String QUERY = "QUERY";

    private EBaySearchQuery query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        initArgument();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_drawer_filter_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initContentView();
    }

    private void initContentView() {
        // Sizes the placeholder view to the status bar height, so the drawer content begins below
        // the status bar.
        getView().findViewById(R.id.dummyStatusBar).setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.getStatusBarHeight()));

        EBaySearchResultFilterFragment fragment = new EBaySearchResultFilterFragment();
        Bundle b = new Bundle();
        // Passes the query on under the filter page's key, which has the same value as this
        // class's QUERY.
        b.putSerializable(EBaySearchResultFilterFragment.QUERY, query);
        fragment.setArguments(b);

        // Uses the activity's fragment manager, so the back stack is the activity's. The page
        // replaces one left from an earlier view of this shell or restored after recreation.
        FragmentManager ft = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = ft.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.search_filter_main_fragment, fragment).commit();
    }

    private void initArgument() {
        if (getArguments() != null) {
            query = (EBaySearchQuery) getArguments().getSerializable(EBaySearchResultFilterFragment.QUERY);
        }
    }

    /**
     * Replaces the current page using a slide animation and records the change on the back stack,
     * so popNewFragment or Back restores the previous page with the reverse slide; does nothing
     * while the fragment is detached.
     */
    public void addNewFragment(Fragment fragment) {
        if (getActivity() != null) {
            FragmentManager ft = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = ft.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                    R.anim.slide_in_left, R.anim.slide_out_left);
            transaction.replace(R.id.search_filter_main_fragment, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Pops the top back-stack entry; with nothing on the stack, or while the fragment is detached,
     * nothing changes.
     */
    public void popNewFragment() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
