// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Saves data entities of a type into the store. */
public class BusinessDataWriter {
    public static Object[] save(IDataEntityType type, Object[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) ids[i] = standin.Store.get().save(type.getName(), (DynamicObject) objs[i]).getPkValue();
        return ids;
    }

    public static void update(IDataEntityType type, Object[] objs) { save(type, objs); }

    /** Deletes the data entities of a type with these ids: rows of its table in the database, else of the store. */
    public static void delete(IDataEntityType type, Object[] ids) {
        String table = kd.bos.entity.EntityMetadataCache.PLATFORM_TABLES.get(type.getName());
        for (Object id : ids) {
            if (table != null) kd.bos.db.DB.update(kd.bos.db.DBRoute.meta, "delete from " + table + " where fid = ?", new Object[] {id});
            else standin.Store.get().delete(type.getName(), id);
        }
    }
}
