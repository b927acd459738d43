/*
 * Side-drawer filter page for search results: it edits a copy of the incoming query, letting the
 * user pick the sort order, category, location and price range, and writes the accepted choices
 * back into the query it was given. onCreate reads the argument query, builds the editable copy
 * and seeds the sort, ad-type and price fields from it; onViewCreated then binds the views, fills
 * the labels from the copy and wires the buttons. Category and location are chosen on a separate
 * EBaySearchResultFilterCategory page opened through the host activity, while the sort order is
 * picked from an inline list that expands and collapses in place. Reset rebuilds the copy from the
 * saved query with empty category and location lists. Done validates the prices, copies the edited
 * values into the saved query, closes the drawer and asks a search-result host to refresh.
 */
package com.ebay.kijiji.activity.search.drawer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.search.EBaySearchResultActivity;
import com.ebay.kijiji.event.BusUpdateQueryFilterEvent;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.location.EBayLocationManager;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.location.EBayLocation;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.settings.EBayAPI;
import com.ebay.kijiji.settings.EBayAPI.AdSortType;
import com.ebay.kijiji.settings.EBayAPI.AdType;
import com.ebay.kijiji.utils.PriceUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果界面侧栏筛选页面
 */
public class EBaySearchResultFilterFragment extends Fragment {
    /**
     * Bundle key for the query to be filtered; the shell fragment passes the query to this page
     * under this same key.
     */
    public static final String QUERY = "QUERY";

    /*
     * 当前编辑中的过滤条件
     * 分类/地点是用list保存的
     */
    private EBaySearchQuery query;
    /**
     * Separate copies of the incoming category and location id lists, made by cloning in onCreate,
     * so changes to these lists do not reach the query's own lists.
     */
    private List<String> mCateogryIds;
    private List<String> mLocationIds;

    /**
     * 上一次保存
     */
    private EBaySearchQuery queryHistory;

    /**
     * 用来选择排序方式的父容器
     */
    private LinearLayout sortTypeChoosePage;

    /**
     * 当前选择的排序方式
     */
    private AdSortType globalSortType;

    /**
     * 用来记录用户本次是否选择了内容
     */
    private boolean hasSelect;

    /**
     * 选择排序的按钮
     */
    private RelativeLayout sortLayout;

    private TextView sortTV;

    /**
     * Price bounds read from the incoming query in onCreate and used only to pre-fill the price
     * fields; null or -1 leaves a field empty.
     */
    private Float mMinPrice;
    private Float mMaxPrice;

    /**
     * The text in these editors, not mMinPrice or mMaxPrice, is what done() validates and saves.
     */
    private EditText minPriceET;
    private EditText maxPriceET;

    private TextView minPriceLabel;
    private TextView maxPriceLabel;

    /**
     * 点击跳转到分类选择页
     */
    private RelativeLayout categoryLayout;

    /**
     * 分类选择容器
     */
    private LinearLayout catChoosePage;

    /**
     * 跳转用的类型
     */
    private enum Type {
        Category,
        Location
    }

    /**
     * 当前广告类型
     */
    private AdType globalType;

    /**
     * 分类对象
     */
    private EBayCategory lastCat;

    /**
     * 显示当前选择的分类名称
     */
    private TextView categoryTV;

    /**
     * 地点所在的界面
     */
    private RelativeLayout locationLayout;
    private LinearLayout locationChoosePage;

    /**
     * 取值显示用
     */
    private EBayLocation lastLocation;
    private TextView locationTV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // initArgument must run first, because it sets queryHistory and builds the query that
        // every following line reads.
        initArgument();
        if (query != null) {
            globalSortType = getQuery().getSortType();
            globalType = getQuery().getAdType();
            mMinPrice = getQuery().getMinPrice();
            mMaxPrice = getQuery().getMaxPrice();
        }

        if (getQuery().getCategoryIdList() != null) {
            // The cast expects the stored list to be an ArrayList at runtime; clone gives a new
            // list that holds the same id strings.
            mCateogryIds = (List<String>) ((ArrayList) getQuery().getCategoryIdList()).clone();
        } else {
            mCateogryIds = new ArrayList<String>();
        }

