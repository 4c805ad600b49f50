// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Designer metadata in the stand-in store: forms are rows of bos_formmeta (id, number, name,
 * modeltype, type); a form's layout object, when the program saved one, is kept under kind "formmeta".
 */
public class MetadataDao {
    /** The id of the form with the number; "" when none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        for (DynamicObject row : standin.Store.get().rows("bos_formmeta")) {
            if (number.equals(row.getString("number"))) return String.valueOf(row.getPkValue());
        }
        return "";
    }

    /** The layout metadata of the form with the id; null when none. */
    public static Object readMeta(String id, MetaCategory category) {
        return standin.Store.get().findObject("formmeta", id);
    }
}
