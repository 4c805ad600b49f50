/*
 * Provides static helpers for mobile list pages. One resolves which org property to show as its
 * name, memoized per entity in the page cache. Another turns the otherFilters custom parameter
 * into one combined QFilter.
 */
package kd.bos.entity.mobilelist;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 移动端列表插件工具类
 */
public class MobileListPluginUtils {
    /**
     * 组织显示属性
     */
    public static final String ORG_NAME_DISPLAY_PRO = "orgNameDisplayPro";

    private MobileListPluginUtils() {
    }

    public static String getOrgDisplayName(IFormView view, String entityName, DynamicObject orgObj) {
        return getOrgDisplayName(getOrgNameDisplayPro(view, entityName), orgObj);
    }

    public static String getOrgDisplayName(String orgNameDisplayPro, DynamicObject orgObj) {
        return orgObj.getString(orgNameDisplayPro);
    }

    public static String getOrgNameDisplayPro(IFormView view, String entityName) {
        // The cache key is per entity, such as orgNameDisplayPro followed by bos_org, so different
        // entities on one page keep separate values.
        String cacheKey = ORG_NAME_DISPLAY_PRO + entityName;
        String orgNameDisplayPro = view.getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(orgNameDisplayPro)) {
            return orgNameDisplayPro;
        }
        // Lookup order is page cache, then the orgNameDisplayPro custom parameter, then the
        // entity's bill parameter; a blank bill parameter or any exception while reading it falls
        // back to "name".
        Object customParam = view.getFormShowParameter().getCustomParam(ORG_NAME_DISPLAY_PRO);
        if (StringUtils.isNotBlank(customParam)) {
            orgNameDisplayPro = customParam.toString();
        } else {
            try {
                Object billParameter = SystemParamServiceHelper.getBillParameter(entityName, ORG_NAME_DISPLAY_PRO);
                if (StringUtils.isBlank(billParameter)) {
                    orgNameDisplayPro = "name";
                } else {
                    orgNameDisplayPro = billParameter.toString();
                }
            } catch (Exception e) {
                orgNameDisplayPro = "name";
            }
        }
        // Caching the resolved value means later calls for this entity skip the parameter lookups.
        view.getPageCache().put(cacheKey, orgNameDisplayPro);
        return orgNameDisplayPro;
    }

    /**
     * 解析自定义查询条件，自定义参数otherFilters
     * @param paramObject 自定义参数
     * @return 过滤条件
     */
    public static QFilter analysisCustomParam(Object paramObject) {
        // A string is parsed as one serialized filter. A list is read element by element as JSON
        // QFilters joined with AND, skipping blank entries. Any other type gives null.
        if (paramObject == null || StringUtils.isBlank(paramObject)) {
            return null;
        }
        QFilter otherQFilters = null;
        if (paramObject instanceof String) {
            otherQFilters = QFilter.fromSerializedString((String)paramObject);
        } else if (paramObject instanceof List) {
            List<QFilter> filterList = (List<QFilter>)paramObject;
            // Elements are treated as plain objects and converted via toString, whatever the
            // list's declared element type.
            for (Object otherFilterJson : filterList) {
                if (StringUtils.isBlank(otherFilterJson)) {
                    continue;
                }
                QFilter otherFilter = SerializationUtils.fromJsonString(otherFilterJson.toString(), QFilter.class);
                if (otherQFilters == null) {
                    otherQFilters = otherFilter;
                } else {
                    otherQFilters =
                            otherQFilters.and(otherFilter);
                }
            }
        }
        return otherQFilters;
    }
}
