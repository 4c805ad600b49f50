// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;

/** Queries the store's rows as the host's ORM does. */
public class ORM {
    public static ORM create() { return new ORM(); }
    public DynamicObjectCollection query(String entity, QFilter[] filters) { return QueryServiceHelper.query(entity, "*", filters); }
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) { return QueryServiceHelper.query(entity, fields, filters, orderBy); }

    public DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entity, selectFields, filters);
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, selectFields, filters);
    }
}
