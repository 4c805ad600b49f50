// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.botp;

/** A conversion rule formula: its expression and the expression's display text. */
public class CRFormula {
    private String expression;
    private String exprTran;

    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    public String getExprTran() { return exprTran; }
    public void setExprTran(String exprTran) { this.exprTran = exprTran; }
}
