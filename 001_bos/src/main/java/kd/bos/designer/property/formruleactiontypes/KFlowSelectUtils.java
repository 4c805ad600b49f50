/*
 * Prepares an F7 flow picker by filtering and sizing it. filterKFlow collects the given app id,
 * the apps that share its resolved master id, and the ids in its inherit path. It asks
 * IFlowDesignService for the flow ids of those apps and the given entity number, and restricts the
 * picker to those ids. setStyle sets a fixed dialog size; init runs both steps in that order.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StyleCss;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.kflow.api.IFlowDesignService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class KFlowSelectUtils {

    private static final String BIZ_APP_ENTITY = "bos_devportal_bizapp";
    private static final String MASTER_ID = "masterid";

    /**
     * Called from a BeforeF7Select handler with the current app id and entity number.
     */
    public static void init(String appId, String entityNum, BeforeF7SelectEvent evt) {
        filterKFlow(appId, entityNum, evt);
        setStyle(evt);
    }

    private static void filterKFlow(String appId,String entityNum, BeforeF7SelectEvent evt) {

        IFlowDesignService service = (IFlowDesignService) ServiceFactory.getService(IFlowDesignService.class);
        // The collected app ids are not de-duplicated before the service call.
        List<String> queryAppIds = new ArrayList<>(10);
        queryAppIds.add(appId);
        List<String> extendAppIds = getExtendAppIds(appId);
        List<String> inheritAppIds = getInheritAppIds(appId);
        if (!CollectionUtils.isEmpty(extendAppIds)) {
            queryAppIds.addAll(extendAppIds);
        }
        if (!CollectionUtils.isEmpty(inheritAppIds)) {
            queryAppIds.addAll(inheritAppIds);
        }
        List<Long> ids = service.loadInstances(queryAppIds, entityNum);
        if (!CollectionUtils.isEmpty(ids)) {
            evt.addCustomQFilter(new QFilter("id", "in", ids));
        } else {
            // An empty result becomes an "id is null" filter, so the picker shows no rows instead
            // of all of them.
            evt.addCustomQFilter(new QFilter("id", "is null", ""));
        }
    }

    private static void setStyle(BeforeF7SelectEvent evt){
        FormShowParameter parameter = evt.getFormShowParameter();
        StyleCss css = new StyleCss();
        // The picker always opens at 710 by 580 pixels.
        css.setWidth("710px");
        css.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(css);
    }

    /**
     * 查询当前应用的所有隶属应用的id（与当前应用的主应用id相同的应用）
     */
    private static List<String> getExtendAppIds(String bizAppId){
        String selectFields = "id";
        // The filter uses the resolved master id. For example, for an app of type "2" with
        // masterid M, every app whose masterid is M is returned.
        String masterId = getMasterId(bizAppId);
        QFilter[] filters = new QFilter[]{new QFilter(MASTER_ID, "=", masterId)};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(BIZ_APP_ENTITY, selectFields, filters);
        List<String> extendAppIds = new ArrayList<>();
        if (dynamicObjects != null && dynamicObjects.size() > 0){
            for (DynamicObject dynamicObject : dynamicObjects){
                String id = dynamicObject.getString("id");
                if (StringUtils.isNotBlank(id)){
                    extendAppIds.add(id);
                }
            }
        }
        return extendAppIds;
    }

    private static String getMasterId(String bizAppId){
        // Falls back to the app's own id unless the record has type "2" and a non-blank masterid.
        String masterId = bizAppId;
        String selectFields = "masterid,type";
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", bizAppId)};
        DynamicObject object = QueryServiceHelper.queryOne(BIZ_APP_ENTITY, selectFields, filters);
        if (object != null && "2".equals(object.getString("type")) && StringUtils.isNotBlank(object.getString(MASTER_ID))) {
            masterId = object.getString(MASTER_ID);
        }
        return masterId;
    }

    /**
     * 查询当前应用的所有继承应用
     */
    private static List<String> getInheritAppIds(String bizAppId){
        List<String> inheritIds = new ArrayList<>(5);
        String selectFields = "id,inheritpath";
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", bizAppId)};
        DynamicObject object = QueryServiceHelper.queryOne(BIZ_APP_ENTITY, selectFields, filters);
        // inheritpath is a comma-separated id list with blank segments dropped, so "a,,b" gives
        // [a, b].
        String pathStr = object.getString("inheritpath");
        if (StringUtils.isNotBlank(pathStr)) {
            String[] paths = pathStr.split(",");
            for (String path : paths){
                if (StringUtils.isNotBlank(path)){
                    inheritIds.add(path);
                }
            }
        }
        return inheritIds;
    }

}
