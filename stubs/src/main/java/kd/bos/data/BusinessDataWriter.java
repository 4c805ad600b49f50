// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Saves data entities of a type into the store. */
public class BusinessDataWriter {
    public static Object[] save(IDataEntityType type, Object[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) ids[i] = standin.Store.get().save(entityOf(type), (DynamicObject) objs[i]).getPkValue();
        return ids;
    }

    public static void update(IDataEntityType type, Object[] objs) { save(type, objs); }

    /** Deletes the data entities of a type with these ids: rows of its table in the database, else of the store. */
    public static void delete(IDataEntityType type, Object[] ids) {
        String table = kd.bos.entity.EntityMetadataCache.PLATFORM_TABLES.get(type.getName());
        for (Object id : ids) {
            if (table != null) kd.bos.db.DB.update(kd.bos.db.DBRoute.meta, "delete from " + table + " where fid = ?", new Object[] {id});
            else standin.Store.get().delete(entityOf(type), id);
        }
    }

    /**
     * The store entity of a type's rows: its name; base data that is no design here but points at a table (a form's model
     * pointed at a group table) has the rows of that table, as the host writes the type's table.
     */
    private static String entityOf(IDataEntityType type) {
        String table = type instanceof kd.bos.entity.BasedataEntityType ? ((kd.bos.entity.BasedataEntityType) type).getAlias() : null;
        return table != null && kd.bos.metadata.dao.MetadataDao.getIdByNumber(type.getName(), kd.bos.metadata.dao.MetaCategory.Entity) == null ? table : type.getName();
    }
}
