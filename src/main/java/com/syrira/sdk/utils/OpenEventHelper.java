package com.syrira.sdk.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Allows one OPEN a day.
 */
public class OpenEventHelper {

    /**
     * True when no OPEN was recorded yet or the last one was on another day than today.
     */
    public boolean shouldTrackOpenEvent(Date lastOpenDate) {
        if (lastOpenDate == null) {
            return true;
        }
        Calendar last = Calendar.getInstance();
        last.setTime(lastOpenDate);
        Calendar today = Calendar.getInstance();
        // Days are compared in the default time zone, so one second past midnight already counts
        // as a new day.
        return last.get(Calendar.YEAR) != today.get(Calendar.YEAR)
                || last.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR);
    }
}
