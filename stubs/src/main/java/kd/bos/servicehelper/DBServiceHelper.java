// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import standin.Store;
import java.util.concurrent.atomic.AtomicLong;

/** New ids from the stand-in store. */
public class DBServiceHelper {
    public static String genStringId() { return Long.toString(Store.get().newId(), 36).toUpperCase(); }

    public static String[] genStringIds(String route, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) ids[i] = genStringId();
        return ids;
    }

    public static long genGlobalLongId() { return Store.get().newId(); }
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    /** New ids, from the stand-in store's sequence. */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = standin.Store.get().newId();
        return ids;
    }
}
