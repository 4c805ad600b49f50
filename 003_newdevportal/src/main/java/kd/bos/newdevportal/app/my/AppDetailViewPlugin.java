/*
 * Form plugin behind the application detail page of the developer portal. After data binding, it
 * reads the "bizappId" custom parameter, loads the app record and metadata from cache, and fills
 * the image, name label, deploy-status markers and extend button. It then asks the browser for a
 * stored code-management session id. Toolbar and button clicks first pass a production-environment
 * guard on edit operations, then open modal or new-window forms. Each form registers a
 * close-callback action id that closedCallBack dispatches on. The page cache carries session ids
 * and the app id and number between the client callback, codeManage and the later close callbacks.
 */
package kd.bos.newdevportal.app.my;

import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.url.UrlService;

public class AppDetailViewPlugin extends AbstractFormPlugin{
    private static final String EntityId_App = "bos_devportal_bizapp";
    private static final String BIZAPPID = "bizappid";//参数
    private static final String KEY_BIZCLOUDID = "bizcloudid";//参数
    private static final String BIZAPPNAME = "bizappname";//参数
    private static final String APPID = "appid";//参数
    private static final String BIZAPPNUMBER = "bizappnumber";//参数
    private static final String SVNMSG = "svnmsg";
    private static final String GITMSG = "gitmsg";
    private static final String BOS_DEVP_GITMANAGE = "bos_devp_gitmanage";
    private static final String GITMANAGECLOSECALLBACK = "gitmanageclosecallback";
    private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";
    private static final String SUCCESS = "success";
    private static final String Key_BtnEditApp = "btneditapp";
    private static final String BIZCLOUDNUMBER = "bizcloudnumber";//参数
    private static final String ADDNEW = "ADDNEW";
    private static final String APPWINDOWCLOSE = "appWindowClose";
    private static final String NAME = "name";
    private static final String Key_BtnExtend = "btnextend";
    protected static final String Key_BtnRefresh = "barrefresh";
    private static final String REFRESHAPPLISTCALLBACK = "refreshapplistcallback";
    private static final String BOS_DEVPORTAL_BIZAPPLIST = "bos_devportal_bizapplist";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String FORMID_APPDETAIL = "bos_devn_appdetail";

    /**
     * Keys treated as editing operations; click and itemClick refuse any key in this list when
     * EnvTypeHelper reports a production environment, before any other handling.
     */
    private static List<String> editOp = new ArrayList(10);
    static {
        editOp.add(Key_BtnEditApp);
        editOp.add("bariteextends");
        editOp.add("scriptmgmt");
        editOp.add("scriptmgmt");
        editOp.add("codemanage");
    }

