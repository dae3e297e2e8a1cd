/*
 * Represents one calendar day, used as a grouping key and as a header label for imported items.
 * The constructor reads the year, 1-based month and day from a Calendar and builds a localized
 * label. equals, hashCode and compareTo depend only on year, month and day, so two instances for
 * the same day collide as map keys and sort together whatever their labels. Parcel support writes
 * and reads the four fields in one fixed order.
 */
package com.elnorel.android.frags.importgallery;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.elnorel.android.R;

import java.util.Calendar;
import java.util.Locale;

public class DateElementCamera implements Parcelable,Comparable<DateElementCamera> {

    public final String label;
    public final int year;
    public final int month;
    public final int day;

    public DateElementCamera(Calendar calendar, Context context) {
        this.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so the first month is stored as 1; formatDate subtracts 1
        // again to match the Calendar month constants.
        this.month = calendar.get(Calendar.MONTH) + 1;
        this.day = calendar.get(Calendar.DATE);
        // Runs last because formatDate reads the month, day and year fields set above.
        this.label = formatDate(calendar, context);
    }

    /**
     * Starts with the weekday, then orders day and month by the default locale's language. Spanish
     * puts the day, the date_de string and then the month; Italian puts the day then the month;
     * any other language puts the month then the day.
     */
    public final String formatDate(Calendar calendar, Context context) {
        String dayOfWeek = getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK), context);
        String monthName = getMonthName(month - 1, context);
        String lang =  Locale.getDefault().getLanguage();
        StringBuilder sb = new StringBuilder();
        if (lang.equalsIgnoreCase("es")) {
            sb.append(dayOfWeek); //Monday
            sb.append(" ");
            sb.append(day);
            sb.append(" " + context.getString(R.string.date_de) + " ");
            sb.append(monthName);
        } else if(lang.equalsIgnoreCase("it")){
            sb.append(dayOfWeek); //Monday
            sb.append(" ");
            sb.append(day);
            sb.append(" ");
            sb.append(monthName);
        }else {
            sb.append(dayOfWeek); //Monday
            sb.append(" ");
            sb.append(monthName);
            sb.append(" ");
            sb.append(day);
        }
        // Compared with the device's current year when the label is built; the label is stored, so
        // it does not change later.
        if(Calendar.getInstance().get(Calendar.YEAR) != year) {
            sb.append(", ").append(year);
        }
        return sb.toString();
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values to string resources; any other value gives an empty string.
     */
    public final String getWeekdayName(int weekday, Context context) {
        switch (weekday) {
            case Calendar.SUNDAY: return context.getString(R.string.dates_sunday);
            case Calendar.MONDAY: return context.getString(R.string.dates_monday);
            case Calendar.TUESDAY: return context.getString(R.string.dates_tuesday);
            case Calendar.WEDNESDAY: return context.getString(R.string.dates_wednesday);
            case Calendar.THURSDAY: return context.getString(R.string.dates_thursday);
            case Calendar.FRIDAY: return context.getString(R.string.dates_friday);
            case Calendar.SATURDAY: return context.getString(R.string.dates_saturday);
        }
        return "";
    }

    /**
     * Expects a 0-based month as in the Calendar constants; a value outside 0 to 11 gives an empty
     * string.
     */
    public final String getMonthName(int month, Context context) {
        switch (month) {
            case Calendar.JANUARY: return context.getString(R.string.dates_january);
            case Calendar.FEBRUARY: return context.getString(R.string.dates_february);
            case Calendar.MARCH: return context.getString(R.string.dates_march);
            case Calendar.APRIL: return context.getString(R.string.dates_april);
            case Calendar.MAY: return context.getString(R.string.dates_may);
            case Calendar.JUNE: return context.getString(R.string.dates_june);
            case Calendar.JULY: return context.getString(R.string.dates_july);
            case Calendar.AUGUST: return context.getString(R.string.dates_august);
            case Calendar.SEPTEMBER: return context.getString( R.string.dates_september);
            case Calendar.OCTOBER: return context.getString(R.string.dates_october);
            case Calendar.NOVEMBER: return context.getString(R.string.dates_november);
            case Calendar.DECEMBER: return context.getString(R.string.dates_december);
        }
        return "";
    }
    public static final Creator<DateElementCamera> CREATOR = new Creator<DateElementCamera>() {
        public DateElementCamera createFromParcel(Parcel in) {
            return new DateElementCamera(in);
        }

        public DateElementCamera[] newArray(int size) {
            return new DateElementCamera[size];
        }
    };

    @Override
    public boolean equals(Object object) {
        if(object == null)
            return false;
        if(DateElementCamera.class != object.getClass()) {
            return false;
        }
        final DateElementCamera de = (DateElementCamera) object;
        // label is left out, so labels built under different locales do not affect equality.
        return year == de.year && month == de.month && day == de.day;
    }

    @Override
    public int hashCode() {
        // Computes ((31 + day) * 31 + month) * 31 + year; for day 1 and month 1 that is 30783 +
        // year. Equal days give equal hashes, as equals requires.
        int res = 1;
        res = res * 31 + day;
        res = res * 31 + month;
        res = res * 31 + year;
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order year, month, day, label must match the reads in the Parcel constructor.
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeString(label);
    }

    public DateElementCamera(Parcel in) {
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        label = in.readString();
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int compareTo(DateElementCamera another) {
        if (year < another.year) {
            return -1;
        } else if (year > another.year) {
            return 1;
        }
        if (month < another.month) {
            return -1;
        } else if (month > another.month) {
            return 1;
        }
        return day < another.day ? -1 : (day > another.day ? 1 : 0);
    }
}
