package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.DBVersion;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

public class DevportalUtil {

    public static final Log logger = LogFactory.getLog(DevportalUtil.class);

    /**
     * Builds one JSON item per app the current user may see, in sequence order. The view argument
     * is not read.
     */
    public static JSONArray getAppsInfoByFilters(QFilter[] filters, IFormView view) {
        JSONArray appItemInfoArray = new JSONArray();

        String selectFields =
            "id,sequence,number,name,description,version,visible,type,deploystatus,isv,bizcloud,image,backimage,masterid,industry,metadata";
        //黑名单过滤
        filters = RunModeServiceHelper.getAppIdBlacklistFilters(filters, "id");
        // 是否权限校验
        filters = getPermissionListFilter(filters);
        // Filters are narrowed twice before loading: blacklisted app ids first, then, when
        // permission checking is on, the ids the user may see. The map is keyed by id, so the
        // extension step below can find a master app in the same result.
        Map<Object, DynamicObject> appQueryResult = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", selectFields, filters, "sequence asc");

        String tenantIsv = ISVService.getISVInfo().getId();
        // 获取当前用户收藏的应用列表
        List<String> collectApps = getCollectedApps();

        String dbVersion = DBVersion.getVer();

        // The first pass only gathers app numbers, so all versions are fetched in one call.
        Set<String> appNumbers = new HashSet<>(appQueryResult.size());
        Iterator<Object> iterator = appQueryResult.keySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject appObject = appQueryResult.get(iterator.next());
            String appNumber = appObject.getString("number");
            appNumbers.add(appNumber);
        }
        Map<String, String> appVersionMap = getAppVersionMap(appNumbers);

        iterator = appQueryResult.keySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject appObject = appQueryResult.get(iterator.next());
            JSONObject appItem = new JSONObject();
            String bizAppId = appObject.getString("id");
            String devType = appObject.getString("type");
            String masterId = appObject.getString("masterid");
            ILocaleString name = appObject.getLocaleString("name");

            String image = appObject.getString("image");
            String appNumber = appObject.getString("number");

            // 应用的版本号：有应用编码，取应用编码对应的版本，没有应用编码，取DB版本
            String version = dbVersion;
            // Version precedence: an app with a number takes the looked-up version, which may be
            // null. A blank value from either source falls back to the row's own version field, so
            // the DB version survives only for apps without a number.
            if (StringUtils.isNotBlank(appNumber)) {
                version = appVersionMap.get(appNumber);
            }
            if (StringUtils.isBlank(version)) {// 版本变量没有赋值
                version = appObject.getString("version");
            }

            // 行业
            DynamicObject industry = appObject.getDynamicObject("industry");
            if (industry != null) {
                String industryName = industry.getLocaleString("name").toString();
                appItem.put("industry", industryName);
                String industrySimpleName = industry.getLocaleString("simplename").toString();
                appItem.put("industryshort", industrySimpleName);
            }

            // Type "2" is an extension app. Its master's name comes from this result first and
            // otherwise from the app metadata cache, because the master may have been filtered
            // out. If neither has it, only a log line is written and "mastername" is left out.
            if ("2".equals(devType) && StringUtils.isNotBlank(masterId)) {// 扩展应用
                DynamicObject masterObj = appQueryResult.get(masterId);
                String masterName = "";
                if (masterObj != null) {
                    masterName = masterObj.getLocaleString("name").toString();
                } else {// 主应用不属于当前筛选的应用列表
                    AppMetadata masterAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(masterId, false);
                    if (masterAppMeta != null) {
                        masterName = masterAppMeta.getName().toString();
                    } else {
                        logger.info("appid=" + bizAppId + "appname" + name.toString());
                    }
                }
                if (StringUtils.isNotBlank(masterName)) {
                    appItem.put("mastername", masterName);
                }
            }
            String appIsv = appObject.getString("isv");
            appItem.put("id", bizAppId);
            appItem.put("type", devType);
            appItem.put("isv", appIsv);
            appItem.put("seq", appObject.getString("sequence"));

            appItem.put("name", name == null ? "" : name.toString());

