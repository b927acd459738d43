package com.ebay.kijiji.manager.category.handler;

import com.ebay.kijiji.manager.handler.ObjectResponseHandler;

/**
 * an interface for handle the result
 */
public interface CategoryResponseHandler<T> extends ObjectResponseHandler<T> {

}
