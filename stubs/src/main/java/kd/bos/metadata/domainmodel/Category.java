// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** A group of element types of a model type. */
public class Category {
    private String id;
    private LocaleString name;
    private boolean visible = true;
    private final List<ElementType> elementTypes = new ArrayList<>();

    @SimplePropertyAttribute(name = "Id")
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    @SimplePropertyAttribute(name = "Name")
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    @SimplePropertyAttribute(name = "Visible")
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    @CollectionPropertyAttribute(name = "ElementTypes", collectionItemPropertyType = ElementType.class)
    public List<ElementType> getElementTypes() { return elementTypes; }
}
