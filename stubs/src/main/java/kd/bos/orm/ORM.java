// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Queries on the stand-in store. */
public class ORM {
    public static ORM create() { return new ORM(); }

    public DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entity, selectFields, filters);
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, selectFields, filters);
    }

    /** The store's rows of the entity that meet the filters, as a data set of the selected fields. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, selectFields, filters, null, 0, -1);
    }

    /** A page (start, limit; limit -1: all) of the rows, ordered. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>(QueryServiceHelper.query(entity, selectFields, filters, orderBy));
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new standin.StoreDataSet(rows.subList(from, to));
    }

    /** The rows as above, without repeats. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top, kd.bos.orm.query.WithDistinctable distinct) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, 0, top).distinct();
    }
}
