// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object o) {
        if (o == null) return true;
        if (o instanceof CharSequence) return ((CharSequence) o).length() == 0;
        if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
        if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
        if (o.getClass().isArray()) return java.lang.reflect.Array.getLength(o) == 0;
        return false;
    }
    /** Both null, or equal. */
    public static boolean nullSafeEquals(Object a, Object b) { return a == null ? b == null : a.equals(b); }
}
