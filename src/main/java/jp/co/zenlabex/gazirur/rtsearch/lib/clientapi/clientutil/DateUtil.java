/*
 * Formats and parses yyyyMMdd day strings in the default time zone, building a new
 * SimpleDateFormat on each call since that class is not thread safe.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 *
 * Utilities for yyyyMMdd dates
 *
 */
public final class DateUtil {
    private DateUtil() {}

    public static String getCurrentStrDate_yyyyMMdd() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    public static Date getDateFormat_yyyyMMdd(String date) {
        try {
            return new SimpleDateFormat("yyyyMMdd").parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String calcDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries over month and year ends, and a negative days value moves back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
    }
}