    @Override
    public void initialize() {
        // Registering the toolbar "tbar_main" makes its item clicks arrive in itemClick, and
        // registering the edit button makes its clicks arrive in click; without these the handlers
        // below are never called.
        super.initialize();
        //工具栏
        this.addItemClickListeners("tbar_main");
        this.addClickListeners(new String[]{Key_BtnEditApp});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String bizappId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        MyAppUtils.appBarItemVisibleManager(this.getView(), bizappId);

        //2.加载列表条目信息
        setAppDetailInfo();

        // 初始化 代码管理
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The storage key asked for decides which name clientCallBack receives: GITMSG in Git
        // mode, SVNMSG otherwise, so only one of the two session ids gets cached per page load.
        boolean type = DevportalCommonUtil.isGitManageType();
        if (type) {
            clientViewProxy.getClientLocalStorage(GITMSG);
        } else {
            clientViewProxy.getClientLocalStorage(SVNMSG);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        Map<String, Object> param = e.getParam();
        if (SVNMSG.equals(e.getName())) {
            String svnSessionId;
            // A non-blank param carries the value under "actonResult"; a blank one still stores an
            // empty string so the key is present in the page cache.
            if (StringUtils.isNotBlank(param)) {
                svnSessionId = (String) param.get("actonResult");
                this.getPageCache().put("svnSessionId", svnSessionId);
            } else {
                this.getPageCache().put("svnSessionId", "");
            }
        } else if (GITMSG.equals(e.getName())) {
            String gitSessionId;
            if (StringUtils.isNotBlank(param)) {
                gitSessionId = (String) param.get("actonResult");
                this.getPageCache().put("gitSessionId", gitSessionId);
            } else {
                this.getPageCache().put("gitSessionId", "");
            }
        }
    }

    /**
     * <br>Description: 查询并展示应用信息
     *
     */
    private void setAppDetailInfo(){
        String bizappId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        // With no "bizappId" custom parameter nothing is loaded and the controls keep their
        // current content.
        if(StringUtils.isBlank(bizappId)){
            return;
        }

        //2.查询基本信息
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache(bizappId,BOS_DEVPORTAL_BIZAPP);
        String domainUrl = UrlService.getDomainContextUrl();
        String image = bizApp.getString("image");
        // Normalizes a relative image path so that it joins the domain URL cleanly: "img/a.png"
        // becomes "/img/a.png", while "/img/a.png" and a blank value are left as they are.
        if (StringUtils.isNotBlank(image) && !image.startsWith("/")) {
            image = '/'+image;
        }
        String appName = bizApp.getString(NAME);
        String description = bizApp.getString("description");

        String number = bizApp.getString("number");
        DynamicObject cloud = (DynamicObject)bizApp.get("bizcloud");
        String cloudName = cloud == null ? "" : cloud.getString(NAME);
        String isv = bizApp.getString("isv");
        boolean isAllUserApp = bizApp.getBoolean("alluserapp");
        String dbRoute = bizApp.getString("dbroute");
        // Reloads the app metadata by the same id to decide which deploy-status marker is shown.
        DeployStatuStyle();
        JSONObject instance = DevportalUtil.getDbInstanceInfo(dbRoute);
        String routeKey = (String)instance.get("number");//应用方案编码
        // When the DB instance info has no number, the raw dbroute value is used as the route key.
        if (StringUtils.isBlank(routeKey) ){
            routeKey=dbRoute;
        }
        //表单项赋值
        String type = bizApp.getString("type");
        // Only type "2" keeps the extend button; for every other type, including null, it is
        // hidden, and this method never sets it visible again.
        if(!"2".equals(type)){ //只有应用类型是扩展应用，显示扩展应用按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{Key_BtnExtend});
        }

        IImage imageAp = (IImage) this.getControl("imageap");
        // The final URL is the domain context URL followed by the normalized path; with a blank
        // image it is just the domain URL.
        imageAp.setUrl(domainUrl + image);
        this.setLabelText("namelabelap", appName);
    }

    private void setLabelText(String key, String text) {
        Label labelAp = getControl(key);
        labelAp.setText(text);
    }

    /**
     * Scans the DB instance list for an entry whose number matches dbRoute, ignoring case, and
     * returns that entry's name. For example, "abc" matches an entry numbered "ABC". When nothing
     * matches, it returns dbRoute unchanged.
     */
    private  String getRouteName(String dbRoute){
        JSONArray dbInstanceList = DevportalUtil.getDbInstanceList();
        for (Object route : dbInstanceList) {
            JSONObject db = (JSONObject)route;
            String dbNumber = db.getString("number");
            if (dbRoute.equalsIgnoreCase(dbNumber)) {
                return db.getString("name");
            }
        }
        return dbRoute;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        //非开发环境禁止编辑
        if (editOp.contains(key) && EnvTypeHelper.isProductEnv()){
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。",
                "AppDetailViewPlugin_0", "bos-devportal-new-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        switch (key) {
            case Key_BtnEditApp:
                //编辑应用
                openAppEditWindow("EDIT");
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKey = evt.getItemKey();
        //非开发环境禁止编辑
        if (editOp.contains(operationKey) && EnvTypeHelper.isProductEnv()){
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据",
                "AppDetailViewPlugin_0", "bos-devportal-new-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        String bizappId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        if(StringUtils.isBlank(bizappId)){
            return;
        }
        switch (operationKey) {
            case "bariteextends":
                //扩展应用
                extendApp();
                break;
            case "exportapp":
                //	导出应用
                exportApp(bizappId);
                break;
            case "scriptmgmt":
                //脚本管理
                scriptManage();
                break;
            case "baritemmenu":
                //菜单管理
                DynamicObject bizapp = BusinessDataServiceHelper.loadSingleFromCache(bizappId,BOS_DEVPORTAL_BIZAPP);
                goto_menuManager(bizapp);
                break;
            case "enable":
                //	启用应用
                publishApp(bizappId, "1");
                break;
            case "disenable":
                //禁用应用
                publishApp(bizappId, "2");
                break;
            case "codemanage":
                //代码管理
                codeManage(bizappId);
                break;
            case Key_BtnRefresh:
                //刷新
                this.setAppDetailInfo();
                break;
            default:
                break;
        }
    }

    //打开应用编辑注册
    private void openAppEditWindow(String status) {
        boolean isHasPermisson = false;
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizCloudId = appMeta.getBizCloudID();

        //校验权限
        if (ADDNEW.equals(status)) {//新建根据新建服务
            isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "47156aff000000ac");
        }else if("EDIT".equals(status)) {//编辑根据修改权限判断
            isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "4715a0df000000ac");
        }else if("VIEW".equals(status)) {//查看无需权限判断
            isHasPermisson = true;
        }

        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。","AppDetailViewPlugin_2","bos-devportal-new-plugin",new Object[0]));
            return;
        }
        // The cloud number is looked up by the metadata's cloud id; a missing cloud yields an
        // empty string rather than stopping the flow.
        DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,"bos_devportal_bizcloud","number");
        String bizCloudNumber = cloud == null ? "" : cloud.getString("number");

        BaseShowParameter parameter = new BaseShowParameter();
        // When this page itself was opened as the modal detail form, the model layout form is used
        // instead of the app layout form.
        parameter.setFormId(this.isModel() ? "bos_devp_model_layout":"bos_devpn_app_layout");
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZCLOUDNUMBER, bizCloudNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (ADDNEW.equals(status)) {
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCaption(ResManager.loadKDString("新建应用","AppDetailViewPlugin_3","bos-devportal-new-plugin",new Object[0]));
        }else if("EDIT".equals(status)) {
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCaption(ResManager.loadKDString("修改应用","AppDetailViewPlugin_4","bos-devportal-new-plugin",new Object[0]));
            // Only the edit and view branches set the primary key; a new app has none yet.
            parameter.setPkId(bizAppId);
        }else if("VIEW".equals(status)) {
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setCaption(ResManager.loadKDString("查看应用","AppDetailViewPlugin_5","bos-devportal-new-plugin",new Object[0]));
            parameter.setPkId(bizAppId);
        }
        CloseCallBack callBack = new CloseCallBack(this, APPWINDOWCLOSE);
        parameter.setCloseCallBack(callBack);
        this.getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
        this.getView().showForm(parameter);
    }

    /**
     * Distinguishes the modal variant of the detail page by comparing its own form id.
     */
    private boolean isModel() {
        return this.getView().getFormShowParameter().getFormId().equals("bos_devn_appdetail_modal");
    }

    /**
     * A deploy status of "2" shows "deploystatusenable" and hides "deploystatusdisable"; any other
     * value, including null, does the reverse. It runs on load and again after the enable/disable
     * form closes, so the markers follow the new status.
     */
    private void DeployStatuStyle() {
        String bizappId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
       AppMetadata metadata =  AppMetaServiceHelper.loadAppMetadataFromCacheById(bizappId, false);
        if ("2".equals(metadata.getAppElement().getDeployStatus()) ) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"deploystatusenable"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"deploystatusdisable"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"deploystatusenable"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"deploystatusdisable"});
        }
    }

    //扩展应用返回
    private void showExtendAppDetail(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        String bizappId = "";
        if (data instanceof Map) {
            bizappId = (String) ((Map) data).get("bizAppId");
        }

        if (StringUtils.isBlank(bizappId)) {
            //如果应用由切换应用进入，上述传参为空，则通过应用关联数据重新获取应用id
            String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
            // Falls back to finding the extension app whose masterid is the current app id.
            bizappId = this.getExtAppByAppId(bizAppId);
        }

        if (StringUtils.isBlank(bizappId)) {
            //应用id为空，返回
            return;
        }

        //显示应用详情
        MyAppUtils.showAppDetail(this.getView(), bizappId);
    }

    //根据应用基础id，查找扩展应用
    private String getExtAppByAppId(String bizAppId) {
        QFilter q =  new QFilter("masterid", "=", bizAppId);
        String currentIsv = ISVService.getISVInfo().getId();
        QFilter qIsv = new QFilter("isv", "=", currentIsv);
        // For this one ISV id the isv condition widens to also accept null or a single space, so
        // records without an isv are still found.
        if ("kingdee".equalsIgnoreCase(currentIsv)) {
            //该开发商兼容isv为空、是空格的情况
            QFilter qIsvNull = new QFilter("isv", "is null", true);
            qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
            qIsv = qIsv.or(qIsvNull);
        }

        String extAppId = "";
        QFilter[] filters = new QFilter[]{q, qIsv};
        DynamicObjectCollection apps = QueryServiceHelper.query(BOS_DEVPORTAL_BIZAPP, "id,number", filters);
        if (apps != null && !apps.isEmpty()) {
            DynamicObject extApp = apps.get(0);
            extAppId = extApp.getString("id");
        }
        return extAppId;
    }

    //扩展应用
    private void extendApp() {
        String bizappId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        DynamicObject bizapp = BusinessDataServiceHelper.loadSingleFromCache(bizappId,BOS_DEVPORTAL_BIZAPP);
        String appNumber = bizapp.getString("number");
        //确定扩展应用所属云
        String currentApp = BizAppServiceHelp.getAppRuntimeInfo(appNumber);
        // The runtime info is a JSON text parsed into a Map; the cloud id and number are read from
        // its "cloudId" and "cloudNum" entries.
        Map<String, Object> currectAppMap = (Map) JSONObject.parseObject(currentApp, Map.class);
        String bizCloudId = (String) currectAppMap.get("cloudId");
        String bizCloudNumber = (String) currectAppMap.get("cloudNum");
        //已经扩展应用的不能再次扩展
        String countNumber = DevportalUtil.getParallelExtCountByIsv(bizappId, BOS_DEVPORTAL_BIZAPP, "parentid");
        // The count comes back as text; any value other than "0", for example "1", means an
        // extension by this ISV already exists and stops here.
        if(!"0".equals(countNumber)){
            this.getView().showTipNotification(ResManager.loadKDString("该应用只允许扩展1次。", "AppDetailViewPlugin_6", "bos-devportal-new-plugin", new Object[0]));
            return;
        }
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_devpn_app_layout");
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
        parameter.setCustomParam(BIZCLOUDNUMBER, bizCloudNumber);
        parameter.setCustomParam("apptype", "EXTEND_APP");
        parameter.setCustomParam(BIZAPPID, bizappId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCaption(ResManager.loadKDString("扩展应用", "AppDetailViewPlugin_7", "bos-devportal-new-plugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "appExtendsWindowClose"));
        this.getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
        this.getView().showForm(parameter);
    }

    //导出应用
    private void exportApp(String bizAppId) {
        //权限校验
        boolean isHasPermisson = DevpPermissionUtils.hasBizAppViewPermission(this.getView().getFormShowParameter().getAppId(), "4730fc9f000004ae");
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有导出权限，请先添加导出权限后再试。","AppDetailViewPlugin_8","bos-devportal-new-plugin",new Object[0]));
            return;
        }

        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }

        //弹出动态表单
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_madeapppack_inh");
        parameter.setCaption(ResManager.loadKDString("应用导出向导","AppDetailViewPlugin_9","bos-devportal-new-plugin",new Object[0]));
        parameter.setCustomParam(BIZAPPID, bizAppId);
        //是否开启附件校验
        parameter.setCustomParam("checkTempAttUrlPerm", true);
        //权限分组标识
        parameter.setCustomParam("attDownloadRight_entityNum", "bos_devpn_portal_grid");
        //当前页面标识
        parameter.setCustomParam("attDownloadRight_appId", "devnew");
        CloseCallBack callBack = new CloseCallBack(this,"madeappdeploycallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);

        // The log entry is written as soon as the wizard is shown, not when the export finishes or
        // is cancelled.
        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, ResManager.loadKDString("导出","AppDetailViewPlugin_10","bos-devportal-new-plugin",new Object[0]),ResManager.loadKDString("导出业务应用","AppDetailViewPlugin_11","bos-devportal-new-plugin",new Object[0]));
    }

    //脚本管理
    private void scriptManage() {
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappId");
        AppMetadata appmeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizCloudId = appmeta.getBizCloudID();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setFormId("bos_devp_kde");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
        this.getView().showForm(parameter);
    }
    //菜单管理
    private void goto_menuManager(DynamicObject bizapp) {
        if (bizapp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("应用id为空。","AppDetailViewPlugin_12","bos-devportal-new-plugin",new Object[0]));
            return;
        }

        String bizAppId = bizapp.getString("id");
        String bizAppName = bizapp.getString("name");
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        //校验当前开发商对该元数据是否有编辑权限
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            //没有编辑权限，则用浏览状态打开菜单
            parameter.setStatus(OperationStatus.VIEW);
        }

        parameter.setFormId("bos_devp_appmenu");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZAPPNAME, bizAppName);
        this.getView().showForm(parameter);
    }

    //	启用/禁用应用
    private void publishApp(String bizAppId, String status){
        this.getPageCache().put(BIZAPPID, bizAppId);
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        String deployStatus = appObj.getString("deploystatus");
        if (!status.equals(deployStatus)) {
            if ("1".equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前应用已启用。", "AppDetailViewPlugin_13", "bos-devportal-new-plugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前应用已禁用。", "AppDetailViewPlugin_14", "bos-devportal-new-plugin", new Object[0]));
            }

        } else {
            // Visibility is accepted when stored either as "1" or as "true"; any other value
            // blocks the action with a message.
            boolean visible = "1".equals(appObj.getString("visible")) || "true".equals(appObj.getString("visible"));
            if (!visible) {
                // deployStatus equals the requested status at this point, so the message matches
                // the attempted action.
                String msg = "1".equals(deployStatus) ? ResManager.loadKDString("应用不可见，无法启用。", "AppDetailViewPlugin_15", "bos-devportal-new-plugin", new Object[0]) : ResManager.loadKDString("不可见的应用，不能禁用。", "AppDetailViewPlugin_16", "bos-devportal-new-plugin", new Object[0]);
                this.getView().showMessage(msg);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCustomParam("deploystatus", deployStatus);
                parameter.setCustomParam(APPID, bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("bos_devportal_uploadapp");
                // The localized app name is inserted into the %s of the confirmation text.
                String appName = appObj.getLocaleString(NAME).getLocaleValue();
                if ("1".equals(deployStatus)) {
                    parameter.setCaption(ResManager.loadKDString("启用应用","AppDetailViewPlugin_17","bos-devportal-new-plugin",new Object[0]));
                    parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定启用%s吗？","AppDetailViewPlugin_18","bos-devportal-new-plugin",new Object[0]), appName));
                    // REFRESHAPPLISTCALLBACK makes closedCallBack redraw the deploy-status markers
                    // once the confirmation form closes.
                    parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
                    this.getView().showForm(parameter);
                } else {
                    parameter.setCaption(ResManager.loadKDString("禁用应用","AppDetailViewPlugin_19","bos-devportal-new-plugin",new Object[0]));
                    parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定禁用%s吗？","AppDetailViewPlugin_20","bos-devportal-new-plugin",new Object[0]), appName));
                    parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
                    this.getView().showForm(parameter);
                }
            }

        }
    }

    /**
     * Opens SVN or Git management for the app, handing over the cached session id that matches the
     * current mode (null when clientCallBack never stored one).
     */
    private void codeManage(String bizAppId) {
        boolean type = DevportalCommonUtil.isGitManageType();
        IPageCache pageCache = this.getPageCache();
        String svnmsg = null;
        if (type) {
            svnmsg = pageCache.get("gitSessionId");
        } else {
            svnmsg = pageCache.get("svnSessionId");
        }
        String bizAppNumber = MetadataDao.getAppNumberByAppId(bizAppId);
        // These cache keys are the literal "bizappid", "bizappnumber" and "svnmsg" that
        // handleCodeManageCallback reads, so the constants and those literals must stay equal.
        pageCache.put(BIZAPPID, bizAppId);
        pageCache.put(BIZAPPNUMBER, bizAppNumber);
        pageCache.put(SVNMSG, svnmsg);
        // The type becomes "git" when Git management is active and "svn" otherwise; that value
        // selects the branch below.
        boolean flag = DevportalUtil.isGitManageType();
        String codeManageType = "svn";
        if (flag) {
            codeManageType = "git";
        }
        if("code".equals(codeManageType)){
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(BIZAPPNUMBER,bizAppNumber);
            parameter.setCustomParam(SVNMSG,svnmsg);
            parameter.setFormId("bos_devp_codemanage");
            parameter.setCloseCallBack(new CloseCallBack(this, "codemanagecallback"));
            this.getView().showForm(parameter);
        } else if ("svn".equals(codeManageType)) {
            // SVN management is started through SVNManageUtil with this plugin passed along.
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
        } else if ("git".equals(codeManageType)){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BOS_DEVP_GITMANAGE);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(SVNMSG, svnmsg);
            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
            // Closing the Git form fires GITMANAGECLOSECALLBACK, which can hand over to SVN
            // management in handleGitManageCloseCallback.
            parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("svnmanagecallback".equals(e.getActionId())) {
            handleSvnManageCallback(e);
        } else if ("codemanagecallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleCodeManageCallback(e);
        } else if (GITMANAGECLOSECALLBACK.equals(e.getActionId())) {
            handleGitManageCloseCallback(e);
        }else if ("refreshapplistcallback".equals(e.getActionId())){
            // The literal equals REFRESHAPPLISTCALLBACK registered in publishApp.
            this.DeployStatuStyle();
        }else if ("appExtendsWindowClose".equals(e.getActionId())){
            this.showExtendAppDetail(e);
        }else if (APPWINDOWCLOSE.equals(e.getActionId())) {
            //监听应用编辑界面，返回后刷新展示应用
            this.setAppDetailInfo();
        }
    }

    /**
     * The return data text picks "svn" or "git"; any other value does nothing. The app id, number
     * and session id come from the page cache written earlier by codeManage.
     */
    private void handleCodeManageCallback(ClosedCallBackEvent e) {
        String codeManageType = e.getReturnData().toString();
        String bizAppNumber = this.getPageCache().get("bizappnumber");
        String svnmsg = this.getPageCache().get("svnmsg");
        String bizAppId = this.getPageCache().get("bizappid");
        if ("svn".equals(codeManageType)) {
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
        } else if ("git".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_gitmanage");
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(SVNMSG, svnmsg);
            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
            parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }

    }

    /**
     * Return data is cast to a JSONObject. A non-blank "bizappid" switches to the Git management
     * form with the returned id, number and session id. Otherwise, a "success" result saves a
     * non-blank session id to both the browser local storage (read again by afterBindData on the
     * next load) and the page cache, then shows a success notice.
     */
    private void handleSvnManageCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            JSONObject ret = (JSONObject) e.getReturnData();
            if (ret != null && ret.getString(BIZAPPID) != null && ret.getString(BIZAPPID).trim().length() > 0) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BOS_DEVP_GITMANAGE);
                parameter.setCustomParam(BIZAPPID, ret.getString(BIZAPPID));
                parameter.setCustomParam(BIZAPPNUMBER, ret.getString(BIZAPPNUMBER));
                parameter.setCustomParam(SVNMSG, ret.getString(SVNMSG));
                parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            } else {
                JSONObject map = (JSONObject) e.getReturnData();
                // Results other than "success" end silently without a notification.
                if (SUCCESS.equals(map.getString("result"))) {
                    String svnmsg = map.getString("svnSessionId");
                    if (StringUtils.isNotBlank(svnmsg)) {
                        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                        clientViewProxy.setClientLocalStorage(SVNMSG, svnmsg);
                        this.getPageCache().put("svnSessionId", svnmsg);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("SVN管理保存成功。","AppDetailViewPlugin_21","bos-devportal-new-plugin",new Object[0]));
                }
            }
        }

    }

    /**
     * Return data of "gitmanage", or none, ends here. Any other value is read as a JSONObject
     * whose app id, number and session id start SVN management, so the Git and SVN forms can hand
     * over to each other.
     */
    private void handleGitManageCloseCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null && !"gitmanage".equals(e.getReturnData().toString())) {
            JSONObject ret = (JSONObject) e.getReturnData();
            String bizAppId = ret.getString(BIZAPPID);
            String bizAppNumber = ret.getString(BIZAPPNUMBER);
            String svnMsg = ret.getString(SVNMSG);
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnMsg, this);
        }

    }
}
