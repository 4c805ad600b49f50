// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.id;

public class ID {
    public static long[] genLongIds(int count) { return kd.bos.db.DB.genGlobalLongIds(count); }
    public static long genLongId() { return kd.bos.db.DB.genGlobalLongId(); }
    public static String genStringId() { return kd.bos.db.DB.genStringId(); }
}
