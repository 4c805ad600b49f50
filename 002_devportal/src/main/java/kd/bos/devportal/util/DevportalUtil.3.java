package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.common.extplugin.IDevPortalUtilExtPlugin;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.HttpClientUtils;
import kd.bos.entity.DBVersion;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.JSONUtils;

public class DevportalUtil {
    private static IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();

    /*
     * 导出应用元数据信息
     * */
    public static void expAppMetadata(String bizAppId, String exportPath, String sourceType) {
        List<DeployFile> list = AppMetaServiceHelper.getAppDeployFile(bizAppId);
        // An empty deploy-file list writes nothing.
        if(list.size() > 0) {
            String appIsv = AppMetaServiceHelper.getIsvByAppId(bizAppId);
            String dymMeta = list.get(0).getFileContent();
            String dymFileName = list.get(0).getFileName();
            saveMetaFile(dymMeta, dymFileName, exportPath);

            // Entry 0 is the main metadata file and the rest are language files. The zh_CN file is
            // always exported. Other languages are exported only for an app export whose ISV is
            // not "kingdee".
            for (int i = 1; i < list.size(); i++) {
                String dymLangFileName = list.get(i).getFileName();
                String dymLangMeta = list.get(i).getFileContent();
                if(dymLangFileName.endsWith("zh_CN.appx")){
                    saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                } else {
                    if("EXPORT_APP".equals(sourceType) && !"kingdee".equals(appIsv)){
                        saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                    }
                }
            }
        }
    }

    /*
     * 导出云元数据信息
     * */
    public static void expCloudMetadata(String cloudId, String exportPath, String sourceType) {
        List<DeployFile> list = MetadataDao.getCloudDeployFile(cloudId);
        if(list.size() > 0){
            // The cloud record is assumed to exist; its isv decides which language files are
            // written.
            String cloudIsv = BusinessDataServiceHelper.loadSingleFromCache(cloudId, "bos_devportal_bizcloud", "isv").getString("isv");
            String dymMeta = list.get(0).getFileContent();
            String dymFileName = list.get(0).getFileName();
            saveMetaFile(dymMeta, dymFileName, exportPath);

            // Same rule as the app export: zh_CN is always written, other languages only for a
            // cloud export of a non-"kingdee" cloud.
            for (int i = 1; i < list.size(); i++) {
                String dymLangFileName = list.get(i).getFileName();
                String dymLangMeta = list.get(i).getFileContent();
                if(dymLangFileName.endsWith("zh_CN.cldx")){
                    saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                } else {
                    if("EXPORT_CLOUD".equals(sourceType) && !"kingdee".equals(cloudIsv)){
                        saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                    }
                }
            }
        }
    }

    public static JSONArray getUnitListData(String bizAppId){
        JSONArray array = new JSONArray();
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if(appMetadata != null) {
            String appType = appMetadata.getDevType();
            String codeManagerType = DevportalUtil.getCodeManageType();

            for (AppFunctionPacketElement funcPacket : appMetadata.getAppFunctionPackets()) {
                JSONObject jsonObject = new JSONObject();
                String unitId = funcPacket.getId();
                jsonObject.put("id", unitId);
                jsonObject.put("seq", Short.valueOf(funcPacket.getSeq()));
                jsonObject.put("number", funcPacket.getNumber());
                jsonObject.put("name", funcPacket.getName().toString());
                jsonObject.put("description", funcPacket.getDescription());
                jsonObject.put("bizappid", appMetadata.getId());
                jsonObject.put("parentid", funcPacket.getParentId());
                jsonObject.put("unittype", funcPacket.getType());
                // Packets are emitted flat, each linked to its parent by parentid; children always
                // starts empty.
                jsonObject.put("children", new JSONArray());
                jsonObject.put("apptype", appType);
                // Every entry carries the same app type and code-manage type.
                jsonObject.put("codemanage", codeManagerType);
                array.add(jsonObject);
            }
        }
        return array;
    }

