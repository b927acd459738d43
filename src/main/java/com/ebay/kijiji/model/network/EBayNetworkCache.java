package com.ebay.kijiji.model.network;

/**
 * How a GET may use the HTTP cache: with cache on, a stored response is accepted up to cacheTime
 * seconds past its expiry; with cache off the request goes to the server (a forced refresh).
 */
public class EBayNetworkCache {

	private final boolean cache;
	/**
	 * The extra seconds a stale response is still accepted; only matters when cache is on.
	 */
	private final int cacheTime;

	/**
	 * A cache time of 0 accepts a stored response only while the server still counts it fresh.
	 */
	public EBayNetworkCache(boolean cache) {
		this(cache, 0);
	}

	public EBayNetworkCache(boolean cache, int cacheTime) {
		this.cache = cache;
		this.cacheTime = cacheTime;
	}

	public boolean getCache() {
		return cache;
	}

	/**
	 * In seconds.
	 */
	public int getCacheTime() {
		// For example, 60 accepts a stored response for up to one minute after it expires.
		return cacheTime;
	}
}
