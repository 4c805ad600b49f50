// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

public class DBServiceHelper {
    /** New ids, from the stand-in store's sequence. */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = standin.Store.get().newId();
        return ids;
    }
}
