// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.utils;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        String name = cls.getSimpleName().equals("BizObjExtMeta") ? "bos_bizextmeta" : "bos_" + cls.getSimpleName().toLowerCase();
        EntityType type = new EntityType(name);
        type.setDBTableName(EntityMetadataCache.PLATFORM_TABLES.get(name));
        type.setAlias(type.getDBTableName());
        type.setBeanClass(cls);
        standin.BeanProperty.register(type, cls);
        return type;
    }
}
