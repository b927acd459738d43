/*
 * Text view that switches to the content font from the app assets as soon as any of its
 * constructors finishes.
 */
package com.ebay.kijiji.view.textview;

import android.content.Context;
import android.util.AttributeSet;

public class EBayContentTextView extends EBayTextView{

    public EBayContentTextView(Context context) {
        super(context);
        // This runs after super returns, because changeStyle reads assets through the context that
        // the base constructor stores.
        changeStyle(Type.Content);
    }

    public EBayContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeStyle(Type.Content);
    }

    public EBayContentTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        changeStyle(Type.Content);
    }
}
