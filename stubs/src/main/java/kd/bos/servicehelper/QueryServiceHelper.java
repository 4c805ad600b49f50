// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

/** Flat queries on the store's rows: the selected fields, references as ids. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Query.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Query.query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.rows(entity, filters, null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().find(entity, pk) != null;
    }
}
