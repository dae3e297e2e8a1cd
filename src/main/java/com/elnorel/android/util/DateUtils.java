/*
 * Formats and parses times for display. formatTimestamp puts a millisecond time and the current
 * time into the default time zone and passes both to formatRelativeTime. That method picks a
 * relative string from the elapsed time or falls back to formatAbsoluteDate, with getDayOfWeekName
 * and isInRange serving the choice. parseTimestamp turns ISO-style date-time text into epoch
 * milliseconds, formatDate rewrites a yyyy-MM-dd string as a long localized date, and
 * convertToTimeZone shifts a calendar's instant between zone offsets.
 */
package com.elnorel.android.util;

import android.content.Context;

import com.elnorel.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * The new instant is the old one plus the target zone's offset minus the default zone's offset
     * at that instant. With the default zone at +1 h and tz at +3 h, the result is 2 hours later.
     */
    public static Calendar convertToTimeZone (Calendar cal, TimeZone tz) {
        Calendar cal_gmt = new GregorianCalendar(tz);
        cal_gmt.setTimeInMillis(cal.getTimeInMillis() +
                tz.getOffset(cal.getTimeInMillis()) -
                TimeZone.getDefault().getOffset(cal.getTimeInMillis())); // DST already added to raw_offset
        cal_gmt.getTime();
        return cal_gmt;
    }

    public static String formatTimestamp(long millis, Context context) {
        Calendar camera_cal = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
        camera_cal.setTimeInMillis(millis);

        Calendar current_cal = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
        current_cal.setTimeInMillis(System.currentTimeMillis());

        return formatRelativeTime(camera_cal, current_cal, context);
    }
    /**
     * Checks run in order and isInRange includes both ends, so the first match wins at a boundary.
     * A delta of exactly 5 minutes is "now", exactly 60 minutes gives 60 minutes, and exactly 24
     * hours gives 24 hours. Without a context no strings can be loaded, so the absolute format is
     * used.
     */
    public static String formatRelativeTime(Calendar cal, Calendar current_cal, Context context) {

        TimeZone tz = TimeZone.getTimeZone(current_cal.getTimeZone().getID());
        int offset = tz.getOffset(cal.getTimeInMillis());
        long delta = current_cal.getTimeInMillis() - cal.getTimeInMillis();

        long hours24 = 86400000L;
        long days3 = 259200000L;
        long week = 604800000L;
        long hour = 3600000L;
        long minute5 = 300000L;
        long minute = 60000L;

        if (context == null) {
            return formatAbsoluteDate(cal, current_cal, delta);
        }

        // A time in the future, with a negative delta, is shown as now.
        if (delta < 0) {
            return context.getString(R.string.date_now);
        }

        if (isInRange(delta, 0, minute5)) {
            return context.getString(R.string.date_now);
        }

        if (isInRange(delta, minute5, hour)) {
            // Integer division truncates, so a delta of 30 minutes 59 seconds gives 30.
            int m = (int) (delta / minute);
            return context.getResources().getQuantityString(R.plurals.minutes, m, m);
        }

        if (isInRange(delta, hour, hours24)) {
            int h = (int) (delta / hour);
            return context.getResources().getQuantityString(R.plurals.hours, h, h);
        }

        if (isInRange(delta, hours24, days3)) {
            // In this branch delta is at most three days, so delta / week is 0 and d is simply the
            // day of week of cal.
            int d = (int) ((cal.get(Calendar.DAY_OF_WEEK)) - (delta / week));
            return getDayOfWeekName(d, context);
        }

        return formatAbsoluteDate(cal, current_cal, delta);
    }

    /**
     * The output uses US month abbreviations and 24-hour time; the two-digit year with a leading
     * apostrophe is added only when cal's year differs from the current one.
     */
    public static String formatAbsoluteDate(Calendar cal, Calendar current_cal, long delta) {
        SimpleDateFormat dateFormatter;
        if (current_cal.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
            dateFormatter = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
        } else {
            dateFormatter = new SimpleDateFormat("MMM dd HH:mm, ''yy", Locale.US);
        }
        return dateFormatter.format(cal.getTime());
    }

    /**
     * Calendar.SUNDAY through SATURDAY are 1 to 7; any other value gives the day_error string.
     */
    public static String getDayOfWeekName(int dayOfWeek, Context context) {
        String day = "";

        switch (dayOfWeek) {
            case Calendar.MONDAY:
                day = context.getString(R.string.day_monday);
                break;
            case Calendar.TUESDAY:
                day = context.getString(R.string.day_tuesday);
                break;
            case Calendar.WEDNESDAY:
                day = context.getString(R.string.day_wednesday);
                break;
            case Calendar.THURSDAY:
                day = context.getString(R.string.day_thursday);
                break;
            case Calendar.FRIDAY:
                day = context.getString(R.string.day_friday);
                break;
            case Calendar.SATURDAY:
                day = context.getString(R.string.day_saturday);
                break;
            case Calendar.SUNDAY:
                day = context.getString(R.string.day_sunday);
                break;
            default:
                day = context.getString(R.string.day_error);
                break;
        }
        return day;
    }

    /**
     * Tries three patterns in order and returns 0 when all of them fail. The regex keeps only the
     * first three fractional digits, so .123456 becomes .123 and the S field reads 123
     * milliseconds. The outer catch handles only ParseException, so a null timestamp throws from
     * replaceFirst. No zone is set on the formatters, so the text is read in the default time
     * zone.
     */
    public static long parseTimestamp(String timestamp) {
        long result = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US);
            Date date = dateFormat.parse(timestamp.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            result = date.getTime();
        } catch (ParseException ex) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                Date date = dateFormat.parse(timestamp);
                result = date.getTime();
            } catch (Exception ex1) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
                    Date date = dateFormat.parse(timestamp);
                    result = date.getTime();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty string if the input does not parse. Spanish and Italian put the day number
     * before the month, and other languages put the month first; both forms include the full
     * weekday name.
     */
    public static String formatDate(String _dateString, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
        String dateFormatted = "";
        try {
            Date date = sdf.parse(_dateString);
            if (locale.getLanguage().equalsIgnoreCase("ES") || locale.getLanguage().equalsIgnoreCase("IT")) {
                sdf = new SimpleDateFormat("EEEE, dd MMM, yyyy", locale);
            } else {
                sdf = new SimpleDateFormat("EEEE, MMM dd, yyyy", locale);
            }
            dateFormatted = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateFormatted;
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean isInRange(long utc_stamp, long from, long to) {
        return utc_stamp >= from && utc_stamp <= to;
    }
}
