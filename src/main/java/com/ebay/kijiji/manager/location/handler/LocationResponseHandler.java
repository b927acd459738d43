/*
 * Marker interface for response handlers used by location code.
 */
package com.ebay.kijiji.manager.location.handler;

import com.ebay.kijiji.manager.handler.ObjectResponseHandler;

public interface LocationResponseHandler<T> extends ObjectResponseHandler<T> {
}
