package com.ebay.kijiji.utils;

import android.content.Context;

import com.ebay.kijiji.R;

import java.text.DecimalFormat;

public class PriceUtils {
    /**
     * Accepts "" and plain numbers. Rejects a leading or trailing dot, more than one dot, a "00"
     * prefix, and a leading 0 without a dot ("05"), while "0" and "0.5" pass. The input "-1" is
     * also rejected. Truncation to 7 digits only shapes check_price and never decides the result.
     * Other characters are not checked, and null throws.
     */
    public static boolean checkPrice(String priceStr) {
        String check_price;

        char[] char_price = priceStr.toCharArray();
        int num_count = 0;
        for(int index = 0; index < char_price.length; index ++) {
            if (char_price[index] == '.') {
                num_count = num_count + 1;
            }
        }

        if (num_count > 0) {

            if (priceStr.startsWith(".") || priceStr.startsWith("00") || priceStr.endsWith(".") || num_count > 1) {
                check_price = "-1";
            } else {
                String byte1 = "";
                String byte2 = "";

                int int_idx = priceStr.indexOf(".");
                if (int_idx > 7) {
                    byte1 = priceStr.substring(0, 7);
                } else {
                    byte1 = priceStr.substring(0, int_idx);
                }

                String right_price = priceStr.substring(int_idx);
                if (right_price.length() > 4) {
                    byte2 = priceStr.substring(int_idx, int_idx+4);
                } else {
                    byte2 = priceStr.substring(int_idx);
                }
                check_price = byte1 + byte2;

            }
        } else if (priceStr.equals("")){
            check_price = "0";
        } else {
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

        return (!check_price.equals("-1"));
    }

    /**
     * Empty on either side gives false. Other non-numeric text throws NumberFormatException. True
     * only when price1 is strictly greater.
     */
    public static boolean comparePrice(String price1, String price2) {
        if (price1.equals("") || price2.equals("")) {
            return false;
        }
        double p1 = Double.parseDouble(price1);
        double p2 = Double.parseDouble(price2);

        return (p1 > p2);
    }

    /**
     * Returns null for SPECIFIED_AMOUNT, unknown types and null, so the caller must show the
     * amount itself.
     */
    public static String getPriceString(String priceType, Context context) {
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

    /**
     * Only values that parse as int are formatted, e.g. "1234567" becomes "1,234,567.00" with the
     * default locale's separators. Decimals such as "12.5" or out-of-range values come back
     * unchanged.
     */
    public static String formatPrice(Context context, String price) {
        String newPrice = price;
        DecimalFormat format = new DecimalFormat("#,###.00");
        try {
            newPrice = format.format(Integer.valueOf(newPrice));
            return newPrice;
        } catch (Exception e) {
            return newPrice;
        }
    }
}
