/*
 * Edit text that draws a gray prefix before the typed text, passes selection changes to registered
 * listeners, and shows a clear icon on the right while focused and not empty. init registers this
 * instance as its own touch listener, focus listener and text-change watcher. setOnTouchListener
 * and setOnFocusChangeListener are overridden to only store outside listeners, which run after the
 * built-in handling. Tapping the icon area clears the text and reports through Listener.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ebay.kijiji.R;
import com.ebay.kijiji.utils.text.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.List;

public class EditTextSelectable extends AppCompatEditText implements View.OnTouchListener,
        View.OnFocusChangeListener, TextWatcherAdapter.TextWatcherListener {
    public interface onSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    private List<onSelectionChangedListener> listeners;

    private Listener listener;
    private View.OnFocusChangeListener focusChangeListener;
    private View.OnTouchListener touchListener;

    /**
     * Kept while hidden, because hiding removes it from the compound drawables.
     */
    private Drawable clearIcon;

    private String mPrefix;
    private Rect mPrefixRect;

    public EditTextSelectable(Context context) {
        super(context);
        mPrefix = "";
        mPrefixRect = new Rect();
        listeners = new ArrayList<>();
        init();
    }

    public EditTextSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPrefix = "";
        mPrefixRect = new Rect();
        listeners = new ArrayList<>();
        init();
    }

    public EditTextSelectable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPrefix = "";
        mPrefixRect = new Rect();
        listeners = new ArrayList<>();
        init();
    }

    public void addOnSelectionChangedListener(onSelectionChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * The prefix width is measured again only in onMeasure, so a new prefix lines up after the
     * next measure pass.
     */
    public void setPrefix(String newValue) {
        this.mPrefix = newValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        TextPaint paint = getPaint();
        // An empty prefix measures zero width; a non-empty one adds one space width. For example,
        // a prefix of width 20 with a space of 5 adds 25 to the left padding.
        paint.getTextBounds(mPrefix, 0, mPrefix.length(), mPrefixRect);
        if (!mPrefix.isEmpty()) {
            mPrefixRect.right += getPaint().measureText(" ");
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = getPaint();
        paint.setColor(getResources().getColor(R.color.gray));
        // Drawn at the parent's left padding, before the prefix width is added, and on the text
        // baseline, so the prefix fills the extra padding.
        canvas.drawText(mPrefix, super.getCompoundPaddingLeft(), getBaseline(), paint);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The superclass constructor can trigger this before the list is created, so a null list
        // is skipped.
        if (listeners != null) {
            for (onSelectionChangedListener listener : listeners) {
                listener.onSelectionChanged(selStart, selEnd);
            }
        }
    }

    @Override
    public int getCompoundPaddingLeft() {
        // Adding the prefix width moves the typed text and the cursor to the right of the prefix.
        return super.getCompoundPaddingLeft() + mPrefixRect.width();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * super is not called, so this instance stays the real touch listener and t runs only from
     * onTouch.
     */
    @Override
    public void setOnTouchListener(OnTouchListener t) {
        touchListener = t;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        focusChangeListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Index 2 is the right drawable, which is null whenever the clear icon is hidden.
        final Drawable x = getCompoundDrawables()[2];
        if (x == null) {
            return touchListener != null && touchListener.onTouch(v, event);
        }
        // A touch on the clear icon at the right edge clears the text
        if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            // Text is cleared only on ACTION_UP and while no error is shown. Every event in the
            // icon area is consumed, so the outside touch listener never sees it.
            if (event.getAction() == MotionEvent.ACTION_UP && getError() == null) {
                setText("");
                if (listener != null) {
                    listener.didClearText();
                }
            }

            return true;
        }

        return touchListener != null && touchListener.onTouch(v, event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // While an error is shown, the icon stays hidden on focus.
            if (getError() == null) {
                setClearIconVisible(isNotEmpty(getText()));
            }
        } else {
            // Losing focus clears any error and hides the icon before the outside listener runs.
            if (getError() != null) {
                setError(null);
            }
            setClearIconVisible(false);
        }
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onTextChanged(EditText editText, String value) {
        // Only a focused field shows the icon, so text set by code while unfocused leaves it
        // hidden.
        if (isFocused()) {
            setClearIconVisible(isNotEmpty(value));
        }
    }

    private void init() {
        // A right drawable set in the layout becomes the clear icon; otherwise a platform drawable
        // is used.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        }
        // setCompoundDrawables uses the drawable's own bounds, so they must be set before it is
        // shown.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // The super setters are used because the overrides here only store outside listeners.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcherAdapter(this, this));
    }

    protected void setClearIconVisible(boolean visible) {
        // Visibility is read from whether a right drawable is present, and the drawables are
        // replaced only when the state changes.
        boolean wasVisible = (getCompoundDrawables()[2] != null);
        if (visible != wasVisible) {
            Drawable x = visible ? clearIcon : null;
            setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x,
                    getCompoundDrawables()[3]);
        }
    }

    public interface Listener {
        void didClearText();
    }

    /**
     * null and empty text both count as empty.
     */
    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

}
