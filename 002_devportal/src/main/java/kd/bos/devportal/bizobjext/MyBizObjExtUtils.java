/*
 * Loads business object extension metadata through the cached data service, newest modification
 * first, always excluding one fixed bizcloud and one fixed id; the published variant also filters
 * on status.
 */
package kd.bos.devportal.bizobjext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MyBizObjExtUtils {

    private static final String BOS_BIZEXTMETA = "bos_bizextmeta";

    public static Map<Object, DynamicObject> loadBizObjList(List<QFilter> filters){
        String selectProperties = "id, bizcloud, bizapp,"+
                "number, modeltype, masterid,"+
                "parentid,status, createdate, modifier, modifydate, formdata,entitydata";
        // A null list is replaced by a new one, but a caller's list is appended to in place, so it
        // still holds the added filters after the call.
        if (filters == null) {
            filters = new ArrayList<>(1);
        }
        filters.add(new QFilter("bizcloud", "!=", "2HGKCE94QELW"));
		filters.add(new QFilter("id", "!=", "2HGKTA7HH43C"));
        return BusinessDataServiceHelper.loadFromCache(BOS_BIZEXTMETA, selectProperties, filters.toArray(new QFilter[filters.size()]), "modifydate desc");
    }

    public static Map<Object, DynamicObject> queryPublishedBizObjList(List<QFilter> filters , boolean isModel){
        // Both methods select the same field list, and only the filter set differs.
        String selectProperties = "id, bizcloud, bizapp,"+
                "number, modeltype, masterid,"+
                "parentid,status, createdate, modifier, modifydate, formdata,entitydata";
        if (filters == null) {
            filters = new ArrayList<>(1);
        }
        filters.add(new QFilter("bizcloud", "!=", "2HGKCE94QELW"));
		filters.add(new QFilter("id", "!=", "2HGKTA7HH43C"));
        // PUBLISHED's value 3 is compared as the string "3".
        filters.add(new QFilter("status", "=", String.valueOf(BizObjExtStatusEnum.PUBLISHED.getValue())));
        return BusinessDataServiceHelper.loadFromCache(BOS_BIZEXTMETA, selectProperties, filters.toArray(new QFilter[filters.size()]), "modifydate desc");
    }
}
