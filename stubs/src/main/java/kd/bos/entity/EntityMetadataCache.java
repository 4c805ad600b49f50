// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

/** The runtime types of business objects, built from their designs in the store. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
        Object meta = MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        return meta instanceof EntityMetadata ? ((EntityMetadata) meta).buildDataEntityType() : null;
    }
}
