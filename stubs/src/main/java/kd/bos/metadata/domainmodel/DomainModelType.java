// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** A model type (bill, base data, dynamic form ...): its categories of element types. */
public class DomainModelType {
    private final String id;
    private LocaleString name;
    private final List<Category> categories = new ArrayList<>();

    public DomainModelType(String id) { this.id = id; }

    public static DomainModelType getDomainModelType(String id) { return new DomainModelType(id); }
    public static DomainModelType getDomainModelType(String id, boolean loadFromCache) { return new DomainModelType(id); }

    public String getId() { return id; }
    public String getName() { return id; }

    @SimplePropertyAttribute(name = "Id")
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    @SimplePropertyAttribute(name = "Name")
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    @CollectionPropertyAttribute(name = "Categories", collectionItemPropertyType = Category.class)
    public List<Category> getCategories() { return categories; }

    /** All element types of all categories, by id. */
    public Map<String, ElementType> getElementTypes() {
        Map<String, ElementType> map = new LinkedHashMap<>();
        for (Category c : categories) for (ElementType e : c.getElementTypes()) map.put(e.getId(), e);
        return map;
    }

    public static DomainModelType getDomainModelType(String id, boolean fromCache) {
        return kd.bos.metadata.domainmodel.define.DomainModelTypeFactory.getDomainModelType(id, fromCache);
    }
}
