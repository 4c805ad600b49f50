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
}
