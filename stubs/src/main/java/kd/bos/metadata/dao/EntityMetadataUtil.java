// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.lang.reflect.Method;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * An entity's fields as the designer's field trees show them, from its designed entity metadata (MetadataDao): the
 * designer's entity items (maps with "_Type_", "Id", "Key", "Name", "ParentId"); the first item is the entity itself.
 */
public class EntityMetadataUtil {

    /** The entity's list fields: {Id, Name, Items: [fields; entries as {Type: Entity, Items: [...]}]}. */
    public static Map<String, Object> getListFields(String entityId) { return getListFields(entityId, false); }

    /** The same; with the sequence column first when asked. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getListFields(String entityId, boolean isNeedSeq) {
        Map<String, Object> design = MetadataDao.loadDesignerMetadata(entityId);
        Map<String, Object> entityMeta = design == null ? null : (Map<String, Object>) design.get("entitymeta");
        if (entityMeta == null || entityMeta.get("Items") == null) return null;
        List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get("Items");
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
        Object name = item.get("Name");
        // a name serialized as a locale value gives its text
        n.put("Name", name instanceof Map ? kd.bos.dataentity.entity.LocaleString.fromMap((Map<String, String>) name).toString() : name);
        n.put("Type", "Picture".equals(dataType) ? "PictureListColumnAp"
            : ("Decimal".equals(dataType) || "Amount".equals(dataType) || "Qty".equals(dataType) || "Price".equals(dataType))
                ? "DecimalListColumnAp" : "ListColumnAp");
        n.put("DataType", dataType);
        n.put("IsBaseData", "Basedata".equals(dataType) || "MulBasedata".equals(dataType));
        return n;
    }
    private static final String[] PACKAGES = {"kd.bos.metadata.entity.", "kd.bos.metadata.entity.commonfield.",
        "kd.bos.metadata.entity.businessfield."};

    public static EntityMetadata getEntityMetadata(List<Map<String, Object>> items) {
        EntityMetadata meta = new EntityMetadata();
        if (items == null) return meta;
        for (Map<String, Object> map : items) {
            EntityItem<?> item = newItem(String.valueOf(map.get("_Type_")));
            if (item == null) continue;
            fill(item, map);
            meta.addItem(item);
        }
        return meta;
    }

    private static EntityItem<?> newItem(String type) {
        for (String pkg : PACKAGES) {
            try {
                Object o = Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                if (o instanceof EntityItem) return (EntityItem<?>) o;
            } catch (ReflectiveOperationException e) {
                // next package
            }
        }
        return null;
    }

    /** Sets each map value through the setter of the same name (case ignored). */
    @SuppressWarnings("unchecked")
    public static void fill(Object target, Map<String, Object> map) {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().startsWith("set") || m.getParameterCount() != 1) continue;
            String prop = m.getName().substring(3);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (!e.getKey().equalsIgnoreCase(prop) || e.getValue() == null) continue;
                Object v = e.getValue();
                Class<?> t = m.getParameterTypes()[0];
                try {
                    if (t == LocaleString.class) {
                        v = v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(v.toString());
                    } else if (t == String.class) {
                        v = v.toString();
                    } else if (v instanceof List && t == List.class) {
                        java.lang.reflect.Type g = m.getGenericParameterTypes()[0];
                        java.lang.reflect.Type arg = g instanceof java.lang.reflect.ParameterizedType ? ((java.lang.reflect.ParameterizedType) g).getActualTypeArguments()[0] : Object.class;
                        if (arg instanceof Class && !Map.class.isAssignableFrom((Class<?>) arg) && ((Class<?>) arg).getName().startsWith("kd.")
                                && !kd.bos.metadata.AbstractElement.class.isAssignableFrom((Class<?>) arg)) {
                            List<Object> beans = new java.util.ArrayList<>();
                            for (Object o : (List<?>) v) {
                                Object bean = ((Class<?>) arg).getDeclaredConstructor().newInstance();
                                if (o instanceof Map) fill(bean, (Map<String, Object>) o);
                                beans.add(bean);
                            }
                            v = beans;
                        } else {
                            v = JSON.parseObject(JSON.toJSONString(v), g);
                        }
                    } else if (v instanceof Map && t.getName().startsWith("kd.") && !Map.class.isAssignableFrom(t) && !t.isInterface()) {
                        // a nested object of the design (e.g. SummaryToField): its properties by name, case ignored
                        Object bean = t.getDeclaredConstructor().newInstance();
                        fill(bean, (Map<String, Object>) v);
                        v = bean;
                    } else {
                        v = TypeUtils.cast(v, t, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
                    }
                    m.invoke(target, v);
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    // a value of another shape is left unset
                }
            }
        }
    }
    /** The field tree a list designer shows for the entity items. */
    public static Map<String, Object> getlistFieldTree(List<Map<String, Object>> items) { return getFieldlist(items); }
    public static Map<String, Object> getMoblistFieldTree(List<Map<String, Object>> items) { return getFieldlist(items); }
    /** The entity item of one element's map (its "_Type_" names the class), or null. */
    public static EntityItem<?> getEntityItem(Map<String, Object> map) {
        if (map == null) return null;
        EntityItem<?> item = newItem(String.valueOf(map.get("_Type_")));
        if (item != null) fill(item, map);
        return item;
    }
    /** The list field tree of an entity's design (entries down to the given depth; the flags are the host's options). */
    public static Map<String, Object> getlistFieldTree(EntityMetadata meta, int level, boolean withEntry, boolean withSubEntry) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (EntityItem<?> item : meta.getItems()) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("_Type_", item.getClass().getSimpleName());
            map.put("Id", item.getId());
            map.put("Key", item.getKey());
            map.put("Name", item.getName() == null ? null : item.getName().toString());
            map.put("ParentId", item.getParentId());
            items.add(map);
        }
        return items.isEmpty() ? new LinkedHashMap<>() : getFieldlist(items);
    }

    /** The host's own list elements (the store's rows "bos_listelement": id, name, type) as list tree nodes. */
    public static List<Map<String, Object>> getSystemListElements(kd.bos.lang.Lang lang) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : standin.Store.get().rows("bos_listelement")) {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("Id", row.getString("id"));
            n.put("Name", row.getString("name"));
            n.put("Type", row.getString("type"));
            nodes.add(n);
        }
        return nodes;
    }
    /** The field tree of a bill's designer items (the same as its field list). */
    public static Map<String, Object> getBillFieldTree(List<Map<String, Object>> items) { return getFieldlist(items); }
    /** The designed entity's header fields as filter columns a field compare may name: fieldName, caption. */
    public List<Map<String, Object>> getFilterColumns(EntityMetadata meta) {
        List<Map<String, Object>> columns = new java.util.ArrayList<>();
        for (kd.bos.entity.filter.FilterField f : getFilterFields(meta)) {
            Map<String, Object> c = new java.util.LinkedHashMap<>();
            c.put("fieldName", f.getFieldProp().getName());
            c.put("caption", f.getCaption().toString());
            columns.add(c);
        }
        return columns;
    }
    /** The designed entity's header fields, as filter fields of its data entity type. */
    public List<kd.bos.entity.filter.FilterField> getFilterFields(EntityMetadata meta) {
        List<kd.bos.entity.filter.FilterField> fields = new java.util.ArrayList<>();
        kd.bos.entity.MainEntityType type = meta.buildDataEntityType();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.ICollectionProperty) continue;
            kd.bos.entity.filter.FilterField f = kd.bos.entity.filter.FilterField.create(type, p.getName());
            if (f != null) fields.add(f);
        }
        return fields;
    }
}
