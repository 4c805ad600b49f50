// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db.tx;

/** A transaction scope; the stand-in's database commits each statement, so closing only ends the scope. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() { rollback = true; }
    public boolean isRollback() { return rollback; }

    @Override
    public void close() { }
}
