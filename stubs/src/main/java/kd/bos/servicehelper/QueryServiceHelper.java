// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Rows;
import standin.Store;
import standin.StoreDataSet;

/** Queries the store: flat rows of the selected fields (a reference gives its id). */
public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) { return !Rows.select(entity, filters, null, 1).isEmpty(); }
    public static boolean exists(String entity, Object pk) { return Store.get().find(entity, pk) != null; }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) { return query(entity, fields, filters, null, 0); }
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) { return query(entity, fields, filters, orderBy, 0); }
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject row : Rows.select(entity, filters, orderBy, top)) out.add(Rows.flat(entity, row, fields));
        return out;
    }
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new StoreDataSet(query(entity, fields, filters, orderBy));
    }
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return new StoreDataSet(query(entity, fields, filters, orderBy, top));
    }
}
