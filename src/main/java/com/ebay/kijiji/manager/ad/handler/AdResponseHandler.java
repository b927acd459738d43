package com.ebay.kijiji.manager.ad.handler;

import com.ebay.kijiji.manager.handler.ObjectResponseHandler;

/**
 * Base interface for handler for ad response.
 */
public interface AdResponseHandler<T> extends ObjectResponseHandler<T>{
}
