/*
 * Builds one read-only choice row of the post-ad form: a TextView that shows the chosen value for
 * an ad attribute kept as the view's tag. initAttribute must run first. It stores the attribute
 * and its group, sets title, hint and icon by name, and makes DATE rows open a date picker on tap.
 * Choices land through setValue, which shows the display text, stores data and display text in the
 * attribute and tells the inherited listener. loadDefaultValue picks a starting choice from an
 * existing ad by matching its attributes, location and price type against the supported values.
 */
package com.ebay.kijiji.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.postad.ListTagHandler;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.ad.EBayAdAttribute;
import com.ebay.kijiji.model.ad.EBayAdAttributeForDisplay;
import com.ebay.kijiji.model.ad.EBayAdAttributeGroup;
import com.ebay.kijiji.model.ad.EBayAdAttributeSupportValue;
import com.ebay.kijiji.model.location.EBayLocation;
import com.ebay.kijiji.utils.DateUtils;
import com.ebay.kijiji.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EBayPostAdOption extends EBayPostAdField {
    /**
     * Shows the chosen display text, or parsed HTML for ad:description; getValue reads it back.
     */
    private TextView valueTV;
    /**
     * Holds the error text; getError reads this view, so it is the row's only error state.
     */
    private TextView errorTV;

    /**
     * Arrow at the end of the row, tinted red together with the icon while an error shows.
     */
    private ImageView arrowView;
    /**
     * Choices offered for the attribute; loadDefaultValue replaces them for a dependent attribute
     * with the list that belongs to the parent's value.
     */
    private List<EBayAdAttributeSupportValue> supportedValues;
    private DatePickerDialog dialog;
    /**
     * Date the picker opens on and writes into.
     */
    private Calendar calendar;
    /**
     * Date last picked; once set, the next picker opens on it instead of reading the attribute.
     */
    private Calendar purchaseDate;

    private boolean htmlMode = false;
    /**
     * Group used to look up dependent attributes; when it is null, that lookup is skipped.
     */
    private EBayAdAttributeGroup attributeGroup;

    // Parent
    public EBayPostAdOption(Context context) {

        super(context);
        setUpView();

    }

    private void setUpView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_postad_detail_option, this);

        icon = (ImageView) view.findViewById(R.id.ItemPostAdDetailOption_icon);
        titleTV = (TextView) view.findViewById(R.id.ItemPostAdDetailOption_title);
        valueTV = (TextView) view.findViewById(R.id.ItemPostAdDetailOption_value);
        errorTV = (TextView) view.findViewById(R.id.ItemPostAdDetailOption_error);
        arrowView = (ImageView) view.findViewById(R.id.ItemPostAdDetailOption_arrow);

        arrowView.setImageDrawable(getResources().getDrawable(R.drawable.postad_close));
    }

    // Setup Value
    public void initAttribute(EBayAdAttributeGroup ag, EBayAdAttribute attribute) {

        this.attributeGroup = ag;
        // Set before any setValue call below, since setValue reads the attribute from the tag
        // without a null check.
        this.setTag(attribute);

        // The title ends in a colon and a space: a label Colour reads "Colour: ".
        titleTV.setText(attribute.getLocalizedLabel() + ": ");
        // Default hint; the icon rows below replace it with their own.
        setHint(attribute.getLocalizedLabel());


        if (attribute.getType().equals("DATE")) {
            //check if it is date type.
            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    onDateButtonClick();
                }
            });
        }

        supportedValues = attribute.getSupportedValueList();

        if (attribute.getName().equals("ad:ad-type")) {

            // It is should be "OFFERED" from API.
            if (supportedValues != null) {
                for (int i = 0; i < supportedValues.size(); i++) {
                    // Selects OFFERED with the fixed display text Offered when the API lists it
                    // and nothing is shown yet; that call sets the display text, so the loop
                    // cannot select it twice.
                    if (supportedValues.get(i).getValue() != null && supportedValues.get(i).getValue().equals("OFFERED")) {
                        if (attribute.getDisplayText() == null) {
                            setValue("OFFERED", "Offered");
                        }
                    }
                }
            }

        } else if (attribute.getName().equals("types:full-address")) {

            titleTV.setVisibility(View.GONE);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.postad_location));
            icon.setVisibility(View.VISIBLE);

            this.valueTV.setHint(getResources().getString(R.string.PostAdPlaceHint));

        } else if (attribute.getName().equals("hardcode:category")) {

            titleTV.setVisibility(View.GONE);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.postad_category));
            icon.setVisibility(View.VISIBLE);

            this.valueTV.setHint(getResources().getString(R.string.PostAdCategoryHint));
        } else if (attribute.getName().equals("ad:description")) {
            titleTV.setVisibility(View.GONE);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.postad_description));
            icon.setVisibility(View.VISIBLE);

            this.valueTV.setHint(getResources().getString(R.string.PostAdDescriptionHint));
            // Multi-line while empty so the hint can wrap; the watcher switches to a single line
            // as soon as text appears.
            this.valueTV.setSingleLine(false);
            //init listener
            valueTV.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    if (s.length() == 0) {
                        valueTV.setSingleLine(false);
                    } else {
                        valueTV.setSingleLine(true);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // From here on, setValue parses data as HTML and getValue returns HTML.
            htmlMode = true;
        } else if (attribute.getName().equals("types:price-type")) {
            // Price-type rows stay hidden, though loadDefaultValue still fills them.
            this.setVisibility(View.GONE);
        }

        // The title shows only when a value is shown and the row has no icon of its own; category,
        // address and description rows always hide it.
        this.titleTV.setVisibility(this.valueTV.getText().toString().isEmpty()
                                   || ((EBayAdAttribute) this.getTag()).getName().equals("hardcode:category")
                                   || ((EBayAdAttribute) this.getTag()).getName().equals("types:full-address")
                                   || ((EBayAdAttribute) this.getTag()).getName().equals("ad:description") ? View.GONE : View.VISIBLE);

    }

    public void setHint(String hint) {
        this.valueTV.setHint(hint);
    }

    /**
     * Reuses the last date picked. Otherwise the attribute value is read as yyyy/MM/dd, the
     * format setValue keeps. A missing or unreadable value falls back to today.
     */
    public void onDateButtonClick() {
        final EBayAdAttribute attr = (EBayAdAttribute) getTag();

        if (purchaseDate == null) {
            // Starts from today; a tagged row then tries the stored value, and any parse failure,
            // including a null value, keeps today.
            calendar = Calendar.getInstance();

            if (this.getTag() != null) {
                try {
                    EBayAdAttribute attribute = (EBayAdAttribute) getTag();
                    calendar.setTime(new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).parse(attribute.getValue()));
                } catch (Exception ex) {
                    calendar = Calendar.getInstance();
                }
            }

        } else {
            // Shares the same Calendar object, so the next onDateSet changes purchaseDate in
            // place.
            calendar = purchaseDate;
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // month is zero-based, as Calendar expects, so it is passed through unchanged.
                calendar.set(year, month, dayOfMonth);

                purchaseDate = calendar;

                Date selectedDate = calendar.getTime();

                // Builds digits only: the year, then month + 1 and the day padded to two places,
                // so month 2 and day 5 append 0305.
                String value = String.valueOf(year)
                               + StringUtils.padLeft(String.valueOf(month + 1), 2, '0')
                               + StringUtils.padLeft(String.valueOf(dayOfMonth), 2, '0');
                attr.setValue(value);
                String displayText = DateUtils.display(selectedDate);
                attr.setDisplayText(displayText);
                // Passes the formatted date as both data and display text, so setValue stores it
                // in the attribute and tells the listener.
                setValue(displayText, displayText);
            }
        }, year, month, day);

        dialog.setTitle(null);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // DatePickerDialog is itself a click listener; its positive button reports the picked date
        // to onDateSet above.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.OK), dialog);

        dialog.show();
    }

    // Display and Data
    public void setValue(String data, String display) {

        EBayAdAttribute attr = (EBayAdAttribute) this.getTag();
        // With data present, the shown text is the display text, or the data parsed as HTML in
        // htmlMode; with only a display text, that text is shown; with both null, the shown text
        // stays. For example, data SPECIFIED_AMOUNT:100 with display 100 shows 100.
        if (data != null) {
            valueTV.setText(htmlMode ? Html.fromHtml(data, null, new ListTagHandler()) : display);
        } else if (display != null) {
            valueTV.setText(display);
        }

        // Check value and display
        boolean valueChange = attr.getValue() != data;

        // Setup value and display
        attr.setValue(data);
        attr.setDisplayText(display);

        // Same title rule as in initAttribute, re-run because the shown text may have changed.
        titleTV.setVisibility(this.valueTV.getText().toString().isEmpty()
                              || ((EBayAdAttribute) this.getTag()).getName().equals("hardcode:category")
                              || ((EBayAdAttribute) this.getTag()).getName().equals("types:full-address")
                              || ((EBayAdAttribute) this.getTag()).getName().equals("ad:description") ? View.GONE : View.VISIBLE);

        // valueChange compares references, not string contents, and the listener is told only when
        // it holds.
        if (valueChange && listener != null) {
            listener.OnValueChanged();
        }

    }

    @Override
    public String getValue() {

        if (htmlMode) {
            return Html.toHtml(new SpannableString(valueTV.getText()));
        } else {
            return valueTV.getText().toString();
        }
    }

    @Override
    public void setError(String error) {

        int redColorNum = getResources().getColor(R.color.error_color);
        int grayColorNum = getResources().getColor(R.color.gray);
        // An error tints icon, arrow, title and value red and shows the message; clearing restores
        // black text and gray hints and hides the error line.
        int blackColorNum = getResources().getColor(R.color.black);

        if (error != null) {
            icon.setColorFilter(redColorNum);
            arrowView.setColorFilter(redColorNum);
            valueTV.setTextColor(redColorNum);
            valueTV.setHintTextColor(redColorNum);
            titleTV.setHintTextColor(redColorNum);
            titleTV.setTextColor(redColorNum);

            errorTV.setText(error);
            errorTV.setVisibility(View.VISIBLE);
        } else {
            icon.clearColorFilter();
            arrowView.clearColorFilter();
            valueTV.setTextColor(blackColorNum);
            valueTV.setHintTextColor(grayColorNum);
            titleTV.setHintTextColor(grayColorNum);
            titleTV.setTextColor(blackColorNum);

            errorTV.setText("");
            errorTV.setVisibility(View.GONE);
        }

    }

    @Override
    public String getError() {

        // Empty error text counts as no error, so setError("") shows an empty error line while
        // this returns null.
        return (errorTV.getText().toString() == null
                || errorTV.getText().toString().isEmpty() ? null : errorTV.getText().toString());
    }

    public void loadDefaultValue(EBayAd ad) {


        // attr is read even when ad is null, so initAttribute must have run before this call.
        EBayAdAttribute attr = this.getAttribute();

        if (ad != null) {
            // Get supported values of the dependent attribute, if it has a parent
            if (attr.getParentName() != null && this.attributeGroup != null) {
                for (int i = 0; i < ad.getAttributeList().size(); i++) {
                    if (attr.getParentName().equals(((EBayAdAttributeForDisplay) ad.getAttributeList().get(i)).getName())) {
                        supportedValues = this.attributeGroup.getDependentAttribute(attr.getParentName(), attr.getName()).getSupportValueList(((EBayAdAttributeForDisplay) ad.getAttributeList().get(i)).getSearchValue());
                    }
                }
            }
        }

        if (ad != null) {
            // Get location of ad
            if (attr.getName().equals("") && ad.getLocationList() != null && ad.getLocationList().size() > 0) {
                // Takes the ad's first location: its id as data and its localized name as display
                // text.
                setValue(((EBayLocation) ad.getLocationList().get(0)).getId(), ((EBayLocation) ad.getLocationList().get(0)).getLocalizedName());
            } else if (attr.getName().equals("types:price-type") && this.supportedValues != null) {
                for (int i = 0; i < this.supportedValues.size(); i++) {
                    // Matches the ad's price type against the supported values and fills the row
                    // only while nothing is shown.
                    if (supportedValues.get(i).getValue().equals(ad.getPriceType())) {
                        if (attr.getDisplayText() == null) {
                            if (ad.getPriceType().equals("SPECIFIED_AMOUNT")) {
                                // SPECIFIED_AMOUNT carries the amount in the data: an amount of
                                // 100 gives data SPECIFIED_AMOUNT:100 and display 100.
                                this.setValue(supportedValues.get(i).getValue() + ":" + ad.getAmount(),
                                              ad.getAmount());
                            } else {
                                setValue(supportedValues.get(i).getValue(), supportedValues.get(i).getLocalizedLabel());
                            }

                        }
                    }
                }
            }

            // Each ad attribute with this row's name is matched to a supported value by its search
            // value; the first match sets the display text, which blocks later matches.
            for (int i = 0; i < ad.getAttributeList().size(); i++) {
                EBayAdAttributeForDisplay adAttributeForDisplay = (EBayAdAttributeForDisplay) ad.getAttributeList().get(i);

                if (attr.getName().equals(adAttributeForDisplay.getName())) {

                    if (this.supportedValues != null) {
                        for (int j = 0; j < this.supportedValues.size(); j++) {
                            if (this.supportedValues.get(j).getValue().equals(adAttributeForDisplay.getSearchValue())) {
                                if (attr.getDisplayText() == null) {
                                    setValue(supportedValues.get(j).getValue(), supportedValues.get(j).getLocalizedLabel());
                                }
                            }
                        }
                    }


                    // The search value is parsed as yyyy/MM/dd, then shown and sent in the same
                    // format, as a picked date is. A value that fails to parse leaves the row
                    // unchanged.
                    if (attr.getType().equals("DATE")) {
                        // Runs even when a display text is already set, so a parsable date
                        // replaces any value chosen above.
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
                            Date date = sdf.parse(adAttributeForDisplay.getSearchValue());

                            String display = sdf.format(date);
                            setValue(display, display);
                        } catch (Exception ex) {
                            // An unparsable date leaves the value unset
                        }

                    }
                }
            }
        }

    }

}
