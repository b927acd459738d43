/*
 * Marker interface for response handlers used by profile code.
 */
package com.ebay.kijiji.manager.profile.handler;

import com.ebay.kijiji.manager.handler.ObjectResponseHandler;

public interface ProfileResponseHandler<T> extends ObjectResponseHandler<T> {
}
