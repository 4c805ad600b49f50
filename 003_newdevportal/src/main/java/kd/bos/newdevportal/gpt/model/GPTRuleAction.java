/*
 * Plain holder that pairs a BizRuleAction with the id of the entity it applies to and a flag
 * marking it as a form-level action.
 */
package kd.bos.newdevportal.gpt.model;

import kd.bos.metadata.entity.rule.BizRuleAction;

public class GPTRuleAction {

    private String entityId;
    /**
     * Defaults to false, so the action is treated as non-form-level unless setFormAction(true) is
     * called.
     */
    private boolean isFormAction = false;
    private BizRuleAction bizRuleAction;

    public boolean isFormAction() {
        return isFormAction;
    }

    public void setFormAction(boolean formAction) {
        isFormAction = formAction;
    }

    public BizRuleAction getBizRuleAction() {
        return bizRuleAction;
    }

    public void setBizRuleAction(BizRuleAction bizRuleAction) {
        this.bizRuleAction = bizRuleAction;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
