// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.sequence;

import kd.bos.db.DBRoute;
import standin.Store;

/** Hands out new ids from the stand-in's id counter. */
public class SequenceReader {
    private final DBRoute route;

    public SequenceReader(DBRoute route) { this.route = route; }

    /** A new string id (the count is how many the caller reserves; one is returned). */
    public static String getStringSequence(int count) { return String.valueOf(Store.get().newId()); }

    /** count new ids for the table, of the element type of the given array. */
    @SuppressWarnings("unchecked")
    public <T> T[] getSequences(T[] type, String table, int count) {
        T[] ids = java.util.Arrays.copyOf(type, count);
        for (int i = 0; i < count; i++) {
            long id = Store.get().newId();
            ids[i] = (T) (type instanceof Integer[] ? (Object) Integer.valueOf((int) id) : (Object) Long.valueOf(id));
        }
        return ids;
    }
}
