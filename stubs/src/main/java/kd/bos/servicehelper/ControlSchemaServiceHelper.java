// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** Control schemas: rows of bos_controlschema. */
public class ControlSchemaServiceHelper {
    /** The insert statements of a schema, one per line; empty when there is no such schema. */
    public static String getInsertSql(String schemaId) {
        DynamicObject row = Store.get().find("bos_controlschema", schemaId);
        return row == null ? "" : String.join(System.lineSeparator(), standin.Exports.insertLines("t_bas_controlschema", row));
    }
}
