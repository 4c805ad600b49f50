// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** A model type of forms (DynamicFormModel, BillFormModel, ...): it names which element types its metadata may hold. */
public class DomainModelType {
    private String id;

    public DomainModelType() { }
    public DomainModelType(String id) { this.id = id; }

    /** The model type with its element types: the host's own and the developers' (see DomainModelTypeFactory). */
    public static DomainModelType getDomainModelType(String id) { return getDomainModelType(id, true); }
    public static DomainModelType getDomainModelType(String id, boolean loadFromCache) {
        return kd.bos.metadata.domainmodel.define.DomainModelTypeFactory.getDomainModelType(id, loadFromCache);
    }

    @SimplePropertyAttribute(name = "Id")
    public String getId() { return id; }
    /** The caption; the id when none is set. */
    @SimplePropertyAttribute(name = "Name")
    public LocaleString getName() { return name != null ? name : new LocaleString(id); }

    private LocaleString name;
    private final List<Category> categories = new ArrayList<>();
    public void setId(String id) { this.id = id; }
    public void setName(LocaleString name) { this.name = name; }
    /** The version of the domain model the designers work with. */
    public static String getVersion() { return "1.0"; }
    @CollectionPropertyAttribute(name = "Categories", collectionItemPropertyType = Category.class)
    public List<Category> getCategories() { return categories; }

    /** All element types of all categories, by id. */
    public Map<String, ElementType> getElementTypes() {
        Map<String, ElementType> map = new LinkedHashMap<>();
        for (Category c : categories) for (ElementType e : c.getElementTypes()) map.put(e.getId(), e);
        return map;
    }
    /** The element type of this id, or null. */
    public ElementType getElementType(String id) { return getElementTypes().get(id); }
}
