// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.extensible;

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
    /** The lock every element of the type has on the property (no element id), unlocked when none is set. */
    public static ExtLockTypeEnum getCommonExtLockType(String elementType, String modelType, String operationType, String property) {
        for (DynamicObject row : Store.get().rows("bos_extlock")) {
            if (row.getString("entityid") == null && same(row, "elementtype", elementType) && same(row, "modeltype", modelType)
                    && same(row, "optype", operationType) && same(row, "property", property)) {
                return ExtLockTypeEnum.valueOf(row.getString("locktype"));
            }
        }
        return ExtLockTypeEnum.unlock;
    }
}
