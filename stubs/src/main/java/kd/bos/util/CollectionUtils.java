// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.util;

public class CollectionUtils {
    public static boolean isEmpty(java.util.Collection<?> c) { return c == null || c.isEmpty(); }
    public static boolean isNotEmpty(java.util.Collection<?> c) { return !isEmpty(c); }
}
