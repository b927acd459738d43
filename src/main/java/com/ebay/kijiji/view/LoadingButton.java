/*
 * Button-like view with a title and an indeterminate progress spinner tinted white. showProgress
 * and hideProgress toggle the spinner without touching the title.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

public class LoadingButton extends RelativeLayout {

    private TextView mBtnTitle;
    private ProgressBar mPbProgress;

    private Context mContext;
    private View view;

    public LoadingButton(Context context) {
        super(context);
        this.mContext = context;
        setUpView();
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setUpView();
    }

    private void setUpView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_loading_button, this);
        mBtnTitle = (TextView) view.findViewById(R.id.view_loading_button_title);
        mPbProgress = (ProgressBar) view.findViewById(R.id.view_loading_button_progress);
        mPbProgress.setIndeterminate(true);
        // SRC_ATOP paints the spinner white while keeping its own alpha shape.
        mPbProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"),
                PorterDuff.Mode.SRC_ATOP);
    }

    public void setTitle(String title) {
        mBtnTitle.setText(title);
    }

    /**
     * The size is read in sp, so it scales with the user's font setting.
     */
    public void setTitleSize(int size) {
        mBtnTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public String getTitle() {
        return mBtnTitle.getText().toString();
    }

    public void showProgress(){
        mPbProgress.setVisibility(VISIBLE);
    }

    public void hideProgress(){
        mPbProgress.setVisibility(GONE);
    }

    /**
     * The color goes to the title view, not to this layout, so calls through this method never
     * color the layout's own background.
     */
    @Override
    public void setBackgroundColor(int color){
        mBtnTitle.setBackgroundColor(color);
    }
}
