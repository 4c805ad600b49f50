// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.extensible;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import kd.bos.metadata.AbstractMetadata;

/**
 * Extension locks of metadata elements: the host's rows "bos_extlock" (entityid, elementtype, modeltype,
 * elementid, property, locktype); no row means unlocked.
 */
public class ExtensibleDao {
    public static ExtLockTypeEnum getExtLockType(String entityId, String elementType, String modelType, String elementId, String property) {
        for (DynamicObject row : Store.get().rows("bos_extlock")) {
            if (same(row, "entityid", entityId) && same(row, "elementtype", elementType) && same(row, "elementid", elementId)
                    && same(row, "property", property)) {
                return ExtLockTypeEnum.valueOf(row.getString("locktype"));
            }
        }
        return ExtLockTypeEnum.unlock;
    }

    private static boolean same(DynamicObject row, String key, String value) {
        return row.getString(key) == null || row.getString(key).equals(value);
    }
    /** The lock every element of the type has on the property (no element id), unlocked when none is set. */
    public static ExtLockTypeEnum getCommonExtLockType(String elementType, String modelType, String operationType, String property) {
        for (DynamicObject row : Store.get().rows("bos_extlock")) {
            if (row.getString("entityid") == null && same(row, "elementtype", elementType) && same(row, "modeltype", modelType)
                    && same(row, "optype", operationType) && same(row, "property", property)) {
                return ExtLockTypeEnum.valueOf(row.getString("locktype"));
            }
        }
        return ExtLockTypeEnum.unlock;
    }
    /** The lock of an element of the metadata (by the metadata's id). */
    public static ExtLockTypeEnum getExtLockType(AbstractMetadata meta, String elementType, String modelType, String elementId, String property) {
        return getExtLockType(meta == null ? null : meta.getId(), elementType, modelType, elementId, property);
    }

    public static java.util.Set<String> getBasePropIds(kd.bos.form.IPageCache pageCache, kd.bos.metadata.dao.MetaCategory category,
            String id, String elementId, String propName) {
        return getBasePropIds(pageCache, category, id, elementId, propName, false, null);
    }

    /**
     * The ids of the property's values that the metadata inherits from its base (parent) metadata, which an
     * extension keeps: the property of the base's element (by id; the root element when the id is the base's own),
     * turned into ids by the converter, or the ids of its items. Empty when the metadata extends none.
     */
    public static java.util.Set<String> getBasePropIds(kd.bos.form.IPageCache pageCache, kd.bos.metadata.dao.MetaCategory category,
            String id, String elementId, String propName, boolean entry, java.util.function.Function<Object, java.util.Set<String>> converter) {
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        kd.bos.metadata.AbstractMetadata meta = kd.bos.metadata.dao.MetadataDao.readMeta(id, category);
        String parentId = meta == null ? null : meta.getParentId();
        if (parentId == null || parentId.isEmpty()) return ids;
        kd.bos.metadata.AbstractMetadata base = kd.bos.metadata.dao.MetadataDao.readMeta(parentId, category);
        if (base == null) return ids;
        Object element = parentId.equals(elementId) ? base.getRootItem() : base.getItemById(elementId);
        Object value = property(element, propName);
        if (value == null) return ids;
        if (converter != null) {
            java.util.Set<String> converted = converter.apply(value);
            if (converted != null) ids.addAll(converted);
        } else if (value instanceof java.util.Collection) {
            for (Object item : (java.util.Collection<?>) value) {
                Object itemId = property(item, "Id");
                ids.add(String.valueOf(itemId != null ? itemId : item));
            }
        } else {
            ids.add(String.valueOf(value));
        }
        return ids;
    }

    private static Object property(Object target, String name) {
        if (target == null) return null;
        for (String prefix : new String[] {"get", "is"}) {
            try {
                return target.getClass().getMethod(prefix + name).invoke(target);
            } catch (ReflectiveOperationException e) {
                // next prefix
            }
        }
        return null;
    }
    /** The metadata that an extension extends: the one of the parent id. */
    public static kd.bos.metadata.AbstractMetadata getBaseMetadata(String parentId, kd.bos.metadata.dao.MetaCategory category) {
        return kd.bos.metadata.dao.MetadataDao.readMeta(parentId, category);
    }
    /**
     * The ids of an operation's property values that the entity inherits from its base entity: the property of the
     * base's operation of the id (its items' ids). Empty when the entity extends none.
     */
    public static java.util.Set<String> getBaseOperationPropIds(kd.bos.form.IPageCache pageCache, String entityId, String opId, String propName) {
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        kd.bos.metadata.AbstractMetadata meta = kd.bos.metadata.dao.MetadataDao.readMeta(entityId, kd.bos.metadata.dao.MetaCategory.Entity);
        String parentId = meta == null ? null : meta.getParentId();
        if (parentId == null || parentId.isEmpty()) return ids;
        kd.bos.metadata.AbstractMetadata base = kd.bos.metadata.dao.MetadataDao.readMeta(parentId, kd.bos.metadata.dao.MetaCategory.Entity);
        if (!(base instanceof kd.bos.metadata.entity.EntityMetadata) || ((kd.bos.metadata.entity.EntityMetadata) base).getRootEntity() == null) return ids;
        for (kd.bos.metadata.entity.operation.Operation op : ((kd.bos.metadata.entity.EntityMetadata) base).getRootEntity().getOperations()) {
            if (!java.util.Objects.equals(op.getId(), opId)) continue;
            Object value = property(op, propName);
            if (value instanceof java.util.Collection) {
                for (Object item : (java.util.Collection<?>) value) {
                    Object itemId = property(item, "Id");
                    ids.add(String.valueOf(itemId != null ? itemId : item));
                }
            }
        }
        return ids;
    }
}
