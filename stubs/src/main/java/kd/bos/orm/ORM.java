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

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, orderBy);
    }

    /** The rows from start, at most limit of them (limit &lt;= 0: all). */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, selectFields, filters, orderBy);
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit <= 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new standin.StoreDataSet(rows.subList(from, to));
    }
}
