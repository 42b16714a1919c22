package com.pelnevel.lite.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {
    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT_THREAD_LOCAL = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        }
    };
    private static final ThreadLocal<DateFormat> DATE_FORMAT_TIME = new PatternDateFormat("HH:mm");

    /**
     * Gives each thread its own SimpleDateFormat for a pattern, using US locale.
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
        // Integer division truncates toward zero: 36 hours gives 1, minus 36 hours gives -1. The
        // result is negative when date1 precedes date2.
        return (int) ((date1 - date2) / (1000 * 60 * 60 * 24));
    }
}
