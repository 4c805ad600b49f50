// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db.tx;

import java.sql.Connection;

public class TX {
    public static TXHandle requiresNew() { return new TXHandle(); }
    public static TXHandle required() { return new TXHandle(); }
    public static TXHandle notSupported() { return new TXHandle(); }

    /** The connection of the route: the stand-in's one database. */
    public static Connection __getConnection(String routeKey, boolean readOnly) {
        return standin.Database.connection();
    }
    public static TXHandle required(String name) { return new TXHandle(); }
    public static TXHandle requiresNew(String name) { return new TXHandle(); }
    public static TXHandle notSupported(String name) { return new TXHandle(); }
}
