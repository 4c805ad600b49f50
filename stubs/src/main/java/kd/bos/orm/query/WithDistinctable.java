// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.query;

/** Asks a query for rows without repeats. */
public class WithDistinctable {
    private static final WithDistinctable INSTANCE = new WithDistinctable();

    public static WithDistinctable get() { return INSTANCE; }
}
