// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;
import java.lang.reflect.Method;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

/** Reads a business object's row from the store. */
public class BusinessDataReader {
    public static DynamicObject loadHead(Object pk, DynamicObjectType type) {
        return type == null ? null : Store.get().find(type.getName(), pk);
    }
    /**
     * The loadRef flag is ignored here, so referenced base data is never filled in, unlike the
     * platform's reader, which loads referenced objects when the flag is true; a table row is read
     * by plain SQL and its column names lose a leading "f" to match property names.
     */
    @SuppressWarnings("unchecked")
    public static <T> T read(Object pk, IDataEntityType type, boolean loadRef) {
        String table = type instanceof EntityType ? ((EntityType) type).getDBTableName() : null;
        Class<?> design = type instanceof EntityType ? ((EntityType) type).getBeanClass() : null;
        if (table == null && design == kd.bos.metadata.devportal.DesignAppMeta.class) return (T) appDesign(pk);
        if (table == null) return (T) Store.get().find(type.getName(), pk);
        Map<String, Object> row = DB.query(DBRoute.meta, "select * from " + table + " where fid = ?", new Object[] {pk}, rs -> {
            if (!rs.next()) return null;
            Map<String, Object> values = new LinkedHashMap<>();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String col = md.getColumnLabel(i).toLowerCase();
                Object v = rs.getObject(i);
                if (v instanceof java.sql.Clob) v = ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
                values.put(col.startsWith("f") ? col.substring(1) : col, v);
            }
            return values;
        });
        if (row == null) return null;
        Class<?> bean = ((EntityType) type).getBeanClass();
        if (bean == null) {
            DynamicObject obj = new DynamicObject((DynamicObjectType) type);
            row.forEach(obj::set);
            return (T) obj;
        }
        try {
            Object o = bean.getDeclaredConstructor().newInstance();
            for (Method m : bean.getMethods()) {
                if (!m.getName().startsWith("set") || m.getParameterCount() != 1) continue;
                String prop = m.getName().substring(3).toLowerCase();
                if (prop.endsWith("id") && !row.containsKey(prop) && row.containsKey(prop.substring(0, prop.length() - 2))) prop = prop.substring(0, prop.length() - 2);
                if (!row.containsKey(prop) || (row.get(prop) == null && m.getParameterTypes()[0].isPrimitive())) continue;
                m.invoke(o, com.alibaba.fastjson.util.TypeUtils.cast(row.get(prop), m.getParameterTypes()[0], com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance()));
            }
            return (T) o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) { return (DynamicObject) read(pk, type, false); }
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return standin.Rows.load(entity, filters);
    }
    /**
     * selectProperties is ignored, so whole rows come back, whereas the platform loads only the
     * listed properties.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return standin.Rows.load(entity, filters);
    }
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = standin.Store.get().find(type.getName(), pk);
            if (row != null) map.put(pk, row);
        }
        return map;
    }
    /** A stored object by its primary key, of the type's store entity; null when none. */
    public static Object read(Object pk, kd.bos.dataentity.metadata.IDataEntityType type, Boolean loadReferenceData) {
        // a platform entity kept in the database is read from its table, as the other form does
        if (type instanceof EntityType && ((EntityType) type).getDBTableName() != null) return read(pk, type, Boolean.TRUE.equals(loadReferenceData));
        return standin.Store.get().findObject(type.getName(), pk);
    }

    /** An app's design as stored: its row of bos_devportal_bizapp (its metadata file "data" as the design XML). */
    private static kd.bos.metadata.devportal.DesignAppMeta appDesign(Object pk) {
        DynamicObject app = Store.get().find("bos_devportal_bizapp", pk);
        if (app == null) return null;
        kd.bos.metadata.devportal.DesignAppMeta meta = new kd.bos.metadata.devportal.DesignAppMeta();
        meta.setId(app.getString("id"));
        meta.setNumber(app.getString("number"));
        meta.setIsv(app.getString("isv"));
        meta.setDevType(app.getString("type"));
        meta.setMasterId(app.getString("masterid"));
        meta.setParentId(app.getString("parentid"));
        meta.setDataXml(app.getString("data"));
        meta.setVersion(app.get("version") == null ? 0 : Long.parseLong(app.getString("version")));
        return meta;
    }
}
