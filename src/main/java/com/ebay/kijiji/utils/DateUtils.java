package com.ebay.kijiji.utils;

import org.ocpsoft.prettytime.PrettyTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates of the API and the texts the screens show for them.
 */
public class DateUtils {

    /** yyyy-MM-ddTHH:mm:ss, optional fraction of a second, optional zone (Z, +08:00 or +0800). */
    private static final Pattern API_DATE = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * Reads an API date such as "2016-03-01T10:20:30.000+08:00". A zone in the text is used;
     * without one the time is read in GMT+timeZoneHours. Returns null for text of another form.
     */
    public static Date parseBolt(String text, int timeZoneHours) {
        // Null text becomes empty, which fails the match and gives null.
        Matcher m = API_DATE.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            return null;
        }
        String zone = m.group(3);
        if (zone == null) {
            // %+03d gives a sign and two digits: 8 becomes "GMT+08:00", -5 becomes "GMT-05:00".
            zone = String.format(Locale.ENGLISH, "GMT%+03d:00", timeZoneHours);
        } else if (zone.equals("Z")) {
            zone = "GMT";
        } else {
            // +0800 becomes GMT+08:00. An id TimeZone cannot read falls back to GMT.
            zone = "GMT" + (zone.contains(":") ? zone : zone.substring(0, 3) + ":" + zone.substring(3));
        }
        // Made per call, since a SimpleDateFormat is not safe to share between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        try {
            Date date = format.parse(m.group(1));
            if (m.group(2) != null) {
                // The fraction is read as milliseconds: ".5" is 500 ms, ".123456" is 123 ms.
                String fraction = (m.group(2).substring(1) + "00").substring(0, 3);
                date = new Date(date.getTime() + Integer.parseInt(fraction));
            }
            return date;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * How long ago the date was, in words, e.g. "3 days ago".
     */
    public static String pretty(Date date) {
        // Relative to the current time, in the device's default locale.
        return new PrettyTime().format(date);
    }

    /**
     * The date as the post-ad form shows it: yyyy/MM/dd.
     */
    public static String display(Date date) {
        // Formatted in the device's default time zone.
        return new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(date);
    }
}
