// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** An element of a metadata: id, key, name and the id of its parent element. */
public abstract class AbstractElement {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + id + "," + key + ")"; }
    private boolean inherit;
    public boolean isInherit() { return inherit; }
    public void setInherit(boolean inherit) { this.inherit = inherit; }
}
