/*
 * Holds Google Analytics custom dimension values as a map from dimension index to string, and GA
 * copies that map onto each hit it sends. Each constructor except the empty one sets the page
 * type. Depending on the argument, a constructor may also add an A/B test bucket, the path and
 * name of a category, or the category path, location path and attributes of an ad. Callers can
 * then add or remove entries; writing an index twice keeps only the last value.
 */
package com.ebay.kijiji.analytics;

import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.job.EBayABTestManager;
import com.ebay.kijiji.manager.location.EBayLocationManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.category.EBayCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class GACustomDimension implements Serializable {

	/**
	 * The map is keyed by the index constants below; null values may be stored, and GA skips them
	 * when sending.
	 */
	private HashMap<Integer, String> dimensions = new HashMap<Integer, String>();

	/**
	 * Dimension indexes as sent to Google Analytics; they are not contiguous (for example 19,
	 * 30–35, 40, 106, 180, 181, 191).
	 */
	public static final int PAGE_TYPE = 1;
	public static final int L1_CATEGORY_ID = 2;
	public static final int L2_CATEGORY_ID = 3;
	public static final int L3_CATEGORY_ID = 4;
	public static final int L4_CATEGORY_ID = 5;
	public static final int L1_LOCATION_ID = 6;
	public static final int L2_LOCATION_ID = 7;
	public static final int L3_LOCATION_ID = 8;
	public static final int L4_LOCATION_ID = 9;
	public static final int SELECTED_CATEGORY_ID = 10;
	public static final int SELECTED_CATEGORY_NAME = 11;
	public static final int SELECTED_LOCATION_ID = 12;
	public static final int SELECTED_LOCATION_NAME = 13;
	public static final int LOGIN_METHOD = 19;
	public static final int AB_TESTING_BUCKET_1 = 191;

	public static final int REASON_ID = 106;

	public static final int AD_ID = 30;
	public static final int AD_PRICE = 31;
	public static final int AD_PRICE_TYPE = 32;
	public static final int AD_IMAGE_COUNT = 33;
	public static final int AD_TYPE = 34;
	public static final int AD_LAST_PUBLISHED_DATE = 35;
	public static final int AD_IMAGE_COUNT_ALBUM = 181;
	public static final int AD_IMAGE_COUNT_CAMERA = 180;

	public static final int SEARCH_KEYWORD = 40;

	public GACustomDimension() {
	}

	public GACustomDimension(String pageType) {
		addCustomDimension(PAGE_TYPE, pageType);
	}

	/**
	 * Only JOB_SNB_OLD and JOB_SNB_NEW set the bucket, using the enum's name; any other type
	 * leaves only the page type, and a null abType throws NullPointerException.
	 */
	public GACustomDimension(String pageType, EBayABTestManager.Type abType) {
		addCustomDimension(PAGE_TYPE, pageType);

		if (abType.equals(EBayABTestManager.Type.JOB_SNB_OLD)) {
			addCustomDimension(AB_TESTING_BUCKET_1, abType.toString());
		} else if (abType.equals(EBayABTestManager.Type.JOB_SNB_NEW)) {
			addCustomDimension(AB_TESTING_BUCKET_1, abType.toString());
		}
	}

	public GACustomDimension(String pageType, EBayCategory category) {
		addCustomDimension(PAGE_TYPE, pageType);

		if (category != null) {
			// Path elements map from index 0: [a, b] sets L1 = a and L2 = b only, and elements
			// past the fourth are ignored.
			ArrayList<String> categoryPath = EBayCategoryManager.getInstance().getCategoryPathIDs(category.getId());
			if (categoryPath != null) {
				if (categoryPath.size() > 0) {
					addCustomDimension(L1_CATEGORY_ID, categoryPath.get(0));
				}
				if (categoryPath.size() > 1) {
					addCustomDimension(L2_CATEGORY_ID, categoryPath.get(1));
				}
				if (categoryPath.size() > 2) {
					addCustomDimension(L3_CATEGORY_ID, categoryPath.get(2));
				}
				if (categoryPath.size() > 3) {
					addCustomDimension(L4_CATEGORY_ID, categoryPath.get(3));
				}
			}

			// The selected category id and name are set whenever the category is non-null, even if
			// the path lookup returned null.
			addCustomDimension(SELECTED_CATEGORY_ID, category.getId());
			addCustomDimension(SELECTED_CATEGORY_NAME, category.getLocalizedName());
		}
	}

	public GACustomDimension(String pageType, EBayAd ad) {
		addCustomDimension(PAGE_TYPE, pageType);

		if (ad != null) {
			if (ad.getCategory() != null) {
				// Path elements map from index 1 here, so element 0 is not stored: [a, b, c] sets
				// L1 = b and L2 = c.
				ArrayList<String> categoryPath = EBayCategoryManager.getInstance().getCategoryPathIDs(ad.getCategory().getId());
				if (categoryPath != null) {
					if (categoryPath.size() > 1) {
						addCustomDimension(L1_CATEGORY_ID, categoryPath.get(1));
					}
					if (categoryPath.size() > 2) {
						addCustomDimension(L2_CATEGORY_ID, categoryPath.get(2));
					}
					if (categoryPath.size() > 3) {
						addCustomDimension(L3_CATEGORY_ID, categoryPath.get(3));
					}
					if (categoryPath.size() > 4) {
						addCustomDimension(L4_CATEGORY_ID, categoryPath.get(4));
					}

					// This runs only when the path is non-null, so a failed path lookup also
					// leaves out the selected category.
					if (ad.getCategory() != null) {
						addCustomDimension(SELECTED_CATEGORY_ID, ad.getCategory().getId());
						addCustomDimension(SELECTED_CATEGORY_NAME, ad.getCategory().getLocalizedName());
					}
				}
			}

			if (ad.getLocationList() != null && ad.getLocationList().size() > 0) {
				// Only the ad's first location is used, and its path elements map from index 0 to
				// L1–L4.
				ArrayList<String> locationPath = EBayLocationManager.getInstance().getLocationPathIDs(ad.getLocationList().get(0).getId());
				if (locationPath != null) {
					if (locationPath.size() > 0) {
						addCustomDimension(L1_LOCATION_ID, locationPath.get(0));
					}
					if (locationPath.size() > 1) {
						addCustomDimension(L2_LOCATION_ID, locationPath.get(1));
					}
					if (locationPath.size() > 2) {
						addCustomDimension(L3_LOCATION_ID, locationPath.get(2));
					}
					if (locationPath.size() > 3) {
						addCustomDimension(L4_LOCATION_ID, locationPath.get(3));
					}

					// Selected location id and name are set only when the location path lookup
					// returned non-null.
					if (ad.getLocationList() != null && ad.getLocationList().size() > 0) {
						addCustomDimension(SELECTED_LOCATION_ID, ad.getLocationList().get(0).getId());
						addCustomDimension(SELECTED_LOCATION_NAME, ad.getLocationList().get(0).getLocalizedName());
					}
				}
			}

			addCustomDimension(AD_ID, ad.getId());
			addCustomDimension(AD_PRICE, ad.getAmount());
			addCustomDimension(AD_PRICE_TYPE, ad.getPriceType());
			if (ad.getPictureList() != null) {
				// The image count is added only when the picture list is non-null; an empty list
				// gives "0".
				addCustomDimension(AD_IMAGE_COUNT, String.valueOf(ad.getPictureList().size()));
			}
			addCustomDimension(AD_TYPE, ad.getAdType());
			// The value is stored as the String.valueOf form of whatever getModificationDatetime
			// returns.
			addCustomDimension(AD_LAST_PUBLISHED_DATE, String.valueOf(ad.getModificationDatetime()));
		}
	}

	/**
	 * Returns the internal map itself, so changes made through it change this object.
	 */
	public HashMap<Integer, String> getData() {
		return dimensions;
	}

	/**
	 * put replaces any earlier value at the same index.
	 */
	public void addCustomDimension(int index, String data) {
		dimensions.put(index, data);
	}

	public void removeCustomDimension(int index) {
		dimensions.remove(index);
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing GACustomDimension.
	 */
	public class CustomDimensionPair {
		public int index;
		public String name;

		public CustomDimensionPair(int index, String name) {
			this.index = index;
			this.name = name;
		}
	}
}
