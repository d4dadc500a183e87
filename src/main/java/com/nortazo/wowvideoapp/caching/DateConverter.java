/*
 * Turns a Date into epoch milliseconds and back, passing null through; Date(1000) gives 1000L and
 * back.
 */
package com.nortazo.wowvideoapp.caching;

import java.util.Date;

public class DateConverter {
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }
}
