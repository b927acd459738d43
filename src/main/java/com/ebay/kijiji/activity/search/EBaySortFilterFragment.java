/*
 * Shows a title-less dialog with four sort options and reports the picked EBayAPI.AdSortType to a
 * registered listener. The current type arrives in the arguments under KEY_AD_SORT_TYPE.
 * isCheckSort maps it to a row index, and checkSortItem ticks that row. Each row's click ticks
 * itself, replaces sortType and calls done(). The arguments must be set before onCreate, and the
 * listener must be set before a tap for the choice to reach anyone.
 */
package com.ebay.kijiji.activity.search;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ebay.kijiji.R;
import com.ebay.kijiji.settings.EBayAPI;
import com.ebay.kijiji.view.EBaySortFilterItem;

public class EBaySortFilterFragment extends DialogFragment {

    /**
     * Rows in index order 0 to 3, found in onCreateView; the same indices drive checkSortItem and
     * isCheckSort.
     */
    private EBaySortFilterItem mBestMatch, mLowestFirst, mHightestFirst,
            mNearestFirst;

    private EBayAPI.AdSortType sortType;
    public static final String KEY_AD_SORT_TYPE = "KEY_AD_SORT_TYPE";

    private int isCheckIndex;// best match = 0, lowest = 1, highest = 2, nearest = 3

    public EBaySortFilterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must be non-null here, so the fragment has to be created with a bundle. A
        // missing key leaves sortType null, which isCheckSort shows as the nearest row.
        sortType = (EBayAPI.AdSortType) getArguments()
                .getSerializable(KEY_AD_SORT_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View viewController = inflater.inflate(R.layout.fragment_sort_filter,
                container, false);

        mBestMatch = (EBaySortFilterItem) viewController
                .findViewById(R.id.pageSearchSort_bestMarch);
        mLowestFirst = (EBaySortFilterItem) viewController
                .findViewById(R.id.pageSearchSort_lowestFirst);
        mHightestFirst = (EBaySortFilterItem) viewController
                .findViewById(R.id.pageSearchSort_highestFirst);
        mNearestFirst = (EBaySortFilterItem) viewController
                .findViewById(R.id.pageSearchSort_nearestFirst);

        // Reset to -1 so the checkSortItem call below always passes its early return and ticks a
        // row, even when the view is rebuilt.
        isCheckIndex = -1;

        initSortItem();

        mBestMatch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row titled with the TimeNewlyListed string sends DATE_DESCENDING.
                checkSortItem(0);
                sortType = EBayAPI.AdSortType.DATE_DESCENDING;
                done();
            }
        });
        mLowestFirst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkSortItem(1);
                sortType = EBayAPI.AdSortType.PRICE_ASCENDING;
                done();
            }
        });

        mHightestFirst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkSortItem(2);
                sortType = EBayAPI.AdSortType.PRICE_DESCENDING;
                done();

            }
        });

        mNearestFirst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkSortItem(3);
                sortType = EBayAPI.AdSortType.DISTANCE_ASCENDING;
                done();

            }
        });

        // Runs after the listeners are set and ticks the row for the incoming type; for example,
        // PRICE_DESCENDING gives index 2 and ticks mHightestFirst.
        checkSortItem(isCheckSort());

        return viewController;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The no-title feature has to be requested on the window before any content is set, so it
        // is done here on the new dialog rather than in onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void initSortItem() {
        mBestMatch.setTitle(getString(R.string.TimeNewlyListed));
        mLowestFirst.setTitle(getString(R.string.PriceLowestFirst));
        mHightestFirst.setTitle(getString(R.string.PriceHighestFirst));
        mNearestFirst.setTitle(getString(R.string.DistanceNearestFirst));
    }

    /**
     * Unticks all four rows, then ticks the one for checkIndex; an index outside 0..3 leaves every
     * row unticked but is still stored. A repeated index returns at once, so a second tap on the
     * ticked row skips the redraw while its click handler still reports the type.
     */
    private void checkSortItem(int checkIndex) {
        if (isCheckIndex == checkIndex) {
            return;
        }
        mNearestFirst.setCheck(false);
        mLowestFirst.setCheck(false);
        mHightestFirst.setCheck(false);
        mBestMatch.setCheck(false);
        if (checkIndex == 0) {
            mBestMatch.setCheck(true);
        } else if (checkIndex == 1) {
            mLowestFirst.setCheck(true);
        } else if (checkIndex == 2) {
            mHightestFirst.setCheck(true);
        } else if (checkIndex == 3) {
            mNearestFirst.setCheck(true);
        }

        isCheckIndex = checkIndex;
    }

    /**
     * Inverse of the click handlers' mapping; any type other than the first three, null included,
     * falls to 3.
     */
    private int isCheckSort() {
        int check;
        if (sortType == EBayAPI.AdSortType.DATE_DESCENDING) {
            check = 0;
        } else if (sortType == EBayAPI.AdSortType.PRICE_ASCENDING) {
            check = 1;
        } else if (sortType == EBayAPI.AdSortType.PRICE_DESCENDING) {
            check = 2;
        } else {
            check = 3;
        }
        return check;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void cancel() {

    }

    /**
     * Sends the current sortType; without a listener a tap only moves the tick. Nothing in this
     * fragment closes the dialog here.
     */
    private void done() {
        if (doneListener != null) {
            doneListener.onClickDone(sortType);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Null until setOnClickDoneListener is called; as a plain field it is not kept when the
     * fragment is recreated.
     */
    private OnClickDoneListener doneListener;

    public void setOnClickDoneListener(OnClickDoneListener listener) {
        this.doneListener = listener;
    }

    public interface OnClickDoneListener {
        public void onClickDone(EBayAPI.AdSortType sortType);
    }

}
