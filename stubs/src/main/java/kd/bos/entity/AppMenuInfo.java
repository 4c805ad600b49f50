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
}
