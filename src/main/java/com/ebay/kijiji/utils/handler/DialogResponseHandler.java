package com.ebay.kijiji.utils.handler;

/**
 *
 * This is the callback to communicate between dialogs and activity.
 *
 */
public interface DialogResponseHandler {
    /**
     * obj is the positive callback object given to showDialog, and may be null.
     */
    void onPositiveAction(Object obj) ;
    void onNegativeAction(Object obj) ;
}
