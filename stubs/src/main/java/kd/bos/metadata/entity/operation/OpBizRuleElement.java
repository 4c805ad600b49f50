// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

/** A business rule of an operation: its type, key, name, precondition and the type's parameter. */
public class OpBizRuleElement {
    private String id;
    private String ruleType;
    private String key;
    private LocaleString name;
    private String precondition;
    private LocaleString preconditionDesc;
    private String parameter;
    private boolean enable = true;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getRuleType() { return ruleType; }
    public void setRuleType(String ruleType) { this.ruleType = ruleType; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getPrecondition() { return precondition; }
    public void setPrecondition(String precondition) { this.precondition = precondition; }
    public LocaleString getPreconditionDesc() { return preconditionDesc; }
    public void setPreconditionDesc(LocaleString preconditionDesc) { this.preconditionDesc = preconditionDesc; }
    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
}
