/*
 * Holds shared string constants: a default discover category id, the price type codes kept as
 * plain strings, and a set of view tag names that are static but not final.
 */
package com.ebay.kijiji.utils;

public class ConstantUtils {
    public static final String DEFAULT_DISCOVER_CATEGORY = "4";

    public static class PriceType {
        public static final String SPECIFIED_AMOUNT = "SPECIFIED_AMOUNT";
        public static final String PLEASE_CONTACT = "PLEASE_CONTACT";
        public static final String SWAP_TRADE = "SWAP_TRADE";
        public static final String FREE = "FREE";
    }

    public static String ADCARDVIEW = "adCardView";
    public static String ADUSERIMAGEVIEW = "adUserImageView";
    public static String ADIMAGEPRICEVIEW = "adImageTitleView";
    public static String ADTITLEVIEW = "adTitleView";
    public static String ADIMAGEVIEW = "adImageView";
}
