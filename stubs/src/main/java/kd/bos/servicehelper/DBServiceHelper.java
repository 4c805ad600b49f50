// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/** Ids that the host generates: unique within the run. */
public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static String genStringId() { return Long.toString(NEXT.incrementAndGet(), 36).toUpperCase(); }

    public static long genGlobalLongId() { return NEXT.incrementAndGet(); }
}