    /*
     * 查询云 下 的 appid 列表
     * */
    public static JSONArray getAppsInCloud(String bizCloudId) {
        JSONArray bizAppObjects = new JSONArray();

        //云id  获取应用列表
        QFilter q = new QFilter("bizcloud", "=", bizCloudId);
        QFilter [] filters = new QFilter [] {q};
        DynamicObject[] appObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name,number", filters, "sequence asc");
        for (int i = 0; i < appObjects.length; i++) {
            JSONObject app = new JSONObject();
            app.put("id", appObjects[i].getString("id"));
            app.put("name", appObjects[i].getLocaleString("name").toString());
            app.put("number", appObjects[i].getString("number"));
            bizAppObjects.add(app);
        }
        return bizAppObjects;
    }

    /*
     * 定位 资源的位置，
     * */
    public static void locateResourcePos(JSONObject arg, IFormView view, String resourceType){
        String bizUnitId = arg.getString("bizunitid");
        String bizPageId = arg.getString("bizpageid");
        String bizAppId = arg.getString("bizappid");
        //获取选择的功能分组对象
        JSONArray unitItems = getUnitListData(bizAppId);
        JSONObject targetUnit = null;
        for (int i = 0; i < unitItems.size(); i++) {
            JSONObject unit = unitItems.getJSONObject(i);
            // bizunitid must be present in arg; a null id fails here.
            if(bizUnitId.equals(unit.getString("id"))) {
                targetUnit = unit;
                break;
            }
        }
        // If the unit is not among the app's function packets, only a message is shown and no tab
        // is opened.
        if(targetUnit == null){
            view.showMessage(ResManager.loadKDString("当前页面所属功能分组不存在，无法跳转。", "DevportalUtil_6", "bos-devportal-plugin", new Object[0]));
            return;
        }
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
        //跳转到开发tab
        changeTabToDev(arg, view, appMetadata);
        String bizAppNumber = appMetadata.getNumber();
        // The app tab's page id is the app number plus the parent view's page id. It must match
        // the id changeTabToDev and OpenAppTab use, or getView finds no tab.
        String appPageID = bizAppNumber + view.getParentView().getPageId();
        //切换资源类型
        JSONObject dataSource = new JSONObject();
        dataSource.put("type", resourceType);
        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("CHANGE_DATASOURCETYPE", dataSource);

        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("REFRESH_UNIT_LIST", unitItems);
        //初始化 资源 选择 对象 信息
        JSONObject data = new JSONObject();
        data.put("selectedUnit", bizUnitId);
        data.put("selectedUnitName", targetUnit.getString("name"));
        data.put("selectedUnitType", targetUnit.getString("unittype"));
        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("INIT_SELECTEDUNITID", data);
        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("INIT_SELECTEDUNITNAME", data);
        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("INIT_SELECTEDUNITTYPE", data);

        // INIT_SELECTEDPAGE reuses the same data object, now also carrying the page id.
        data.put("id", bizPageId);
        if ("page".equals(resourceType)){
            ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("INIT_SELECTEDPAGE", data);

            //刷新page列表
            JSONArray pageItems = getSelectedUnitPages(bizAppId, bizUnitId, null, null, null);
            ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("REFRESH_PAGE_LIST", pageItems);

            ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("INIT_LOCATEDTARGET", bizPageId);
        }
        //重置资源过滤条件
        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("RESET_RESOURCEFILTER", "");
        // All actions queued above on the app tab are sent in one call.
        view.sendFormAction(view.getView(appPageID));
    }

