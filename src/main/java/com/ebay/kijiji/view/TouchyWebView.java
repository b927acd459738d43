/*
 * WebView that asks its parents not to intercept each touch it receives, so its own touch handling
 * keeps gestures that an enclosing scrolling container would otherwise take.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {

    public TouchyWebView(Context context) {
        super(context);
    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The request is made on every event because a parent resets the flag when a new gesture
        // starts.
        super.requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }


}
