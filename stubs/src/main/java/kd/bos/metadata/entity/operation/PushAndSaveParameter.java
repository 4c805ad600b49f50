// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Push (and save): the target bill and the conversion rule. */
public class PushAndSaveParameter extends OperationParameter {
    private String targetBill;
    @SimplePropertyAttribute(name = "TargetBill")
    public String getTargetBill() { return targetBill; }
    public void setTargetBill(String v) { this.targetBill = v; }
    private String ruleId;
    @SimplePropertyAttribute(name = "RuleId")
    public String getRuleId() { return ruleId; }
    public void setRuleId(String v) { this.ruleId = v; }
}
