// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db.tx;

/** A transaction scope; the stand-in's statements commit one by one, so closing it ends nothing more. */
public class TXHandle implements AutoCloseable {
    public void markRollback() { }

    @Override
    public void close() { }
    private boolean rollback;
    public boolean isRollback() { return rollback; }
}
