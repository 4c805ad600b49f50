// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.rule;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Fills a field from a property of a referenced base data object. */
public class TakeBasePropertyAction extends BizRuleAction {
    private String baseDataField;
    private String property;
    private String targetField;
    @SimplePropertyAttribute(name = "BaseDataField")
    public String getBaseDataField() { return baseDataField; }
    public void setBaseDataField(String v) { baseDataField = v; }
    @SimplePropertyAttribute(name = "Property")
    public String getProperty() { return property; }
    public void setProperty(String v) { property = v; }
    @SimplePropertyAttribute(name = "TargetField")
    public String getTargetField() { return targetField; }
    public void setTargetField(String v) { targetField = v; }
}
