package com.ebay.kijiji.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.kijiji.model.ad.EBayAdAttribute;

/**
 * A row of the post-ad form that edits one ad attribute, kept as the view's tag. EBayPostAdInput
 * (typed text) and EBayPostAdOption (a chosen value) are its two kinds.
 */
public abstract class EBayPostAdField extends LinearLayout {

    public interface EBayPostAdFieldListener {
        void OnValueChanged();
    }

    protected TextView titleTV;
    protected ImageView icon;
    protected EBayPostAdFieldListener listener;

    public EBayPostAdField(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Called whenever the user changes the value of this row.
     */
    public void setListener(EBayPostAdFieldListener listener) {
        this.listener = listener;
    }

    public EBayAdAttribute getAttribute() {
        // The tag must be an EBayAdAttribute or null; any other tag throws ClassCastException.
        return (EBayAdAttribute) getTag();
    }

    public void setLabel(String label) {
        // titleTV is never assigned in this class, so a subclass must set it before setLabel is
        // called.
        titleTV.setText(label);
    }

    public abstract String getValue();

    /**
     * Shows the error under the row; null clears it.
     */
    public abstract void setError(String error);

    /**
     * The error shown, or null.
     */
    public abstract String getError();
}