    /*
     * 跳转到开发tab
     * */
    public static void changeTabToDev(JSONObject arg, IFormView view, AppMetadata appMetadata){
        if(arg == null) {
            view.showErrorNotification(ResManager.loadKDString("changeTabToDev方法接收前端数据传递异常。", "DevportalUtil_7", "bos-devportal-plugin", new Object[0]));
            return;
        }
        String bizAppId = arg.getString("bizappid");
        String bizCloudId = arg.getString("bizcloudid");
        Boolean isNeedGuide = arg.getBoolean("isneedguide");
        // If the caller gives no cloud id, the app's own cloud is used.
        if (StringUtils.isBlank(bizCloudId)){
            bizCloudId = appMetadata.getBizCloudID();
        }
        String bizAppType = appMetadata.getDevType();
        String bizAppNumber = appMetadata.getNumber();
        String bizAppName = appMetadata.getName().toString();

        //跳转到开发tab
        String appPageID = bizAppNumber + view.getParentView().getPageId();
        IFormView childView = view.getView(appPageID);
        // Dev type "2" is an extension app (see isExtendApp) and opens the dev manager form; other
        // types open the page list. An already open tab is activated instead of being opened
        // again.
        if ("2".equals(bizAppType)){
            if(childView == null) {
                OpenAppTab(appPageID, bizAppId, bizAppName, "BOS_DEVP_DEVPMANAGER", bizCloudId, view, isNeedGuide);
            } else {
                childView.activate();
                view.sendFormAction(childView);
            }
        } else {
            if(childView == null) {
                OpenAppTab(appPageID, bizAppId, bizAppName, "BOS_DEVPORTAL_BIZPAGELIST", bizCloudId, view, isNeedGuide);
            } else {
                childView.activate();
                view.sendFormAction(childView);
            }
        }
    }

    /*
     * 打开应用管理tab页
     * */
    public static void OpenAppTab(String appPageID, String bizAppId, String bizAppName, String bizFormNumber, String bizCloudId,IFormView view, Boolean isNeedGuide){

        IFormView parentView = view.getParentView();
        String appListPageId = view.getPageId();
        FormShowParameter bizAppManagerParameter = new FormShowParameter();
        // The tab opens in the parent view's "tabap" container. applistpageid records the list
        // page that opened it.
        bizAppManagerParameter.getOpenStyle().setTargetKey("tabap");
        bizAppManagerParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        bizAppManagerParameter.setFormId(bizFormNumber);
        bizAppManagerParameter.setCaption(bizAppName);
        bizAppManagerParameter.setPageId(appPageID);
        bizAppManagerParameter.setCustomParam("apppageid", appPageID);
        bizAppManagerParameter.setCustomParam("bizappid", bizAppId);
        bizAppManagerParameter.setCustomParam("bizcloudid", bizCloudId);
        bizAppManagerParameter.setCustomParam("isneedguide", isNeedGuide);
        bizAppManagerParameter.setCustomParam("applistpageid", appListPageId);
        parentView.showForm(bizAppManagerParameter);
        view.sendFormAction(parentView);
    }

    public static List<ComboItem> getOrgFuncComboItems() {
        List<ComboItem> modleItem = new ArrayList<>();
        List<Map<String, String>> orgInfoList = OrgUnitServiceHelper.getOrgBizSelectorList();
        for (Map<String, String> orgInfoMap :orgInfoList) {
            // One org map may hold several entries; each becomes one combo item whose value is the
            // key.
            for (String orgNum:orgInfoMap.keySet()) {
                String orgName = orgInfoMap.get(orgNum);
                modleItem.add(new ComboItem(new LocaleString(orgName), orgNum));
            }
        }
        return modleItem;
    }

