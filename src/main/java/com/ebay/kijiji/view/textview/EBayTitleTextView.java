/*
 * Text view that switches to the title font from the app assets as soon as any of its constructors
 * finishes.
 */
package com.ebay.kijiji.view.textview;

import android.content.Context;
import android.util.AttributeSet;

public class EBayTitleTextView extends EBayTextView{

    public EBayTitleTextView(Context context) {
        super(context);
        // This works only after super, because the base constructor is what stores the context
        // that changeStyle uses.
        changeStyle(Type.Title);
    }

    public EBayTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeStyle(Type.Title);
    }

    public EBayTitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        changeStyle(Type.Title);
    }
}
