package com.ixmevo.eyesup.utils;

import android.os.Build;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Parses the given date string to epoch seconds, using the current time if it cannot be parsed.
     */
    public static int parseToEpochSeconds(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date parsedDate = format.parse(date);
            long epochMillis = parsedDate.getTime();
            return (int) (epochMillis / 1000L);
        } catch (ParseException e) {

        }
        return (int) (new Date().getTime() / 1000L);
    }

    public static String formatUtc(Date date) {
        String result = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = format.format(date);
        } catch (AssertionError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .withZone(ZoneId.of("UTC"))
                        .format(Instant.now());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isSameDay( Date date, Date date1){
        if(date == null || date1 == null) return false;

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date);
        cal2.setTime(date1);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    /**
     * Parses the given date string to milliseconds.
     *
     * @param date the date string
     * @return the parsed time in milliseconds, or the current time if it is empty or cannot be parsed
     */
    public static long toMillis(String date) {
        Calendar cal = Calendar.getInstance(); // Time Zone is Local as default.
        if (!TextUtils.isEmpty(date)) {
            try {
                org.joda.time.DateTime parsed = org.joda.time.DateTime.parse(date);
                Date d = parsed.toDate();
                cal.setTimeInMillis(d.getTime());
            } catch (IllegalArgumentException | AssertionError ignored) {
            }
        }
        return cal.getTimeInMillis();
    }

    /**
     * A view tag key made from a message's local creation time. The top byte is 0x7f, the range of
     * application resource ids that View.setTag(int, Object) accepts, so each message keeps its own
     * key for the URL last loaded into an image view.
     */
    public static int toTagKey(String date) {
        return 0x7f000000 | (int) (toMillis(date) & 0x00ffffffL);
    }
}
