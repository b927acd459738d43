package com.ebay.kijiji.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /** Emoji: every character outside the Basic Multilingual Plane, and the U+2600-U+27BF symbols. */
    private static final Pattern EMOJI = Pattern.compile("[^\\u0000-\\uFFFF]|[\\u2600-\\u27BF]");

    /**
     * The first match of the regular expression in text, trimmed, or "" when nothing matches.
     */
    public static String findRegularExpression(String text, String regularExpression) {
        Matcher matcher = Pattern.compile(regularExpression).matcher(text);
        return matcher.find() ? matcher.group().trim() : "";
    }

    /**
     * value left-padded with padChar up to length characters; longer values are returned as they are.
     */
    public static String padLeft(String value, int length, char padChar) {
        StringBuilder builder = new StringBuilder();
        for (int i = value.length(); i < length; i++) {
            builder.append(padChar);
        }
        return builder.append(value).toString();
    }

    public static boolean compareIgnoreCase(String first, String second) {
        return first != null && first.equalsIgnoreCase(second);
    }

    /**
     * HTML of text in which every occurrence of keyword, whatever its case, is set in the colour
     * hexColor (RRGGBB).
     */
    public static String changeTextWithThemeColor(String text, String keyword, String hexColor) {
        if (text == null || keyword == null || keyword.isEmpty()) {
            return text;
        }
        return text.replaceAll("(?i)(" + Pattern.quote(keyword) + ")",
                "<font color=\"#" + hexColor + "\">$1</font>");
    }

    public static boolean containsEmoji(String text) {
        return EMOJI.matcher(text).find();
    }

    public static String removeEmoji(String text) {
        return EMOJI.matcher(text).replaceAll("");
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
