/*
 * Computes whole calendar-day differences in the device's default time zone and holds per-thread
 * date formatters, since a SimpleDateFormat instance must not be shared across threads.
 */
package com.pelnevel.lite.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    private static final ThreadLocal<DateFormat> DATE_FORMAT_THREAD_LOCAL = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        }
    };
    private static final ThreadLocal<DateFormat> DATE_FORMAT_TIME = new PatternDateFormat("HH:mm");

    /**
     * ThreadLocal that builds a US-locale formatter for its pattern the first time each thread
     * asks.
     */
    private static class PatternDateFormat extends ThreadLocal<DateFormat> {
        private String pattern;

        public PatternDateFormat(String pattern) {
            this.pattern = pattern;
        }

        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat(pattern, Locale.US);
        }
    }

    /**
     * 计算两个时间相差的天数
     */
    public static int daysBetween(long date1, long date2) {
        // Counts calendar days in the default time zone: 23:00 and 01:00 the next morning are 1 day
        // apart. The result is negative when date1 precedes date2.
        return (int) (localDay(date1) - localDay(date2));
    }

    /**
     * Shifts the instant by the zone offset in force at that instant, then floor-divides by
     * 86,400,000 ms; with a +8 h offset, 72,000,000 becomes 100,800,000, which is day 1. floorDiv
     * keeps instants before the epoch on the correct day.
     */
    private static long localDay(long date) {
        return Math.floorDiv(date + TimeZone.getDefault().getOffset(date), 1000L * 60 * 60 * 24);
    }
}
