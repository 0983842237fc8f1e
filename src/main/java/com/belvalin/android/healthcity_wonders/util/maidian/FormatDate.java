/*
 * Formats the current time, moved by a number of days, as a "yyyy-MM-dd HH:mm:ss" text.
 */
package com.belvalin.android.healthcity_wonders.util.maidian;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FormatDate {

    /** Now moved by nDay days, as "yyyy-MM-dd HH:mm:ss". */
    public static String nDaysSecondtoday(int nDay) {
        Calendar calendar = Calendar.getInstance();
        // Negative values go back in time, and month and year roll over: 31 January plus 1 gives 1
        // February.
        calendar.add(Calendar.DAY_OF_MONTH, nDay);
        // Uses the device's default time zone; Locale.CHINA fixes the digits and symbols used.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(calendar.getTime());
    }
}
