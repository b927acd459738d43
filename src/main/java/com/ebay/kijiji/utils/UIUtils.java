/*
 * Static helpers for the app's screens: alert and single-choice dialogs, screen and system-bar
 * measurements, dp-to-pixel conversion, image loading with Picasso, text measurement, colour
 * blending, toolbar tinting, and checks on numeric strings. Every method that reads
 * EBayApplication.context needs that static context to be set before it is called. The dialog
 * helpers return without showing anything when the context is null or its Activity is finishing.
 * All showDialog overloads pass their arguments on to the nine-argument version, filling in null
 * callback objects and, where no flag is given, non-cancelable.
 */
package com.ebay.kijiji.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.utils.handler.DialogResponseHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class UIUtils {

    /**
     * Check if debug mode is on
     */
    public static boolean isDebugMode() {
        // FLAG_DEBUGGABLE is one bit in the flags mask, so masking it and comparing with zero
        // gives true only for a debuggable build.
        return (EBayApplication.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }


    /**
     * Shows an alert dialog.
     */
    public static void showDialog(String title, String message, Context context) {
        // No positive caption is passed here, so the dialog has no buttons, and because it is not
        // cancelable the back key and outside taps do not close it.
        showDialog(title, message, null, null, null, null, null, context, false);
    }

    public static void showDialog(String title, String message, Context context, boolean cancelable) {
        showDialog(title, message, null, null, null, null, null, context, cancelable);
    }

    public static void showDialog(String title, String message, String positiveCaption, Context context) {
        showDialog(title, message, positiveCaption, null, null, null, null, context, false);
    }

    public static void showDialog(String title, String message, String positiveCaption, Context context, boolean cancelable) {
        showDialog(title, message, positiveCaption, null, null, null, null, context, cancelable);
    }

    public static void showDialog(String title, String message, String positiveCaption, DialogResponseHandler dialogResponseHandler, Context context) {
        showDialog(title, message, positiveCaption, null, null, null, dialogResponseHandler, context, false);
    }

    public static void showDialog(String title, String message, String positiveCaption, String negativeCaption, DialogResponseHandler dialogResponseHandler, Context context) {
        showDialog(title, message, positiveCaption, negativeCaption, null, null, dialogResponseHandler, context, false);
    }

    public static void showDialog(String title, String message, String positiveCaption, String negativeCaption, DialogResponseHandler dialogResponseHandler, Context context, boolean cancelable) {
        showDialog(title, message, positiveCaption, negativeCaption, null, null, dialogResponseHandler, context, cancelable);
    }

    public static void showTSnackBar() {

    }

    /**
     * The two callback objects are not read here; they are handed unchanged to the handler's
     * positive or negative method when that button is tapped.
     */
    public static void showDialog(String title, String message, String positiveCaption, String negativeCaption,
                                  final Object postiveCallBackObj,
                                  final Object negativeCallBackObj,
                                  final DialogResponseHandler dialogResponseHandler,
                                  Context context,
                                  boolean cancelable) {

        // This guard keeps a dialog from being shown on an Activity that is finishing, and keeps a
        // null context from reaching the builder.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
            return;
        // The context is wrapped in the AlertDialogCustom style, so the dialog takes that theme
        // rather than the Activity's own.
        AlertDialog.Builder adb =
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        // When cancelable is false, the back key and taps outside do not close the dialog, so a
        // button has to close it.
        adb.setCancelable(cancelable);
        if (title != null)
            adb.setTitle(title);
        if (message != null)
            adb.setMessage(message);
        if (positiveCaption != null) {
            // A button is added only when its caption is non-null; with both captions null the
            // dialog shows no buttons.
            adb.setPositiveButton(positiveCaption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The handler runs before dismiss. A null handler still lets the button close
                    // the dialog.
                    if (dialogResponseHandler != null)
                        dialogResponseHandler.onPositiveAction(postiveCallBackObj);
                    dialog.dismiss();
                }
            });
        }
        if (negativeCaption != null)
            adb.setNegativeButton(negativeCaption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (dialogResponseHandler != null)
                        dialogResponseHandler.onNegativeAction(negativeCallBackObj);
                    dialog.dismiss();
                }
            });
        adb.create().show();
    }

    /**
     * Shows a single-choice list dialog with a cancel button.
     */
    public static void showListDialog(Context context, String title, ListAdapter adapter, int checkItem, DialogInterface.OnClickListener onClickListener) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
            return;
        // This uses the framework AlertDialog builder with no custom theme, unlike showDialog,
        // which uses the support builder and AlertDialogCustom.
        android.app.AlertDialog.Builder adb =
                new android.app.AlertDialog.Builder(context);

        if (title != null)
            adb.setTitle(title);
        // checkItem selects the row that starts checked. The listener gets the index of each row
        // the user taps.
        adb.setSingleChoiceItems(adapter, checkItem, onClickListener);
        // The cancel button only dismisses the dialog. It never calls onClickListener.
        adb.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        adb.create().show();

    }

    /**
     * Get device DPI
     */
    public static float getDeviceDPI() {
        // Returns the display scale factor rather than a dpi value, for example 2.0 on a 320 dpi
        // screen, where one dp is two pixels.
        return EBayApplication.context.getResources().getDisplayMetrics().density;
    }

    /**
     * Get device width
     */
    public static int getDeviceWidth() {
        return EBayApplication.context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Get device height
     */
    public static int getDeviceHeight() {
        return EBayApplication.context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Load an image view from internet with Picasso lib.
     */
    public static void loadImageViewFromInternet(ImageView view, String url, int defaultImage) {
        // The same drawable is shown while the image loads and again if loading fails.
        Picasso.with(EBayApplication.context).load(url).placeholder(defaultImage).error(defaultImage).into(view);
    }

    public static void loadImageViewFromInternet(ImageView view, String url, int defaultImage, Callback callback) {
        // Picasso reports success or failure through the callback once the request for this view
        // has finished.
        Picasso.with(EBayApplication.context).load(url).placeholder(defaultImage).error(defaultImage).into(view, callback);
    }

    /**
     * Convert dp to px
     */
    public static float dip2px(int dp) {
        // Pixels are dp times the display density: 55 dp at density 2.0 gives 110.0 px. The result
        // is a float and is not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, EBayApplication.context.getResources().getDisplayMetrics());
    }

    public static float dip2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, EBayApplication.context.getResources().getDisplayMetrics());
    }

    /**
     * Get the height of status bar
     */
    public static int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no dimen with this name, so the method
        // then returns 0.
        int resourceId = EBayApplication.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = EBayApplication.context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A throwaway TextView, never attached to a window, is measured to find the height the text
     * would take when wrapped inside deviceWidth.
     */
    public static int getTextHeight(Context context, CharSequence text, int textSize, int deviceWidth, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        TextView textView = new TextView(context);
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        textView.setText(text, TextView.BufferType.SPANNABLE);
        // textSize is read as sp, so it is scaled by the user's font-size setting as well as by
        // density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // AT_MOST lets the view be narrower than deviceWidth but makes lines wrap at that width.
        // With UNSPECIFIED the height grows to fit every line, and the padding is included in the
        // measured height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, heightSpec);
        return textView.getMeasuredHeight();
    }

    /**
     * Get the height of Bottom Nav Bar
     */
    public static int getBottomNavBarHeight() {
        int result = 0;
        // Looks up the platform dimen by name, in the same way as getStatusBarHeight, and returns
        // 0 when it is not found.
        int resourceId = EBayApplication.context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = EBayApplication.context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Get the height of Action Bar
     */
    public static int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        // resolveAttribute reads actionBarSize from the application context's theme. The dimension
        // is then converted to whole pixels for the current display metrics.
        if (EBayApplication.context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, EBayApplication.context.getResources().getDisplayMetrics());
            return actionBarHeight;
        } else {
            // When the theme has no actionBarSize, the fixed 55 is returned unchanged, with no
            // density scaling.
            return 55;
        }
    }

    /**
     * Blends linearly from the start RGB towards the end RGB as percent goes from 0 to 1, and
     * fades alpha from 255 down at the same rate. For start red 200, end red 100 and percent 0.5:
     * red is 200 - (int)(100 * 0.5) = 150, and alpha is 255 - (int)127.5 = 128.
     */
    public static int changeColor(int startColorR, int startColorG, int startColorB,
                                  int endColorR, int endColorG, int endColorB,
                                  float percent) {
        // No clamping is done, so percent should stay between 0 and 1 to keep every channel within
        // 0 to 255.
        int alpha = 255 - (int) (percent * 255);
        int red = startColorR - (int) ((startColorR - endColorR) * percent);
        int green = startColorG - (int) ((startColorG - endColorG) * percent);
        int blue = startColorB - (int) ((startColorB - endColorB) * percent);
        return Color.argb(alpha, red, green, blue);
    }

    public static void colorizeToolbar(Toolbar toolbarView, int toolbarIconsColor,Activity activity, float alpha) {
        colorizeToolbar(toolbarView, toolbarIconsColor, false, activity, alpha);
    }

    public static void colorizeToolbar(Toolbar toolbarView, int toolbarIconsColor,Activity activity) {
        // An alpha of -1 selects tint mode, in which icons are colour-filtered instead of faded.
        colorizeToolbar(toolbarView, toolbarIconsColor, false, activity, -1);
    }

    public static void colorizeToolbar(Toolbar toolbarView, int toolbarIconsColor, boolean isSearch, Activity activity) {
        colorizeToolbar(toolbarView, toolbarIconsColor, isSearch, activity, -1);
    }

    public static void colorizeToolbar(Toolbar toolbarView, int toolbarIconsColor, boolean isSearch, Activity activity, float alpha) {
        // MULTIPLY multiplies each icon pixel by the given colour, so white icons take on that
        // colour exactly and darker pixels stay darker.
        final PorterDuffColorFilter colorFilter
                = new PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.MULTIPLY);
        for (int i = 0; i < toolbarView.getChildCount(); i++) {
            final View v = toolbarView.getChildAt(i);
            // Back button (or open drawer button): tint it, or fade it when an alpha is given.
            if (v instanceof ImageButton) {
                // A negative alpha means tint the button's drawable. Otherwise the button's
                // opacity is set and its colour is left unchanged.
                if (alpha < 0)
                    ((ImageButton) v).getDrawable().setColorFilter(colorFilter);
                else
                    v.setAlpha(alpha);
            } else if (v instanceof android.support.v7.widget.ActionMenuView) {
                for (int j = 0; j < ((android.support.v7.widget.ActionMenuView) v).getChildCount(); j++) {
                    // Changing the color of any ActionMenuViews - icons that
                    // are not displayed in the overflow menu.
                    final View innerView = ((ActionMenuView) v).getChildAt(j);
                    // When isSearch is true, action items are left untinted. Items that are not
                    // ActionMenuItemView are skipped whatever the flag.
                    if (innerView instanceof ActionMenuItemView && !isSearch) {
                        int drawablesCount = ((ActionMenuItemView) innerView).getCompoundDrawables().length;
                        for (int k = 0; k < drawablesCount; k++) {
                            // The drawable array has four slots (left, top, right, bottom), and
                            // only the slots that hold a drawable are tinted.
                            if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
                                final int finalK = k;
                                // The color filter is applied later through the view's message queue.
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) innerView).getCompoundDrawables()[finalK].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                // Children that are neither an ImageButton nor an ActionMenuView only have their
                // alpha changed, and only when an alpha was given.
                if (alpha >= 0)
                    v.setAlpha(alpha);
            }
            // The title and subtitle colours are set inside the loop, so they are set once per
            // child, and not at all for a toolbar with no children.
            toolbarView.setTitleTextColor(toolbarIconsColor);
            toolbarView.setSubtitleTextColor(toolbarIconsColor);
        }
    }

    /**
     * Judge if this string is numeric.
     */
    public static boolean isNumeric(String str) {
        if (str == null) return false;
        // matches needs the whole string to fit, and the pattern must end in at least one digit.
        // So "-3.5", "+7" and ".5" pass, while "5.", "1e3" and "" fail.
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Judge if this string is integer.
     */
    public static boolean isInteger(String str) {
        return isInteger(str, 10);
    }

    /**
     * Judge if this string is integer.
     */
    public static boolean isInteger(String str, int radix) {
        // Null or empty input fails before the loop runs.
        if (str == null || str.isEmpty())
            return false;
        for (int i = 0; i < str.length(); i++) {
            // A '-' is accepted only as the first character and only when digits follow, so "-"
            // alone fails. '+' is never accepted.
            if (i == 0 && str.charAt(i) == '-') {
                if (str.length() == 1) return false;
                else continue;
            }
            // Character.digit returns -1 for a character that is not a digit in this radix, so
            // "ff" passes with radix 16 but fails with radix 10. Only the characters are checked,
            // so a digit run of any length passes.
            if (Character.digit(str.charAt(i), radix) < 0) return false;
        }
        return true;
    }

    public static String getColorCodeInString(int id, Context context){
        // Drops the alpha byte. Leading zeros are padded to six digits, so 0x0000ff gives "0000ff".
        return String.format("%06x", context.getResources().getColor(id) & 0x00ffffff);
    }
}
