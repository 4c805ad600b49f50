// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.sdk.kingscript.exception;

/** The script engine pool is still starting. */
public class EnginePoolNotReadyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EnginePoolNotReadyException(String message) { super(message); }
}
