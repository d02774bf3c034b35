package com.zentaro.ipcviewer.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The timeline lays the device's wall-clock time on UTC days (a day starts at UTC midnight).
 * This converts such a time back to a real epoch time and formats real times as time of day.
 */
public class DateHelper {

    /**
     * @param wallClockMillis a timeline time: local wall-clock time counted on UTC days
     * @return the same moment as epoch milliseconds
     */
    public long getUtcTimeMillis(long wallClockMillis) {
        return wallClockMillis - TimeZone.getDefault().getOffset(wallClockMillis);
    }

    /**
     * @return the time of day of an epoch time in the device's time zone, e.g. "14:05:09"
     */
    public String getTimeString(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(millis));
    }
}
