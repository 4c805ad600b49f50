// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

/** Entities' runtime metadata, read from the store. */
public class EntityMetadataCache {
    /** The permission item ids of an entity: the bos_entitymeta row's "permitems" (comma separated). */
    public static List<String> getPermissionItems(String entityNumber) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : Store.get().rows("bos_entitymeta")) {
            if (entityNumber.equals(row.getString("number")) && row.getString("permitems") != null) {
                for (String id : row.getString("permitems").split(",")) if (!id.isBlank()) ids.add(id.trim());
            }
        }
        return ids;
    }
    public static MainEntityType getDataEntityType(String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
        Object meta = MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        return meta instanceof EntityMetadata ? ((EntityMetadata) meta).buildDataEntityType() : null;
    }
}
