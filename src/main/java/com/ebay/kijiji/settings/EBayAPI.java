package com.ebay.kijiji.settings;

/**
 * Values of the ads API. Each constant's toString() is the value the search URL sends.
 */
public class EBayAPI {

	/**
	 * Sort orders of an ad search; the filter lists the first four in this order.
	 */
	public enum AdSortType {
		/**
		 * Each constant's toString() is sent, so renaming one changes the value in the request.
		 */
		DATE_DESCENDING,
		PRICE_ASCENDING,
		PRICE_DESCENDING,
		DISTANCE_ASCENDING
	}

	/**
	 * Ad types of an ad search, as the ad's ad-type holds them; ANY sends no ad type.
	 */
	public enum AdType {
		ANY,
		OFFERED,
		WANTED
	}
}
