// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import standin.Store;

/** Reads the designs kept in the store (Store.metadata(): id to design). */
public class MetadataDao {
    public static Object readRuntimeMeta(String id, MetaCategory category) { return readMeta(id, category); }

    public static Object readMeta(String id, MetaCategory category) {
        return id == null ? null : Store.get().metadata().get(id);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        for (Object meta : Store.get().metadata().values()) {
            if (meta instanceof EntityMetadata && number != null && number.equals(((EntityMetadata) meta).getKey())) {
                return ((EntityMetadata) meta).getId();
            }
        }
        return null;
    }

    /** The id of the design an extension extends, or the id itself. */
    public static String getMasterId(String id) {
        Object meta = Store.get().metadata().get(id);
        if (meta instanceof EntityMetadata && ((EntityMetadata) meta).getMasterId() != null) return ((EntityMetadata) meta).getMasterId();
        return id;
    }
}
