// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

import kd.bos.metadata.AbstractElement;

/** The appearance of a control in a form's layout. */
public class ControlAp<T> extends AbstractElement {
    private boolean hidden;
    private String fieldName;

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private boolean invisible;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
}
