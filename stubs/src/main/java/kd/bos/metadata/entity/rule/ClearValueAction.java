// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.rule;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Clears fields. */
public class ClearValueAction extends BizRuleAction {
    private String fields;
    @SimplePropertyAttribute(name = "Fields")
    public String getFields() { return fields; }
    public void setFields(String fields) { this.fields = fields; }
}
