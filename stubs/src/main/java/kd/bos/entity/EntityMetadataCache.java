// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * Entity types by number: the platform's own entities kept in tables (standin: PLATFORM_TABLES), else the entity
 * designed in the store's metadata (its fields become properties), else a type with the name only.
 */
public class EntityMetadataCache {
    /** Platform entities whose rows live in the stand-in's database. */
    public static final Map<String, String> PLATFORM_TABLES = Map.of("bos_bizextmeta", "t_meta_bizobj_ext");

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = new MainEntityType(number);
        type.setDBTableName(PLATFORM_TABLES.get(number));
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
        EntityMetadata meta = id == null ? null : (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        if (meta != null) {
            for (EntityItem<?> item : meta.getItems()) {
                if (item instanceof Field && item.getKey() != null) type.registerSimpleProperty(new DynamicProperty(item.getKey(), Object.class));
            }
        }
        return type;
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        String number = MetadataDao.getNumberById(id);
        return getDataEntityType(number == null ? id : number);
    }
}
