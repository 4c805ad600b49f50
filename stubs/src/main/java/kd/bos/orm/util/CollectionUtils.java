// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
    public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }
    public static boolean isNotEmpty(Collection<?> c) { return !isEmpty(c); }
}
