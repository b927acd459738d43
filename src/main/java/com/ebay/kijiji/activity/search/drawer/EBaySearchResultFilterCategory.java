/*
 * Lets the user pick one category or one location from a tree and writes the pick back into a
 * search query. The arguments supply the query and say which of the two trees to use.
 * setChoosePage draws one level as a list of rows built by addCatRow, and each row's click records
 * the choice and may redraw the list around the tapped node. The done button copies the choice
 * into the query, posts it on the bus in a BusUpdateQueryFilterEvent and pops this fragment. The
 * back arrow and the title pop it without changing the query. The host activity must be an
 * EBayActivity.
 */
package com.ebay.kijiji.activity.search.drawer;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.event.BusUpdateQueryFilterEvent;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.location.EBayLocationManager;
import com.ebay.kijiji.model.TreeViewItemInterface;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.location.EBayLocation;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class EBaySearchResultFilterCategory extends Fragment {

    public static final String TYPE = "TYPE";
    public static final String TITLE = "TITLE";
    public static final String QUERY = "QUERY";

    private String title;
    private Type type;

    /**
     * Query from the arguments; updateQuery writes into this object, and the same object is posted
     * on the bus.
     */
    private EBaySearchQuery query;
    /**
     * lastCat and lastLocation hold the node the current page is built around: the target, or its
     * parent when a leaf is listed among its siblings. The click handler redraws only when the
     * tapped node differs from it.
     */
    private EBayCategory lastCat;
    private EBayLocation lastLocation;

    private TextView titleView;
    private LinearLayout contentLty;
    private ImageView done;

    private EBayCategory choseCat; // use to track curr chose category
    private EBayLocation choseLocation; // use to track curr chose location

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // TYPE must be in the arguments, since initTitle and initContent call equals on type.
        initArgument();
    }

    private void initArgument() {
        if (getArguments() != null) {
            query = (EBaySearchQuery) getArguments().getSerializable(
                    QUERY);
            type = (Type) getArguments().getSerializable(TYPE);
            title = getArguments().getString(TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_search_drawer_filter_category, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initContentView();
    }

    private void initContentView() {
        initBackBtn();
        initTitle();
        initContent();
    }

    private void initTitle() {
        titleView = (TextView) getView().findViewById(R.id.fragment_title);
        // The title is "Selected " followed by the localized word for the type.
        titleView
                .setText(type.equals(Type.Category) ? ("Selected " + getString(R.string.Category))
                        : (type.equals(Type.Location) ? ("Selected " + getString(R.string.Location))
                        : ""));
    }

    private void initContent() {
        contentLty = (LinearLayout) getView().findViewById(
                R.id.fragment_cat_content);
        // The category page starts at the query's first category id, or at the category with id
        // "0" when the query or its list is empty. It is drawn with lastOneRow true, so a chosen
        // leaf appears as the last header row.
        if (type.equals(Type.Category)) {
            EBayCategory chose;
            if (getQuery() != null && getQuery().getCategoryIdList() != null
                    && getQuery().getCategoryIdList().size() > 0
                    && getQuery().getCategoryIdList().get(0) != null)
                chose = EBayCategoryManager.getInstance().getCategoryById(
                        getQuery().getCategoryIdList().get(0));
            else
                chose = EBayCategoryManager.getInstance().getCategoryById("0");
            choseCat = chose;
            setChoosePage(contentLty, chose, type, true);
        } else if (type.equals(Type.Location)) {
            EBayLocation chose;
            if (getQuery().getLocationIdList() != null
                    && getQuery().getLocationIdList().size() > 0
                    && getQuery().getLocationIdList().get(0) != null)
                chose = EBayLocationManager.getInstance().getLocationById(
                        getQuery().getLocationIdList().get(0));
            else
                chose = EBayLocationManager.getInstance().findLocationByName(EBayLocationManager.getInstance().getLocationFromCache(), "Singapore");
            choseLocation = chose;
            setChoosePage(contentLty, chose, Type.Location);

        }

        done = (ImageView) getView()
                .findViewById(R.id.done);
        // updateQuery must run before the post so the event carries the new id; the fragment is
        // popped afterwards.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateQuery();
                BusManager.getInstance().post(new BusUpdateQueryFilterEvent(query));

                ((EBayActivity) getActivity()).popNewFragment();
            }
        });

    }

    /**
     * Replaces the whole id list with a single entry for the chosen node, so any other ids already
     * in the query are dropped. The choice must be non-null here.
     */
    private void updateQuery() {
        if (type.equals(Type.Category)) {

            List<String> categoryIds = new ArrayList<>();
            categoryIds.add(choseCat.getId());
            query.setCategoryIdList(categoryIds);
        } else if (type.equals(Type.Location)) {
            List<String> locationIds = new ArrayList<>();
            locationIds.add(choseLocation.getId());
            query.setLocationIdList(locationIds);
        }
    }

    /**
     * Back arrow and title both pop without calling updateQuery. The getActivity() check skips the
     * pop once the fragment is detached.
     */
    private void initBackBtn() {
        getView().findViewById(R.id.fragment_category_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null)
                            ((EBayActivity) getActivity()).popNewFragment();
                    }
                });
        ((TextView) getView().findViewById(R.id.fragment_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    ((EBayActivity) getActivity()).popNewFragment();
            }
        });
    }

    /**
     * Used for the location start page and for inner nodes tapped in the list.
     */
    private void setChoosePage(LinearLayout contentLty,
                               final TreeViewItemInterface target, Type type) {
        setChoosePage(contentLty, target, type, false);
    }

    // lastOneRow: a leaf target is shown as the last header row instead of listing its siblings
    private void setChoosePage(LinearLayout contentLty,
                               final TreeViewItemInterface target, Type type, boolean lastOneRow) {
        // Each call rebuilds the whole list. The loop below walks parent links up to the root,
        // inserting each at the front, so headers run root first: for target C under B under A it
        // builds [A, B].
        contentLty.removeAllViewsInLayout();
        TreeViewItemInterface ancestor = target.getParent();
        ArrayList<TreeViewItemInterface> ancestors = new ArrayList<TreeViewItemInterface>();
        while (ancestor != null) {
            ancestors.add(0, ancestor);
            ancestor = ancestor.getParent();
        }
        for (int i = 0; i < ancestors.size(); i++)
            addCatRow(contentLty, ancestors.get(i), true, type);
        // Three layouts follow. A leaf with lastOneRow gets the headers, then itself as a header,
        // and becomes the last node. A leaf without it gets the headers, then every child of its
        // parent, itself included, as plain rows, and the parent becomes the last node; a
        // parentless leaf draws nothing more and leaves the last node unchanged. An inner node
        // gets the headers, itself as a header, then its children, and becomes the last node.
        if (target.getChildren() == null || target.getChildren().size() == 0) {
            if (lastOneRow) {
                addCatRow(contentLty, target, true, type);

                if (type.equals(Type.Category))
                    lastCat = ((EBayCategory) target);
                else if (type.equals(Type.Location))
                    lastLocation = ((EBayLocation) target);
            } else if (ancestors.size() > 0) {
                List<?> siblings = ancestors.get(ancestors.size() - 1)
                        .getChildren();
                if (type.equals(Type.Category)) {
                    for (int i = 0; i < siblings.size(); i++) {
                        addCatRow(contentLty, ((EBayCategory) siblings.get(i)),
                                false, type);
                    }
                } else if (type.equals(Type.Location))
                    for (int i = 0; i < siblings.size(); i++) {
                        addCatRow(contentLty, ((EBayLocation) siblings.get(i)),
                                false, type);
                    }
                if (type.equals(Type.Category))
                    lastCat = ((EBayCategory) ancestors.get(ancestors.size() - 1));
                else if (type.equals(Type.Location))
                    lastLocation = ((EBayLocation) ancestors.get(ancestors.size() - 1));

            }
        } else {
            addCatRow(contentLty, target, true, type);
            List<?> children = target.getChildren();

            if (type.equals(Type.Category)) {
                for (int i = 0; i < children.size(); i++) {
                    addCatRow(contentLty, ((EBayCategory) children.get(i)),
                            false, type);
                }
                lastCat = ((EBayCategory) target);
            } else if (type.equals(Type.Location)) {
                for (int i = 0; i < children.size(); i++) {
                    addCatRow(contentLty, ((EBayLocation) children.get(i)),
                            false, type);
                }
                lastLocation = ((EBayLocation) target);
            }

        }

    }

    /**
     * Builds one row plus a 0.5dp divider beneath it. The name takes the remaining width through
     * weight 1 on a zero-width layout. Headers are indented 25dp and plain rows 40dp, so listed
     * nodes sit deeper than their path.
     */
    private void addCatRow(LinearLayout contentLty,
                           final TreeViewItemInterface cat, boolean header, final Type type) {
        LinearLayout lty = new LinearLayout(getActivity());
        lty.setOrientation(LinearLayout.HORIZONTAL);
        // category view
        TextView v = new TextView(getActivity());
        v.setText(cat.getLocalizedName());
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        v.setPadding((int) UIUtils.dip2px(header ? 25 : 40),
                (int) UIUtils.dip2px(7), (int) UIUtils.dip2px(7),
                (int) UIUtils.dip2px(7));
        LinearLayout.LayoutParams catLp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        catLp.weight = 1;
        v.setLayoutParams(catLp);
        lty.addView(v);
        View line = new View(getActivity());
        line.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) UIUtils.dip2px(0.5F)));
        line.setBackgroundColor(getResources().getColor(R.color.white));
        // checkmark for the currently chosen item
        if ((type != null && type.equals(Type.Category) && choseCat != null && choseCat
                .getId().equals(cat.getId()))
                || (type != null && type.equals(Type.Location)
                && choseLocation != null && choseLocation.getId().equals(
                cat.getId()))) {
            // The chosen node is matched by id, so another instance of the same node also matches.
            // It gets a 20dp check icon in place of the arrow.
            ImageView icon = new ImageView(getActivity());
            icon.setImageResource(R.drawable.ic_accept_grey);
            LinearLayout.LayoutParams grey = new LinearLayout.LayoutParams(
                    (int) UIUtils.dip2px(20), (int) UIUtils.dip2px(20));
            grey.setMargins((int) UIUtils.dip2px(10),
                    (int) UIUtils.dip2px(5), (int) UIUtils.dip2px(10),
                    (int) UIUtils.dip2px(5));
            grey.gravity = Gravity.CENTER;
            icon.setLayoutParams(grey);
            lty.addView(icon);
        } else {
            // Only plain rows with children get the smaller 15dp arrow, marking that a tap opens a
            // deeper level; headers and leaves get none.
            if (!header && cat.getChildren() != null
                    && cat.getChildren().size() > 0) {
                // gray arrow
                ImageView grey = new ImageView(getActivity());
                grey.setImageResource(R.drawable.postad_close);
                LinearLayout.LayoutParams greyLp = new LinearLayout.LayoutParams(
                        (int) UIUtils.dip2px(15),
                        (int) UIUtils.dip2px(15));
                greyLp.setMargins((int) UIUtils.dip2px(10),
                        (int) UIUtils.dip2px(5), (int) UIUtils.dip2px(10),
                        (int) UIUtils.dip2px(5));
                greyLp.gravity = Gravity.CENTER;
                grey.setLayoutParams(greyLp);
                lty.addView(grey);
            }

        }
        // Headers are bold on light gray with a white divider; plain rows are white with a
        // light-gray divider.
        if (header) {
            v.setTextColor(getResources().getColor(R.color.dark_gray));
            v.setTypeface(Typeface.DEFAULT_BOLD);
            lty.setBackgroundColor(getResources().getColor(R.color.light_gray));
            line.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            v.setTextColor(getResources().getColor(R.color.dark_gray));
            lty.setBackgroundColor(getResources().getColor(R.color.white));
            line.setBackgroundColor(getResources().getColor(R.color.light_gray));
        }

        // Every tap records the node as the choice, even when nothing is redrawn. A leaf that
        // differs from the last node is redrawn as the final header, and an inner node that
        // differs from it becomes the new page. For example, tapping leaf D in a list under B
        // (last node B) redraws A, B and D as headers and sets the last node to D. Tapping the
        // page's own node, or any tap while the last node is null, only changes the choice, and
        // the check icons stay as drawn.
        lty.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (type.equals(Type.Category))
                    choseCat = (EBayCategory) cat;
                else if (type.equals(Type.Location))
                    choseLocation = (EBayLocation) cat;
                if (cat.getChildren() == null || cat.getChildren().size() == 0) {
                    if (lastCat != null && !lastCat.getId().equals(cat.getId())
                            && type.equals(Type.Category)) {
                        setChoosePage(EBaySearchResultFilterCategory.this.contentLty, cat, type, true);

                    }
                    if (lastLocation != null
                            && !lastLocation.getId().equals(cat.getId())
                            && type.equals(Type.Location)) {
                        setChoosePage(EBaySearchResultFilterCategory.this.contentLty, cat, type, true);
                    }

                } else {
                    if (cat.getChildren() != null && cat.getChildren().size() > 0
                            && lastCat != null
                            && !lastCat.getId().equals(cat.getId())
                            && type.equals(Type.Category)) {
                        setChoosePage(EBaySearchResultFilterCategory.this.contentLty, cat, type);

                    } else if (cat.getChildren() != null
                            && cat.getChildren().size() > 0
                            && lastLocation != null
                            && !lastLocation.getId().equals(cat.getId())
                            && type.equals(Type.Location)) {
                        setChoosePage(EBaySearchResultFilterCategory.this.contentLty, cat, type);
                    }
                }
            }
        });
        contentLty.addView(lty);
        contentLty.addView(line);
    }


    private EBaySearchQuery getQuery() {
        return query;
    }

    /**
     * Selects which tree, and which id list in the query, the page works on.
     */
    public enum Type {
        Category, Location
    }

}
