/*
 * Plain holder for an entity id and a rule id, both null until set; it does no checking or
 * encoding itself.
 */
package kd.bos.newdevportal.gpt.model;

/**
 * 要展示的GPT生成规则：规则所在实体id与规则id，编码后作为规则展示页面的参数ruleid
 */
public class GPTShowRule {

    private String entityId;
    private String ruleId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
