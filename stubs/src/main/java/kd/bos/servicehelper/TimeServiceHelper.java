// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Times in the user's format (the stand-in's users all use "yyyy-MM-dd HH:mm:ss"). */
public class TimeServiceHelper {
    /**
     * Ignores userId and gives every user one fixed pattern; the host formats by each user's own
     * setting.
     */
    public static String formatUserTime(Date date, long userId) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
    /** A date text (yyyy-MM-dd[ HH:mm:ss]) in the user's time zone, which is the host's. */
    public static Date parseUserTime(String text, long userId) {
        try {
            return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
