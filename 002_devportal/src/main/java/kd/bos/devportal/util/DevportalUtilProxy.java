/*
 * Adds no logic of its own: arguments pass through unchanged, and results come back exactly as
 * DevportalUtil returns them. Any change in behavior therefore belongs in DevportalUtil or in
 * another IDevportalUtil implementation.
 */
package kd.bos.devportal.util;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.form.IFormView;

/**
 * {@link IDevportalUtil} 的默认实现：各方法转调 {@link DevportalUtil} 的同名静态方法。
 */
public class DevportalUtilProxy implements IDevportalUtil {

    @Override
    public Boolean isFirstLogin(Long userId, String formId) {
        // The user id stays boxed here, so a null Long reaches DevportalUtil without being unboxed
        // by this class.
        return DevportalUtil.isFirstLogin(userId, formId);
    }

    @Override
    public void updateFirstLoginFlag(long userId, String formId) {
        DevportalUtil.updateFirstLoginFlag(userId, formId);
    }

    @Override
    public Map<String, Object> deletePage(String formId, String bizUnitId, Boolean isCollection, String bizAppId,
            String bizAppType, String delType, String objectId) {
        // isCollection is a boxed Boolean and is forwarded without unboxing; the returned map is
        // whatever DevportalUtil builds.
        return DevportalUtil.deletePage(formId, bizUnitId, isCollection, bizAppId, bizAppType, delType, objectId);
    }

    @Override
    public JSONArray getUnitListData(String bizAppId) {
        return DevportalUtil.getUnitListData(bizAppId);
    }

    @Override
    public void locateResourcePos(JSONObject arg, IFormView view, String resourceType) {
        DevportalUtil.locateResourcePos(arg, view, resourceType);
    }

    @Override
    public JSONArray getSelectedUnitPages(String bizAppId, String bizUnitId, String deviceType,
            String bizPageModelType, String sortBizPageGroupType) {
        return DevportalUtil.getSelectedUnitPages(bizAppId, bizUnitId, deviceType, bizPageModelType,
                sortBizPageGroupType);
    }

    @Override
    public JSONArray getPageListSQL(String bizAppId, String unitType, DataSet unitRelFormDataSet,
            DataSet formMetaDataSet, DataSet shortcutDataSet, String orderby, boolean layout) {
        // The three data sets are handed over as they are; this class neither reads nor closes
        // them.
        return DevportalUtil.getPageListSQL(bizAppId, unitType, unitRelFormDataSet, formMetaDataSet, shortcutDataSet,
                orderby, layout);
    }

    @Override
    public boolean isGitManageType() {
        return DevportalUtil.isGitManageType();
    }

    @Override
    public String getParallelExtCountByIsv(String fieldValue, String formId, String fieldKey) {
        return DevportalUtil.getParallelExtCountByIsv(fieldValue, formId, fieldKey);
    }
}
