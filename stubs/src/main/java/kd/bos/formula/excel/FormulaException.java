// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {
    public FormulaException(String message) { super(message); }
    public FormulaException(String message, Throwable cause) { super(message, cause); }
}
