// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** A property of an element type: its name, caption, description and the editor that edits it. */
public class Property {
    private String propertyName;
    private LocaleString name;
    private LocaleString description;
    private Map<String, Object> editor;
    private Boolean hide;

    @SimplePropertyAttribute(name = "PropertyName")
    public String getPropertyName() { return propertyName; }
    public void setPropertyName(String propertyName) { this.propertyName = propertyName; }
    @SimplePropertyAttribute(name = "Name")
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    @SimplePropertyAttribute(name = "Description")
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    @SimplePropertyAttribute(name = "Editor")
    public Map<String, Object> getEditor() { return editor; }
    public void setEditor(Map<String, Object> editor) { this.editor = editor; }
    @SimplePropertyAttribute(name = "Hide")
    public Boolean getHide() { return hide; }
    public void setHide(Boolean hide) { this.hide = hide; }
    private boolean readOnly;
    private String groupId;
    private int groupSubSeq;
    /** Whether the property is shown only (edited by nobody). */
    @SimplePropertyAttribute(name = "ReadOnly")
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    /** The property group on the property page ("13" base, "14" advanced, ...) and the order in it. */
    @SimplePropertyAttribute(name = "GroupId")
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    @SimplePropertyAttribute(name = "GroupSubSeq")
    public int getGroupSubSeq() { return groupSubSeq; }
    public void setGroupSubSeq(int groupSubSeq) { this.groupSubSeq = groupSubSeq; }
}
