/*
 * Declares as instance methods the developer portal operations on page lists, page deletion, unit
 * lists, first-login tracking and resource location, so one implementation can be swapped for
 * another. DevportalUtilProxy is the implementation shown here.
 */
package kd.bos.devportal.util;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.form.IFormView;

/**
 * 开发平台工具接口：页面列表等插件经由此接口调用 {@link DevportalUtil}，便于替换实现。
 */
public interface IDevportalUtil {

    Boolean isFirstLogin(Long userId, String formId);

    /**
     * Takes a primitive long, unlike isFirstLogin's Long, so a null user id cannot reach an
     * implementation through this method.
     */
    void updateFirstLoginFlag(long userId, String formId);

    Map<String, Object> deletePage(String formId, String bizUnitId, Boolean isCollection, String bizAppId,
            String bizAppType, String delType, String objectId);

    JSONArray getUnitListData(String bizAppId);

    void locateResourcePos(JSONObject arg, IFormView view, String resourceType);

    JSONArray getSelectedUnitPages(String bizAppId, String bizUnitId, String deviceType, String bizPageModelType,
            String sortBizPageGroupType);

    JSONArray getPageListSQL(String bizAppId, String unitType, DataSet unitRelFormDataSet, DataSet formMetaDataSet,
            DataSet shortcutDataSet, String orderby, boolean layout);

    boolean isGitManageType();

    String getParallelExtCountByIsv(String fieldValue, String formId, String fieldKey);
}
