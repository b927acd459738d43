/*
 * Builds single-error response exceptions for each failure category and shows the first error of
 * such an exception as a snackbar or a dialog. Each create method wraps a new response error in a
 * one-element list, may override its resource-derived title or message, and records the request
 * URL. The handle methods read only index 0 of the list, stay silent for cancelled requests, and
 * fetch the text through getErrorString. The lazily created shared instance holds no other state,
 * so all methods can be called in any order.
 */
package com.ebay.kijiji.network.error.manager;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.ebay.kijiji.R;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.utils.handler.DialogResponseHandler;

import java.util.ArrayList;

public class EBayResponseManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static EBayResponseManager responseManager;


    /**
     * get instance of response manager
     *
     * @return EBayResponseManager
     */
    public static synchronized EBayResponseManager getInstance() {
        // Because the method is synchronized, concurrent first calls still create only one
        // manager.
        if (responseManager == null) {
            responseManager = new EBayResponseManager();
        }
        return responseManager;
    }


    public EBayResponseException createInvalidTokenException(String url) {
        ArrayList<EBayAPIResponseError> errorList = new ArrayList<EBayAPIResponseError>();
        EBayAPIResponseError eaResponseError = new EBayAPIResponseError(EBayAPIResponseError.Type.TokenExpried);
        eaResponseError.setUrlRequest(url);
        errorList.add(eaResponseError);
        return new EBayResponseException(errorList);
    }

    public EBayResponseException createNoNetworkConnectionException(String url) {
        ArrayList<EBayAPIResponseError> eaResponseErrors = new ArrayList<EBayAPIResponseError>();
        EBayAPIResponseError eaResponseError = new EBayAPIResponseError(EBayAPIResponseError.Type.NoNetworkConnection);
        eaResponseError.setUrlRequest(url);
        eaResponseErrors.add(eaResponseError);
        return new EBayResponseException(eaResponseErrors);
    }

    public EBayResponseException createTimeoutConnectionException(String url) {
        ArrayList<EBayAPIResponseError> eaResponseErrors = new ArrayList<EBayAPIResponseError>();
        EBayAPIResponseError eaResponseError = new EBayAPIResponseError(EBayAPIResponseError.Type.ConnectionTimeout);
        eaResponseError.setUrlRequest(url);
        eaResponseErrors.add(eaResponseError);
        return new EBayResponseException(eaResponseErrors);
    }

    public EBayResponseException createSSLHandshakeException(String url) {
        ArrayList<EBayAPIResponseError> eaResponseErrors = new ArrayList<EBayAPIResponseError>();
        EBayAPIResponseError eaResponseError = new EBayAPIResponseError(EBayAPIResponseError.Type.SSLHandshakeException);
        eaResponseError.setUrlRequest(url);
        eaResponseErrors.add(eaResponseError);
        return new EBayResponseException(eaResponseErrors);
    }


    /**
     * Keeps the resource title and message, unlike createDataResponseException. The URL is set
     * after the add, which still works because the list holds the same object.
     */
    public EBayResponseException createGetDataResponseErrorConnectionException(String url) {
        ArrayList<EBayAPIResponseError> errorList = new ArrayList<EBayAPIResponseError>();
        EBayAPIResponseError eaResponseError = new EBayAPIResponseError(EBayAPIResponseError.Type.DataResponseError);
        errorList.add(eaResponseError);
        eaResponseError.setUrlRequest(url);
        return new EBayResponseException(errorList);
    }


    public EBayResponseException createParseDataResponseErrorConnectionException(Exception e, String url) {
        ArrayList<EBayAPIResponseError> errorList = new ArrayList<EBayAPIResponseError>();
        EBayAPIResponseError eaResponseError = new EBayAPIResponseError(EBayAPIResponseError.Type.ParseDataError);
        // Replaces the resource message with the exception's message, which may be null. Passing a
        // null e throws NullPointerException here.
        eaResponseError.setErrorMessage(e.getMessage());
        eaResponseError.setUrlRequest(url);
        errorList.add(eaResponseError);
        return new EBayResponseException(errorList);
    }

    public EBayResponseException createIOException(Exception e, String url) {
        ArrayList<EBayAPIResponseError> errorList = new ArrayList<EBayAPIResponseError>();
        EBayAPIResponseError eaResponseError = new EBayAPIResponseError(EBayAPIResponseError.Type.IOExecptionError);
        // Only a non-null message replaces the default, so an IOException without a message keeps
        // the resource text.
        if (e.getMessage() != null) eaResponseError.setErrorMessage(e.getMessage());
        eaResponseError.setUrlRequest(url);
        errorList.add(eaResponseError);
        return new EBayResponseException(errorList);
    }

    public EBayResponseException createNetworkRequestException(String url) {
        ArrayList<EBayAPIResponseError> eaResponseErrors = new ArrayList<EBayAPIResponseError>();
        EBayAPIResponseError eaResponseError = new EBayAPIResponseError(EBayAPIResponseError.Type.NetworkRequestCancel);
        eaResponseError.setUrlRequest(url);
        eaResponseErrors.add(eaResponseError);
        return new EBayResponseException(eaResponseErrors);
    }

    public EBayResponseException createDataResponseException(String url, String message) {
        ArrayList<EBayAPIResponseError> errorList = new ArrayList<EBayAPIResponseError>();
        EBayAPIResponseError eaResponseError = new EBayAPIResponseError(EBayAPIResponseError.Type.DataResponseError);
        // The supplied text becomes both title and message, replacing the resource defaults.
        eaResponseError.setErrorTitle(message);
        eaResponseError.setErrorMessage(message);
        eaResponseError.setUrlRequest(url);
        errorList.add(eaResponseError);
        return new EBayResponseException(errorList);
    }

    public EBayResponseException createUndefinedException(Object error, String url) {
        ArrayList<EBayAPIResponseError> errorList = new ArrayList<EBayAPIResponseError>();
        // No exception is passed to the constructor, so the mapping yields an empty holder and
        // title and message start null.
        EBayAPIResponseError eaResponseError = new EBayAPIResponseError(EBayAPIResponseError.Type.UndefinedException);
        if (error instanceof Exception) {
            // For an exception only the message is set and the title stays null. For example, new
            // IOException("x") gives message "x" and a null title. Any other object, or null,
            // leaves both null.
            eaResponseError.setErrorMessage(((Exception) error).getMessage());
        } else if (error instanceof String) {
            String message = (String) error;
            eaResponseError.setErrorTitle(message);
            eaResponseError.setErrorMessage(message);
        }
        eaResponseError.setUrlRequest(url);
        errorList.add(eaResponseError);
        return new EBayResponseException(errorList);
    }


    /**
     * show snack bar with EBayResponseException
     *
     * @param responseException - exception need to show
     * @param activity          - current activity
     */
    public void handleErrorExceptionWithMessage(EBayResponseException responseException, Activity activity) {
        // An empty list shows nothing. When several errors exist, only the first is displayed.
        if (responseException.getResponseErrorList().size() > 0) { //make sure we have error
            if (responseException.getResponseErrorList().get(0).getErrorCode() != EBayAPIResponseError.Type.NetworkRequestCancel) { //make sure error is not related to cancellation
                // The activity's root content view anchors the snackbar.
                View puView = activity.findViewById(android.R.id.content);
                // The flags false, true make getErrorString return the message rather than the
                // title.
                Snackbar.make(puView, getErrorString(responseException, false, true), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * show dialog with EBayResponseException
     *
     * @param responseException - exception need to show
     * @param activity          - current activity
     */
    public void handleErrorExceptionWithDialog(EBayResponseException responseException, Activity activity) {

        // The exit label becomes the positive button text. The handler's callbacks are empty, so
        // pressing a button does nothing more than UIUtils.showDialog itself does.
        String exit = activity.getString(R.string.exit);


        // The boolean result of the overload is dropped, so callers of this variant cannot tell
        // whether a dialog appeared.
        handleErrorExceptionWithDialog(responseException, activity, exit, null, new DialogResponseHandler() {
            @Override
            public void onPositiveAction(Object objectContent) {
            }

            @Override
            public void onNegativeAction(Object objectContent) {
            }
        });
    }


    /**
     * show dialog with EBayResponseException with option to cancel
     *
     * @param responseException - exception need to show
     * @param activity          - current activity
     * @param positiveAction    - label of the positive button
     * @param negativeAction    - label of the negative button
     * @param responseHandler   - handler for ok/cancel
     */
    public boolean handleErrorExceptionWithDialog(EBayResponseException responseException, Activity activity,
                                               String positiveAction, String negativeAction, DialogResponseHandler responseHandler) {
        // Returns true only when a dialog was actually requested; an empty list, a cancelled
        // request, or an unusable activity gives false.
        if (responseException.getResponseErrorList().size() > 0) { //make sure we have error
            if (responseException.getResponseErrorList().get(0).getErrorCode() != EBayAPIResponseError.Type.NetworkRequestCancel) {//make sure error is not related to cancellation
                // A null or finishing activity skips the dialog so that nothing is shown on a
                // window that is going away.
                if (activity != null && !activity.isFinishing()) { //make sure activity is not recycled
                    // Title and message are fetched by two separate calls, each reading the first
                    // error.
                    String title = getErrorString(responseException, true, false);
                    String message = getErrorString(responseException, false, true);
                    UIUtils.showDialog(title, message, positiveAction, negativeAction, responseHandler, activity);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks the flags in order: title wins when both are true, and when both are false the result
     * is an empty string. The list must not be empty, or get(0) throws IndexOutOfBoundsException.
     * The result can be null, for example for an undefined error built from an object that is
     * neither an Exception nor a String.
     */
    public String getErrorString(EBayResponseException responseException, boolean title, boolean message) {

        if (title) {
            return responseException.getResponseErrorList().get(0).getErrorTitle();
        } else if (message) {
            return responseException.getResponseErrorList().get(0).getErrorMessage();
        }
        return "";
    }
}
