// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean isNotBlank(String s) { return !isBlank(s); }
}
