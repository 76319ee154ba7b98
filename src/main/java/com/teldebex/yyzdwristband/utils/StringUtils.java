package com.teldebex.yyzdwristband.utils;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text, JSON and date helpers. Date-times are "yyyy-MM-dd HH:mm:ss" in the phone's time zone and
 * Unix timestamps are whole seconds.
 */
public class StringUtils {

    public static final SimpleDateFormat ymdhissdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The value under key as text, or "" when the key is missing or null. */
    public static String getJsonString(JSONObject json, String key) {
        // get covers both a missing key and an explicit JSON null.
        return json.get(key) == null ? "" : json.getString(key);
    }

    /** The value under key as an int, or 0 when the key is missing or null. */
    public static int getJsonInt(JSONObject json, String key) {
        return json.get(key) == null ? 0 : json.getIntValue(key);
    }

    /** The value under key as a float, or 0 when the key is missing or null. */
    public static float getJsonFloat(JSONObject json, String key) {
        return json.get(key) == null ? 0 : json.getFloatValue(key);
    }

    /** A new formatter each time, as the callers run on several threads. */
    private static SimpleDateFormat ymdhis() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static String getNowDateTime() {
        return ymdhis().format(new Date());
    }

    public static long getUnixtimestamp() {
        // Integer division drops the milliseconds, so 1999 ms reads as 1 s.
        return System.currentTimeMillis() / 1000;
    }

    /** Seconds of a date-time text; a null or unparsable text throws IllegalArgumentException. */
    public static long toUnixtimestamp(String dateTime) {
        // An empty text is not rejected here. It fails in parse and also ends as
        // IllegalArgumentException.
        if (dateTime == null) throw new IllegalArgumentException("no date-time");
        try {
            return ymdhis().parse(dateTime).getTime() / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date-time: " + dateTime, e);
        }
    }

    public static String fromUnixtimestamp(long seconds) {
        // seconds is a long, so multiplying by 1000 does not overflow.
        return ymdhis().format(new Date(seconds * 1000));
    }

    /** Like toUnixtimestamp, but an empty or unparsable text gives 0, so it counts as very old. */
    private static long secondsOrZero(String dateTime) {
        try {
            return toUnixtimestamp(dateTime);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Seconds from dateTime until now. */
    public static int diffDateWithTodaySecond(String dateTime) {
        // A missing or unparsable dateTime counts as 0, so the result is all seconds since the
        // epoch.
        return (int) (getUnixtimestamp() - secondsOrZero(dateTime));
    }

    /** Seconds from date2 until date1. */
    public static long diffTwoDateSecond(String date1, String date2) {
        return secondsOrZero(date1) - secondsOrZero(date2);
    }

    /** The time from date2 until date1 as hours and minutes, e.g. "2h05min". */
    public static String diffTwoDateHourMinuteString(String date1, String date2) {
        long minutes = diffTwoDateSecond(date1, date2) / 60;
        // 7500 seconds is 125 minutes, shown as "2h05min".
        return String.format("%dh%02dmin", minutes / 60, minutes % 60);
    }

    public static String formatYMDStr(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** A Celsius value shown as Celsius (corf 0) or Fahrenheit, as DeviceTempBean shows it. */
    public static String formatWendu(float value, int corf) {
        // 36.5 with corf 1 gives 36.5 × 1.8 + 32 = "97.70℉". Any corf other than 0 means
        // Fahrenheit.
        if (corf == 0) return String.format("%.2f℃", value);
        return String.format("%.2f℉", value * 1.8 + 32.0);
    }

    /** "a1b2c3d4e5f6" gives "A1:B2:C3:D4:E5:F6"; null or empty gives null. */
    public static String deviceNo2Mac(String deviceNo) {
        if (isEmpty(deviceNo)) return null;
        StringBuilder mac = new StringBuilder();
        String no = deviceNo.toUpperCase();
        // Pairs are taken two characters at a time, and an odd last character is dropped. There is
        // no hex check here; BleConnectHelper checks the result with checkBluetoothAddress.
        for (int i = 0; i + 1 < no.length(); i += 2) {
            if (mac.length() > 0) mac.append(':');
            mac.append(no, i, i + 2);
        }
        return mac.toString();
    }
}
