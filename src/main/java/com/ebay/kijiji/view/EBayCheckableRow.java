/*
 * A list row made of a title, a tick icon and an optional EditText with a label. One of the init
 * methods sets it up, and its check state decides whether the input box can take focus. The input
 * is focusable only when the row both has an input and is checked; tapping the input on an
 * unchecked row calls the row's own performClick, so the row's click handling runs instead. focus
 * posts a request that focuses the box, opens the soft keyboard and puts the cursor at the end,
 * and the Enter or Done key closes the keyboard again.
 */
package com.ebay.kijiji.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

/**
 * Create the checkable cell in list view.
 */
public class EBayCheckableRow extends RelativeLayout {

    private View view;
    private EditText input;
    private TextView title;
    private TextView inputLabel;
    private RelativeLayout inputLayout;
    private ImageView checkIcon;
    private boolean isCheck;
    private boolean canInput;
    /**
     * Kept from construction and used both to open the keyboard in focus and to close it from the
     * editor listener.
     */
    private InputMethodManager im;

    public EBayCheckableRow(Context context) {
        super(context);
        setUpView();
    }

    /**
     * set up views
     */
    private void setUpView() {
        im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_checkable_row, this);
        title = (TextView) view.findViewById(R.id.view_checkable_row_title);
        inputLayout = (RelativeLayout) view.findViewById(R.id.view_checkable_row_inputLayout);
        input = (EditText) view.findViewById(R.id.view_checkable_row_input);
        inputLabel = (TextView) view.findViewById(R.id.view_checkable_row_inputLabel);
        checkIcon = (ImageView) view.findViewById(R.id.view_checkable_row_checkIcon);
        // The input starts with no click or focus. The second init turns these on only for a
        // checked row that has an input.
        input.setClickable(false);
        input.setFocusable(false);
        input.setFocusableInTouchMode(false);

        input.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // On an unchecked row, a tap on the input box counts as a tap on the whole row, so
                // the row's click handling can check it.
                if (!isCheck)
                    performClick();
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                // A hardware Enter key arrives with a KeyEvent, while the keyboard's Done action
                // arrives with a null event and IME_ACTION_DONE, so both are tested.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // This needs the context to be an Activity and some view in it to hold focus,
                    // because the window token comes from the focused view.
                    im.hideSoftInputFromWindow(((Activity) getContext()).getCurrentFocus().getWindowToken(), 0);
                }
                // Returning false leaves the default editor action handling in place after the
                // keyboard is hidden.
                return false;
            }
        });
        Drawable drawable = getResources().getDrawable(R.drawable.ico_tick);
        // The tick is set as the icon's background, and the init methods show or hide it through
        // visibility alone.
        checkIcon.setBackgroundDrawable(drawable);
    }

    /**
     * Sets the check state and title of a row without input.
     */
    public void init(boolean isCheck, String cellTitle) {
        // Leaves canInput, the input box and its focus state as earlier calls left them, and
        // changes only the check state, title and tick.
        this.isCheck = isCheck;
        title.setText(cellTitle);
        checkIcon.setVisibility(isCheck ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets up the row, including the optional input box.
     */
    public void init(boolean hasInput, boolean isCheck, String cellTitle, String inputHint, String inputLabel, String inputValue) {
        this.canInput = hasInput;
        inputLayout.setVisibility(hasInput ? VISIBLE : GONE);
        title.setText(cellTitle);
        input.setEnabled(hasInput);
        input.setHint(inputHint != null ? inputHint : "");
        // Inside this method, inputLabel means the String parameter, and this.inputLabel is the
        // label TextView. A null label or hint is shown as empty text.
        this.inputLabel.setText(inputLabel != null ? inputLabel : "");
        // A null inputValue keeps whatever text the box already holds.
        if (inputValue != null)
            input.setText(inputValue);
        checkIcon.setVisibility(isCheck ? View.VISIBLE : View.INVISIBLE);
        this.isCheck = isCheck;
        // When the label equals the localized Currency string, the raw input type switches to the
        // phone class, which opens a numeric-style keyboard.
        if (inputLabel != null && inputLabel.equals(getContext().getResources().getString(R.string.Currency)))
            input.setRawInputType(InputType.TYPE_CLASS_PHONE);

        if (canInput && isCheck) {
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            input.setClickable(true);
        } else {
            input.setFocusable(false);
            input.setFocusableInTouchMode(false);
            input.setClickable(false);
        }
    }

    /**
     * @return value of the input box
     */
    public String getInputValue() {
        // Returns the box's text even when the row has no input and the box is hidden.
        return input.getText().toString();
    }

    /**
     * @return if this cell has input box.
     */
    public boolean hasInput() {
        return canInput;
    }

    /**
     * @return text of the title label
     */
    public String getTitle() {
        return title.getText().toString();
    }

    /**
     * @return token of the key board
     */
    public IBinder getKeyboardToken() {
        return input.getWindowToken();
    }

    /**
     * Focus on the input box
     */
    public void focus() {
        input.post(new Runnable() {
            @Override
            public void run() {
                // The request runs from the input's message queue. requestFocus fails while the
                // box is not focusable, that is, on an unchecked row or one without input, and
                // then nothing happens.
                if (input.requestFocus()) {
                    im.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    input.setCursorVisible(true);
                    // Puts the cursor after the last character of the current text.
                    input.setSelection(getInputValue().length());
                }
            }
        });
    }
}