            appItem.put("number", appObject.getString("number"));
            appItem.put("description", appObject.getLocaleString("description").toString());
            appItem.put("version", version);
            appItem.put("visible", appObject.getBoolean("visible"));
            appItem.put("deploystatus", appObject.getString("deploystatus"));

            // 应用所属的云
            String bizCloudId = appObject.getString("bizcloud_id");
            appItem.put("bizcloudid", bizCloudId);
            appItem.put("image", image);
            appItem.put("backimage", appObject.getString("backimage"));

            // The same value for every item; it depends only on the environment.
            appItem.put("codemanage", getCodeManageType());

            // 收藏应用
            appItem.put("iscollected", collectApps.contains(bizAppId) ? 1 : 0);

            // countNumber is always 0 in this list.
            appItem.put("countNumber", 0);
            // True only when the app's isv equals the tenant's isv.
            appItem.put("isowner", appIsv.equals(tenantIsv) ? true : false);

            appItemInfoArray.add(appItem);
        }
        return appItemInfoArray;
    }

    /**
     * 按当前用户有权限的应用过滤
     */
    public static QFilter[] getPermissionListFilter(QFilter[] filters) {
        // 是否权限校验
        if (!isVerifyPermission()) {
            return filters;
        }
        // The "id in" filter is added only when the helper returns a set. A null set leaves the
        // filters unchanged, while an empty set still adds the filter.
        Set<String> apps = DevVerifyServiceHelper.getPermissionAppByUser(RequestContext.get().getCurrUserId());
        if (apps != null) {
            // The incoming array must be non-null here, since Arrays.asList rejects null. It is
            // copied into a new list, so the caller's array is not changed.
            ArrayList<QFilter> list = new ArrayList<>(Arrays.asList(filters));
            QFilter qFilter = new QFilter("id", "in", apps);
            list.add(qFilter);
            filters = (QFilter[])list.toArray(new QFilter[list.size()]);
        }
        logger.info("getPermissionListFilter() apps: " + apps);

        return filters;
    }

    /**
     * 是否权限校验
     */
    public static boolean isVerifyPermission() {
        Object devPermission = DevportalVerify.getParameter("dev_permission");
        Object devNoPermission = DevportalVerify.getParameter("dev_nopermission");

        logger.info("dev_permission: " + devPermission + " dev_nopermission: " + devNoPermission);

        if (devPermission == null || devNoPermission == null) {
            return false;
        }

        // Checking is on only when both parameters are present and both true. The casts assume
        // Boolean values; any other type throws ClassCastException.
        if (((Boolean)devPermission).booleanValue() && ((Boolean)devNoPermission).booleanValue()) {
            return true;
        }
        return false;
    }

    /**
     * 获取代码托管方式
     * @deprecated 参数无用，直接使用getCodeManageType
     */
    @Deprecated
    public static String getCodeManageType(DynamicObject dynamicObject) {
        return getCodeManageType();
    }

    /*
     * 获取代码托管方式，后面直接使用getCodeManageType
     */
    public static String getCodeManageTypeByBizAppId(String bizAppId) {
        return getCodeManageType();
    }

    /**
     * Yields "git" or "svn" in a development environment, picked by isGitManageType, and "none"
     * elsewhere.
     */
    public static String getCodeManageType() {
        String codemanage = null;
        if (isDevelopEnv()) {
            if (isGitManageType()) {
                codemanage = "git";
            } else {
                codemanage = "svn";
            }
        } else {
            codemanage = "none";
        }
        return codemanage;
    }

    /**
     * The view argument is not read.
     */
    public static JSONArray getCloudsInfo(IFormView view) {
        return getCloudsInfo();
    }

    /**
     * 获取云的基础信息
     */
    public static JSONArray getCloudsInfo() {

        // 注意，此处是云的信息
        JSONArray cloudItemArray = new JSONArray();

        // A fresh formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String selectFields =
            "id,sequence,number,name,description,version,type,visible,creater,createdate,modifier,modifydate,image,backimage,isv,industry";

        QFilter[] filters = null;
        //黑名单过滤
        filters = RunModeServiceHelper.getCloudIdBlacklistFilters(filters, "id");
        Map<Object, DynamicObject> cloudObjects = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", selectFields, filters, "sequence asc");

        String codeManagerType = getCodeManageType();

        Iterator<Object> iterator = cloudObjects.keySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject cloudObject = cloudObjects.get(iterator.next());
            // This one cloud id is always left out of the list, compared case-insensitively.
            if("2HGKCE94QELW".equalsIgnoreCase(cloudObject.getString("id"))) {
                continue;
            }

            JSONObject cloudItem = new JSONObject();

            cloudItem.put("id", cloudObject.getString("id"));
            cloudItem.put("seq", cloudObject.getString("sequence"));
            cloudItem.put("number", cloudObject.getString("number"));
            cloudItem.put("name", cloudObject.getLocaleString("name").toString());
            cloudItem.put("description", cloudObject.getLocaleString("description").toString());
            cloudItem.put("version", cloudObject.getString("version"));
            cloudItem.put("type", cloudObject.getString("type"));
            cloudItem.put("visible", cloudObject.getBoolean("visible"));
            cloudItem.put("creater", cloudObject.getString("creater"));
            // Dates are written only when present. A missing date leaves the key out instead of
            // writing null.
            if (cloudObject.get("createdate") != null) {
                cloudItem.put("createdate", sdf.format(cloudObject.get("createdate")));
            }
            cloudItem.put("modifier", cloudObject.get("modifier"));
            if (cloudObject.get("modifydate") != null) {
                cloudItem.put("modifydate", sdf.format(cloudObject.get("modifydate")));
            }

            // 行业
            DynamicObject industry = cloudObject.getDynamicObject("industry");
            if (industry != null) {
                String industrySimpleName = industry.getLocaleString("simplename").toString();
                cloudItem.put("industryshort", industrySimpleName);
            }

            cloudItem.put("image", cloudObject.getString("image"));
            cloudItem.put("backimage", cloudObject.getString("backimage"));

            String cloudIsv = cloudObject.getString("isv");

            cloudItem.put("isv", cloudIsv);
            // Ownership of a cloud comes from checkIsvPermission, not from the tenant isv
            // comparison used for apps.
            boolean isOwner = checkIsvPermission(cloudIsv);
            cloudItem.put("isowner", isOwner);

            cloudItem.put("codemanage", codeManagerType);

            cloudItemArray.add(cloudItem);
        }

        return cloudItemArray;
    }

    /**
     * 删除应用前的校验，校验通过后打开删除确认页面
     */
    public static void deleteAppConfirm(String bizAppId, String bizAppNumber, String bizAppName, String jSessionId,
        IFormView view, AbstractFormPlugin plugin) {

        // The ISV permission check applies only to apps of this one fixed isv. Apps of any other
        // isv skip it.
        String resIsv = AppUtils.getIsvByAppId(bizAppId);
        if ("kingdee".equals(resIsv) && !checkIsvPermission(resIsv)) {
            view.showTipNotification(
                ResManager.loadKDString("当前开发商没有该资源权限。", "DevportalUtil_0", "bos-devportal-plugin", new Object[0]));
            return;
        }

        // The checks run in order and stop at the first failure with a tip. The confirmation form
        // opens only when all of them pass.
        DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp",
            "type,deploystatus");
        String appType = appObject.getString("type");
        String deployStatus = appObject.getString("deploystatus");

        // An app that is not type "2" is refused while its deploy status is "2". Extension apps
        // skip this check.
        if (!"2".equals(appType) && "2".equals(deployStatus)) {
            view.showTipNotification(
                ResManager.loadKDString("当前应用已启用，请先禁用应用再进行操作。", "DevportalUtil_25", "bos-devportal-plugin", new Object[0]));
            return;
        }

        // 是否存在扩展了当前的应用
        QFilter[] filters = new QFilter[] {new QFilter("parentid", "=", bizAppId)};
        boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
        if (exists) {
            view.showTipNotification(ResManager.loadKDString("当前应用存在扩展应用，请先删除扩展应用后再进行操作。", "DevportalUtil_26",
                "bos-devportal-plugin", new Object[0]));
            return;
        }

        // 是否被关联
        QFilter[] filter = new QFilter[] {new QFilter("refapp", "=", bizAppId)};
        boolean flag = QueryServiceHelper.exists("bos_devportal_bizapp", filter);
        if (flag) {
            view.showTipNotification(ResManager.loadKDString("当前应用已被关联，请先解除关联关系后再进行操作。", "DevportalUtil_27",
                "bos-devportal-plugin", new Object[0]));
            return;
        }

        // 应用是否已经在页签中打开
        if (view.getParentView() != null) {
            // An open app tab uses the app number joined to the parent view's page id as its page
            // id. Without a parent view this check is skipped.
            String appPageID = bizAppNumber + view.getParentView().getPageId();
            IFormView childView = view.getView(appPageID);
            if (childView != null) {
                view.showTipNotification(ResManager.loadKDString("当前应用已在页签中打开，请先关闭应用页签再进行操作。", "DevportalUtil_28",
                    "bos-devportal-plugin", new Object[0]));
                return;
            }
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_delbizapp");
        parameter.setCaption(String.format(ResManager.loadKDString("删除 \"%s\"", "DevportalUtil_81", "bos-devportal-plugin", new Object[0]), bizAppName));
        parameter.setCustomParam("message",
            String.format(ResManager.loadKDString("确定删除应用“%s”的全部内容吗？", "DevportalUtil_30", "bos-devportal-plugin", new Object[0]), bizAppName));
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("jsessionid", jSessionId);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The deletion itself is done by the plugin's "deleteAllAPPCallBack" handler when the
        // modal form closes.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "deleteAllAPPCallBack"));
        view.showForm(parameter);
    }

    /**
     * 删除表单页面
     */
    public static Map<String, Object> deletePage(String formId,
                                                 String bizUnitId,
                                                 Boolean isCollection,
                                                 String bizAppId,
                                                 String bizAppType,
                                                 String delType,
                                                 String objectId) {
        Map<String, Object> result = new HashMap<>();// 返回消息
        // All steps share one transaction. Any exception in the inner block marks it for rollback,
        // so the link removal, the recycle-bin save and the metadata delete commit together or not
        // at all. The failure is returned under "message" instead of being thrown.
        try (TXHandle tx = TX.required("mdl_BizPageListPlugin_deletePage")) {
            // The page is loaded before the inner try so its type and masterid can still be read
            // by the rebuild step after a rollback.
            DynamicObject pageObject =
                BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", "masterid,type");
            try {
                QFilter[] filters = null;
                // With a bizUnitId, only that unit's link to the form is removed. Without one, the
                // single link queryOne returns for the form is removed, whatever its unit.
                if (bizUnitId != null) {
                    QFilter f1 = new QFilter("bizunit", "=", bizUnitId);
                    QFilter f2 = new QFilter("form", "=", formId);
                    filters = new QFilter[] {f1, f2};
                } else {
                    QFilter f1 = new QFilter("form", "=", formId);
                    filters = new QFilter[] {f1};
                }
                // 删除功能分组和表单的关联关系
                DynamicObject dyc = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "id", filters);
                if (dyc != null) {
                    String pkId = dyc.getString("id");
                    String[] pkIds = new String[] {pkId};
                    MainEntityType met =
                        EntityMetadataCache.getDataEntityType("bos_devportal_unitrelform");
                    DeleteServiceHelper.delete(met, pkIds);
                    // 添加日志
                    AppUtils.addLog(objectId,
                        ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin", new Object[0]),
                        ResManager.loadKDString("删除表单和功能分组的关联关系", "DevportalUtil_73", "bos-devportal-plugin", new Object[0])
                    );
                }

                // A null isCollection throws on unboxing and is reported as a failed delete.
                if (isCollection) {// 收藏的进行删除
                    QFilter f3 = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
                    QFilter f4 = new QFilter("bizpage", "=", formId);
                    QFilter[] filterssc = new QFilter[] {f3, f4};
                    DynamicObjectCollection shortcutCollection =
                        QueryServiceHelper.query("bos_devportal_shortcut", "id", filterssc);
                    Iterator<DynamicObject> dyt = shortcutCollection.iterator();
                    String[] showcutIds = new String[shortcutCollection.size()];
                    int i = 0;
                    while (dyt.hasNext()) {
                        String showcutId = dyt.next().getString("id");
                        showcutIds[i++] = showcutId;
                        // 添加日志
                        AppUtils.addLog(objectId,
                            ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin", new Object[0]),
                            ResManager.loadKDString("删除表单的收藏", "DevportalUtil_74", "bos-devportal-plugin", new Object[0])
                        );
                    }
                    // Shortcuts are deleted in their own new transaction. A failure there rolls
                    // back only the shortcuts and the form delete carries on. Shortcuts removed
                    // here stay removed even if the outer transaction is later rolled back.
                    try (TXHandle h = TX.requiresNew("DevportalUtil.deleteShoutcut")) {
                        try {
                            MainEntityType shortcutMet =
                                EntityMetadataCache.getDataEntityType("bos_devportal_shortcut");
                            DeleteServiceHelper.delete(shortcutMet, showcutIds);
                        } catch (Exception e) {
                            logger.info(e.getMessage(), e);
                            h.markRollback();
                            result.put("message", e.getMessage());
                        }
                    }
                }

                // The form is stored in the recycle bin before its metadata is deleted, so a later
                // failure rolls this save back with the rest.
                DynamicObject obj = createRecycleBinFormData(formId, ResManager.loadKDString("在开发者门户中通过表单删除操作",
                    "DevportalUtil_75", "bos-devportal-plugin", new Object[0]));

                SaveServiceHelper.save(new DynamicObject[] {obj});
                // 添加日志
                AppUtils.addLog(objectId,
                    ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin", new Object[0]),
                    ResManager.loadKDString("将删除的表单存入回收站。", "DevportalUtil_76", "bos-devportal-plugin", new Object[0])
                );

                // This assignment replaces the result map, so a shortcut message put earlier is no
                // longer returned once this line runs.
                result = MetadataDao.delFormMetadata(formId);
                String returnInfo = "";
                // A missing "success" key counts as success. Only an explicit false throws,
                // carrying the returned message or a default dependency message, and the throw
                // rolls everything back.
                if (result.get("success") != null) {
                    if (!(Boolean)result.get("success")) {
                        if (result.get("message") != null) {
                            returnInfo = (String)result.get("message");
                        } else {
                            returnInfo = ResManager.loadKDString("元数据有依赖，删除失败。", "DevportalUtil_77",
                                "bos-devportal-plugin", new Object[0]);
                        }
                        throw new KDException(BosErrorCode.deleteFailed, returnInfo);
                    }
                }
                // 添加日志
                AppUtils.addLog(objectId,
                    ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin", new Object[0]),
                    ResManager.loadKDString("删除表单", "DevportalUtil_78", "bos-devportal-plugin", new Object[0])
                );
            } catch (Exception exception) {
                tx.markRollback();
                logger.info(exception.getMessage(), exception);
                result.put("message", exception.getMessage());
            }
            // This runs after the guarded block whatever its outcome. For a type "2" form, formId
            // is switched to its masterid, and that form's sub runtime metadata is cleared and
            // rebuilt. Errors here are only reported under "rebuildruntimemeta" and undo nothing.
            try {
                List<String> formIdList = new ArrayList<String>();
                String devType = pageObject.getString("type");
                if ("2".equals(devType)) {
                    formId = pageObject.getString("masterid");
                    formIdList.add(formId);
                    MetadataDao.clearSubRuntimeMeta(formIdList);
                    MetadataDao.rebuildRuntimeMetaById(formId);
                }
            } catch (Exception e) {
                logger.info(e.getMessage(), e);
                result.put("rebuildruntimemeta", ResManager.loadKDString("清理运行期元数据缓存存在异常。",
                    "DevportalUtil_79", "bos-devportal-plugin", new Object[0]));
            }
        }
        return result;
    }
}
