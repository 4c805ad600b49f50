// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
        Object meta = MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        return meta instanceof EntityMetadata ? ((EntityMetadata) meta).buildDataEntityType() : null;
    }

    /** The type of the entity reduced to the given properties (reads of the store use its name). */
    public static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getSubDataEntityType(String number, java.util.Collection<String> properties) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(number);
        for (String p : properties) type.registerSimpleProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(p, Object.class));
        return type;
    }

    /** The runtime type of the entity with the id. */
    public static MainEntityType getDataEntityTypeById(String id) {
        Object meta = MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        return meta instanceof EntityMetadata ? ((EntityMetadata) meta).buildDataEntityType() : null;
    }
}
