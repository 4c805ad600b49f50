// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.mulentities.expr;

/** An identifier in a query condition: alias.property. */
public class QSIdentifierExpr {
    private String expr;
    public QSIdentifierExpr() { }
    public QSIdentifierExpr(String expr) { this.expr = expr; }
    public String getExpr() { return expr; }
    public void setExpr(String expr) { this.expr = expr; }
    @Override public String toString() { return expr; }
}
