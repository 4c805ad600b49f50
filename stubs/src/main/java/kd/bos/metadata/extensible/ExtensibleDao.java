// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.extensible;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * Extension locks of metadata elements: the host's rows "bos_extlock" (entityid, elementtype, modeltype,
 * elementid, property, locktype); no row means unlocked.
 */
public class ExtensibleDao {
    public static ExtLockTypeEnum getExtLockType(String entityId, String elementType, String modelType, String elementId, String property) {
        for (DynamicObject row : Store.get().rows("bos_extlock")) {
            if (same(row, "entityid", entityId) && same(row, "elementtype", elementType) && same(row, "elementid", elementId)
                    && same(row, "property", property)) {
                return ExtLockTypeEnum.valueOf(row.getString("locktype"));
            }
        }
        return ExtLockTypeEnum.unlock;
    }

    private static boolean same(DynamicObject row, String key, String value) {
        return row.getString(key) == null || row.getString(key).equals(value);
    }
    public static ExtLockTypeEnum getExtLockType(AbstractMetadata meta, String elementType, String modelType, String elementId, String property) {
        return getExtLockType(meta == null ? null : meta.getId(), elementType, modelType, elementId, property);
    }
}
