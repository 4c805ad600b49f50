// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel.define;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;

/**
 * The host's model types: the system ones from the resource /DomainModelType.xml (a
 * &lt;DomainModelTypes&gt; of &lt;DomainModelType&gt;), and with them the element types that developers
 * defined (the enabled rows of bos_devp_element in the store: their xml_tag is the element's XML, their
 * category the category id, applynumber the model types they apply to, or modeltype for an extension).
 */
public class DomainModelTypeFactory {

    public static DomainModelType getDomainModelTypeSys(String id, boolean fromCache) {
        String xml = standin.Resources.read("/DomainModelType.xml");
        int start = xml.indexOf("<DomainModelType><Id>" + id + "</Id>");
        if (start < 0) {
            DomainModelType empty = new DomainModelType();
            empty.setId(id);
            return empty;
        }
        String one = xml.substring(start, xml.indexOf("</DomainModelType>", start) + "</DomainModelType>".length());
        return (DomainModelType) new DcxmlSerializer(new ListDcxmlBinder(false, types())).deserializeFromString(one, new DomainModelType());
    }

    public static DomainModelType getDomainModelType(String id, boolean fromCache) {
        DomainModelType type = getDomainModelTypeSys(id, false);
        for (DynamicObject row : standin.Store.get().rows("bos_devp_element")) {
            if (!row.getBoolean("enable") || row.getString("xml_tag") == null) continue;
            String apply = "," + (row.getString("applynumber") == null ? "" : row.getString("applynumber")) + ",";
            if (!id.equals(row.getString("modeltype")) && !apply.contains("," + id + ",")) continue;
            ElementType element = (ElementType) new DcxmlSerializer(new ListDcxmlBinder(false, types())).deserializeFromString(row.getString("xml_tag"), new ElementType());
            Category category = null;
            for (Category c : type.getCategories()) if (c.getId().equals(row.getString("category"))) category = c;
            if (category == null) {
                category = new Category();
                if (row.getString("categoryxml") != null) new DcxmlSerializer(new ListDcxmlBinder(false, types())).deserializeFromString(row.getString("categoryxml"), category);
                category.setId(row.getString("category"));
                type.getCategories().add(category);
            }
            category.getElementTypes().removeIf(e -> e.getId().equals(element.getId()));
            category.getElementTypes().add(element);
        }
        return type;
    }

    /** Nothing is cached: each call reads the store's elements again. */
    public static void removeCache(String id) { }

    private static List<IDataEntityType> types() {
        List<IDataEntityType> list = new ArrayList<>();
        list.add(OrmUtils.getDataEntityType(DomainModelType.class));
        list.add(OrmUtils.getDataEntityType(Category.class));
        list.add(OrmUtils.getDataEntityType(ElementType.class));
        list.add(OrmUtils.getDataEntityType(kd.bos.metadata.domainmodel.Property.class));
        return list;
    }
}