    public static List<ComboItem> getDBRouteComboItems(String cloudNum){

        QFilter qFilter = new QFilter("number", "=", cloudNum);
        DynamicObject cloudObj = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizcloud", "number,isv", new QFilter[]{qFilter});

        // If neither the account ISV nor the cloud ISV is "kingdee", routes are looked up under
        // "secd" instead of the cloud number. The cloud must exist, since cloudObj is read without
        // a null check.
        if(!DevportalUtil.acctIsvIsKingdee() && !"kingdee".equals(cloudObj.getString("isv"))){
            cloudNum = "secd";
        }
        List<String> dbRouteKeys = DevportalUtil.getDBRoutesByCloudNumber(cloudNum);
        // The route lookup above uses the number as given. Only the default key added below and
        // the "default" label comparison use the lower-case form.
        cloudNum = cloudNum.toLowerCase();
        // The default route is always offered, even when no server URL is set or the server
        // returns no routes.
        if(!dbRouteKeys.contains(cloudNum)){
            dbRouteKeys.add(cloudNum);
        }
        List<ComboItem> dbRouteItem = new ArrayList<>(dbRouteKeys.size());
        for (String key :dbRouteKeys) {
            String name = key;
            if(key.trim().equalsIgnoreCase(cloudNum)) {
                name = String.format(ResManager.loadKDString("默认(%s)", "DevportalUtil_24", "bos-devportal-plugin", new Object[0]), cloudNum);
            }
            dbRouteItem.add(new ComboItem(new LocaleString(name), key));
        }
        return dbRouteItem;
    }

