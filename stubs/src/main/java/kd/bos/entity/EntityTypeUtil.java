// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.CompareTypeDto;

/**
 * The filter columns of an entity type: one per property of its header (fieldName, caption, compareTypes), a
 * base-data property also by its id ("x.id"). The compare types are the store's "bos_comparetype" rows (id, name,
 * fieldcompare); field compares only when asked for.
 */
public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter p) {
        List<CompareTypeDto> types = new ArrayList<>();
        for (DynamicObject r : standin.Store.get().rows("bos_comparetype")) {
            boolean fieldCompare = r.getBoolean("fieldcompare");
            if (!fieldCompare || p.needFieldCompareType) types.add(new CompareTypeDto(r.getString("id"), r.getString("name"), fieldCompare));
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty prop : p.entityType.getProperties()) {
            if (prop instanceof kd.bos.dataentity.metadata.ICollectionProperty) continue;
            String caption = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            columns.add(column(prop.getName(), caption, types));
            if (p.needBasedataIdField && prop instanceof kd.bos.entity.property.IBasedataField) columns.add(column(prop.getName() + ".id", caption + ".id", types));
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption, List<CompareTypeDto> types) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("fieldName", fieldName);
        c.put("caption", caption);
        c.put("compareTypes", types);
        return c;
    }
}
