// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A menu of a published app as the runtime holds it. */
public class AppMenuInfo {
    private String id;
    private String parentId;
    private LocaleString name;
    private String formId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    private String paramType;
    private String params;
    private String openType;
    private String permission;
    public void setName(String name) { this.name = new LocaleString(name); }
    public String getParamType() { return paramType; }
    public void setParamType(String paramType) { this.paramType = paramType; }
    public String getParams() { return params; }
    public void setParams(String params) { this.params = params; }
    public String getOpenType() { return openType; }
    public void setOpenType(String openType) { this.openType = openType; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
}
