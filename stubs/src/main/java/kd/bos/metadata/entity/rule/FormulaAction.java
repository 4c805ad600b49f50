// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.rule;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Sets a field to a formula's value. */
public class FormulaAction extends BizRuleAction {
    private String expression;
    private String targetField;
    @SimplePropertyAttribute(name = "Expression")
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    @SimplePropertyAttribute(name = "TargetField")
    public String getTargetField() { return targetField; }
    public void setTargetField(String targetField) { this.targetField = targetField; }
}
