/*
 * Builds one editable row of the post-ad form around an EditTextSelectable that is bound to an ad
 * attribute kept as the view's tag. initAttribute must run first. It stores the attribute, picks
 * input type, hint, icon and length limits from the attribute's type and name, installs the text
 * watchers, and only then applies the collected input filters. Once installed, each edit passes
 * through the last watcher into the attribute's value and display text and on to the inherited
 * listener. setValue and loadDefaultValue fill the field from code, and htmlMode decides whether
 * the text moves as HTML or as plain text.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.postad.ListTagHandler;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.ad.EBayAdAttribute;
import com.ebay.kijiji.model.ad.EBayAdAttributeForDisplay;
import com.ebay.kijiji.utils.StringUtils;

import java.util.ArrayList;

public class EBayPostAdInput extends EBayPostAdField {
    /**
     * The editable text; getValue reads it and the watchers copy it into the attribute.
     */
    private EditTextSelectable valueTV;
    /**
     * Error line under the field, shown only while setError holds a non-null message.
     */
    private TextView valueError;
    /**
     * Label that carries the same hint as the field; the emoji watcher toggles its visibility by
     * text length.
     */
    private TextView valueLabel;
    /**
     * Hint chosen in initAttribute from the attribute name; it stays null when the name is null,
     * so both hints are cleared then.
     */
    private String hint;
    private View view;
    /**
     * Last message passed to setError, returned unchanged by getError.
     */
    private String errorMessage;
    /**
     * Filters collected by setMaxLength and applied to valueTV once, at the end of initAttribute;
     * a filter added after that call never reaches the field.
     */
    private ArrayList<InputFilter> inputFilters = new ArrayList<InputFilter>();
    /**
     * When true, text goes in through Html.fromHtml and comes out through Html.toHtml; only
     * ad:description turns it on, and setValue on an untagged row turns it off.
     */
    private boolean htmlMode = false;

    // Parent
    public EBayPostAdInput(Context context) {
        super(context);

        // The layout must be inflated here, since every other method reads the views it binds.
        setUpView();
    }

    private void setUpView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as parent, so the row's children sit inside this field.
        view = inflater.inflate(R.layout.item_postad_detail_input, this);

        // titleTV and icon are inherited fields, bound here to this layout's ids.
        titleTV = (TextView) view.findViewById(R.id.ItemPostAdDetailInput_title);
        icon = (ImageView) view.findViewById(R.id.ItemPostAdDetailInput_icon);
        valueTV = (EditTextSelectable) view.findViewById(R.id.ItemPostAdDetailInput_editText);
        valueError = (TextView) view.findViewById(R.id.ItemPostAdDetailInput_error);
        valueLabel = (TextView) view.findViewById(R.id.ItemPostAdDetailInput_label);
    }

    // Setup Type
    public void setNumberType() {
        // setInputType replaces the whole input type, so among these setters the last call wins.
        valueTV.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void setDecimalNumberType() {
        valueTV.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setNonEmojiInputType() {
        // Called first in initAttribute, so any numeric type set after it takes its place.
        valueTV.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }
    // Setup Length
    public void setMaxLength(int length) {
        // Only collects the filter; setFilters at the end of initAttribute applies it, so call
        // this before then. Two calls keep both limits, and the smaller one bounds the text.
        inputFilters.add(new InputFilter.LengthFilter(length));
    }

    // Setup Value
    public void initAttribute(EBayAdAttribute attribute) {

        // The tag must be set before setValue, which only writes into the attribute when a tag is
        // present.
        this.setTag(attribute);
        // Runs before the name checks below, so the HTML mode and length filters they set do not
        // apply to this first value.
        this.setValue(attribute.getValue());

        // Setup EditText
        setNonEmojiInputType();

        // Type checks come first, and the name checks after them may change the input type again,
        // as types:zip-cod does.
        if (attribute.getType().equals("INTEGER")) {
            setNumberType();
        } else if (attribute.getType().equals("LONG") || attribute.getType().equals("FLOAT")
                || attribute.getType().equals("DECIMAL")) {
            setDecimalNumberType();
        }

        String name = attribute.getName();

        if (name != null) {
            if (name.equals("types:zip-cod")) {
                setDecimalNumberType();
            } else if (name.equals("types:amount")) {
                setNumberType();
                setMaxLength(10);

                icon.setImageDrawable(getResources().getDrawable(R.drawable.postad_price));

                titleTV.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                hint = getResources().getString(R.string.PostAdPriceHint);

                // add listener for set edit position before $
                valueTV.getOnFocusChangeListener();
                final String currency = getResources().getString(R.string.Currency);

                // A cursor at position 0 in a field that starts with the currency text is moved to
                // position 1, so typing does not land before the first character of that prefix.
                valueTV.addOnSelectionChangedListener(new EditTextSelectable.onSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(int selStart, int selEnd) {
                        if (selStart == 0 && valueTV.getText().toString().startsWith(currency)) {
                            valueTV.setSelection(1);
                        }
                    }
                });

                valueTV.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                    }

                });

                // add watcher for price add currency
                valueTV.addTextChangedListener(new TextWatcher() {
                    // Text as it was just before the current change, read by afterTextChanged to
                    // tell a first digit or a deletion apart.
                    private String preStr;

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                        preStr = s.toString();

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Acts only on non-empty, focused text that does not begin with the
                        // currency text; text set while the field lacks focus is left as it is.
                        if (!valueTV.getText().toString().isEmpty() && !valueTV.getText().toString().startsWith(currency)
                                && valueTV.hasFocus()) {
                            // for setting currency
                            if (!valueTV.getText().toString().contains(currency)) {
                                // Prefixes the currency: typing 5 into an empty field gives the
                                // currency text followed by 5, with the cursor at the end. This
                                // setText re-enters the watcher, which now sees the prefix, finds
                                // a previous text of length 1 and changes nothing.
                                valueTV.setText(currency + valueTV.getText().toString());
                                valueTV.setSelection(valueTV.getText().toString().length());
                            }
                            else {
                                // Currency present but not at the start: a one-character previous
                                // text without the prefix only moves the cursor to the end.
                                if (!preStr.startsWith(currency) && preStr.length() == 1) {
                                    valueTV.setSelection(valueTV.getText().toString().length());
                                }
                            }
                        } 
						else if ( preStr.length() > 1 && valueTV.getText().toString().equals( currency)) {
                            // Deleting the last digit leaves only the currency text; if the
                            // previous text was longer, the field is cleared so the hint shows
                            // again. This branch does not check focus.
                            valueTV.setText("");
                        }
                    }

                });
            } else if (name.equals("ad:phone")) {
                // The field is filled from the logged-in profile only while it is still empty.
                setNumberType();

                try {
                    if (getValue().equals("") && EBayProfileManager.getInstance().getLoggedProfile() != null) {
                        // A null profile phone leaves the field empty, since setValue ignores
                        // null, yet it is still written into the attribute below. Any exception is
                        // printed and the field keeps its value.
                        this.setValue(EBayProfileManager.getInstance().getLoggedProfile().getPhone());

                        attribute.setValue(EBayProfileManager.getInstance().getLoggedProfile().getPhone());
                        attribute.setDisplayText(EBayProfileManager.getInstance().getLoggedProfile().getPhone());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                hint = getResources().getString(R.string.HintAttrPhone);
            } else if (name.equals("types:full-address")) {
                // Address rows are built but hidden, and still get the Address label through
                // setLabel.
                setVisibility(View.GONE);
                this.setLabel(getResources().getString(R.string.Address));
            } else if (attribute.getName().equals("ad:title")) {
                setMaxLength(100);

                titleTV.setVisibility(View.GONE);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.postad_title));
                icon.setVisibility(View.VISIBLE);

                hint = getResources().getString(R.string.PostAdTitleHint);
            } else if (attribute.getName().equals("ad:description")) {

                titleTV.setVisibility(View.GONE);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.postad_description));
                icon.setVisibility(View.VISIBLE);

                hint = getResources().getString(R.string.PostAdDescriptionHint);
                // From here on, getValue returns HTML and setValue parses its input as HTML.
                htmlMode = true;
            } else {
                titleTV.setVisibility(View.GONE);
                // Any other name hides the title and uses the attribute's localized label as the
                // hint.
                hint = attribute.getLocalizedLabel();
            }
        }

        // One hint feeds both the field and the label above it.
        valueTV.setHint(hint);
        valueLabel.setHint(hint);

        valueTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // By operator precedence this reads: text is null, or text is non-empty and
                // contains emoji. Emoji are stripped and the cursor goes to the end; the setText
                // re-enters this watcher, which then finds no emoji and does not repeat.
                if (valueTV.getText() == null || !valueTV.getText().toString().equals("") && StringUtils.containsEmoji(editable.toString())) {
                    String str = StringUtils.removeEmoji(editable.toString());
                    if (!valueTV.getText().toString().equals(str)) {
                        valueTV.setText(str);
                        valueTV.setSelection(valueTV.getText().length());
                    }
                    // INVISIBLE rather than GONE keeps the label's space in the layout when the
                    // text is empty.
                    valueLabel.setVisibility(editable.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                }
                if (listener != null) {
                    // Each edit clears the shown error before the listener is told, so validation
                    // can set a fresh one.
                    setError(null);
                    listener.OnValueChanged();
                }
                // Copies each edit into the attribute: the value as getValue returns it (HTML in
                // htmlMode) and the display text always as plain text.
                getAttribute().setValue(getValue());
                getAttribute().setDisplayText(valueTV.getText().toString());
            }
        });

        // Replaces the field's filters with those collected above, for example a 10-character
        // LengthFilter for types:amount or a 100-character one for ad:title; an empty list leaves
        // no filters.
        valueTV.setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
    }


    /**
     * Null input is ignored and leaves both the field and the attribute unchanged. With a tag, the
     * attribute first gets the raw value as value and display text; once initAttribute has added
     * its watcher, the setText below makes that watcher overwrite both with getValue() and the
     * shown text.
     */
    public void setValue(String value) {

        if (value == null) {
            return;
        }

        if (this.getTag() != null) {
            this.getAttribute().setValue(value);
            this.getAttribute().setDisplayText(value);
            if (htmlMode) {
                valueTV.setText(Html.fromHtml(value,
                                              null, new ListTagHandler()));
            } else {
                valueTV.setText(value);
            }
        } else {
            // An untagged row always takes plain text.
            htmlMode = false;
            valueTV.setText(value);
        }

    }

    @Override
    public String getValue() {

        if (htmlMode) {
            // Copies the text into a SpannableString so Html.toHtml can read its spans; the result
            // carries HTML markup such as paragraph tags.
            return Html.toHtml(new SpannableString(valueTV.getText()));
        } else {
            return valueTV.getText().toString();
        }
    }

    @Override
    public void setError(String error) {

        // A null error restores the gray hint and label colors and hides the error line; any other
        // string, including an empty one, is shown in red.
        int redColorNum = getResources().getColor(R.color.error_color);
        int grayColorNum = getResources().getColor(R.color.gray);

        errorMessage = error;

        if (error == null) {
            icon.clearColorFilter();
            valueTV.setHintTextColor(grayColorNum);
            valueError.setVisibility(View.GONE);
            valueLabel.setTextColor(grayColorNum);
        } else {
            icon.setColorFilter(redColorNum);
            valueTV.setHintTextColor(redColorNum);
            valueError.setVisibility(View.VISIBLE);
            valueError.setText(error);
            valueLabel.setTextColor(redColorNum);
        }
    }

    @Override
    public String getError() {
        // Returns the stored message, so an empty string passed to setError comes back empty, not
        // null.
        return errorMessage;
    }

    public void loadDefaultValue(EBayAd ad) {

        // The name checks need the attribute that initAttribute stored; a null ad changes nothing.
        EBayAdAttribute attr = this.getAttribute();

        if (ad != null) {
            if (attr.getName().equals("ad:title")) {

                // A value already on the attribute wins over the ad's own field: with a null
                // attribute value and an ad title of Bike, the field shows Bike.
                String defaultValue = (attr.getValue() != null ? attr.getValue() : ad.getTitle());
                this.setValue(defaultValue);

            } else if (attr.getName().equals("ad:description")) {
                String defaultValue = (attr.getValue() != null ? attr.getValue() : ad.getDescription());
                this.setValue(defaultValue);
            } else if (attr.getName().equals("ad:phone")) {
                String defaultValue = (attr.getValue() != null ? attr.getValue() : ad.getPhone());
                this.setValue(defaultValue);
            } else if (attr.getName().equals("types:full-address")) {

                String defaultValue = (attr.getValue() != null ? attr.getValue() : ad.getFullAddress());
                this.setValue(defaultValue);

            } else if (attr.getName().equals("types:amount")) {
                // The amount is only used when the ad has one, so a missing amount never clears
                // the field.
                if (ad.getAmount() != null) {

                    String defaultValue = (attr.getValue() != null ? attr.getValue() : ad.getAmount());
                    this.setValue(defaultValue);
                }
            }

            // Fallback for any name: a matching entry fills the field only while the attribute has
            // no display text. setValue with a non-null value sets that text, so later matches and
            // rows already filled above are skipped.
            for (int i = 0; i < ad.getAttributeList().size(); i++) {
                EBayAdAttributeForDisplay adAttributeForDisplay = (EBayAdAttributeForDisplay) ad.getAttributeList().get(i);

                if (attr.getName().equals(adAttributeForDisplay.getName())) {
                    if (attr.getDisplayText() == null) {
                        this.setValue(adAttributeForDisplay.getSearchValue());
                    }
                }
            }

        }
    }

    public void setTextWatcher(TextWatcher keyListener) {
        if (valueTV != null) {
            // Adds to the watchers from initAttribute instead of replacing them; they run in the
            // order they were added.
            valueTV.addTextChangedListener(keyListener);
        }

    }

}
