// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.formula.excel;

/** A parsed expression: its text, checked by the engine's parse. */
public class Expr {
    private final String text;

    public Expr(String text) { this.text = text; }

    @Override
    public String toString() { return text; }
}
