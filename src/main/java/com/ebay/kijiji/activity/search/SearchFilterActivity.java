/*
 * Hosts the search filter screen. It takes an EBaySearchQuery from the launching intent's "QUERY"
 * extra and hands it to an EBaySearchFilterFragment. When that fragment reports done, the activity
 * returns the query under the same extra and finishes. Picker fragments are stacked over the
 * filter in the same container and removed again through the back stack.
 */
package com.ebay.kijiji.activity.search;

import android.content.Intent;
import android.os.Bundle;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.postad.stacklist.EBayStackListFragment;
import com.ebay.kijiji.model.search.EBaySearchQuery;

public class SearchFilterActivity extends EBayActivity {
    /**
     * Result code sent by closeFilterPage; the request code below has the same value.
     */
    public static final int RESULT_CODE_FILTER = 1001;
    public static final int REQUEST_CODE_FILTER = 1001;
    private EBaySearchFilterFragment filterFragment;
    private EBaySearchQuery mQuery;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_filter);

        mQuery = (EBaySearchQuery) getIntent().getSerializableExtra("QUERY");
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy; the restored copy is looked up to give it the done listener, and mQuery
        // is taken from its arguments, the copy that it edits, so its edits are returned.
        if (savedInstanceState == null) {
            loadFilterFragment();
        } else {
            filterFragment = (EBaySearchFilterFragment) getSupportFragmentManager()
                    .findFragmentByTag("FILTER_FRAGMENT");
            if (filterFragment != null) {
                mQuery = (EBaySearchQuery) filterFragment.getArguments().getSerializable(EBaySearchFilterFragment.QUERY);
                filterFragment.setOnClickFilterDoneListener(new EBaySearchFilterFragment.OnClickFilterDoneListener() {
                    @Override
                    public void onClickDone() {
                        closeFilterPage();
                    }
                });
            }
        }
    }

    /**
     * Runs only on a fresh start. The listener is set before the commit so a done tap always finds
     * one, and the "FILTER_FRAGMENT" tag lets onCreate find the fragment after recreation.
     */
    private void loadFilterFragment() {
        filterFragment = new EBaySearchFilterFragment();
        filterFragment.setOnClickFilterDoneListener(new EBaySearchFilterFragment.OnClickFilterDoneListener() {
            @Override
            public void onClickDone() {
                closeFilterPage();
            }
        });
        Bundle args = new Bundle();
        args.putSerializable("QUERY", mQuery);
        filterFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_filter_content, filterFragment, "FILTER_FRAGMENT").commit();
    }

    /**
     * Sends mQuery back under "QUERY" with RESULT_CODE_FILTER, then closes the activity.
     */
    public void closeFilterPage() {
        Intent intent = new Intent();
        intent.putExtra("QUERY", mQuery);
        setResult(RESULT_CODE_FILTER, intent);
        finish();
    }

    /**
     * addToBackStack lets Back, or closePicker, remove the picker and reveal the filter fragment
     * beneath it, which stays added the whole time.
     */
    public void showPicker(EBayStackListFragment stackListFragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_filter_content, stackListFragment)
                .addToBackStack("filter")
                .commit();
    }

    /**
     * Pops the latest back-stack entry, which is the picker added by showPicker.
     */
    public void closePicker(EBayStackListFragment selectedFragment) {
        getSupportFragmentManager().popBackStack();
    }
}
