// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
    public OrmException(String message) { super(message); }
    public OrmException(Throwable cause) { super(cause); }
}
