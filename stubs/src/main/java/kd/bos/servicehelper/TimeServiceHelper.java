// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Times in the user's format (the stand-in's users all use "yyyy-MM-dd HH:mm:ss"). */
public class TimeServiceHelper {
    public static String formatUserTime(Date date, long userId) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
