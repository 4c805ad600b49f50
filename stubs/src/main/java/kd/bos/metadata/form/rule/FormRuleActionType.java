// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.rule;

import kd.bos.dataentity.entity.LocaleString;

import kd.bos.entity.datamodel.RaiseEventType;

/**
 * A kind of form rule action: its id, name, description, metadata class, settings form, the services
 * (bit mask) and meta type it serves, and the model events it supports (bit mask of RaiseEventType).
 */
public class FormRuleActionType {
    private String id;
    private String name;
    private String desc;
    private String metaClass;
    private String formid;
    private String metaType;
    private int serviceTypes;
    private int controlType;
    private int raiseEventType = 255;
    private int supportEvents = 255;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getMetaClass() { return metaClass; }
    public void setMetaClass(String metaClass) { this.metaClass = metaClass; }
    public String getFormid() { return formid; }
    public void setFormid(String formid) { this.formid = formid; }
    public String getMetaType() { return metaType; }
    public void setMetaType(String metaType) { this.metaType = metaType; }
    public int getServiceTypes() { return serviceTypes; }
    public void setServiceTypes(int serviceTypes) { this.serviceTypes = serviceTypes; }
    public int getControlType() { return controlType; }
    public void setControlType(int controlType) { this.controlType = controlType; }
    public int getRaiseEventType() { return raiseEventType; }
    public void setRaiseEventType(int raiseEventType) { this.raiseEventType = raiseEventType; }
    public int getSupportEvents() { return supportEvents; }
    public void setSupportEvents(int supportEvents) { this.supportEvents = supportEvents; }

    private boolean supports(RaiseEventType t) { return (supportEvents & t.getValue()) != 0; }
    public boolean isSupportFieldChanged() { return supports(RaiseEventType.FieldChanged); }
    public boolean isSupportInitialized() { return supports(RaiseEventType.Initialized); }
    public boolean isSupportItemAdded() { return supports(RaiseEventType.ItemAdded); }
    public boolean isSupportItemRemoved() { return supports(RaiseEventType.ItemRemoved); }
    public boolean isSupportItemReset() { return supports(RaiseEventType.ItemReset); }
    public boolean isSupportReset() { return supports(RaiseEventType.Reset); }
    public boolean isSupportSelectRowChanged() { return supports(RaiseEventType.SelectRowChanged); }

    private java.util.List<String> checked;
    /** The model events checked for this kind in the rule designer. */
    public java.util.List<String> getChecked() { return checked; }
    public void setChecked(java.util.List<String> checked) { this.checked = checked; }
}
