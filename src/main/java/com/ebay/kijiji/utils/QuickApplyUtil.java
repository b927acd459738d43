/*
 * Builds the content view for a job-application dialog and sends the application to the ad's owner
 * as a message. The caller supplies the dialog, and this code wires its dismiss and submit
 * buttons. Submit checks the name, the phone and sign-in, in that order. It then toasts "sending",
 * calls `apply`, and dismisses the dialog without waiting for the result. `apply` builds the
 * message text and posts it. Its callbacks report back through toasts on the activity's UI thread,
 * and success also records analytics events.
 */
package com.ebay.kijiji.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.ebay.kijiji.R;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.message.EBayMessageManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.view.EditTextSelectable;

/**
 * The quick "apply for this job" form that list screens show in a dialog: name, phone and a few
 * words about the applicant are sent to the ad's owner as a message.
 */
public class QuickApplyUtil {

    /**
     * The returned view is meant to be placed in `dialog`. Both the dismiss button and a valid
     * submit close that dialog, and `requestManager` carries the resulting post request.
     */
    public static View createApplyJobView(final AlertDialog dialog, final Context context, final Activity activity,
                                          final String screenName, final EBayAd ad, final EBayAPIRequestManager requestManager) {
        View v = View.inflate(context, R.layout.dialog_apply_job, null);
        LinearLayout dialogTitleBar = (LinearLayout) v.findViewById(R.id.dialog_title_bar);
        // Makes the dialog's title bar as tall as the action bar.
        dialogTitleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIUtils.getActionBarHeight()));
        v.findViewById(R.id.dialog_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final EBayProfileManager profileManager = EBayProfileManager.getInstance();
        final EditTextSelectable name = (EditTextSelectable) v.findViewById(R.id.dialog_name);
        final EditText description = (EditText) v.findViewById(R.id.dialog_description);
        final TextView phone = (TextView) v.findViewById(R.id.dialog_phone);
        // Name and phone are filled in only for a signed-in user whose profile has those values;
        // otherwise the fields start empty.
        if (profileManager.isLogged() && profileManager.getLoggedProfile().getNickname() != null) {
            name.setText(profileManager.getLoggedProfile().getNickname());
        }
        if (profileManager.isLogged() && profileManager.getLoggedProfile().getPhone() != null) {
            phone.setText(profileManager.getLoggedProfile().getPhone());
        }

        ImageView dialogSubmit = (ImageView) v.findViewById(R.id.dialog_submit);
        dialogSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null name counts as empty, and a refused field gets an inline error while the
                // dialog stays open.
                String applicant = name.getText() != null ? name.getText().toString() : "";
                if (applicant.equals("")) {
                    name.setError(context.getString(R.string.PleaseInputName));
                    return;
                }
                if (phone.getText() == null || phone.getText().toString().equals("")) {
                    phone.setError(context.getString(R.string.PleaseInputPhone));
                    return;
                }
                String phoneNumber = phone.getText().toString();
                String about = description.getText() != null ? description.getText().toString() : "";
                // Sign-in is checked only after both fields pass, so a signed-out user keeps the
                // typed values and only sees a toast.
                if (!profileManager.isLogged()) {
                    Toast.makeText(context, context.getString(R.string.errorCode00Message), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog closes right after the request starts, so the later success or
                // failure toast shows over the underlying screen.
                Toast.makeText(context, context.getString(R.string.MessageSending), Toast.LENGTH_SHORT).show();
                apply(context, activity, screenName, ad, requestManager, applicant, phoneNumber, about);
                dialog.dismiss();
            }
        });
        v.setBackgroundColor(context.getResources().getColor(R.color.white));
        return v;
    }

    /**
     * `name`, `phone` and `about` come already checked from the submit handler, and `about` may be
     * empty.
     */
    private static void apply(final Context context, final Activity activity, final String screenName, final EBayAd ad,
                              EBayAPIRequestManager requestManager, String name, String phone, String about) {
        final EBayProfileManager profileManager = EBayProfileManager.getInstance();
        // Repeats the sign-in check and also needs an ad; without both, nothing is sent and
        // nothing is shown.
        if (ad == null || !profileManager.isLogged()) {
            return;
        }
        String message = "Hi there, this is " + name + " and I'm interested in this job. Please contact me at " + phone
                + ". Hope to hear from you soon." + (about.equals("") ? "" : " You can also find out more about me below:\n" + about);
        // Posted to the ad's owner as TO_OWNER with the signed-in user's email and nickname, under
        // a tag built from the ad id.
        EBayMessageManager.getInstance().postMessage(ad.getId(), profileManager.getLoggedProfile().getEmail(), phone, message, null,
                profileManager.getLoggedProfile().getNickname(), EBayMessage.Direction.TO_OWNER, new ObjectResponseHandler<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        // This engagement event runs on the callback's own thread; everything else
                        // goes through `runOnUiThread`.
                        Apptentive.engage(context, "JobApplied");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getString(R.string.MessageSent), Toast.LENGTH_SHORT).show();
                                GA.trackEvent(screenName, "R2SChatSuccess", activity);
                                // Only the first reply of the install is tracked as a conversion.
                                if (!MemoryUtils.getBooleanData("FIRST_REPLY")) {
                                    CriteoHelper.trackTransactionConfirm("YOUR_CRITEO_REPLY_EVENT_ID", ad.getAmount(), ad.getId(),
                                            profileManager.getLoggedProfile().getId(), ad.isJobAd());
                                    // The flag is saved only after tracking, and it persists, so
                                    // every later successful reply skips the conversion call.
                                    MemoryUtils.saveData("FIRST_REPLY", true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(EBayResponseException e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Every failure shows the same wrong-phone message, whatever the
                                // error was.
                                Toast.makeText(context, context.getString(R.string.WrongPhone), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }, requestManager, "POSTMESSAGE" + ad.getId());
    }
}
