// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class ValidationType {
    private String id;
    private LocaleString name;
    private LocaleString desc;
    private String errorLevel;
    private String opWhiteList;
    private String opBlackList;
    private boolean disabled;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public LocaleString getDesc() { return desc; }
    public void setDesc(LocaleString desc) { this.desc = desc; }
    public String getErrorLevel() { return errorLevel; }
    public void setErrorLevel(String errorLevel) { this.errorLevel = errorLevel; }
    public String getOpWhiteList() { return opWhiteList; }
    public void setOpWhiteList(String v) { opWhiteList = v; }
    public String getOpBlackList() { return opBlackList; }
    public void setOpBlackList(String v) { opBlackList = v; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
}
