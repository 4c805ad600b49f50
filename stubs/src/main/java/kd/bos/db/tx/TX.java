// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() { return new TXHandle(); }
    public static TXHandle requiresNew() { return new TXHandle(); }
    public static TXHandle required(String name) { return new TXHandle(); }
}
