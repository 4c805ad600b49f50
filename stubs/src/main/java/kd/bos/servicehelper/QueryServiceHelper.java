// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Queries on the stand-in store. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return standin.Rows.query(entity, selectFields, filters);
    }
    public static boolean exists(String entity, QFilter[] filters) {
        return !standin.Rows.load(entity, filters).isEmpty();
    }
}
