/*
 * Compound form field that inflates a layout with a title, an icon, a prefix label, an editable
 * value and an error line, and offers setters that restyle those inner views. setUpView runs from
 * both constructors: it finds the inner views, gives the value and error views ids derived from
 * the host id, and wires a text watcher that notifies the optional InputListener on every edit.
 * setError stores the message and switches the hint, label and icon tint between the error color
 * and gray. The message survives instance-state save and restore by wrapping the parent state in a
 * Bundle, and it is reapplied after restore. setId derives the inner ids again so the error line
 * stays anchored below the value.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

import java.util.ArrayList;

public class EBayProfileInputField extends RelativeLayout {
    protected TextView titleTV;
    protected ImageView icon;

    private TextView valueError;
    private TextView valueLabel;
    private EditTextSelectable valueTV;

    private String errorMessage;
    private String restoredValue;

    private View view;
    private InputListener listener;
    private ArrayList<InputFilter> inputFilters = new ArrayList<>();
    private int lineLimit;

    /**
     * Upper bound on visible lines once setMultiline asks for more than one line; setMultiline(3),
     * for example, shows at least 3 lines and grows to at most 20.
     */
    private static final int MAX_LINES = 20;

    public EBayProfileInputField(Context context) {
        super(context);
        setUpView();
    }

    public EBayProfileInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView();
    }

    private void setUpView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_profile_input, this);
        titleTV = (TextView) view.findViewById(R.id.view_profile_input_title);
        icon = (ImageView) view.findViewById(R.id.view_profile_input_icon);
        valueTV = (EditTextSelectable) view.findViewById(R.id.view_profile_input_editText);
        valueError = (TextView) view.findViewById(R.id.view_profile_input_error);
        valueLabel = (TextView) view.findViewById(R.id.view_profile_input_label);

        // Derived ids keep the inner views distinct from siblings, e.g. host id 5 gives 1005 and
        // 2006; for a host with no id (-1) these become 999 and 2000, so such a host does not save
        // the value's text. setId derives them again when the host id changes.
        valueTV.setSaveEnabled(getId() != NO_ID);
        valueTV.setId(getId() + 1000);
        valueError.setId(getId() + 2001);

        // The error line is placed below the edit text by id, so this rule must be built after
        // valueTV has received its derived id.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, valueTV.getId());
        valueError.setLayoutParams(params);

        // Tapping the prefix label moves focus into the edit text, so the label behaves as part of
        // the input.
        valueLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                valueTV.requestFocus();
            }
        });

        valueTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits made before setListener is called are not reported to anyone.
                if (listener != null) {
                    listener.onValueChanged();
                }
            }
        });
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // valueTV is null until setUpView has run, so an id set before then only updates the host;
        // setUpView derives the inner ids itself.
        if (valueTV == null) return;
        valueTV.setSaveEnabled(id != NO_ID);
        valueTV.setId(id + 1000);
        valueError.setId(id + 2001);
        ((RelativeLayout.LayoutParams) valueError.getLayoutParams())
                .addRule(RelativeLayout.BELOW, valueTV.getId());
        valueError.requestLayout();
    }

    public EditText getEditText() {
        return valueTV;
    }

    /**
     * Replaces every filter on the edit text with one length filter, so any earlier filters are
     * dropped; setMaxLength(50) cuts input beyond 50 characters.
     */
    public void setMaxLength(int maxLength) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        valueTV.setFilters(FilterArray);
    }

    /**
     * Shows the icon in place of the title text; id is a drawable resource.
     */
    public void setDrawable(int id) {
        titleTV.setVisibility(GONE);
        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), id));
        icon.setVisibility(VISIBLE);
    }

    public void setHint(int id) {
        valueTV.setHint(getResources().getString(id));
    }

    public void setPrefix(int id) {
        valueLabel.setText(getResources().getString(id));
        valueLabel.setVisibility(VISIBLE);
    }

    /**
     * Replaces the whole input type with the email-address variation, which does not
     * auto-capitalize; calling this after setMultiline drops the multi-line flag.
     */
    public void disableAutoCaptialize() {
        valueTV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    /**
     * A count of 1 makes the field single line. A count above 1 sets that many minimum lines, a
     * maximum of MAX_LINES and a multi-line input type. A count of 0 or less only turns
     * single-line mode off.
     */
    public void setMultiline(int count) {
        lineLimit = count;
        valueTV.setSingleLine(count == 1);
        if (count > 1) {
            valueTV.setMinLines(count);
            valueTV.setMaxLines(MAX_LINES);
            valueTV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
    }

    public void setValue(String value) {
        // A null value leaves the current text in place, so clearing the field needs an empty
        // string.
        if (value == null) return;
        valueTV.setText(value);
    }

    public String getValue() {
        return valueTV.getText().toString();
    }

    /**
     * A null error clears the error state and returns the hint, label and icon to gray.
     */
    public void setError(String error) {
        int errorColor = getResources().getColor(R.color.error_color);
        int grayColor = getResources().getColor(R.color.gray);

        errorMessage = error;
        if (error == null) {
            icon.clearColorFilter();
            valueTV.setHintTextColor(grayColor);
            valueError.setVisibility(GONE);
            valueLabel.setTextColor(grayColor);
        } else {
            icon.setColorFilter(errorColor);

            valueTV.setHintTextColor(errorColor);
            valueError.setVisibility(VISIBLE);
            valueError.setText(error);
            valueLabel.setTextColor(errorColor);
        }
    }

    public String getError() {
        return errorMessage;
    }

    /**
     * The parent state goes under "instanceState" and the error message under "error"; the edit
     * text saves its own text only when its save flag is on.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("error", errorMessage);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle is passed straight to the parent unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            errorMessage = bundle.getString("error");
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);

        // The styling is reapplied only when a message was saved, because a null message leaves
        // the default look in place.
        if (errorMessage != null) {
            setError(errorMessage);
        }
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    public interface InputListener {
        void onValueChanged();
    }
}
