// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.rule;

import kd.bos.dataentity.entity.LocaleString;

/** A kind of action a form rule can take: where it applies (service types: 1 form, 2 card, 4 report, 8 list) and when it runs. */
public class FormRuleActionType {
    private String id;
    private LocaleString name;
    private LocaleString desc;
    private String metaType;
    private int serviceTypes;
    private boolean supportItemAdded;
    private boolean supportFieldChanged;
    private boolean supportInitialized;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public LocaleString getDesc() { return desc; }
    public void setDesc(LocaleString desc) { this.desc = desc; }
    public String getMetaType() { return metaType; }
    public void setMetaType(String metaType) { this.metaType = metaType; }
    public int getServiceTypes() { return serviceTypes; }
    public void setServiceTypes(int serviceTypes) { this.serviceTypes = serviceTypes; }
    public boolean isSupportItemAdded() { return supportItemAdded; }
    public void setSupportItemAdded(boolean v) { supportItemAdded = v; }
    public boolean isSupportFieldChanged() { return supportFieldChanged; }
    public void setSupportFieldChanged(boolean v) { supportFieldChanged = v; }
    public boolean isSupportInitialized() { return supportInitialized; }
    public void setSupportInitialized(boolean v) { supportInitialized = v; }
}
