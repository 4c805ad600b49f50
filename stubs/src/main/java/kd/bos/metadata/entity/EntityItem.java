// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

/** An element of a business object's design: entity, entry or field. */
public class EntityItem<T> extends AbstractElement {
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
    private int index;
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }

    private boolean inherit;
    public boolean isInherit() { return inherit; }
    public void setInherit(boolean inherit) { this.inherit = inherit; }
    /** The item's runtime property: a field's, in its column; none for other items. */
    protected kd.bos.dataentity.metadata.dynamicobject.DynamicProperty createDynamicProperty() {
        if (!(this instanceof kd.bos.metadata.entity.commonfield.Field)) return null;
        kd.bos.metadata.entity.commonfield.Field<?> f = (kd.bos.metadata.entity.commonfield.Field<?>) this;
        return new kd.bos.entity.property.FieldProp(getKey(), Object.class, f.getFieldName(), kd.bos.entity.property.FieldProp.compareGroupOf(getClass().getSimpleName()));
    }
}
