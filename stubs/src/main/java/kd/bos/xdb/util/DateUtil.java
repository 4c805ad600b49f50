// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public class DateUtil {
    public static SimpleDateFormat getDateFormat(String pattern) { return new SimpleDateFormat(pattern); }
}
