/*
 * A RelativeLayout row, inflated from item_stacklist_row, that draws one EBayStackListDataItem:
 * title, indent, background, check mark and expand arrow. The adapter creates it and calls
 * setRowData on each bind, and the getters expose the inner views.
 */
package com.ebay.kijiji.activity.postad.stacklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

public class EBayStackListRow extends RelativeLayout {

    private LinearLayout container;
    private ImageView checkView;
    private ImageView arrowView;
    private ImageView icon;
    private TextView title;
    private View view;
    private EBayStackListDataItem data;

    public EBayStackListRow(Context context) {
        super(context);
        setUpView();
    }

    public EBayStackListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView();
    }

    /**
     * Inflating with this row as parent attaches the layout as its children; both constructors run
     * it, so the child views exist before any setRowData call.
     */
    private void setUpView() {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.item_stacklist_row, this);
        container = (LinearLayout) view.findViewById(R.id.ItemStackListRow_container);
        checkView = (ImageView) view.findViewById(R.id.ItemStackListRow_isCheck);
        arrowView = (ImageView) view.findViewById(R.id.ItemStackListRow_canExpand);
        icon = (ImageView) view.findViewById(R.id.ItemStackListRow_iconImage);
        title = (TextView) view.findViewById(R.id.ItemStackListRow_title);
    }

    public EBayStackListDataItem getRowData() {
        return data;
    }

    /**
     * Child rows get a 100 px left margin and a transparent background; path rows get 50 px and
     * light gray (margins are raw pixels). The check mark shows only on the selected row. The
     * arrow shows only for a child row with at least one child of its own, for example one with 4
     * subcategories.
     */
    public void setRowData(EBayStackListDataItem data) {
        this.data = data;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (data.isLeaf) {
            params.setMargins(100, 0, 0, 0);
        } else {
            params.setMargins(50, 0, 0, 0);
        }
        title.setLayoutParams(params);
        // A null item leaves the title empty.
        title.setText(data.item != null ? data.item.getLocalizedName() : "");
        if (data.isLeaf)
            this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        else {
            this.setBackgroundColor(getResources().getColor(R.color.light_gray));
        }
        checkView.setVisibility(data.isSelected ? VISIBLE : GONE);
        // With a null item the arrow keeps whatever visibility a recycled row had before.
        if (data.item != null)
            arrowView.setVisibility(data.item.getChildrenCount() > 0 && data.isLeaf ? VISIBLE : GONE);
    }

    /**
     * Changes only the check mark; data.isSelected is left as it was.
     */
    public void setChecked(boolean checked) {
        checkView.setVisibility(checked ? VISIBLE : GONE);
    }

    public View getView() {
        return view;
    }

    /**
     * The view setters replace only the stored reference; what the row shows does not change.
     */
    public void setView(View view) {
        this.view = view;
    }


    public ImageView getCheckView() {
        return checkView;
    }

    public void setCheckView(ImageView checkView) {
        this.checkView = checkView;
    }

    public ImageView getIcon() {
        return icon;
    }

    public void setIcon(ImageView icon) {
        this.icon = icon;
    }

    public TextView getTitle() {
        return title;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }

}
