/*
 * Callback that receives either the response body on success or an exception listing the response
 * errors on failure.
 */
package com.ebay.kijiji.network.handler;

import com.ebay.kijiji.network.error.EBayResponseException;
import com.squareup.okhttp.ResponseBody;

public interface ConnectionResponseHandler {
    void onSuccess(ResponseBody result);

    void onFailure(EBayResponseException exception);
}
