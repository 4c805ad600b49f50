// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.rule;

/** The fill-quantity action of a form rule: its expression is a JSON list of quantity field pairs. */
public class FillQtyAction {
    private String expression;

    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
}
