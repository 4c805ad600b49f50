// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * An entity's fields as the designer's field trees show them. An entity's metadata is a row of "bos_entitymeta" in
 * the store: id, number, name, and "items", the designer's entity items (maps with "_Type_", "Id", "Key", "Name",
 * "ParentId"); the first item is the entity itself.
 */
public class EntityMetadataUtil {

    /** The entity's list fields: {Id, Name, Items: [fields; entries as {Type: Entity, Items: [...]}]}. */
    public static Map<String, Object> getListFields(String entityId) { return getListFields(entityId, false); }

    /** The same; with the sequence column first when asked. */
    public static Map<String, Object> getListFields(String entityId, boolean isNeedSeq) {
        DynamicObject meta = Store.get().find("bos_entitymeta", entityId);
        if (meta == null) return null;
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject item : meta.getDynamicObjectCollection("items")) items.add(new LinkedHashMap<>(item.getValues()));
        Map<String, Object> fields = getFieldlist(items);
        if (isNeedSeq) {
            Map<String, Object> seq = new LinkedHashMap<>();
            seq.put("Id", "fseq");
            seq.put("Name", "序号");
            seq.put("Type", "ListColumnAp");
            seq.put("SeqType", "Seq");
            ((List<Map<String, Object>>) fields.get("Items")).add(0, seq);
        }
        return fields;
    }

    /** The field tree of the designer's entity items: the first item is the root entity. */
    public static Map<String, Object> getFieldlist(List<Map<String, Object>> items) {
        Map<String, Object> root = node(items.get(0));
        root.put("Items", children(items, (String) items.get(0).get("Id")));
        return root;
    }

    private static List<Map<String, Object>> children(List<Map<String, Object>> items, String parentId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (parentId == null || !parentId.equals(item.get("ParentId"))) continue;
            Map<String, Object> n = node(item);
            String type = String.valueOf(item.get("_Type_"));
            if (type.endsWith("Entity")) {
                n.put("Type", "Entity");
                n.put("Items", children(items, (String) item.get("Id")));
            }
            list.add(n);
        }
        return list;
    }

    /** A field node: Id (the field key), Name, Type (the list column kind), DataType, IsBaseData. */
    private static Map<String, Object> node(Map<String, Object> item) {
        Map<String, Object> n = new LinkedHashMap<>();
        String type = String.valueOf(item.get("_Type_"));
        String dataType = type.endsWith("Field") ? type.substring(0, type.length() - 5) : type;
        n.put("Id", item.get("Key") != null ? item.get("Key") : item.get("Id"));
        n.put("Name", item.get("Name"));
        n.put("Type", "Picture".equals(dataType) ? "PictureListColumnAp"
            : ("Decimal".equals(dataType) || "Amount".equals(dataType) || "Qty".equals(dataType) || "Price".equals(dataType))
                ? "DecimalListColumnAp" : "ListColumnAp");
        n.put("DataType", dataType);
        n.put("IsBaseData", "Basedata".equals(dataType) || "MulBasedata".equals(dataType));
        return n;
    }
}
