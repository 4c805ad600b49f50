// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** The runtime types of business objects, built from their designs in the store. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        if (PLATFORM_TABLES.containsKey(number)) {
            MainEntityType type = new MainEntityType(number);
            type.setDBTableName(PLATFORM_TABLES.get(number));
            if (HOST_DATA.contains(number)) standin.Rows.tableFields(type);
            return type;
        }
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
        Object meta = MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        if (meta instanceof EntityMetadata) return ((EntityMetadata) meta).buildDataEntityType();
        // a host entity without a design here whose rows the store holds: a plain type of that name
        return number != null && (standin.Store.get().entities().containsKey(number) || !standin.Store.get().rows(number).isEmpty()) ? new MainEntityType(number) : null;
    }
    /** Platform entities whose rows live in the stand-in's database. */
    public static final Map<String, String> PLATFORM_TABLES = Map.of("bos_bizextmeta", "t_meta_bizobj_ext",
            "bos_runtimeentitymeta", "t_meta_entity", "bos_runtimeformmeta", "t_meta_form", "bos_designappmetal", "t_meta_bizapp_l",
            "bos_designentitymeta", "t_meta_entitydesign", "perm_permitem", "t_perm_permitem",
            "bos_devp_tablediction", "t_meta_tablediction", "bos_devp_tabledict", "t_meta_tabledict");
    /** Host data kept in the database (their rows read from the table and its _l table, their fields its columns): e.g. the permission items a package carries as pre-insert SQL. */
    public static final java.util.Set<String> HOST_DATA = java.util.Set.of("perm_permitem", "bos_devp_tablediction", "bos_devp_tabledict");
    /** A reference of host data kept in the database, by its table: the id column's field, the reference property, the entity referred to. */
    public static final Map<String, String[]> HOST_REFERENCES = Map.of("t_meta_tablediction", new String[]{"mainentityid", "entity", "bos_entitymeta"},
            "t_meta_tableref", new String[]{"mainentityid", "mainentity", "bos_entitymeta"});
    /** The entry of host data kept in the database: the entry property and its table (its rows' fid the row's id). */
    public static final Map<String, String[]> HOST_ENTRIES = Map.of("bos_devp_tabledict", new String[]{"entryentity", "t_meta_tableref"});
    public static MainEntityType getDataEntityTypeById(String id) {
        String number = MetadataDao.getNumberById(id);
        return getDataEntityType(number == null ? id : number);
    }
    /** The type of an entity with only the given properties. */
    public static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getSubDataEntityType(String number, java.util.Collection<String> props) { MainEntityType full = getDataEntityType(number); kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType sub = new MainEntityType(number); for (String p : props) sub.registerSimpleProperty(new DynamicProperty(p, full == null || full.getProperty(p) == null ? Object.class : full.getProperty(p).getPropertyType())); return sub; }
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
    /** The operations of a business object: the host's rows "bos_entityoperation" (entitynumber, key, type, name as a map of languages). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        List<Map<String, Object>> ops = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : standin.Store.get().rows("bos_entityoperation")) {
            if (!java.util.Objects.equals(entityNumber, row.getString("entitynumber"))) continue;
            Map<String, Object> op = new java.util.LinkedHashMap<>(row.getValues());
            if (op.get("name") instanceof kd.bos.dataentity.entity.DynamicObject) op.put("name", ((kd.bos.dataentity.entity.DynamicObject) op.get("name")).getValues());
            ops.add(op);
        }
        return ops;
    }
    /** The type of a system entity given by its file: named by the file's name. */
    public static MainEntityType getDataEntityType(java.net.URL entityFile) {
        String path = entityFile == null ? "" : entityFile.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.xml$", "");
        return new MainEntityType(name);
    }
}
