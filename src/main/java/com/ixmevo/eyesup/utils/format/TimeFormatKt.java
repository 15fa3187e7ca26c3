/*
 * Static helpers parse ISO 8601 timestamps with Joda's DateTime into epoch milliseconds, relative
 * labels or local clock text, and turn millisecond durations into clock-style strings. The
 * timestamp methods share one shape: empty text is handed back unchanged (or -1 from
 * parseToMillis), the text is parsed, and the distance to System.currentTimeMillis() picks a
 * string resource, a plural resource or a SimpleDateFormat pattern. The relative-label methods
 * need an Android Context to load those resources. The duration formatters take raw milliseconds
 * and need no Context.
 */
package com.ixmevo.eyesup.utils.format;

import android.content.Context;
import android.text.TextUtils;

import com.ixmevo.eyesup.R;

import org.joda.time.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static methods, so callers use them without creating an instance.
 */
public final class TimeFormatKt {

    /**
     * Parse a Joda ISO8601 timestamp to a unix timestamp (milliseconds)
     *
     * @return -1 if the text is empty
     */
    public static final long parseToMillis(String isoDate) {
        // Covers both null and "" input, so DateTime is never handed empty text from here.
        if (TextUtils.isEmpty(isoDate)) {
            return -1;
        }
        Date date;
        // Starts at -1 so any path that reaches the catch without assigning still yields the
        // documented sentinel.
        long millis = -1;
        try {
            // keeps the ParseException handler compilable
            if (false) {
                throw (ParseException) null;
            }
            // A string DateTime cannot parse throws IllegalArgumentException, which this method
            // does not catch; "1970-01-01T00:00:01Z" gives 1000.
            date = new DateTime(isoDate).toDate();
            millis = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    public static final String formatMinuteSecond(long millis) {
        // Minutes are taken modulo 60, so whole hours are dropped: 3,725,000 ms (1 h 2 min 5 s)
        // prints "02:05".
        String format = String.format("%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(millis) % 60), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millis) % 60)}, 2));
        return format;
    }

    /**
     * Converts a Joda ISO8601 timestamp to a relative time string
     */
    public static final String toRelativeTime(String isoDate, Context context) {
        // Empty or null input is returned as is rather than as a label.
        if (TextUtils.isEmpty(isoDate)) {
            return isoDate;
        }
        try {
            // keeps the ParseException handler compilable
            if (false) {
                throw (ParseException) null;
            }
            Date date = new DateTime(isoDate).toDate();
            long timestamp = date.getTime();
            long timestampNow = System.currentTimeMillis();
            // Math.abs makes a future timestamp produce the same label as a past one at the same
            // distance.
            long elapsedSinceTimestamp = Math.abs(timestampNow - timestamp);
            Calendar sNowTime = Calendar.getInstance();
            Calendar sThenTime = Calendar.getInstance();
            sNowTime.setTimeInMillis(timestampNow);
            sThenTime.setTimeInMillis(elapsedSinceTimestamp);
            // The thresholds are one minute, one hour, one day, one week and 52 weeks in
            // milliseconds; each branch reports only the largest whole unit, truncated, so 90
            // minutes becomes 1 hour.
            if (elapsedSinceTimestamp < 60000) {
                String string = context.getString(R.string.just_now);
                return string;
            } else if (elapsedSinceTimestamp < 3600000) {
                int numberOfMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(elapsedSinceTimestamp);
                String string2 = context.getString(R.string.shortened_min);
                Object[] args = new Object[]{Integer.valueOf(numberOfMinutes)};
                String format = String.format(string2, Arrays.copyOf(args, args.length));
                return format;
            } else if (elapsedSinceTimestamp < 86400000) {
                int numberOfHours = (int) TimeUnit.MILLISECONDS.toHours(elapsedSinceTimestamp);
                String string3 = context.getString(R.string.shortened_hours);
                Object[] args = new Object[]{Integer.valueOf(numberOfHours)};
                String format2 = String.format(string3, Arrays.copyOf(args, args.length));
                return format2;
            } else if (elapsedSinceTimestamp < 604800000) {
                int numberOfDays = (int) TimeUnit.MILLISECONDS.toDays(elapsedSinceTimestamp);
                String string4 = context.getString(R.string.shortened_days);
                Object[] args = new Object[]{Integer.valueOf(numberOfDays)};
                String format3 = String.format(string4, Arrays.copyOf(args, args.length));
                return format3;
            } else if (elapsedSinceTimestamp < 31449600000L) {
                int numberOfWeeks = (int) (elapsedSinceTimestamp / 604800000);
                String string5 = context.getString(R.string.shortened_weeks);
                Object[] args = new Object[]{Integer.valueOf(numberOfWeeks)};
                String format4 = String.format(string5, Arrays.copyOf(args, args.length));
                return format4;
            } else {
                // A "year" here is 52 weeks, so 400 days counts as 1 year.
                int numberOfYears = (int) (elapsedSinceTimestamp / 31449600000L);
                String string6 = context.getString(R.string.shortened_years);
                Object[] args = new Object[]{Integer.valueOf(numberOfYears)};
                String format5 = String.format(string6, Arrays.copyOf(args, args.length));
                return format5;
            }
        } catch (ParseException e3) {
            e3.printStackTrace();
            return isoDate;
        }
    }

    public static final String formatTimer(long millis) {
        String format;
        // From one minute up, the minutes field is unpadded: 125,000 ms prints "2:05", while
        // 45,000 ms prints "00:45".
        if (millis >= 60000) {
            format = "%d:%02d";
        } else {
            format = "%02d:%02d";
        }
        String str = format;
        Object[] args = new Object[2];
        // Minutes wrap at 60 as in formatMinuteSecond, so 3,725,000 ms prints "2:05".
        args[0] = Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(millis) % 60);
        args[1] = Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
        String result = String.format(str, Arrays.copyOf(args, args.length));
        return result;
    }

    public static final String toLocalDateTimeText(String isoDate) {
        if (TextUtils.isEmpty(isoDate)) {
            return isoDate;
        }
        Date date;
        String dateText;
        try {
            // keeps the ParseException handler compilable
            if (false) {
                throw (ParseException) null;
            }
            date = new DateTime(isoDate).toDate();
            long currentDateTime = System.currentTimeMillis();
            long timestamp = date.getTime();
            long diff = Math.abs(currentDateTime - timestamp);
            Calendar sNowTime = Calendar.getInstance();
            Calendar sThenTime = Calendar.getInstance();
            sNowTime.setTimeInMillis(currentDateTime);
            sThenTime.setTimeInMillis(date.getTime());
            // Calendar field 6 is DAY_OF_YEAR and 1 is YEAR, so this tests for the same calendar
            // day in the default time zone.
            if (sNowTime.get(6) == sThenTime.get(6) && sNowTime.get(1) == sThenTime.get(1)) {
                // Same day shows only a 12-hour time with the AM/PM marker, such as "2:05 PM".
                dateText = new SimpleDateFormat("h:mm aaa").format(new DateTime(isoDate).toDate());
            } else {
                // Other days prefix day/month without padding, such as "3/7 2:05 PM" for the third
                // of July.
                dateText = new SimpleDateFormat("d/M h:mm aaa").format(new DateTime(isoDate).toDate());
            }
            return dateText;
        } catch (ParseException e) {
            e.printStackTrace();
            return isoDate;
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
            return isoDate;
        }
    }

    public static final String toShortRelativeTime(String isoDate, Context context) {
        if (TextUtils.isEmpty(isoDate)) {
            return isoDate;
        }
        try {
            // keeps the ParseException handler compilable
            if (false) {
                throw (ParseException) null;
            }
            Date date = new DateTime(isoDate).toDate();
            long timestampNow = System.currentTimeMillis();
            long elapsedSinceTimestamp = Math.abs(timestampNow - date.getTime());
            Calendar sNowTime = Calendar.getInstance();
            Calendar sThenTime = Calendar.getInstance();
            sNowTime.setTimeInMillis(timestampNow);
            sThenTime.setTimeInMillis(elapsedSinceTimestamp);
            // Only minutes and hours get relative wording here; anything from one day on falls to
            // an absolute date.
            if (elapsedSinceTimestamp < 60000) {
                String string = context.getString(R.string.just_now);
                return string;
            } else if (elapsedSinceTimestamp < 3600000) {
                int numberOfMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(elapsedSinceTimestamp);
                Object[] formatArgs = new Object[0];
                String string2;
                // formatArgs is empty, so the branch without format arguments runs and the plural
                // form is chosen by the count alone.
                if (Boolean.valueOf(!(formatArgs.length == 0)).booleanValue()) {
                    string2 = context.getResources().getQuantityString(R.plurals.relative_min, numberOfMinutes, Arrays.copyOf(formatArgs, formatArgs.length));
                } else {
                    string2 = context.getResources().getQuantityString(R.plurals.relative_min, numberOfMinutes);
                }
                Object[] args = new Object[]{Integer.valueOf(numberOfMinutes)};
                // The count is inserted afterwards by String.format into the chosen plural string:
                // 5 minutes selects the plural form for 5 and then fills in 5.
                String format = String.format(string2, Arrays.copyOf(args, args.length));
                return format;
            } else if (elapsedSinceTimestamp < 86400000) {
                int numberOfHours = (int) TimeUnit.MILLISECONDS.toHours(elapsedSinceTimestamp);
                Object[] formatArgs = new Object[0];
                String string;
                if (Boolean.valueOf(!(formatArgs.length == 0)).booleanValue()) {
                    string = context.getResources().getQuantityString(R.plurals.relative_hour, numberOfHours, Arrays.copyOf(formatArgs, formatArgs.length));
                } else {
                    string = context.getResources().getQuantityString(R.plurals.relative_hour, numberOfHours);
                }
                Object[] args = new Object[]{Integer.valueOf(numberOfHours)};
                String format = String.format(string, Arrays.copyOf(args, args.length));
                return format;
            } else {
                // Pattern gives the day number, abbreviated month name and four-digit year in the
                // default locale.
                String format2 = new SimpleDateFormat("d MMM yyyy").format(new DateTime(isoDate).toDate());
                return format2;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return isoDate;
        }
    }

    public static final String formatHourMinuteSecond(long millis) {
        String format;
        // Hours are shown only when at least one full hour has passed.
        if (TimeUnit.MILLISECONDS.toHours(millis) > 0) {
            format = "%02d:%02d:%02d";
        } else {
            format = "%02d:%02d";
        }
        String str = format;
        // Hours are not wrapped: 90,061,000 ms (25 h 1 min 1 s) prints "25:01:01", and 125,000 ms
        // prints "02:05".
        Object[] args = TimeUnit.MILLISECONDS.toHours(millis) > 0 ? new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toHours(millis)), Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(millis) % 60), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millis) % 60)} : new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(millis) % 60), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millis) % 60)};
        String result = String.format(str, Arrays.copyOf(args, args.length));
        return result;
    }
}
