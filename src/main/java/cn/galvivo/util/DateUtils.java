/*
 * Converts between Date objects and fixed-pattern strings, Unix seconds, and minute/second
 * duration texts. The parsing helpers return null instead of throwing. The three pattern
 * formatters are static instances shared by all callers.
 */
package cn.galvivo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Digits are literal in a SimpleDateFormat pattern, so formatting gives the date followed by a
     * fixed 00:00:00.
     */
    public static SimpleDateFormat dayStartFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");

    public DateUtils() {
    }

    public static Date parseDate(String dateStr) {
        try {
            return dateFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            // Callers must handle null for text that does not match yyyy-MM-dd.
            return null;
        }
    }

    public static Date parseDateTime(String datetimeStr) {
        try {
            return dateTimeFormat.parse(datetimeStr);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String formatDateTime(Date datetime) {
        return dateTimeFormat.format(datetime);
    }

    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }

    public static String formatDateWith(Date date, String format) {
        // A null date yields an empty string rather than an exception, and a blank format falls
        // back to yyyy-MM-dd.
        if (date == null) {
            return "";
        }
        format = EmptyCheckUtil.isBlankText(format) ? "yyyy-MM-dd" : format;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    public static Date fromUnixSeconds(long seconds) {
        // Zero is treated as no timestamp and returns null; any other value is seconds, multiplied
        // by 1000 to get milliseconds.
        if (seconds == 0L) {
            return null;
        } else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(seconds * 1000L);
            return c.getTime();
        }
    }

    public static String formatDuration(Integer second, String durationText) {
        // e.g. 125 with "{m}:{s}" gives "2:5"; neither part is zero-padded.
        Integer minute = second / 60;
        Integer rest = second % 60;
        return durationText.replace("{m}", minute.toString()).replace("{s}", rest.toString());
    }
}
