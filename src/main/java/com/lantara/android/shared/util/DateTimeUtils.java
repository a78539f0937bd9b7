/*
 * Converts time units, shifts UTC dates to local time, expands two-digit years, and formats
 * durations, dates, times and time zone names for display. Duration text comes from plural
 * resources, and date and time text from Android's DateUtils and DateFormat, so the output follows
 * the device locale and its 12- or 24-hour setting.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.lantara.android.shared.R;
import com.stripe.android.time.Clock;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils
{
    public static int secondsToMilliseconds(int seconds)
    {
        // The long result is cast to int, so it is correct only up to 2,147,483 seconds, and
        // larger inputs wrap.
        return (int) (TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS));
    }

    public static int minutesToMilliseconds(int minutes)
    {
        // Likewise correct only up to 35,791 minutes; 90 minutes gives 5,400,000.
        return (int) (TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES));
    }

    public static Date convertDate(Date utc)
    {
        TimeZone tz = TimeZone.getDefault();
        // Uses the offset in force now, not at the given date, so a date across a daylight-saving
        // change is shifted by the current offset.
        return convertDate(utc, tz.getOffset(System.currentTimeMillis()));
    }

    public static Date convertDate(Date utc, int offsetMillis)
    {
        // Adds the offset to the epoch millis, so an offset of 3,600,000 moves the instant one
        // hour later.
        return new Date(utc.getTime() + offsetMillis);
    }

    public static Integer normalizeYear(int value)
    {
        int yearValue = value;
        // Values outside 0 to 99 are returned unchanged.
        if (value < 100 && value >= 0)
        {
            /* Treat a two-digit value as a year in the current century,
             * e.g. 02 becomes 2002 and 95 becomes 2095 during the 2000s.
             */
            Calendar cal = Clock.getCalendarInstance();
            int currentYear = cal.get(Calendar.YEAR);
            String yearStr = String.valueOf(currentYear);
            // The prefix is the current year without its last two digits, and %02d pads a single
            // digit, so 7 becomes 07 before joining.
            String prefix = yearStr.substring(0, yearStr.length() - 2);
            yearStr = prefix + String.format(Locale.US, "%02d", value);
            yearValue = Integer.parseInt(yearStr);
        }

        return yearValue;
    }

    public static String calculateTime(Context context, long startDate, long endDate)
    {
        return calculateTime(context, startDate, endDate, false);
    }

    public static String calculateTime(Context context, long startDate, long endDate, boolean showShortHours)
    {
        // A negative span gives hours of 0 or below, so it falls to the minutes-only branch with a
        // negative minute count.
        long milliseconds = endDate - startDate;
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        // Minutes are the remainder after whole hours, so 8,100,000 ms gives 2 hours and 15
        // minutes; leftover seconds are dropped.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(hours);
        String minutesFormatted = context.getResources().getQuantityString(R.plurals.minutes_abbrv, (int) minutes, (int) minutes);

        String formattedDuration;
        if (hours > 0)
        {
            String hoursFormatted = context.getResources().getQuantityString(R.plurals.hours_abbrv, (int) hours, (int) hours);
            // With showShortHours only the hours text is shown, so 2 hours 15 minutes prints as
            // just the hours.
            if (showShortHours)
            {
                formattedDuration = hoursFormatted;
            }
            else
            {
                formattedDuration = hoursFormatted + " " + minutesFormatted;
            }
        }
        else
        {
            // Spans under an hour show only minutes, including 0 for spans under a minute.
            formattedDuration = minutesFormatted;
        }

        return formattedDuration;
    }

    public static String formatDate(Context context, Date date)
    {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE;

        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }

    public static String formatShortDate(Context context, Date date)
    {
        int flags = DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }

    public static String formatTime(Context context, Date date)
    {
        return DateFormat.getTimeFormat(context).format(date);
    }

    public static String getTimeZone(Date date)
    {
        TimeZone tz = TimeZone.getDefault();
        // inDaylightTime picks the daylight or the standard short name that the device time zone
        // has for that date.
        return tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT);
    }
}
