package com.alrono.wisoapp.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Times from the app and the server are ISO strings in UTC,
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" (AppFramework.getISOtime); shown times are in the phone's time zone.
 */
public class DateUtils {

    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static Date parseIso(String iso) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERN, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(iso);
    }

    private static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    /**
     * Now, to the second: "yyyy-MM-dd HH:mm:ss".
     */
    public static String getDateSecond() {
        return formatNow("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Now, to the minute: "yyyy-MM-dd HH:mm".
     */
    public static String getDateShort() {
        return formatNow("yyyy-MM-dd HH:mm");
    }

    /**
     * Today: "yyyy/MM/dd".
     */
    public static String getDateShortDay() {
        return formatNow("yyyy/MM/dd");
    }

    /**
     * An ISO time shown with the given pattern (e.g. "HH:mm"), or null when it is not an ISO time.
     */
    public static String parseDateShort(String iso, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format(parseIso(iso));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An ISO time as a Calendar in the phone's time zone; now when it is not an ISO time.
     */
    public static Calendar parseShort(String iso) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(parseIso(iso));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * An ISO time as a Date, or null when it is not an ISO time.
     */
    public static Date parseStringShortToDate(String iso) {
        try {
            return parseIso(iso);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A date shown in full, "yyyy-MM-dd HH:mm:ss" ("" for null).
     */
    public static String parseLongDateToString(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }

    /**
     * True when the subscription started at subscribeDate (an ISO time or "yyyy-MM-dd") has run
     * out: a yearly plan (type "1200" or containing "year") lasts a year, any other a month. A
     * date that cannot be read counts as expired.
     */
    public static boolean isDateExpiration(String subscribeDate, String subscribeType) {
        Calendar end = Calendar.getInstance();
        try {
            end.setTime(parseIso(subscribeDate));
        } catch (Exception e) {
            try {
                end.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(subscribeDate));
            } catch (Exception e2) {
                return true;
            }
        }
        boolean yearly = subscribeType != null && (subscribeType.contains("1200") || subscribeType.toLowerCase(Locale.ENGLISH).contains("year"));
        end.add(yearly ? Calendar.YEAR : Calendar.MONTH, 1);
        return end.getTimeInMillis() < System.currentTimeMillis();
    }

    /**
     * The database key is handed on as it is given; nothing is decoded.
     */
    public static String decryptDatabaseKey(String key) {
        return key;
    }
}
