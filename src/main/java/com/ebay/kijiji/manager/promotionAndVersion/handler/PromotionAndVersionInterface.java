package com.ebay.kijiji.manager.promotionAndVersion.handler;

import com.ebay.kijiji.manager.handler.ObjectResponseHandler;

/**
 * This is the interface of EBay Promotion and Version Manager
 *
 * @param <T> Type of the objects being expected in response
 */
public interface PromotionAndVersionInterface<T> extends ObjectResponseHandler<T> {
}