        if (getQuery().getLocationIdList() != null) {
            mLocationIds = (List<String>) ((ArrayList) getQuery().getLocationIdList()).clone();
        } else {
            mLocationIds = new ArrayList<String>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_drawer_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void setResetDoneButton() {
        Button reset = (Button) getView().findViewById(R.id.fragment_search_filter_reset);
        reset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the edited query from the saved one, which drops all edits; the two new
                // empty lists then clear category and location on the copy only, so queryHistory
                // keeps its own lists.
                setQuery(queryHistory);
                query.setCategoryIdList(new ArrayList<String>());
                query.setLocationIdList(new ArrayList<String>());
                // globalSortType has to be restored as well, because setSortTypeResult reads this
                // field and not the query.
                globalSortType = queryHistory.getSortType();
                setCatTVContent();
                setLocationTVContent();
                setSortTypeResult();
                // Clearing the text runs each field's watcher, which leaves an empty string
                // unchanged.
                minPriceET.setText("");
                minPriceET.clearFocus();
                maxPriceET.setText("");
                maxPriceET.clearFocus();
            }
        });

        Button done = (Button) getView().findViewById(R.id.fragment_search_filter_done);
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved until this button is pressed; until then every change lives
                // only in the edited copy.
                done();
            }
        });
    }

    /**
     * 显示分类/地点/排序方式等
     */
    private void initContentView() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        catChoosePage = (LinearLayout) getView().findViewById(R.id.catChoosePage);
        locationChoosePage = (LinearLayout) getView().findViewById(R.id.locationChoosePage);
        sortTypeChoosePage = (LinearLayout) getView().findViewById(R.id.sortTypeChoosePage);

        sortLayout = (RelativeLayout) getView().findViewById(R.id.fragment_search_filter_sortLayout);

        categoryLayout = (RelativeLayout) getView().findViewById(R.id.fragment_search_filter_categoryLayout);
        locationLayout = (RelativeLayout) getView().findViewById(R.id.fragment_search_filter_locationLayout);

        sortTV = (TextView) getView().findViewById(R.id.fragment_search_filter_sortValue);

        categoryTV = (TextView) getView().findViewById(R.id.fragment_search_filter_categoryValue);
        locationTV = (TextView) getView().findViewById(R.id.fragment_search_filter_locationValue);

        // Tapping the sort row toggles the inline list: an empty container means the list is
        // closed, so it is built; otherwise it is emptied.
        sortLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (sortTypeChoosePage.getChildCount() == 0) {
                    setSortTypePage();
                } else {
                    dismissSortTypeLty();
                }
            }
        });

        categoryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                EBaySearchResultFilterCategory fragment = new EBaySearchResultFilterCategory();
                Bundle b = new Bundle();
                // The sub-page gets the live edited query rather than queryHistory, so it sees the
                // current edits; the label's current text goes along as its title.
                b.putSerializable("QUERY", query);
                b.putSerializable("TYPE", EBaySearchResultFilterCategory.Type.Category);
                b.putString("TITLE", categoryTV.getText() != null ? categoryTV.getText().toString() : "");
                fragment.setArguments(b);

                ((EBayActivity) getActivity()).filterAddNewFragment(fragment);
            }
        });

        // Labels are filled from the edited query as it stands when the view is created.
        setCatTVContent();
        setLocationTVContent();
        locationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                EBaySearchResultFilterCategory fragment = new EBaySearchResultFilterCategory();
                Bundle b = new Bundle();
                b.putSerializable("QUERY", query);
                b.putSerializable("TYPE", EBaySearchResultFilterCategory.Type.Location);
                b.putString("TITLE", locationTV.getText() != null ? locationTV.getText().toString() : "");
                fragment.setArguments(b);

                ((EBayActivity) getActivity()).filterAddNewFragment(fragment);
            }
        });

        setSortTypeResult();

        // A missing ad type is replaced with ANY and written into the query; hasSelect records
        // whether a value was already present.
        if (globalType == null) {
            hasSelect = false;
            globalType = AdType.ANY;
            getQuery().setAdType(globalType);
        } else {
            hasSelect = true;
        }
    }

    /**
     * 进入排序方式的选择
     */
    private void setSortTypePage() {
        sortTypeChoosePage.removeAllViewsInLayout();
        // Builds one row for each of the first four AdSortType constants, in declaration order;
        // each row shows the type's name and, for the query's current sort type only, a check
        // mark.
        for (int i = 0; i < 4; i++) {
            LinearLayout child = new LinearLayout(getActivity());
            child.setOrientation(LinearLayout.HORIZONTAL);
            // Declared final so the row's click listener can capture it.
            final AdSortType sortType = AdSortType.values()[i];

            TextView label = new TextView(getActivity());
            label.setText(getSortTypeName(sortType));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setPadding((int) UIUtils.dip2px(40), (int) UIUtils.dip2px(7),
                    (int) UIUtils.dip2px(7), (int) UIUtils.dip2px(7));
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // A width of zero with weight 1 lets the label take all the space the check mark
            // leaves, so the mark sits at the end of the row.
            params.weight = 1;
            label.setLayoutParams(params);
            child.addView(label);

            if (getQuery() != null &&
                    getQuery().getSortType() != null &&
                    getQuery().getSortType().equals(sortType)) {
                ImageView select = new ImageView(getActivity());
                select.setImageResource(R.drawable.ic_accept_theme);

                LinearLayout.LayoutParams selectParams =
                        new LinearLayout.LayoutParams((int) UIUtils.dip2px(20),
                                (int) UIUtils.dip2px(20));
                selectParams.setMargins((int) UIUtils.dip2px(10), (int) UIUtils.dip2px(5),
                        (int) UIUtils.dip2px(10), (int) UIUtils.dip2px(5));
                selectParams.gravity = Gravity.CENTER;
                select.setLayoutParams(selectParams);
                child.addView(select);
            }

            View gap = new View(getActivity());
            gap.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) UIUtils.dip2px(0.5f)));
            gap.setBackgroundColor(getResources().getColor(R.color.white));

            // Choosing a row writes the choice into both the query and globalSortType, updates the
            // label and collapses the list.
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    query.setSortType(sortType);
                    globalSortType = sortType;
                    setSortTypeResult();
                    dismissSortTypeLty();
                }
            });

            sortTypeChoosePage.addView(child);
        }
    }

    /**
     * 默认展示从新到旧
     */
    private void setSortTypeResult() {
        // With no sort type, newest-first is applied and also written into the query, so done()
        // copies a non-null sort type into the saved query.
        if (globalSortType == null) {
            hasSelect = false;
            globalSortType = EBayAPI.AdSortType.DATE_DESCENDING;
            getQuery().setSortType(globalSortType);
        } else {
            hasSelect = true;
        }

        // sortTV stays null until initContentView binds it.
        if (sortTV != null) {
            sortTV.setText(getSortTypeName(globalSortType));
        }
    }

    /**
     * 取消选择排序的页面
     */
    private void dismissSortTypeLty() {
        if (sortTypeChoosePage != null) {
            sortTypeChoosePage.removeAllViewsInLayout();
            sortTypeChoosePage.removeAllViews();
        }
    }

    /**
     * 设置用户选择的分类内容
     */
    private void setCatTVContent() {
        // Shows the name of the first category id only; an id of "0", an empty or null list, or
        // categorySelected() being false clears the label. If the manager finds no category for
        // the id, the label keeps its earlier text.
        if (getQuery().categorySelected() && getQuery().getCategoryIdList() != null &&
                getQuery().getCategoryIdList().size() > 0 &&
                getQuery().getCategoryIdList().get(0) != null &&
                !getQuery().getCategoryIdList().get(0).equals("0")) {
            EBayCategory category =
                    EBayCategoryManager.getInstance().getCategoryById(getQuery().getCategoryIdList().get(0));
            if (category != null) {
                categoryTV.setText(category.getLocalizedName());
            }
        } else {
            categoryTV.setText("");
        }
    }

    /**
     * 设置地址选择内容
     */
    private void setLocationTVContent() {
        // Same rule as for categories: a first id equal to the fixed value in this check counts as
        // no selection and clears the label.
        if (getQuery().locationSelected() && getQuery().getLocationIdList() != null &&
                getQuery().getLocationIdList().size() > 0 &&
                getQuery().getLocationIdList().get(0) != null &&
                !getQuery().getLocationIdList().get(0).equals("2800001")) {
            EBayLocation loc =
                    EBayLocationManager.getInstance().getLocationById(getQuery().getLocationIdList().get(0));
            if (loc != null) {
                locationTV.setText(loc.getLocalizedName());
            }
        } else {
            locationTV.setText("");
        }
    }

    /**
     * 设置主视图
     */
    private void initView() {
        getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams
                        .SOFT_INPUT_STATE_HIDDEN);

        // initContentView binds the labels and sets the default sort and ad type before the price
        // fields and the two buttons are set up; the reset handler later reuses those bound
        // labels.
        initContentView();

        setPriceView();

        // 两个按钮
        setResetDoneButton();
    }

    /**
     * 输入用户最大与最小值  格式为xxx.xx
     */
    private void setPriceView() {
        minPriceET = (EditText) getView().findViewById(R.id.fragment_search_filter_minPriceET);
        minPriceET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps at most two decimal places, or at most seven characters when there is no
                // dot. Example: in "12.345" the dot is at index 2 and the decimals ".345" have
                // length 4, so the text is cut to "12.34"; "12345678" becomes "1234567".
                String tempEdt = s.toString();

                if (tempEdt.contains(".")) {
                    int dotIndex = tempEdt.indexOf(".");
                    CharSequence decimals = tempEdt.substring(dotIndex);
                    if (decimals.length() > 3) {
                        tempEdt = tempEdt.subSequence(0, dotIndex + 3).toString();

                        int tempSelection = minPriceET.getSelectionStart();
                        tempSelection =
                                Math.max(0, Math.min(tempSelection, tempEdt.length()));
                        // setText runs this watcher again, but the shortened text passes the
                        // check, so only one more pass follows; the cursor position is first
                        // clamped to the new length so that setSelection stays in range.
                        minPriceET.setText(tempEdt);
                        minPriceET.setSelection(tempSelection);
                    }
                } else {
                    // When there is a dot, the digits before it are not limited here.
                    if (tempEdt.length() > 7) {
                        tempEdt = tempEdt.subSequence(0, 7).toString();

                        int tempSelection = minPriceET.getSelectionStart();
                        tempSelection =
                                Math.max(0, Math.min(tempSelection, tempEdt.length()));
                        minPriceET.setText(tempEdt);
                        minPriceET.setSelection(tempSelection);
                    }
                }

            }
        });

        maxPriceET = (EditText) getView().findViewById(R.id.fragment_search_filter_maxPriceET);
        maxPriceET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same two-decimal and seven-character limits as the minimum field.
                String tempEdt = s.toString();
                if (tempEdt.contains(".")) {
                    int dotIndex = tempEdt.indexOf(".");
                    CharSequence decimals = tempEdt.substring(dotIndex);
                    if (decimals.length() > 3) {
                        tempEdt = tempEdt.subSequence(0, dotIndex + 3).toString();

                        int tempSelection = maxPriceET.getSelectionStart();
                        tempSelection =
                                Math.max(0, Math.min(tempSelection, tempEdt.length()));
                        maxPriceET.setText(tempEdt);
                        maxPriceET.setSelection(tempSelection);
                    }
                } else {
                    if (tempEdt.length() > 7) {
                        tempEdt = tempEdt.subSequence(0, 7).toString();

                        int tempSelection = maxPriceET.getSelectionStart();
                        tempSelection =
                                Math.max(0, Math.min(tempSelection, tempEdt.length()));
                        maxPriceET.setText(tempEdt);
                        maxPriceET.setSelection(tempSelection);
                    }
                }


            }
        });

        minPriceLabel = (TextView) getView().findViewById(R.id.fragment_search_filter_minPriceLabel);
        maxPriceLabel = (TextView) getView().findViewById(R.id.fragment_search_filter_maxPriceLabel);

        String showMinPrice = "";
        // null and -1 both give an empty field; zero is shown as "0" directly, and any other value
        // goes through PriceUtils.formatPrice.
        if (mMinPrice != null && mMinPrice != -1) {
            if (mMinPrice == 0) {
                showMinPrice = "0";
            } else {
                showMinPrice = PriceUtils.formatPrice(getActivity(), String.valueOf(mMinPrice));
            }
        }

        String showMaxPrice = "";
        if (mMaxPrice != null && mMaxPrice != -1) {
            if (mMaxPrice == 0) {
                showMaxPrice = "0";
            } else {
                showMaxPrice = PriceUtils.formatPrice(getActivity(), String.valueOf(mMaxPrice));
            }
        }

        minPriceLabel.setText(R.string.Currency);
        maxPriceLabel.setText(R.string.Currency);
        // Setting this text runs the watchers added above, so a formatted value that breaks their
        // limits is cut.
        minPriceET.setText(showMinPrice);
        maxPriceET.setText(showMaxPrice);
    }


    /**
     * 保存过滤条件并退出当前的查询
     */
    private void done() {
        hasSelect = true;

        String inputMinPrice = minPriceET.getText().toString();
        String inputMaxPrice = maxPriceET.getText().toString();

        // Each failed check shows a short toast and returns before anything is saved, so the
        // drawer stays open; a true result from comparePrice is also reported as an incorrect
        // maximum.
        if (!PriceUtils.checkPrice(inputMinPrice)) {
            Toast.makeText(getActivity(), getString(R.string.IncorrectMinPrice), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PriceUtils.checkPrice(inputMaxPrice)) {
            Toast.makeText(getActivity(), getString(R.string.IncorrectMaxPrice), Toast.LENGTH_SHORT).show();
            return;
        }
        if (PriceUtils.comparePrice(inputMinPrice, inputMaxPrice)) {
            Toast.makeText(getActivity(), getString(R.string.IncorrectMaxPrice), Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty field clears the bound to null; otherwise Float.valueOf parses text that
        // checkPrice has already accepted.
        if (!inputMaxPrice.equals("")) {
            getQueryHistory().setMaxPrice(Float.valueOf(inputMaxPrice));
        } else {
            getQueryHistory().setMaxPrice(null);
        }

        if (!inputMinPrice.equals("")) {
            getQueryHistory().setMinPrice(Float.valueOf(inputMinPrice));
        } else {
            getQueryHistory().setMinPrice(null);
        }

        // Sort, category and location come from the edited query, and the list references are
        // passed over as they are.
        getQueryHistory().setSortType(getQuery().getSortType());
        getQueryHistory().setCategoryIdList(getQuery().getCategoryIdList());
        getQueryHistory().setLocationIdList(getQuery().getLocationIdList());

        // Closes the drawer on the host EBayActivity; only an EBaySearchResultActivity host is
        // also told to refresh.
        if (getActivity() != null) {
            ((EBayActivity) getActivity()).closeMessageDrawer();

            if (getActivity() instanceof EBaySearchResultActivity) {
                ((EBaySearchResultActivity) getActivity()).refreshAll();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 根据类型决定类型的名称
     * @param sortType 传入的类型
     * @return 对应的名称
     */
    private String getSortTypeName(EBayAPI.AdSortType sortType) {
        // The three named sort types map to their own strings; any other non-null value gets the
        // nearest-distance text, and null returns null.
        if (sortType != null) {
            return sortType.equals(AdSortType.DATE_DESCENDING) ? getString(R.string.TimeNewlyListed) :
                    (sortType.equals(AdSortType.PRICE_ASCENDING) ? getString(R.string
                            .PriceLowestFirst) : (sortType.equals(AdSortType.PRICE_DESCENDING) ? getString(R.string
                            .PriceHighestFirst) : getString(R.string.DistanceNearestFirst)));
        }

        return null;
    }

    private EBaySearchQuery getQuery() {
        return query;
    }

    /**
     * Reads queryHistory from the arguments and builds the editable copy from it; without
     * arguments both fields stay null.
     */
    private void initArgument() {
        if (getArguments() != null) {
            queryHistory = (EBaySearchQuery) getArguments().getSerializable(QUERY);
            setQuery(queryHistory);
        }
    }

    /**
     * Builds a new query and copies the keyword, both id lists, sort type and prices from source;
     * the ad type is not copied. A null source leaves query as it was.
     */
    private void setQuery(EBaySearchQuery source) {
        if (source != null) {
            query = new EBaySearchQuery();
            query.setKeyword(source.getKeyword());
            query.setCategoryIdList(source.getCategoryIdList());
            query.setLocationIdList(source.getLocationIdList());
            query.setKeyword(source.getKeyword());
            query.setSortType(source.getSortType());
            query.setMaxPrice(source.getMaxPrice());
            query.setMinPrice(source.getMinPrice());
        }
    }

    private EBaySearchQuery getQueryHistory() {
        return queryHistory;
    }


    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Uses the window token of this fragment's view, so the view must exist when this runs.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }

    @Subscribe
    public void onBusUpdateQueryFilter(BusUpdateQueryFilterEvent event) {
    }
}
