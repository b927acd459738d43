/*
 * A TextView base class that keeps the Context it was created with, so that changeStyle can load a
 * font file from the app's assets and set it as the typeface. Subclasses call changeStyle from
 * their constructors to pick a fixed style.
 */
package com.ebay.kijiji.view.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class EBayTextView extends TextView {
    /**
     * Each constructor sets this field, and changeStyle reads it to reach the asset manager.
     */
    private Context mContext;

    public EBayTextView(Context context) {
        super(context);
        mContext = context;
    }

    public EBayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public EBayTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Builds a new Typeface from the asset file on every call instead of reusing one, so repeated
     * calls load the font again.
     */
    public void changeStyle(Type type){
        if(type.equals(Type.Title)){
            setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/title.ttf"));
        }
        else if(type.equals(Type.Content)) {
            setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/content.ttf"));
        }
    }

    public enum Type{
        Title,
        Content
    }
}
