/*
 * Wraps QueryServiceHelper queries for apps, clouds, form metadata, entity metadata and function
 * group links. Each method fixes the entity and the field list, builds filters from its arguments
 * and returns the query result unchanged.
 */
package kd.bos.newdevportal.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 新开发门户常用查询：应用、云、表单元数据、实体元数据
 */
public class QueryUtils {

    private static final String ENTITY_BIZAPP = "bos_devportal_bizapp";
    private static final String ENTITY_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String ENTITY_FORMMETA = "bos_formmeta";
    private static final String ENTITY_ENTITYMETA = "bos_entityobject";
    private static final String ENTITY_UNITRELFORM = "bos_devportal_unitrelform";

    /**
     * Every app query selects these same fields, so a new app field only needs adding here.
     */
    private static final String APP_FIELDS = "id,number,name,type,deploystatus,version,bizcloud,isv,simplenumber,image";
    private static final String FORM_FIELDS = "id,number,name,modeltype,bizappid,basedatafield,modifierid,modifydate";
    private static final String ENTITY_FIELDS = "id,number,name,modeltype,bizappid,createdate";

    private QueryUtils() {
    }

    /** 按应用类型（0原厂，1自建，2扩展）查应用 */
    public static DynamicObjectCollection getBizAppsByType(String type) {
        // type is compared as a string, so pass "0", "1" or "2" as text.
        return QueryServiceHelper.query(ENTITY_BIZAPP, APP_FIELDS, new QFilter[]{new QFilter("type", "=", type)});
    }

    /** 查开发商的应用 */
    public static DynamicObjectCollection getBizAppsByIsv(String isv) {
        return QueryServiceHelper.query(ENTITY_BIZAPP, APP_FIELDS, new QFilter[]{new QFilter("isv", "=", isv)});
    }

    /** 查某云下某类型的应用 */
    public static DynamicObjectCollection getBizAppsByBizCloudAndType(String bizCloudId, String type) {
        // Both filters are passed together, so only apps in that cloud and of that type come back.
        return QueryServiceHelper.query(ENTITY_BIZAPP, APP_FIELDS,
                new QFilter[]{new QFilter("bizcloud", "=", bizCloudId), new QFilter("type", "=", type)});
    }

    /** 查某云下开发商的应用 */
    public static DynamicObjectCollection getBizAppsByBizCloud(String bizCloudId, String isv) {
        // Filters by isv as well as by cloud.
        return QueryServiceHelper.query(ENTITY_BIZAPP, APP_FIELDS,
                new QFilter[]{new QFilter("bizcloud", "=", bizCloudId), new QFilter("isv", "=", isv)});
    }

    /** 应用详情 */
    public static DynamicObject getBizAppDetail(String bizAppId) {
        return QueryServiceHelper.queryOne(ENTITY_BIZAPP, APP_FIELDS, new QFilter[]{new QFilter("id", "=", bizAppId)});
    }

    /** 云的id和名称 */
    public static DynamicObject getBizCloudName(String bizCloudId) {
        return QueryServiceHelper.queryOne(ENTITY_BIZCLOUD, "id,name", new QFilter[]{new QFilter("id", "=", bizCloudId)});
    }

    /** 多个云的id和名称 */
    public static DynamicObjectCollection getBizCloudNames(String[] bizCloudIds) {
        // Uses an in filter, so all the given ids are fetched in one query.
        return QueryServiceHelper.query(ENTITY_BIZCLOUD, "id,name", new QFilter[]{new QFilter("id", "in", bizCloudIds)});
    }

    /** 应用下的表单元数据 */
    public static DynamicObjectCollection getFormMetasByAppId(String bizAppId) {
        // Filters on the form metadata's bizappid and returns every model type.
        return QueryServiceHelper.query(ENTITY_FORMMETA, FORM_FIELDS, new QFilter[]{new QFilter("bizappid", "=", bizAppId)});
    }

    /** 应用下基础资料、单据模型的实体元数据 */
    public static DynamicObjectCollection getBaseOrBillEntityMetasByAppId(String bizAppId) {
        // Only base and bill model types match; dynamic forms and other models are left out.
        return getEntityMetas(new QFilter[]{new QFilter("bizappid", "=", bizAppId),
                new QFilter("modeltype", "in", new String[]{"BaseFormModel", "BillFormModel"})});
    }

    /** 按条件查实体元数据 */
    public static DynamicObjectCollection getEntityMetas(QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY_ENTITYMETA, ENTITY_FIELDS, filters);
    }

    /** 应用首页所在的功能分组：应用下第一个挂有页面的分组 */
    public static String getHomePageBizUnitId(String bizAppId) {
        DynamicObjectCollection rels = QueryServiceHelper.query(ENTITY_UNITRELFORM, "bizunit",
                new QFilter[]{new QFilter("bizapp", "=", bizAppId)});
        // The first row of the unsorted query wins, so with several groups the choice follows the
        // database's row order; an app with no links returns null.
        return rels.isEmpty() ? null : rels.get(0).getString("bizunit");
    }
}
