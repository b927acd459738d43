/*
 * Static helpers for price strings: shape checks on typed input, numeric comparison, a localized
 * label for non-numeric price types, and thousands-separated display with two decimals. The
 * methods share no state and need no call order.
 */
package com.ebay.kijiji.utils;

import android.content.Context;

import com.ebay.kijiji.R;

import java.text.DecimalFormat;

public class PriceUtils {
    /**
     * Only dot positions and leading zeros are checked, never that characters are digits, so "abc"
     * passes; empty input passes as "0". For example, "0.5" and "12.5" pass, while "007", ".5",
     * "5." and "1.2.3" fail.
     */
    public static boolean checkPrice(String priceStr) {
        String check_price;

        char[] char_price = priceStr.toCharArray();
        int dotCount = 0;
        for(int index = 0; index < char_price.length; index ++) {
            if (char_price[index] == '.') {
                dotCount = dotCount + 1;
            }
        }

        if (dotCount > 0) {

            // A leading single "0" before the dot is allowed, since only "00" is rejected.
            if (priceStr.startsWith(".") || priceStr.startsWith("00") || priceStr.endsWith(".") || dotCount > 1) {
                check_price = "-1";
            } else {
                String integerPart = "";
                String fractionPart = "";

                int dotIndex = priceStr.indexOf(".");
                if (dotIndex > 7) {
                    integerPart = priceStr.substring(0, 7);
                } else {
                    integerPart = priceStr.substring(0, dotIndex);
                }

                String right_price = priceStr.substring(dotIndex);
                if (right_price.length() > 4) {
                    fractionPart = priceStr.substring(dotIndex, dotIndex+4);
                } else {
                    fractionPart = priceStr.substring(dotIndex);
                }
                check_price = integerPart + fractionPart;

            }
        } else if (priceStr.equals("")){
            check_price = "0";
        } else {
            // Rejects leading zeros such as "05" but accepts a lone "0".
            if (priceStr.startsWith("0") && priceStr.length() > 1) {
                check_price = "-1";
            } else {
                if (priceStr.length() > 7) {
                    check_price = priceStr.substring(0, 7);
                } else {
                    check_price = priceStr;
                }
            }
        }

        // The truncated value built above only matters when it equals "-1", so the result depends
        // only on the checks that set "-1".
        return (!check_price.equals("-1"));
    }

    public static boolean comparePrice(String price1, String price2) {
        // Either side empty counts as not greater; other non-numeric text makes parseDouble throw
        // NumberFormatException.
        if (price1.equals("") || price2.equals("")) {
            return false;
        }
        double p1 = Double.parseDouble(price1);
        double p2 = Double.parseDouble(price2);

        return (p1 > p2);
    }

    public static String getPriceString(String priceType, Context context) {
        // Stays null for a null or unrecognized type.
        String priceStr = null;
        if (priceType != null) {
            switch (priceType) {
                case ConstantUtils.PriceType.FREE:
                    priceStr = context.getString(R.string.FREE);
                    break;
                case ConstantUtils.PriceType.PLEASE_CONTACT:
                    priceStr = context.getString(R.string.PLEASE_CONTACT);
                    break;
                case ConstantUtils.PriceType.SWAP_TRADE:
                    priceStr = context.getString(R.string.SWAP_TRADE);
                    break;
                default:
                    break;
            }
        }

        return priceStr;
    }

    public static String formatPrice(Context context, String price) {
        String newPrice = price;
        DecimalFormat format = new DecimalFormat("#,###.00");
        try {
            // Only whole numbers parse, for example "1234" gives "1,234.00". A decimal like "12.5"
            // fails Integer.valueOf and comes back unchanged.
            newPrice = format.format(Integer.valueOf(newPrice));
            return newPrice;
        } catch (Exception e) {
            return newPrice;
        }
    }
}
