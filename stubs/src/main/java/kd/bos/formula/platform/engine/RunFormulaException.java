// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.formula.platform.engine;

/** A formula that does not run. */
public class RunFormulaException extends RuntimeException {
    public RunFormulaException(String message) { super(message); }
}
