package com.ebay.kijiji.activity.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.postad.stacklist.EBayStackListFragment;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.location.EBayLocationManager;
import com.ebay.kijiji.model.TreeViewItemInterface;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.settings.EBayAPI;
import com.ebay.kijiji.utils.PriceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-page filter of SearchFilterActivity, on the drawer filter's layout. The sort order is picked
 * in EBaySortFilterFragment, the category and location in EBayStackListFragment pickers that the
 * activity shows. Done writes the choices and the prices into the query it was given (the
 * activity's own object, which it returns) and calls the done listener.
 */
public class EBaySearchFilterFragment extends Fragment {
    public static final String QUERY = "QUERY";

    public interface OnClickFilterDoneListener {
        void onClickDone();
    }

    private OnClickFilterDoneListener doneListener;
    private EBaySearchQuery query;
    private EBayAPI.AdSortType sortType;
    private List<String> categoryIds;
    private List<String> locationIds;

    private TextView sortTV, categoryTV, locationTV;
    private EditText minPriceET, maxPriceET;

    public void setOnClickFilterDoneListener(OnClickFilterDoneListener listener) {
        doneListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = (EBaySearchQuery) getArguments().getSerializable(QUERY);
        sortType = query.getSortType() == null ? EBayAPI.AdSortType.DATE_DESCENDING : query.getSortType();
        categoryIds = query.getCategoryIdList();
        locationIds = query.getLocationIdList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_drawer_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sortTV = (TextView) view.findViewById(R.id.fragment_search_filter_sortValue);
        categoryTV = (TextView) view.findViewById(R.id.fragment_search_filter_categoryValue);
        categoryTV.setHint(R.string.Category);
        locationTV = (TextView) view.findViewById(R.id.fragment_search_filter_locationValue);
        locationTV.setHint(R.string.Location);
        minPriceET = (EditText) view.findViewById(R.id.fragment_search_filter_minPriceET);
        maxPriceET = (EditText) view.findViewById(R.id.fragment_search_filter_maxPriceET);
        ((TextView) view.findViewById(R.id.fragment_search_filter_minPriceLabel)).setText(R.string.Currency);
        ((TextView) view.findViewById(R.id.fragment_search_filter_maxPriceLabel)).setText(R.string.Currency);
        minPriceET.setText(priceText(query.getMinPrice()));
        maxPriceET.setText(priceText(query.getMaxPrice()));
        showChoices();

        view.findViewById(R.id.fragment_search_filter_sortLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EBaySortFilterFragment sortDialog = new EBaySortFilterFragment();
                Bundle args = new Bundle();
                args.putSerializable(EBaySortFilterFragment.KEY_AD_SORT_TYPE, sortType);
                sortDialog.setArguments(args);
                sortDialog.setOnClickDoneListener(new EBaySortFilterFragment.OnClickDoneListener() {
                    @Override
                    public void onClickDone(EBayAPI.AdSortType picked) {
                        sortType = picked;
                        showChoices();
                        sortDialog.dismiss();
                    }
                });
                sortDialog.show(getFragmentManager(), "sort");
            }
        });
        view.findViewById(R.id.fragment_search_filter_categoryLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(true);
            }
        });
        view.findViewById(R.id.fragment_search_filter_locationLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(false);
            }
        });
        // Reset clears category, location and prices and takes the sort order back to the query's.
        view.findViewById(R.id.fragment_search_filter_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = query.getSortType() == null ? EBayAPI.AdSortType.DATE_DESCENDING : query.getSortType();
                categoryIds = new ArrayList<>();
                locationIds = new ArrayList<>();
                minPriceET.setText("");
                maxPriceET.setText("");
                showChoices();
            }
        });
        view.findViewById(R.id.fragment_search_filter_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    private void showPicker(final boolean category) {
        List<String> ids = category ? categoryIds : locationIds;
        TreeViewItemInterface root = category ? EBayCategoryManager.getInstance().getCategoryFromCache().get(0)
                : EBayLocationManager.getInstance().getLocationFromCache().get(0);
        TreeViewItemInterface selected = null;
        if (ids != null && ids.size() > 0) {
            selected = category ? EBayCategoryManager.getInstance().getCategoryById(ids.get(0))
                    : EBayLocationManager.getInstance().getLocationById(ids.get(0));
        }

        final EBayStackListFragment picker = new EBayStackListFragment();
        // Double-click mode: a tap on a parent opens it, a second tap on the open one picks it.
        picker.initStackView(root, selected != null ? selected : root, -1, true, true, false, false);
        picker.setEBayStackListFragmentListener(new EBayStackListFragment.EBayStackListFragmentListener() {
            @Override
            public void onClick(TreeViewItemInterface selectedItem, TreeViewItemInterface defaultItem) {
                if (selectedItem != null) {
                    List<String> picked = new ArrayList<>();
                    picked.add(selectedItem.getId());
                    if (category) {
                        categoryIds = picked;
                    } else {
                        locationIds = picked;
                    }
                    showChoices();
                }
                ((SearchFilterActivity) getActivity()).closePicker(picker);
            }
        });
        ((SearchFilterActivity) getActivity()).showPicker(picker);
    }

    private void showChoices() {
        sortTV.setText(sortType == EBayAPI.AdSortType.DATE_DESCENDING ? R.string.TimeNewlyListed
                : sortType == EBayAPI.AdSortType.PRICE_ASCENDING ? R.string.PriceLowestFirst
                : sortType == EBayAPI.AdSortType.PRICE_DESCENDING ? R.string.PriceHighestFirst
                : R.string.DistanceNearestFirst);
        TreeViewItemInterface category = categoryIds == null || categoryIds.isEmpty() ? null
                : EBayCategoryManager.getInstance().getCategoryById(categoryIds.get(0));
        categoryTV.setText(category == null ? "" : category.getLocalizedName());
        TreeViewItemInterface location = locationIds == null || locationIds.isEmpty() ? null
                : EBayLocationManager.getInstance().getLocationById(locationIds.get(0));
        locationTV.setText(location == null ? "" : location.getLocalizedName());
    }

    private String priceText(Float price) {
        return price == null || price == -1 ? "" : new DecimalFormat("0.##").format(price);
    }

    private void done() {
        String min = minPriceET.getText().toString();
        String max = maxPriceET.getText().toString();
        if (!PriceUtils.checkPrice(min)) {
            Toast.makeText(getActivity(), getString(R.string.IncorrectMinPrice), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PriceUtils.checkPrice(max) || PriceUtils.comparePrice(min, max)) {
            Toast.makeText(getActivity(), getString(R.string.IncorrectMaxPrice), Toast.LENGTH_SHORT).show();
            return;
        }
        query.setMinPrice(min.equals("") ? null : Float.valueOf(min));
        query.setMaxPrice(max.equals("") ? null : Float.valueOf(max));
        query.setSortType(sortType);
        query.setCategoryIdList(categoryIds);
        query.setLocationIdList(locationIds);
        if (doneListener != null) {
            doneListener.onClickDone();
        }
    }
}