    public static List<String> getDBRoutesByCloudNumber(String cloudNumber){

        List<String> rt = new ArrayList<>();
        Map<String, String> header = new HashMap<>();
        header.put("Content-type", "application/json;charset=UTF-8");
        Map<String, Object> params = new HashMap<>();
        params.put("cloud", cloudNumber);

        // Without the mc.server.url system property, no request is sent and the list is empty.
        String host = System.getProperty("mc.server.url");
        if(StringUtils.isNotBlank(host)){
            try{
                String param = JSONUtils.toString(params);
                String sHttpResponse = HttpClientUtils.postjson(host + "/login/getdbroutebycloud", header, param);
                if(StringUtils.isNotBlank(sHttpResponse)){
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    // Error codes 100 and 101 are both read as success. The response must carry
                    // errorcode, because the Integer is unboxed for the comparison.
                    if(resp.getInteger("errorcode") == 100 || resp.getInteger("errorcode") == 101) {
                        JSONArray data = resp.getJSONArray("data");
                        if(data != null) {
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject obj = (JSONObject) data.get(i);
                                rt.add(obj.getString("routeKey"));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // An I/O failure is logged and then rethrown as a business exception carrying the
                // same message.
                setErrorLog(e);
                throw new KDBizException(e.getMessage());
            }
        }
        return rt;
    }

    /*
    * 获取应用列表
    * */
    public static JSONArray getAppsInfoByCloudId(String bizCloudId, IFormView view) {
        //云id  获取应用列表
        QFilter q = new QFilter("bizcloud", "=", bizCloudId);
        QFilter [] filters = new QFilter [] {q};

        return getAppsInfoByFilters(filters, view);
    }

    /*
     *校验操作资源的isv权限
     */
    public static boolean checkIsvPermission(String resIsv){

        boolean ret = false;
        String acctIsv = ISVService.getISVInfo().getId();
        // A null account ISV or a null or different resource ISV gives false.
        if(acctIsv != null && acctIsv.equals(resIsv)) { //账号伙伴与当前资源 伙伴一致
            ret = true;
        }
        return ret;
    }

    /*
     *判断是否是拓展应用
     */
    public static boolean isExtendApp(String type){
        return "2".equals(type);
    }

    public static boolean acctIsvIsKingdee(){

        String acctIsv = ISVService.getISVInfo().getId();
        return "kingdee".equals(acctIsv);
    }

    /*
     * 根据开发商信息，给bo编号增加前缀或者后缀
     */
    public static String autoIsvNumber(String number){
        String isv = AppUtils.getDeveloperInfo();
        // Lower-casing with Locale.ENGLISH keeps the result independent of the server's default
        // locale. Under a Turkish locale, "I" would otherwise become a dotless i.
        number = number.toLowerCase(Locale.ENGLISH);
        return autoIsvNumber(number, isv);
    }

    public static String autoIsvNumber(String number, String isv) {
        PluginProxy<IDevPortalUtilExtPlugin> proxy = pluginProxyUtil.create(new DefaultDevPortalUtilExtPlugin(), IDevPortalUtilExtPlugin.class);
        // Only the first number returned through the plugin proxy is used. The proxy is built
        // around DefaultDevPortalUtilExtPlugin.
        List<String> numberList = proxy.callReplaceIfPresent(plugin -> _lambda$autoIsvNumber$0(number, isv, plugin));
        return numberList.get(0);
    }

    /*
     * 表单名称已存在时，追加数字后缀直到名称不重复
     */
    public static String autoFormName(String formName){
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        if(metaDataUtil.checkName(formName)){
            int i = 0;
            String name = formName;
            // checkName returning true means the name is taken. The loop tries formName1,
            // formName2, and so on until one is free, and has no upper bound.
            while(metaDataUtil.checkName(name)){
                i++;
                name = formName + i;
            }
            formName = name;
        }
        return formName;
    }
    /*
     * 表单编号已存在时，追加数字后缀直到编号不重复；超过25位时截断并拼接标记
     */
    public static String autoFormNumber(String formNumber, String tag){
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        // Numbers of 25 characters or fewer only get a counter appended when taken: "abc" becomes
        // "abc1", then "abc2", and so on.
        if(formNumber.length()<=25) {
            if(metaDataUtil.checkNumber(formNumber)){
                int i = 0;
                String number = formNumber;
                while(metaDataUtil.checkNumber(number)){
                    i++;
                    number = formNumber + i;
                }
                formNumber = number;
            }
        } else {
            int tag_len = tag.length();
            // Over-long numbers are cut so that the result is exactly 25 characters, with the tag
            // at the end. For example, a 30-character number with tag "_e" keeps its first 23
            // characters and adds "_e". The tag must be shorter than 25 characters, or substring
            // gets a negative index.
            formNumber = formNumber.substring(0, 25 - tag_len) + tag;
            int i = 0;
            int i_len = 0;
            while(metaDataUtil.checkNumber(formNumber)){
                i++;
                i_len = String.valueOf(i).length();
                // Each retry keeps the first 25 - tag length - digit count characters of the
                // current number, then adds the tag and the counter. With tag "_e" this is 22
                // characters + "_e1", and from i = 10 it is 21 characters + "_e10", so the length
                // stays at 25.
                formNumber = formNumber.substring(0, 25 - tag_len - i_len) + tag + i;
            }
        }
        return formNumber;
    }

    public static String getAppVerion(String appNum){

        String version = DBVersion.getVer();
        if(StringUtils.isNotBlank(appNum)){
            QFilter filter = new QFilter("number", "=", appNum);
            // A number registered as a biz app starts from an empty version instead of
            // DBVersion.getVer(). A recorded app version overrides either value.
            if (QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[]{filter})) {
                version = "";
            }
            String appVer = DBVersion.getAppVer(appNum);
            if(StringUtils.isNotBlank(appVer)) {
                version = appVer;
            }
        }
        return version;
    }

    private static Map<String, String> getAppVersionMap(Set<String> appNumbers) {
        // Returning early on an empty set avoids building an IN clause with no values.
        if (appNumbers.isEmpty()) {
            return new HashMap<>();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fappid,fdbversion from T_BAS_APPVERSION", new Object[0]);
        sql.append("where", new Object[0]);
        sql.appendIn("fappid", appNumbers.toArray());
        Map<String, String> dbVersions = DB.query(DBRoute.meta, sql, rs -> {
            Map<String, String> m = new HashMap<>(10);
            while (rs.next()) {
                m.put(rs.getString("fappid"), rs.getString("fdbversion"));
            }
            return m;
        });
        Map<String, String> map = new HashMap<>(appNumbers.size());
        //没有版本记录的应用使用默认版本
        String value = "1.5.0";
        for (String number : appNumbers) {
            String version = dbVersions.get(number);
            if (version == null) {
                version = value;
            }
            map.put(number, version);
        }
        return map;
    }

}
