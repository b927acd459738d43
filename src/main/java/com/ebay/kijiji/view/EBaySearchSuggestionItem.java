/*
 * Search list row that inflates a layout with a title, a right arrow and a clear button. It also
 * carries the Type and the EBaySearchQuery it stands for, so a click handler can read them back.
 * enableCancelButton switches between showing the arrow and showing the clear button.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.model.search.EBaySearchQuery;

public class EBaySearchSuggestionItem extends RelativeLayout {
    /**
     * Kinds of rows; the item only stores the kind and does not change its look based on it.
     */
    public enum Type {
        Recent,
        Suggestion,
        Category
    }

    private TextView title;
    private ImageView mArrowView;
    private View clearSearchButton;

    private View view;
    private Type type;
    private EBaySearchQuery query;

    public EBaySearchSuggestionItem(Context context) {
        super(context);
        setUpView();
    }

    public EBaySearchSuggestionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView();
    }

    private void setUpView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_search_listitem, this);
        title = (TextView) view.findViewById(R.id.ItemSearchListItem_title);
        mArrowView = (ImageView) view.findViewById(R.id.ItemSearchListItem_arrowRight);
        clearSearchButton = view.findViewById(R.id.deleteSearch);
    }

    /**
     * The clear button and the arrow are never shown together: true shows the clear button and
     * hides the arrow, and false does the reverse.
     */
    public void enableCancelButton(boolean enable) {
        if (enable) {
            clearSearchButton.setVisibility(VISIBLE);
            mArrowView.setVisibility(GONE);
        } else {
            clearSearchButton.setVisibility(GONE);
            mArrowView.setVisibility(VISIBLE);
        }
    }

    /**
     * The handler only receives taps while enableCancelButton(true) keeps the clear button
     * visible.
     */
    public void setClearSearchButtonAction(OnClickListener listener) {
        clearSearchButton.setOnClickListener(listener);
    }

    /**
     * The drawable is set as the background rather than the image source, so any source image on
     * the arrow is still drawn over it.
     */
    public void upDateArrowView() {
        Drawable arrowRight = getResources().getDrawable(R.drawable.ico_arrow_g_black);
        mArrowView.setBackgroundDrawable(arrowRight);
    }

    public void setTitle(String src) {
        title.setText(src);
    }

    /**
     * This overload keeps styling spans in the title text, which the String overload cannot carry.
     */
    public void setTitle(Spanned spanned) {
        this.title.setText(spanned);
    }

    public EBaySearchQuery getQuery() {
        return query;
    }

    public void setQuery(EBaySearchQuery query) {
        this.query = query;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
