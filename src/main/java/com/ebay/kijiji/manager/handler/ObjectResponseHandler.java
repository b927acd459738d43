package com.ebay.kijiji.manager.handler;

import com.ebay.kijiji.network.error.EBayResponseException;

/**
 * an interface for handle the result
 */
public interface ObjectResponseHandler<T> {

    /**
     * on success
     */
    void onSuccess(T t);

    /**
     * on error
     */
    void onFailure(EBayResponseException eBayResponseException);
}
