/*
 * Describes one failed network request as a category from Type, plus a title, message and request
 * URL to show the user. The constructor stores the category and then resolves a default title and
 * message from the application's string resources, so EBayApplication.context must already be set
 * before any instance is built. The text lives in a private holder object, and the public getters
 * and setters forward to it, so callers can overwrite the defaults after construction. The field
 * path is stored on the error itself and the mapping never touches it.
 */
package com.ebay.kijiji.network.error;

import com.ebay.kijiji.R;
import com.ebay.kijiji.application.EBayApplication;

public class EBayAPIResponseError {

    /**
     * Categories of failure; setErrorMapping picks the default title and message from this value.
     */
    public enum Type {
        TokenExpried,
        NoNetworkConnection,
        DataResponseError,
        ParseDataError,
        ConnectionTimeout,
        ErrorMsgFromServer,
        NetworkRequestCancel,
        UndefinedException,
        IOExecptionError,
        SSLHandshakeException
    }

    private Type errorCode;
    private ErrorContent errorContent;
    /**
     * Kept outside the content holder, so the category mapping never resets it.
     */
    private String fieldXPath;
    public String getFieldXPath() {
        return fieldXPath;
    }
    public void setFieldXPath(String fieldXPath) {
        this.fieldXPath = fieldXPath;
    }

    public EBayAPIResponseError(Type eBayResponseErrorCode) {
        this(eBayResponseErrorCode, null);
    }

    /**
     * The exception is read only for UndefinedException, where its toString becomes the message;
     * every other category ignores it.
     */
    public EBayAPIResponseError(Type eBayResponseErrorCode, Exception exception) {
        this.errorCode = eBayResponseErrorCode;
        // Must run after errorCode is assigned because the mapping branches on it; a null type
        // throws NullPointerException at the first equals.
        setErrorMapping(exception);
    }

    public Type getErrorCode() {
        return errorCode;
    }

    /**
     * Changing the category later does not redo the mapping, so the title and message stay the
     * ones chosen for the original type.
     */
    public void setErrorCode(Type errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorTitle() {
        // errorContent is always assigned in the constructor, so this never dereferences null,
        // though the title itself can be null.
        return this.errorContent.getErrorTitle();
    }

    public void setErrorTitle(String stringError) {
        this.errorContent.setErrorTitle(stringError);
    }

    public String getErrorMessage() {
        return this.errorContent.getErrorMessage();
    }

    public void setErrorMessage(String errorMessage) {
        this.errorContent.setErrorMessage(errorMessage);
    }

    public String getUrlRequest() {
        return this.errorContent.getUrlRequest();
    }

    public void setUrlRequest(String urlRequest) {
        this.errorContent.setUrlRequest(urlRequest);
    }

    /**
     * Each call builds a fresh content holder. Branches are tested top to bottom and the first
     * match wins.
     */
    private void setErrorMapping(Exception e) {
        if (errorCode.equals(Type.TokenExpried)) {
            this.errorContent = new ErrorContent(EBayApplication.context.getString(R.string.errorCode00Title), EBayApplication.context.getString(R.string.errorCode00Message));
        } else if (errorCode.equals(Type.NoNetworkConnection)) {
            this.errorContent = new ErrorContent(EBayApplication.context.getString(R.string.errorCode01Title), EBayApplication.context.getString(R.string.errorCode01Message));
        } else if (errorCode.equals(Type.DataResponseError)) {
            this.errorContent = new ErrorContent(EBayApplication.context.getString(R.string.errorCode02Title), EBayApplication.context.getString(R.string.errorCode02Message));
        } else if (errorCode.equals(Type.ParseDataError)) {
            this.errorContent = new ErrorContent(EBayApplication.context.getString(R.string.errorCode03Title), EBayApplication.context.getString(R.string.errorCode03Message));
        } else if (errorCode.equals(Type.ConnectionTimeout)) {
            this.errorContent = new ErrorContent(EBayApplication.context.getString(R.string.errorCode04Title), EBayApplication.context.getString(R.string.errorCode04Message));
        } else if (errorCode.equals(Type.NetworkRequestCancel)) {
            this.errorContent = new ErrorContent(EBayApplication.context.getString(R.string.errorCode05Title), EBayApplication.context.getString(R.string.errorCode05Message));
        } else if (errorCode.equals(Type.UndefinedException) && e != null) {
            this.errorContent = new ErrorContent(EBayApplication.context.getString(R.string.errorCode06Title), e.toString());
        } else if (errorCode.equals(Type.IOExecptionError) || errorCode.equals(Type.SSLHandshakeException)) {
            this.errorContent = new ErrorContent(EBayApplication.context.getString(R.string.errorCode02Title), EBayApplication.context.getString(R.string.errorCode02Message));
        } else {
            this.errorContent = new ErrorContent();
        }
    }

    /**
     * Non-static inner class, so each holder belongs to its enclosing error. Only setUrlRequest
     * sets the URL; the mapping never does.
     */
    private class ErrorContent {
        private String mErrorMessage;
        private String mErrorTitle;
        private String mUrl;

        public ErrorContent() {
        }

        public ErrorContent(String title, String message) {
            this.mErrorTitle = title;
            this.mErrorMessage = message;
        }

        public String getErrorTitle() {
            return mErrorTitle;
        }

        public void setErrorTitle(String errorTitle) {
            this.mErrorTitle = errorTitle;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.mErrorMessage = errorMessage;
        }

        public String getUrlRequest() {
            return mUrl;
        }

        public void setUrlRequest(String url) {
            this.mUrl = url;
        }
    }
}
