/*
 * Drives the developer portal page that lists business clouds and their apps. itemClick receives
 * an operation key and a JSON argument from the custom list control, applies environment and
 * permission checks, and then acts directly or opens a modal form or confirm box tagged with a
 * callback id. When that form or box closes, closedCallBack or confirmCallBack dispatches on the
 * id to a handle* method. Those methods read what the opening step left in the page cache (app id,
 * number, cloud id, session id, SVN credentials), usually remove it, and send rebuilt lists back
 * to the client as IClientViewProxy actions such as ASYNC_LIST. Some helper calls go through small
 * inner interfaces held in fields whose anonymous classes forward to the static helpers of the
 * same name. Git work is mostly handed to GitAppPluginProxy and SVN work to SVNManageUtil.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.GitSaveFileHandler;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.common.extplugin.IAppListExtPlugin;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.ListAppEvent;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.event.BeforeExtendAppEvent;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.git.proxy.GitAppPluginProxy;
import kd.bos.devportal.util.DevportalPermissionUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.BizCustomList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitTestServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.servicehelper.util.GitOperateUtil;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

/**
 * registerListener adds this plugin as a listener of the custom list, so its itemClick receives
 * the list's operations. confirmCallBack answers message boxes through IConfirmCallBack, and
 * closedCallBack answers child forms through the form plugin base.
 */
public class BizAppListPlugin extends AbstractFormPlugin implements IConfirmCallBack {
    private static Log log = LogFactory.getLog(BizAppListPlugin.class);
    private static final String CLOUD = "cloud";
    /**
     * Key in the argument and page cache for the session id used when a cloud is checked in
     * through SVN. handleSvnLoginCloudCallback reads it back and removes it.
     */
    private static final String SVNSESSIONID = "svnsessionid";
    /**
     * Type marker passed to SVNManageUtil.checkIn for an app-level SVN check-in.
     */
    private static final String APP_TYPE = "APP_TYPE";
    /**
     * Value of the apptype custom parameter that extend_app passes to the app layout form, so the
     * form opens for an extension rather than a plain new app.
     */
    private static final String EXTEND_APP_TYPE = "EXTEND_APP";
    /**
     * Form opened by changeTabToDev for an app whose dev type is not "2".
     */
    private static final String FORMNAME = "BOS_DEVPORTAL_BIZPAGELIST";
    /**
     * Form opened by changeTabToDev for an app whose dev type is "2", the type previewApp also
     * treats as an extension.
     */
    private static final String EXTFORMNAME = "BOS_DEVP_DEVPMANAGER";
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * Root of local metadata copies, built once from the user.home property. The SVN check-in
     * appends the app number: with home /home/dev and number demo on a system whose separator is
     * '/', the path is /home/dev/metadata/demo.
     */
    private static final String LOCALPATH = System.getProperty("user.home") + File.separator + "metadata" + File.separator;
    private static final String KEY_BIZCLOUDID = "bizcloudid";
    /**
     * Serves as both the operation key sent by the list and the confirm callback id, so one
     * constant ties the request in itemClick to the Yes branch in confirmCallBack.
     */
    private static final String OP_KEY_CLEANAPPCACHE = "cleanappcache";
    /**
     * Callback id of the box that offers a re-login after SVN rejects a commit.
     * handleSvnAuthConfirmCallBack handles both answers.
     */
    private static final String SVNAUTHCALLBACK = "svnAuthCallBack";
    private static final String BIZAPPID = "bizappid";
    private static final String JSESSIONID = "jsessionid";
    private static final String BOS_DEVP_SVNLOGIN = "bos_devp_svnlogin";
    private static final String GITOPERATEID = "gitoperateid";
    private static final String GITOPERATETYPE = "gitoperatetype";
    private static final String GITOPERATEKEY = "gitoperatekey";
    private static final String APPWINDOWCLOSE = "appWindowClose";
    private static final String REFRESHAPPLISTCALLBACK = "refreshapplistcallback";
    private static final String SYNCHRNOIZEDSVNLOGINCALLBACK = "synchrnoizedsvnlogincallback";
    private static final String GITMANAGECLOSECALLBACK = "gitmanageclosecallback";
    private static final String SOURCESELECTCALLBACK = "sourceselectcallback";
    private static final String GIT_CHOOSEFILE_CALLBACK = "gitChooseFileCallBack";
    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";
    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";
    private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";
    private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";
    private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";
    private static final String GIT_LOGIN_INFO_CALLBACK = "gitLoginInfoCallBack";
    private static final String GITURL = "giturl";
    /**
     * JSON key for the personal repository setting, passed between the Git login, commit and push
     * steps.
     */
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";
    private static final String USERNAME = "username";
    /**
     * Key under which a password travels in returned JSON, in page cache entries and in the custom
     * parameters of child forms.
     */
    private static final String P = "password";
    private static final String GITREPOSITORY = "gitrepository";
    private static final String PROJECTURL = "projecturl";
    private static final String BIZAPPNUMBER = "bizappnumber";
    private static final String SVNMSG = "svnmsg";
    private static final String BOS_DEVP_GITMANAGE = "bos_devp_gitmanage";
    /**
     * Client action that carries a session id for the client to keep after a user chooses to
     * remember SVN credentials.
     */
    private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";
    private static final String SVNPATH = "svnpath";
    private static final String ISCHECKED = "ischecked";
    private static final String INSTALLMSG = "installmsg";
    private static final String PAGEID = "pageId";
    private static final String INDEX = "index";
    private static final String APPDATA = "appdata";
    /**
     * Client action that carries a refreshed app list under the appdata key. refreshCloudList
     * sends it after edits, imports, deletions and status changes.
     */
    private static final String ASYNC_LIST = "ASYNC_LIST";
    private static final String ANNOTATION = "annotation";
    /**
     * JSON key whose Boolean value says whether the app-level metadata itself is part of a
     * check-in, import or export, alongside the page and script selections.
     */
    private static final String CHECKINAPPFLAG = "checkinappflag";
    private static final String PAGEIDS = "pageids";
    private static final String SCRIPTIDS = "scriptids";
    private static final String KEY_ERROR = "ERROR";
    private static final String COMMIT = "commit";
    private static final String GITMSG = "gitmsg";
    private static final String ADDNEW = "ADDNEW";
    private static final String APPID = "appid";
    private static final String SYNCHRONIZED_APP = "synchronized_app";
    private static final String SVNOPERATEKEY = "svnoperatekey";
    private static final String BIZAPPNAME = "bizappname";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_BIZAPPLIST = "bos_devportal_bizapplist";
    private static final String BIZCLOUDNUMBER = "bizcloudnumber";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String ISCOLLECTED = "isCollected";
    /**
     * Operation keys that change metadata. itemClick refuses them when EnvTypeHelper reports a
     * production environment, except extendapp, which opens a guide form instead. The list is
     * filled once in the static initializer and only read afterward.
     */
    private static List<String> editOp = new ArrayList<>(10);
    /**
     * Forwards each call unchanged to the static AppUtils method of the same name. Some code in
     * this class calls AppUtils directly instead, so replacing this field only changes the calls
     * that go through it.
     */
    private IAppUtils appUtils = new IAppUtils() {
        @Override
        public void addLog(String id, String opName, String opDescription) {
            AppUtils.addLog(id, opName, opDescription);
        }

        @Override
        public String getSessionKey(String svnPath, String uuid) {
            return AppUtils.getSessionKey(svnPath, uuid);
        }

        @Override
        public boolean checkPagePermission(String pageNumber, String permissionItemId) {
            return AppUtils.checkPagePermission(pageNumber, permissionItemId);
        }

        @Override
        public String getSVNPathByAppId(String appId) {
            return AppUtils.getSVNPathByAppId(appId);
        }

        @Override
        public boolean checkCloudResourceBelongsToCurDeveloper(String bizCloudId) {
            return AppUtils.checkCloudResourceBelongsToCurDeveloper(bizCloudId);
        }

        @Override
        public String getIsvByAppId(String bizAppId) {
            return AppUtils.getIsvByAppId(bizAppId);
        }

        @Override
        public boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
            return AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
        }
    };
    /**
     * Forwards to the static DevportalUtil methods. The field has no access modifier, so code in
     * the same package can assign another implementation of iDevportalUtil.
     */
    iDevportalUtil devportalUtil = new iDevportalUtil() {
        @Override
        public Boolean isFirstLogin(Long userId, String formId) {
            return DevportalUtil.isFirstLogin(userId, formId);
        }

        @Override
        public void deleteAppSource(String bizAppId, String bizAppNum, String pageId, String index, String bizcloudid, IFormView view) {
            DevportalUtil.deleteAppSource(bizAppId, bizAppNum, pageId, index, bizcloudid, view);
        }

        @Override
        public void deleteAppConfirm(String bizAppId, String bizAppNumber, String bizAppName, String jSessionId, IFormView view, AbstractFormPlugin plugin) {
            DevportalUtil.deleteAppConfirm(bizAppId, bizAppNumber, bizAppName, jSessionId, view, plugin);
        }

        @Override
        public boolean isGitManageType() {
            return DevportalUtil.isGitManageType();
        }

        @Override
        public JSONArray getCloudsInfo(IFormView view) {
            return DevportalUtil.getCloudsInfo(view);
        }
    };
    /**
     * Forwards metadata loads to AppMetaServiceHelper. Only loadAppMetadataById hands its runtime
     * argument through unchanged.
     */
    IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
        @Override
        public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
            return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        }

        @Override
        public AppMetadata loadAppMetadataById(String bizAppId, boolean runtime) {

            return AppMetaServiceHelper.loadAppMetadataById(bizAppId, runtime);
        }
    };
    /**
     * Forwards cache clearing for one app, identified by its id and its master id, to MetadataDao.
     */
    IMetadataDao metadataDao = new IMetadataDao() {
        @Override
        public void cleanAppCache(String appId, String appMasterId) {
            MetadataDao.cleanAppCache(appId, appMasterId);
        }
    };
    /**
     * Forwards single-record loads to BusinessDataServiceHelper, either from cache or directly,
     * with or without a property list.
     */
    IBusinessDataServiceHelper businessDataServiceHelper = new IBusinessDataServiceHelper() {
        @Override
        public DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
            return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectProperties);
        }

        @Override
        public DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
            return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
        }

        @Override
        public DynamicObject loadSingleFromCache(Object pk, String entityName) {
            return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
        }
    };
    /**
     * Forwards Git confirm, pre-operation and pre-push steps to the hosting-package
     * GitOperationUtil, always with the plugin the caller passes.
     */
    IGitOperationUtil gitOperationUtil = new IGitOperationUtil() {
        @Override
        public void gitConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
            GitOperationUtil.gitConfirmOperate(id, type, operateKey, sessionId, plugin);
        }

        @Override
        public void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin) {
            GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, plugin);
        }

        @Override
        public Boolean beforePush(JSONArray fileArray, String gitUrl, String personalGitRepository, String gitBranch, String gitRootpath, String id, String type, AbstractFormPlugin plugin, String userName, String passWord) {
            return GitOperationUtil.beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath, id, type, plugin, userName, passWord);
        }
    };
    /**
     * Forwards the export-path lookup and the does-the-app-have-files check to GitOperateUtil.
     * exportAppMeta and importAppMeta use these before opening their choosers.
     */
    IGitOperateUtil gitOperateUtil = new IGitOperateUtil() {
        @Override
        public String getPath(String bizAppId) {
            return GitOperateUtil.getPath(bizAppId);
        }

        @Override
        public boolean isHaveFile(String bizAppId) {
            return GitOperateUtil.isHaveFile(bizAppId);
        }
    };
    /**
     * Forwards the unit-test gate used by handleAppCheckInWithSVN. The result is JSON text
     * carrying code and msg.
     */
    IUnitTestServiceHelper unitTestServiceHelper = new IUnitTestServiceHelper() {
        @Override
        public String canCheckIn(String formId) {
            return UnitTestServiceHelper.canCheckIn(formId);
        }
    };
    /**
     * Forwards to SvnOperationUtil.beforeSvnOperate. handleSvnUpdateConfirmCallBack uses it for
     * the svnrevert step.
     */
    ISvnOperationUtil svnOperationUtil = new ISvnOperationUtil() {
        @Override
        public void beforeSvnOperate(String key, String id, String type, String sessionId, boolean isNeedSaveSvnMsg, AbstractFormPlugin plugin) {
            SvnOperationUtil.beforeSvnOperate(key, id, type, sessionId, isNeedSaveSvnMsg, plugin);
        }
    };
    /**
     * Creates the extension plugin proxies through which IAppListExtPlugin implementations take
     * part in listAppData and extend_app.
     */
    private IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();

    static {
        // These keys mirror cases in itemClick's switch. An editing case added there but not
        // listed here is not blocked in production.
        editOp.add("addnewapp");
        editOp.add("modifyapp");
        editOp.add("deleteapp");
        editOp.add("importapp");
        editOp.add("checkinapp");
        editOp.add("extendapp");
        editOp.add("addnewcloud");
        editOp.add("modifycloud");
        editOp.add("deletecloud");
        editOp.add("checkincloud");
        editOp.add("gitoperate");
        editOp.add("codemanage");
    }

    /**
     * Without this registration the list control never calls itemClick, so none of the portal's
     * operations reach this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        // The key must match the custom list control on the form. The result is cast straight to
        // BizCustomList.
        BizCustomList appList = (BizCustomList) this.getView().getControl("bizcustomlistap");
        appList.addCustomListListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 判断是否第一次登录并给出引导页
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The form id passed is this list's own id, so the first-login state is tracked per user
        // for this page.
        Boolean isFirstLogin = devportalUtil.isFirstLogin(userId, "bos_devportal_bizapplist");
        if (isFirstLogin) {
            // The guide opens modally and receives this page's id through the dompageid parameter
            // and the scene name through scene.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_useguide");
            parameter.setCustomParam("scene", "bos_devportal_bizapplist");
            parameter.setCustomParam("dompageid", this.getView().getPageId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Dispatches closed message boxes by callback id. Most branches act only on Yes. The SVN-auth
     * and Git-conflict ids are passed on for both answers, because their handlers also do
     * something on No: one clears the cached app id, the other shows an error.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("cloudDeleteCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            // deleteCloudConfirm cached the cloud id before showing the box. It is removed before
            // deletion, so a later confirmation cannot pick up the same id.
            String bizCloudId = this.getPageCache().get(KEY_BIZCLOUDID);
            this.getPageCache().remove(KEY_BIZCLOUDID);
            this.deleteCloud(bizCloudId);
        } else if (OP_KEY_CLEANAPPCACHE.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            // Clears the metadata cache of all apps, not just one. This is the only place where
            // the cleanappcache operation takes effect.
            MetadataDao.cleanAllAppMetadataCache();
        } else if (SVNAUTHCALLBACK.equals(e.getCallBackId())) {
            handleSvnAuthConfirmCallBack(e);
        } else if ("svnUpdateCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            handleSvnUpdateConfirmCallBack();
        } else if ("gitOperateCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            handleGitOperateConfirmCallBack();
        } else if ("confirmCallBack".equals(e.getCallBackId())) {
            handleGitConflictConfirmCallBack(e);
        } else if (GIT_COMMIT_PUSH_CONFIRM_BACK.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            handleGitCommitAndPushConfirmBack();
        }
    }

    /**
     * Runs after the user confirms restoring app info from SVN, which is the appmeta choice in
     * handleSourceSelectCallback. It reads and clears the app id and session id that
     * updateAppWithSVN cached, then starts an svnrevert of type app with isNeedSaveSvnMsg false.
     */
    private void handleSvnUpdateConfirmCallBack() {
        String bizAppId = this.getPageCache().get(BIZAPPID);
        String sessionId = this.getPageCache().get(JSESSIONID);
        this.getPageCache().remove(BIZAPPID);
        this.getPageCache().remove(JSESSIONID);
        svnOperationUtil.beforeSvnOperate("svnrevert", bizAppId, "app", sessionId, false, this);
    }

    /**
     * Yes reopens the SVN login form for the same app so another account can be used. Its close
     * goes to svnlogincallback, and handleSvnLoginCallback reads BIZAPPID from the cache again, so
     * the id is removed only on No.
     */
    private void handleSvnAuthConfirmCallBack(MessageBoxClosedEvent e) {
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            String bizAppId = this.getPageCache().get(BIZAPPID);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BOS_DEVP_SVNLOGIN);
            parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, "svnlogincallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        } else {
            this.getPageCache().remove(BIZAPPID);
        }
    }

    /**
     * The whole follow-up of a confirmed Git operation is left to the Git proxy under the name
     * gitOperateCallBack, with an empty argument.
     */
    private void handleGitOperateConfirmCallBack() {
        GitAppPluginProxy.getProxy(this).invoke("gitOperateCallBack", "");
    }

    /**
     * Overridable hook that ignores its plugin parameter and always passes this plugin to
     * GitOperationUtil.beforeGitOperate.
     */
    protected void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin) {
        GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, this);
    }

    /**
     * On Yes, opens the Git conflict-resolution form with the repository URL, repository, branch,
     * root path, app id, personal repository, project URL, file array and credentials cached
     * before the question was asked. The form closes to gitpushcallback.
     */
    private void handleGitConflictConfirmCallBack(MessageBoxClosedEvent e) {
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            String projectURL = this.getPageCache().get(PROJECTURL);
            String gitUrl = this.getPageCache().get(GITURL);
            String gitRepository = this.getPageCache().get(GITREPOSITORY);
            String gitbranch = this.getPageCache().get("gitbranch");
            String gitrootpath = this.getPageCache().get("gitrootpath");
            String bizAppId = this.getPageCache().get(BIZAPPID);
            String personalGitRepository = this.getPageCache().get(PERSONALGITREPOSITORY);
            String arr = this.getPageCache().get("arr");
            String userName = this.getPageCache().get(USERNAME);
            String passWord = this.getPageCache().get(P);
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_gitresolve");
            parameter.setCloseCallBack(new CloseCallBack(this, "gitpushcallback"));
            parameter.setCustomParam(GITURL, gitUrl);
            parameter.setCustomParam(GITREPOSITORY, gitRepository);
            parameter.setCustomParam("gitbranch", gitbranch);
            parameter.setCustomParam("gitrootpath", gitrootpath);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(PERSONALGITREPOSITORY, personalGitRepository);
            parameter.setCustomParam(PROJECTURL, projectURL);
            parameter.setCustomParam("filearr", arr);
            parameter.setCustomParam(USERNAME, userName);
            parameter.setCustomParam(P, passWord);
            this.getView().showForm(parameter);
            // Only the project URL, Git URL, repository, personal repository, file array and
            // credential entries are cleared here. Branch, root path and app id stay in the cache.
            this.getPageCache().remove(PROJECTURL);
            this.getPageCache().remove(GITURL);
            this.getPageCache().remove(GITREPOSITORY);
            this.getPageCache().remove(PERSONALGITREPOSITORY);
            this.getPageCache().remove("arr");
            this.getPageCache().remove(USERNAME);
            this.getPageCache().remove(P);
        } else {
            // On No, the message starts with a failure text chosen by the cached gitoperatekey
            // (commit, push or update) and then appends the repository-conflict text. For revert
            // the prefix is empty, so only the conflict text shows.
            String errorMsg = null;
            String operateKey = this.getPageCache().get(GITOPERATEKEY);
            switch (operateKey) {
                case "commit":
                    errorMsg = ResManager.loadKDString("提交失败", "BizAppListPlugin_77", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    break;
                case "push":
                    errorMsg = ResManager.loadKDString("推送失败", "BizAppListPlugin_78", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    break;
                case "update":
                    errorMsg = ResManager.loadKDString("更新失败", "BizAppListPlugin_79", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                    break;
                case "revert":
                    errorMsg = "";
                    break;
                default:
            }
            errorMsg += ResManager.loadKDString("仓库存在冲突。", "BizPageListPlugin_74", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
        }
    }

    /**
     * A confirmed commit-and-push is carried out by the Git proxy under the name
     * gitCommitAndPushConfirmBack.
     */
    private void handleGitCommitAndPushConfirmBack() {
        GitAppPluginProxy.getProxy(this).invoke("gitCommitAndPushConfirmBack", "");
    }

    /**
     * Central dispatcher for the child forms this plugin opens; the action id set in each
     * CloseCallBack selects the handler. Many branches also require non-null return data, so
     * closing those forms without a result does nothing. cloudWindowClose, appWindowClose,
     * installappCallBack, appinstallcallback and the SVN login ids run even without return data.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("cloudWindowClose".equals(e.getActionId())) {
            // Rebuilds the cloud list and sends it to the client as the ASYNC_CLOUD_LIST action
            // under the clouddata key.
            this.refreshCloudList("clouddata", this.listCloudData(), "ASYNC_CLOUD_LIST");
        } else if (APPWINDOWCLOSE.equals(e.getActionId())) {
            handleAppWindowClose();
        } else if ("viewcallback".equals(e.getActionId())) {
            handleViewCallback(e);
        } else if ("refreshapplistcallback".equals(e.getActionId()) && e.getReturnData() != null) {
            afterChangeStatusRefreshApplist();
        } else if ("deleteAllAPPCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
            handleDeleteAllAppCallBack(e);
        } else if ("installappCallBack".equals(e.getActionId())) {
            handleInstallAppCallBack(e);
        } else if ("appinstallcallback".equals(e.getActionId())) {
            handleAppInstallCallback();
        } else if ("svnlogincallback".equals(e.getActionId())) {
            handleSvnLoginCallback(e);
        } else if ("svncheckincallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleAppCheckInWithSVN(e);
        } else if ("svnlogincloudcallback".equals(e.getActionId())) {
            handleSvnLoginCloudCallback(e);
        } else if (SYNCHRNOIZEDSVNLOGINCALLBACK.equals(e.getActionId())) {
            handleSynchrnoizedSvnLoginCallback(e);
        } else if ("synchronizedcallback".equals(e.getActionId())) {
            handleSynchronizedCallback(e);
        } else if ("madeappdeploycallback".equals(e.getActionId())) {
            handleMadeAppDeployCallback(e);
        } else if ("svnmanagecallback".equals(e.getActionId())) {
            handleSvnManageCallback(e);
        } else if ("codemanagecallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleCodeManageCallback(e);
        } else if (GITMANAGECLOSECALLBACK.equals(e.getActionId())) {
            handleGitManageCloseCallback(e);
        } else if (SOURCESELECTCALLBACK.equals(e.getActionId())) {
            handleSourceSelectCallback(e);
        } else if ("callback_app_git_login".equals(e.getActionId()) && e.getReturnData() != null) {
            handleAppGitLoginCallback(e);
        } else if ("callback_app_git_check_in".equals(e.getActionId()) && e.getReturnData() != null) {
            handleAppCheckInWithGit(e);
        } else if ("gitcommitcallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitCommitCallback(e);
        } else if ("gitlogincallback".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitLoginCallback(e);
        } else if ("git_export".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitExportCallBack(e);
        } else if ("git_import".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitImportCallBack(e);
        } else if (GIT_CHOOSEFILE_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitChooseFileCallBack(e);
        } else if (GIT_COMMIT_NEW_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitCommitNewCallBack(e);
        } else if ("gitPullUpdateMetaCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitPullUpdateMetaCallBack(e);
        } else if (GIT_PUSH_NEW_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            // Push results go to the Git proxy with the whole close event.
            GitAppPluginProxy.getProxy(this).invoke(GIT_PUSH_NEW_CALLBACK, e);
        } else if (GIT_RESTORE_CALL_BACK.equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitRestoreCallBack(e);
        } else if (GIT_PULL_CONFLICT_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitPullConflictCallBack(e);
        } else if (GIT_LOGIN_INFO_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            handleGitLoginInfoCallBack(e);
        }
    }

    /**
     * Imports selected metadata from the Git working folder. The return data is a JSON string
     * whose pageids and scriptids values are JSON strings themselves, so they are parsed twice;
     * here they decode to maps, while the export path decodes lists. Order is app metadata, then
     * pages, then scripts. The first exception stops the rest and is shown with its message.
     */
    private void handleGitImportCallBack(ClosedCallBackEvent event) {
        JSONObject returnMsg = JSONObject.parseObject((String) event.getReturnData());
        Map<String, String> pageIds = (Map) SerializationUtils.fromJsonString((String) returnMsg.get(PAGEIDS), Map.class);
        Map<String, String> scripts = (Map) SerializationUtils.fromJsonString((String) returnMsg.get(SCRIPTIDS), Map.class);
        String bizAppId = (String) returnMsg.get(BIZAPPID);
        // The app id is put in the page cache before any import runs, including the case where
        // nothing was selected.
        this.getPageCache().put(BIZAPPID, bizAppId);
        // The return data must carry checkinappflag, because a missing value cannot be unboxed to
        // boolean.
        boolean checkAppFlag = (Boolean) returnMsg.get(CHECKINAPPFLAG);
        // Nothing is imported only when both selections are null or empty and the app flag is
        // false. For example, empty page and script maps with checkinappflag true still import the
        // app metadata.
        if ((pageIds == null || pageIds.size() <= 0) && (scripts == null || scripts.size() <= 0) && !checkAppFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选中文件，请重新选择", "BizAppListPlugin_72", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            try {
                if (checkAppFlag) {
                    GitOperateUtil.importAppMetadata(bizAppId);
                }
                if (pageIds != null && pageIds.size() > 0) {
                    GitOperateUtil.importPageMetadata(pageIds, bizAppId, this);
                }
                if (scripts != null && scripts.size() > 0) {
                    GitOperateUtil.importScriptMetadata(scripts, bizAppId);
                }
                // The lock cache is cleared only after every requested import succeeded. On an
                // exception this step is skipped.
                DevportalCache.clearLock(true);
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "BizAppListPlugin_68", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败: %s", "BizAppListPlugin_69", BOS_DEVPORTAL_PLUGIN, new Object[0]), e.getMessage()));
            }
        }
    }

    /**
     * Mirrors the import handler but writes to the path from GitOperateUtil.getPath, which is
     * looked up before the emptiness check. Forms and scripts are exported one call at a time, so
     * a failure partway through leaves the earlier exports of the loop in place. The error is
     * shown and logged.
     */
    private void handleGitExportCallBack(ClosedCallBackEvent event) {
        JSONObject returnMsg = JSONObject.parseObject((String) event.getReturnData());
        List<String> pageIds = (List) SerializationUtils.fromJsonString((String) returnMsg.get(PAGEIDS), List.class);
        List<String> scriptIds = (List) SerializationUtils.fromJsonString((String) returnMsg.get(SCRIPTIDS), List.class);
        String bizAppId = (String) returnMsg.get(BIZAPPID);
        String path = GitOperateUtil.getPath(bizAppId);
        boolean checkAppFlag = (Boolean) returnMsg.get(CHECKINAPPFLAG);
        if ((pageIds == null || pageIds.isEmpty()) && (scriptIds == null || scriptIds.isEmpty()) && !checkAppFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选中文件，请重新选择", "BizAppListPlugin_72", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            try {
                if (checkAppFlag) {
                    GitOperateUtil.exportAppFile(bizAppId, path);
                }
                if (pageIds != null && !pageIds.isEmpty()) {
                    for (String formId : pageIds) {
                        GitOperateUtil.exportFormMetadata(formId, path);
                    }
                }
                if (scriptIds != null && !scriptIds.isEmpty()) {
                    for (String scriptId : scriptIds) {
                        GitOperateUtil.exportScriptMetadata(scriptId, path);
                    }
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("导出成功", "BizAppListPlugin_70", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } catch (Exception e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("导出失败: %s", "BizAppListPlugin_71", BOS_DEVPORTAL_PLUGIN, new Object[0]), e.getMessage()));
                log.error(e);
            }
        }
    }

    /**
     * Interprets the result string of the older Git commit form. nochange and
     * nochange_commitandpush show a no-change message, success shows a commit message,
     * success_commitandpush goes on to a push, and any other value is shown as the failure reason.
     */
    private void handleGitCommitCallback(ClosedCallBackEvent event) {
        JSONObject returnResult = JSONObject.parseObject(event.getReturnData().toString());
        String result = returnResult.getString("result");
        if ("nochange".equals(result) || "nochange_commitandpush".equals(result)) {
            this.getView().showMessage(ResManager.loadKDString("内容没有变化,无需提交。", "BizPageListPlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if ("success".equals(result)) {
            this.getView().showMessage(ResManager.loadKDString("提交成功。", "BizPageListPlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if ("success_commitandpush".equals(result)) {
            JSONArray fileArray = new JSONArray();
            String gitUrl = returnResult.getString(GITURL);
            String personalGitRepository = returnResult.getString(PERSONALGITREPOSITORY);
            String id = returnResult.getString("id");
            String type = returnResult.getString("type");
            String userName = returnResult.getString(USERNAME);
            String passWord = returnResult.getString(P);
            String gitBranch = returnResult.getString("gitbranch");
            String gitRootpath = returnResult.getString("gitrootpath");
            String bizAppId = returnResult.getString(BIZAPPID);
            // beforePush receives a new empty JSONArray, and the same array object is then passed
            // to push. Whatever beforePush adds to it is therefore what push gets. The push runs
            // only if beforePush returns true.
            Boolean flag = gitOperationUtil.beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath, id, type, this, userName, passWord);
            if (flag) {
                String gitRepository = returnResult.getString(GITREPOSITORY);
                String projectURL = returnResult.getString(PROJECTURL);
                GitOperationUtil.push(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, projectURL, userName, passWord, type, this, fileArray);
            }
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s", "BizPageListPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]), result));
        }
    }

    /**
     * Commits from the newer Git commit form are handled by the Git proxy with the close event.
     */
    private void handleGitCommitNewCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke("gitCommitNewCallBack", e);
    }

    /**
     * The return data is a serialized GitContext. Updating metadata and saving files locally are
     * independent flags, so both, one or neither may run; when both are set the metadata update
     * runs first.
     */
    private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent e) {
        String gitContext = (String) e.getReturnData();
        GitContext context = (GitContext) SerializationUtils.fromJsonString(gitContext, GitContext.class);
        if (context.getPullUpdate()) {
            //更新元数据
            GitOperationUtils.updateMetadata(context, this);
        }
        if (context.isExportToLocal()) {
            GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
            saveFileHandler.handler(context, this);
        }
    }

    /**
     * Restore results go to the Git proxy with the whole close event.
     */
    private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke("gitRestoreCallBack", e);
    }

    /**
     * Pull-conflict results go to the Git proxy with the whole close event.
     */
    private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
        GitAppPluginProxy.getProxy(this).invoke(GIT_PULL_CONFLICT_CALLBACK, e);
    }

    /**
     * The login form's return string is handed to the Git proxy unparsed.
     */
    private void handleGitLoginInfoCallBack(ClosedCallBackEvent e) {
        String arg = (String) e.getReturnData();
        GitAppPluginProxy.getProxy(this).invoke("gitLoginInfoCallBack", arg);
    }

    /**
     * Second step of the SVN update flow: the source-select form returns appmeta or formmeta.
     * appmeta asks for confirmation, whose Yes leads to handleSvnUpdateConfirmCallBack. formmeta
     * opens the form-metadata update list with the app id, number and credentials that
     * updateAppWithSVN or handleSynchrnoizedSvnLoginCallback cached. Any other value does nothing.
     */
    private void handleSourceSelectCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            String type = e.getReturnData().toString();
            if ("appmeta".equals(type)) {
                this.getView().showConfirm(ResManager.loadKDString("确定要将应用信息（菜单、功能分组）恢复到svn最新版本吗？", "BizAppListPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("svnUpdateCallBack"));

            } else if ("formmeta".equals(type)) {
                String bizAppId = this.getPageCache().get(BIZAPPID);
                String bizAppNumber = this.getPageCache().get(BIZAPPNUMBER);
                String password = this.getPageCache().get(P);
                String userName = this.getPageCache().get(USERNAME);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_formmetadisplay");
                parameter.setCustomParam(BIZAPPID, bizAppId);
                parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                parameter.setCustomParam(P, password);
                parameter.setCustomParam(USERNAME, userName);
                parameter.setCaption(ResManager.loadKDString("表单元数据更新", "BizAppListPlugin_65", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                CloseCallBack callBack = new CloseCallBack(this, "formmetadisplaycalllback");
                parameter.setCloseCallBack(callBack);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * The Git manage form returns either the plain string gitmanage, which means refresh the app
     * list, or an object with app id, number and svnmsg, which switches to SVN management for that
     * app.
     */
    private void handleGitManageCloseCallback(ClosedCallBackEvent e) {
        //git管理框返回时打开的是svn管理框，故需再判断管理类
        if (e.getReturnData() != null) {
            if ("gitmanage".equals(e.getReturnData().toString())) {
                refreshAppList();
            } else {
                // Any return value other than the string gitmanage is expected to be a JSONObject.
                JSONObject ret = (JSONObject) e.getReturnData();
                String bizAppId = ret.getString(BIZAPPID);
                String bizAppNumber = ret.getString(BIZAPPNUMBER);
                String svnMsg = ret.getString(SVNMSG);
                SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnMsg, this);
            }
        }
    }

    /**
     * The code-manage chooser returns svn or git. App number, session text and app id come from
     * the page cache that codeManage filled. Any other value does nothing.
     */
    private void handleCodeManageCallback(ClosedCallBackEvent e) {
        //从代码管理进入svn管理或者git管理
        String codeManageType = e.getReturnData().toString();
        String bizAppNumber = this.getPageCache().get(BIZAPPNUMBER);
        String svnmsg = this.getPageCache().get(SVNMSG);
        String bizAppId = this.getPageCache().get(BIZAPPID);
        if ("svn".equals(codeManageType)) {
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
        } else if ("git".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BOS_DEVP_GITMANAGE);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(SVNMSG, svnmsg);
            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
            parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    /**
     * If the returned object has no usable bizappid, the SVN manage form finished by itself: on a
     * success result, a non-blank svnmsg is sent to the client as SAVE_JSESSION_ID and a success
     * tip is shown. A returned bizappid means the user switched to Git management, so the Git
     * manage form opens for that app. The app list is refreshed at the end in every case, even
     * with no return data.
     */
    private void handleSvnManageCallback(ClosedCallBackEvent e) {
        //代码管理进入版本管理
        if (e.getReturnData() != null) {
            JSONObject ret = (JSONObject) e.getReturnData();
            if (ret == null || ret.getString(BIZAPPID) == null || ret.getString(BIZAPPID).trim().length() <= 0) {
                JSONObject map = (JSONObject) e.getReturnData();
                if (SUCCESS.equals(map.getString("result"))) {
                    String svnmsg = map.getString(SVNMSG);
                    if (StringUtils.isNotBlank(svnmsg)) {
                        JSONObject sessionId = new JSONObject();
                        sessionId.put(SVNMSG, svnmsg);
                        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction(SAVE_JSESSION_ID,
                                sessionId);
                    }
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("SVN管理保存成功。", "BizAppListPlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                }
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BOS_DEVP_GITMANAGE);
                parameter.setCustomParam(BIZAPPID, ret.getString(BIZAPPID));
                parameter.setCustomParam(BIZAPPNUMBER, ret.getString(BIZAPPNUMBER));
                parameter.setCustomParam(SVNMSG, ret.getString(SVNMSG));
                parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        }
        this.refreshAppList();
    }

    /**
     * The export wizard returns the literal success or an error text, which is shown as the
     * failure reason.
     */
    private void handleMadeAppDeployCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            String returnMsg = (String) e.getReturnData();
            if (SUCCESS.equals(returnMsg)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("应用工具包制作成功。", "BizAppListPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("应用导出失败，错误原因：%s", "BizAppListPlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]), returnMsg));
            }
        }
    }

    /**
     * Removes local files after a synchronization. traceidpath is cut before its first occurrence
     * of metadata (for example /home/u/abc/metadata/x becomes /home/u/abc/), and that directory is
     * removed through AppUtils.deleteKd. Only when it existed is the app directory checked, and it
     * is deleted only if it has no entries left.
     */
    private void handleSynchronizedCallback(ClosedCallBackEvent e) {
        JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
        if (returnMsg != null && returnMsg.size() > 0) {
            String appPath = returnMsg.getString("apppath");
            String traceIdPath = returnMsg.getString("traceidpath");
            traceIdPath = traceIdPath.split("metadata")[0];
            File traceIdFile = new File(traceIdPath);
            if (traceIdFile.exists()) {
                AppUtils.deleteKd(traceIdFile);
                File appNumberFile = new File(appPath);
                if (appNumberFile.listFiles().length == 0) {
                    boolean appDelete = appNumberFile.delete();
                    if (appDelete) {
                        log.info(appNumberFile + "delete:" + appDelete);
                    }

                }
            }
        }
    }

    /**
     * Handles the SVN login that updateAppWithSVN opens. The returned credentials are cached
     * first. If remember is ticked, they are also written as JSON to the session store under the
     * key for this svn path and the cached session id, and that id goes to the client as
     * SAVE_JSESSION_ID. A non-blank ERROR stops the flow; otherwise the source-select form opens
     * and its close goes to handleSourceSelectCallback.
     */
    private void handleSynchrnoizedSvnLoginCallback(ClosedCallBackEvent e) {
        JSONObject loginMsg = JSONObject.parseObject((String) e.getReturnData());
        if (loginMsg != null) {
            String bizAppId = this.getPageCache().get(BIZAPPID);
            String userName = loginMsg.getString(USERNAME);
            String passWord = loginMsg.getString(P);
            String svnPath = loginMsg.getString(SVNPATH);
            Boolean ischecked = loginMsg.getBoolean(ISCHECKED);

            this.getPageCache().put(USERNAME, userName);
            this.getPageCache().put(P, passWord);
            if (ischecked) {
                //选择记住密码
                String uuid = this.getPageCache().get(JSESSIONID);
                String sessionKey = AppUtils.getSessionKey(svnPath, uuid);
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(uuid);
                JSONObject userObj = new JSONObject();
                userObj.put(USERNAME, userName);
                userObj.put(P, passWord);
                String userInfo = userObj.toJSONString();
                sessionDao.setAttribute(sessionKey, userInfo);
                JSONObject session = new JSONObject();
                session.put(SVNMSG, uuid);
                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction(SAVE_JSESSION_ID, session);

            }
            if (StringUtils.isNotBlank(loginMsg.get(KEY_ERROR))) {
                this.getView().showErrorNotification((String) loginMsg.get(KEY_ERROR));
            } else {
                // The app id and credentials are written again just before the source-select form
                // opens, because handleSourceSelectCallback reads them from the cache.
                this.getPageCache().put(BIZAPPID, bizAppId);
                this.getPageCache().put(USERNAME, userName);
                this.getPageCache().put(P, passWord);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_sourceselect");
                parameter.setCaption(ResManager.loadKDString("更新资源选择", "BizAppListPlugin_64", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, SOURCESELECTCALLBACK);
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);

            }

        }
    }

    /**
     * SVN login for checking in a business cloud. Unlike the app logins, it reads the session id
     * from the svnsessionid cache entry. On success it opens the SVN diff form comparing the
     * locale version with head, with type and scene cloud. The session, app and cloud cache
     * entries are removed whether the login succeeded or failed.
     */
    private void handleSvnLoginCloudCallback(ClosedCallBackEvent e) {
        JSONObject sourceMsg = JSONObject.parseObject((String) e.getReturnData());
        if (sourceMsg != null) {
            String bizAppId = this.getPageCache().get(BIZAPPID);
            String userName = sourceMsg.getString(USERNAME);
            String passWord = sourceMsg.getString(P);
            String svnPath = sourceMsg.getString(SVNPATH);
            String sessionId = this.getPageCache().get(SVNSESSIONID);
            Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
            this.getPageCache().put(USERNAME, userName);
            this.getPageCache().put(P, passWord);
            if (ischecked) {
                //选择记住密码
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
                String sessionKey = appUtils.getSessionKey(svnPath, sessionId);
                JSONObject userObj = new JSONObject();
                userObj.put(USERNAME, userName);
                userObj.put(P, passWord);
                String userInfo = userObj.toJSONString();
                sessionDao.setAttribute(sessionKey, userInfo);

                JSONObject session = new JSONObject();
                session.put(SVNMSG, sessionId);
                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction(SAVE_JSESSION_ID, session);
            }
            if (StringUtils.isNotBlank(sourceMsg.get(KEY_ERROR))) {
                this.getView().showErrorNotification((String) sourceMsg.get(KEY_ERROR));
            } else {
                // The cloud number and id are read from the page cache, where they must already be
                // by the time the login closes.
                String bizCloudNumber = this.getPageCache().get("cloudnumber");
                String bizCloudId = this.getPageCache().get("cloudid");
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCaption(String.format(ResManager.loadKDString("签入业务云\"%s\"", "BizAppListPlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]), bizCloudNumber));
                parameter.setFormId("bos_devp_svndiff");
                // Each diff form gets a new random page id.
                parameter.setPageId(UUID.randomUUID().toString());
                Map<String, Object> customMap = new HashMap<>();
                customMap.put(BIZAPPID, bizAppId);
                customMap.put("id", bizCloudId);
                customMap.put("type", CLOUD);
                customMap.put(SVNPATH, svnPath);
                customMap.put("oldversion", "locale");
                customMap.put("newversion", "head");
                customMap.put("scene", CLOUD);
                parameter.setCustomParams(customMap);
                OpenStyle style = new OpenStyle();
                StyleCss cssStyle = new StyleCss();
                // The diff form opens as a fixed 1200 by 760 modal.
                cssStyle.setHeight("760");
                cssStyle.setWidth("1200");
                style.setInlineStyleCss(cssStyle);
                style.setShowType(ShowType.Modal);
                parameter.setOpenStyle(style);
                this.getView().showForm(parameter);

            }
            this.getPageCache().remove(SVNSESSIONID);
            this.getPageCache().remove(BIZAPPID);
            this.getPageCache().remove("cloudnumber");
            this.getPageCache().remove("cloudid");
        }
    }

    /**
     * SVN login for an app check-in, also reached from the re-login that
     * handleSvnAuthConfirmCallBack offers. Remembered credentials are stored the same way as in
     * the other login handlers, keyed by the svn path and the cached jsessionid. On success,
     * SVNManageUtil.svnLoginCallBackView continues with the cached app id, an empty second
     * argument and the cached checkintype.
     */
    private void handleSvnLoginCallback(ClosedCallBackEvent e) {
        JSONObject sourceMsg = JSONObject.parseObject((String) e.getReturnData());
        if (sourceMsg != null) {
            String bizAppId = this.getPageCache().get(BIZAPPID);
            String checkinType = this.getPageCache().get("checkintype");
            String userName = sourceMsg.getString(USERNAME);
            String passWord = sourceMsg.getString(P);
            String svnPath = sourceMsg.getString(SVNPATH);
            Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
            this.getPageCache().put(USERNAME, userName);
            this.getPageCache().put(P, passWord);
            if (ischecked) {
                //选择记住密码
                String uuid = this.getPageCache().get(JSESSIONID);
                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(uuid);
                String sessionKey = appUtils.getSessionKey(svnPath, uuid);
                JSONObject userObj = new JSONObject();
                userObj.put(USERNAME, userName);
                userObj.put(P, passWord);
                String userInfo = userObj.toJSONString();
                sessionDao.setAttribute(sessionKey, userInfo);

                JSONObject session = new JSONObject();
                session.put(SVNMSG, uuid);
                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction(SAVE_JSESSION_ID, session);
            }

            if (StringUtils.isNotBlank(sourceMsg.get(KEY_ERROR))) {
                this.getView().showErrorNotification((String) sourceMsg.get(KEY_ERROR));
            } else {
                SVNManageUtil.svnLoginCallBackView(bizAppId, "", checkinType, this.getView(), this);
            }
        }
    }

    /**
     * Closing the install-result page refreshes the app list of the cloud cached by importApp,
     * then removes that cloud id from the cache.
     */
    private void handleAppInstallCallback() {
        String bizcloudid = this.getPageCache().get(KEY_BIZCLOUDID);
        this.getPageCache().remove(KEY_BIZCLOUDID);
        importAppCallBack(bizcloudid);
    }

    /**
     * Result of the install form. oldMode true hands over to the legacy handler and returns.
     * Otherwise the success value picks between an error showing detail and a new main tab listing
     * the detail messages, and in either case the list of the cloud read at the start is
     * refreshed. A null result first removes the cached cloud id, but the refresh still uses the
     * value read before. On the non-null path the id stays cached so the result page's
     * appinstallcallback can use and clear it.
     */
    private void handleInstallAppCallBack(ClosedCallBackEvent e) {
        JSONObject message = (JSONObject) e.getReturnData();
        String bizcloudid = this.getPageCache().get(KEY_BIZCLOUDID);

        if (message != null) {
            // String.valueOf followed by parseBoolean accepts either a Boolean or a string. A
            // missing key becomes the text null and parses as false.
            if (Boolean.parseBoolean(String.valueOf(message.get("oldMode")))) {
                handleInstallAppCallBackBak(e);
                return;
            } else {
                // The success value must be a string here. parseBoolean gives false for null, so a
                // missing success value is treated as a failure.
                if (!Boolean.parseBoolean((String) message.get(SUCCESS))) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("应用导入失败，错误原因：%s", "BizAppListPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), message.getString("detail")));
                } else {
                    // On success, detail holds the list of install messages; on failure the same
                    // key holds the reason text.
                    List<String> installMsg = (List<String>) message.get("detail");
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setFormId("bos_devp_installappms_inh");
                    parameter.setCaption(ResManager.loadKDString("应用安装结果", "BizAppListPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    parameter.setCustomParam(INSTALLMSG, installMsg);
                    CloseCallBack callBack = new CloseCallBack(this, "appinstallcallback");
                    parameter.setCloseCallBack(callBack);
                    this.getView().showForm(parameter);
                }
            }
        } else {
            this.getPageCache().remove(KEY_BIZCLOUDID);
        }
        importAppCallBack(bizcloudid);
    }

    /**
     * Legacy handling of the install result. ERROR shows the reason, installmsg opens the modal
     * result form marked oldMode, and with neither the list is refreshed at once. After the
     * branches, the cached cloud id is read, removed and used for one more refresh in every case.
     */
    @Deprecated
    private void handleInstallAppCallBackBak(ClosedCallBackEvent e) {
        JSONObject message = (JSONObject) e.getReturnData();
        if (message != null) {
            if (message.get(KEY_ERROR) != null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("应用导入失败，错误原因：%s", "BizAppListPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), message.getString(KEY_ERROR)));
            } else if (message.get(INSTALLMSG) != null) {
                Map<String, List<Map<String, String>>> installMsg = (Map<String, List<Map<String, String>>>) message.get(INSTALLMSG);
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("bos_devp_installappmsg");
                parameter.setCaption(ResManager.loadKDString("应用安装结果", "BizAppListPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.setCustomParam(INSTALLMSG, installMsg);
                parameter.setCustomParam( "oldMode", "true");
                CloseCallBack callBack = new CloseCallBack(this, "appinstallcallback");
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
            } else {
                String bizcloudid = this.getPageCache().get(KEY_BIZCLOUDID);
                this.getPageCache().remove(KEY_BIZCLOUDID);
                importAppCallBack(bizcloudid);
            }
        }
        String bizcloudid = this.getPageCache().get(KEY_BIZCLOUDID);
        this.getPageCache().remove(KEY_BIZCLOUDID);
        importAppCallBack(bizcloudid);
    }

    /**
     * Last step of app deletion, reached when the returned JSON has a non-blank delapp. It takes
     * and removes the app id, number, list page id, index and cloud id that deleteAppConfirm
     * cached. Then it looks up the master id, clears permission and metadata caches around
     * deleteAppSource, tells the client to drop the item, and sends the refreshed list to the
     * portal page named by the devpageid parameter.
     */
    private void handleDeleteAllAppCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
            String delapp = returnMsg.getString("delapp");
            if (StringUtils.isNotBlank(delapp)) {
                String bizAppId = this.getPageCache().get(BIZAPPID);
                String bizAppNum = this.getPageCache().get(BIZAPPNUMBER);
                String pageId = this.getPageCache().get(PAGEID);
                String index = this.getPageCache().get(INDEX);
                String bizcloudid = this.getPageCache().get(KEY_BIZCLOUDID);
                this.getPageCache().remove(BIZAPPNUMBER);
                this.getPageCache().remove(BIZAPPID);
                this.getPageCache().remove(PAGEID);
                this.getPageCache().remove(INDEX);
                this.getPageCache().remove(KEY_BIZCLOUDID);
                // The master id is read straight from t_meta_bizapp by app number before
                // deleteAppSource runs. With no matching row it stays an empty string, and that
                // value is still passed to cleanAppCache.
                String appMasterId = null;
                String sql = "select fmasterid from t_meta_bizapp where fnumber = ?";
                appMasterId = DB.query(DBRoute.meta, sql, new Object[]{bizAppNum}, rs -> {
                    String id = "";
                    if (rs.next()) {
                        id = rs.getString(1);
                    }
                    return id;
                });
                // 清除权限缓存
                Object devPermission = DevportalVerify.getParameter("dev_permission");
                // The permission cache of the user tied to the app is cleared only when the
                // dev_permission parameter is Boolean true and a user is found. The user is looked
                // up from the app id before the app's sources are deleted.
                if (null != devPermission && (Boolean) devPermission) {
                    Long userId = DevportalUtil.getUserByAppId(bizAppId);
                    if (null != userId) {
                        DevportalCache.clearPermissionUser(userId);
                    }
                }
                devportalUtil.deleteAppSource(bizAppId, bizAppNum, pageId, index, bizcloudid, this.getView());
                // 清理缓存
                metadataDao.cleanAppCache(bizAppId, appMasterId);
                JSONObject data = new JSONObject();
                data.put(PAGEID, pageId);
                // index is optional. When present, it is sent to the client as an integer together
                // with the list page id in the DELETE_APP action.
                if (StringUtils.isNotBlank(index)) {
                    data.put(INDEX, Integer.valueOf(index));
                }
                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("DELETE_APP", data);
                JSONObject devData = new JSONObject();
                devData.put(PAGEID, this.getView().getFormShowParameter().getCustomParam("devpageid"));
                devData.put("appdata", this.listAppData(bizcloudid));
                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction(ASYNC_LIST, devData);

            }

        }
    }

    /**
     * The extension-relation view returns a cloud id and an app id. markTargetAPP reloads both
     * lists and tells the client to reset the page to that app.
     */
    private void handleViewCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            JSONObject positionMsg = (JSONObject) e.getReturnData();
            String bizCloudId = positionMsg.getString(KEY_BIZCLOUDID);
            String bizAppId = positionMsg.getString(BIZAPPID);
            this.markTargetAPP(bizCloudId, bizAppId);
        }
    }

    /**
     * Shared refresh after the app edit or extend form closes. The cloud id was cached by
     * openAppEditWindow or extend_app and is removed here.
     */
    private void handleAppWindowClose() {
        String bizCloudId = this.getPageCache().get(KEY_BIZCLOUDID);
        this.getPageCache().remove(KEY_BIZCLOUDID);
        this.refreshCloudList(APPDATA, this.listAppData(bizCloudId), ASYNC_LIST);
    }

    /**
     * Wraps a list in a one-key object and sends it as a client action. It serves both lists: for
     * example (appdata, apps, ASYNC_LIST) sends {appdata: [...]} as ASYNC_LIST.
     */
    private void refreshCloudList(String clouddata, JSONArray objects, String async_cloud_list) {
        JSONObject data = new JSONObject();
        data.put(clouddata, objects);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction(async_cloud_list, data);
    }

    /**
     * SVN check-in after the check-in form closes. Credentials come from the page cache that the
     * login handlers fill, and the cached password is decoded with Encrypters; a decode failure is
     * logged and shown. Every selected page must pass the unit-test gate before SVN is touched.
     * The check-in result is then read as exclusive keys in the order CONFLICT, ERROR, EMPTY
     * COMMIT, SUCCESS.
     */
    private void handleAppCheckInWithSVN(ClosedCallBackEvent e) {

        JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
        String bizAppId = this.getPageCache().get(BIZAPPID);
        String userName = this.getPageCache().get(USERNAME);
        String passWord = this.getPageCache().get(P);
        String annotation = returnMsg.getString(ANNOTATION);
        boolean checkinappFlag = (Boolean) returnMsg.get(CHECKINAPPFLAG);
        AppMetadata appMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String svnpath = AppUtils.getSVNPathByAppId(bizAppId);
        String number = appMeta.getNumber();
        // The local working copy is LOCALPATH followed by the app number from cached metadata.
        String localPath = LOCALPATH + number;
        List<String> pageIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(PAGEIDS), List.class);
        List<String> scriptIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(SCRIPTIDS), List.class);
        Map<String, String> pageUnits = (Map<String, String>) SerializationUtils.fromJsonString((String) returnMsg.get("pageUnits"), Map.class);

        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception passwordException) {
            log.error(passwordException);
            this.getView().showErrorNotification(passwordException.getMessage());
        }
        // 检查单元测试是否有通过的
        for (String formId : pageIds) {
            // canCheckIn returns JSON text with code and msg. Any code other than "0" shows msg
            // and aborts the whole check-in. pageIds must decode to a list here, because the loop
            // iterates it directly.
            String message = unitTestServiceHelper.canCheckIn(formId);
            JSONObject jsonMsg = (JSONObject) JSONObject.parse(message);
            String msg = jsonMsg.getString("msg");
            String code = jsonMsg.getString("code");
            if (!"0".equals(code)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("签入失败。失败原因：%s", "BizAppListPlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]), msg));
                return;
            }
        }

        // The cached credentials are removed right after the check-in call, whatever its outcome.
        JSONObject checkinReturnMsg = SVNManageUtil.checkIn(bizAppId, APP_TYPE, svnpath, localPath, userName, passWord, annotation, checkinappFlag, pageIds, scriptIds, pageUnits);
        this.getPageCache().remove(USERNAME);
        this.getPageCache().remove(P);
        if (StringUtils.isNotBlank(checkinReturnMsg.get("CONFLICT"))) {
            this.getView().showTipNotification((String) checkinReturnMsg.get("CONFLICT"));
            this.getPageCache().remove(BIZAPPID);
        } else if (StringUtils.isNotBlank(checkinReturnMsg.get(KEY_ERROR))) {
            String authenticationError = (String) checkinReturnMsg.get(KEY_ERROR);
            if (authenticationError.contains("Authentication required")) {
                this.getView().showConfirm(ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?", "BizAppListPlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(SVNAUTHCALLBACK));
            } else if (authenticationError.contains("403 Forbidden")) {
                this.getView().showConfirm(ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?", "BizAppListPlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(SVNAUTHCALLBACK));
            } else if (authenticationError.contains("Commit must be written comments")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写SVN注释后再试。", "BizAppListPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
                this.getPageCache().remove(BIZAPPID);
                this.getView().showErrorNotification((String) checkinReturnMsg.get(KEY_ERROR));
            }
        } else if (StringUtils.isNotBlank(checkinReturnMsg.get("EMPTY COMMIT"))) {
            this.getPageCache().remove(BIZAPPID);
            this.getView().showTipNotification(ResManager.loadKDString("未成功签入，可能原因：元数据无变化。", "BizAppListPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if (StringUtils.isNotBlank(checkinReturnMsg.get("SUCCESS"))) {
            this.getPageCache().remove(BIZAPPID);
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("元数据已签入%s", "BizAppListPlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]), svnpath), 3000);
        }

    }

    /**
     * Git check-in after the check-in form closes. The cached app id wins, falling back to the
     * returned one. The returned credentials are cached. All selections (pages, scripts, unit
     * tests, page and script units, app flag) are serialized into a commitParams JSON stored in
     * the page cache with operate key commit and type app. Then beforeGitOperate starts the
     * operation named by the returned gitoperatekey and type.
     */
    private void handleAppCheckInWithGit(ClosedCallBackEvent e) {
        JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
        String bizAppId = this.getPageCache().get(BIZAPPID);
        if (StringUtils.isBlank(bizAppId)) {
            bizAppId = (String) returnMsg.get(BIZAPPID);
        }
        String userName = (String) returnMsg.get(USERNAME);
        String passWord = (String) returnMsg.get(P);
        this.getPageCache().put(USERNAME, userName);
        this.getPageCache().put(P, passWord);
        String annotation = returnMsg.getString(ANNOTATION);
        AppMetadata appMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        appUtils.getSVNPathByAppId(bizAppId);
        String number = appMeta.getNumber();
        String localPath = LOCALPATH + number;
        List<String> pageIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(PAGEIDS), List.class);
        Map<String, String> pageUnits = (Map<String, String>) SerializationUtils.fromJsonString((String) returnMsg.get("pageUnits"), Map.class);
        Map<String, String> scriptUnits = (Map<String, String>) SerializationUtils.fromJsonString((String) returnMsg.get("scriptUnits"), Map.class);
        // git commit
        JSONObject commitParams = new JSONObject();
        commitParams.put(GITOPERATEKEY, COMMIT);
        commitParams.put(BIZAPPID, bizAppId);
        commitParams.put("type", "app");
        commitParams.put("annotation", annotation);
        // Lists and maps inside commitParams are JSON strings, so whoever reads commitParams must
        // parse those values a second time.
        commitParams.put(PAGEIDS, SerializationUtils.toJsonString(pageIds));
        List<String> scriptIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(SCRIPTIDS), List.class);
        commitParams.put(SCRIPTIDS, SerializationUtils.toJsonString(scriptIds));
        List<String> unitTestIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get("unittestids"), List.class);
        commitParams.put("unittestids", SerializationUtils.toJsonString(unitTestIds));
        commitParams.put(CHECKINAPPFLAG, returnMsg.get(CHECKINAPPFLAG));
        commitParams.put("pageUnits", SerializationUtils.toJsonString(pageUnits));
        commitParams.put("scriptUnits", SerializationUtils.toJsonString(scriptUnits));
        getPageCache().put("commitParams", commitParams.toJSONString());
        String type = (String) returnMsg.get("type");
        String gitOperateKey = (String) returnMsg.get("gitoperatekey");
        String sessionId = (String) returnMsg.get(GITMSG);
        gitOperationUtil.beforeGitOperate(gitOperateKey, bizAppId, type, sessionId, this);
    }

    /**
     * Lighter variant of the Git check-in. commitParams holds only the chosen pages, scripts and
     * app flag, without annotation, unit tests or units. The app id comes only from the return
     * data.
     */
    private void handleGitChooseFileCallBack(ClosedCallBackEvent e) {
        JSONObject returnMsg = JSONObject.parseObject((String) e.getReturnData());
        String bizAppId = (String) returnMsg.get(BIZAPPID);
        // git commit
        JSONObject commitParams = new JSONObject();
        commitParams.put(GITOPERATEKEY, COMMIT);
        commitParams.put(BIZAPPID, bizAppId);
        commitParams.put("type", "app");
        List<String> pageIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(PAGEIDS), List.class);
        commitParams.put(PAGEIDS, SerializationUtils.toJsonString(pageIds));
        List<String> scriptIds = (List<String>) SerializationUtils.fromJsonString((String) returnMsg.get(SCRIPTIDS), List.class);
        commitParams.put(SCRIPTIDS, SerializationUtils.toJsonString(scriptIds));
        commitParams.put(CHECKINAPPFLAG, returnMsg.get(CHECKINAPPFLAG));
        getPageCache().put("commitParams", commitParams.toJSONString());
        String type = (String) returnMsg.get("type");
        String gitOperateKey = (String) returnMsg.get("gitoperatekey");
        String sessionId = (String) returnMsg.get(GITMSG);
        gitOperationUtil.beforeGitOperate(gitOperateKey, bizAppId, type, sessionId, this);
    }

    private void handleGitLoginCallback(ClosedCallBackEvent event) {
        JSONObject sourceMsg = JSONObject.parseObject((String) event.getReturnData());
        String userName = sourceMsg.getString(USERNAME);
        String passWord = sourceMsg.getString(P);
        String sessionId = sourceMsg.getString(GITMSG);
        String gitUrl = sourceMsg.getString(GITURL);
        String gitOperateKey = sourceMsg.getString(GITOPERATEKEY);
        String gitOperateId = sourceMsg.getString(GITOPERATEID);
        String gitOperateType = sourceMsg.getString(GITOPERATETYPE);
        String gitRepository = sourceMsg.getString(GITREPOSITORY);
        String gitBranch = sourceMsg.getString("gitbranch");
        String gitRootpath = sourceMsg.getString("gitrootpath");
        String bizAppId = sourceMsg.getString(BIZAPPID);
        String personalGitRepository = sourceMsg.getString(PERSONALGITREPOSITORY);
        // The Git operation runs as soon as the login returns. Only afterward, if remember is
        // ticked, is the Git session id sent to the client as SAVE_GIT_SESSIONID.
        GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord, gitOperateKey, gitOperateId, gitOperateType, this);
        Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
        if (ischecked) {
            JSONObject saveGitMsg = new JSONObject();
            saveGitMsg.put("sessionid", sessionId);
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("SAVE_GIT_SESSIONID", saveGitMsg);
        }
    }

    /**
     * App-level Git login. Here the session id is sent to the client first when remember is
     * ticked, and then commitByApp commits with the returned repository settings and credentials.
     */
    private void handleAppGitLoginCallback(ClosedCallBackEvent e) {
        JSONObject sourceMsg = JSONObject.parseObject((String) e.getReturnData());
        String sessionId = sourceMsg.getString(GITMSG);
        String gitUrl = sourceMsg.getString(GITURL);
        String username = sourceMsg.getString(USERNAME);
        String password = sourceMsg.getString(P);
        String gitRepository = sourceMsg.getString(GITREPOSITORY);
        String gitbranch = sourceMsg.getString("gitbranch");
        String gitrootpath = sourceMsg.getString("gitrootpath");
        String bizAppId = sourceMsg.getString(BIZAPPID);
        Boolean ischecked = sourceMsg.getBoolean(ISCHECKED);
        if (ischecked) {
            //选择记住密码
            JSONObject saveGitMsg = new JSONObject();
            saveGitMsg.put("sessionid", sessionId);
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("SAVE_GIT_SESSIONID", saveGitMsg);
        }
        GitOperationUtil.commitByApp(bizAppId, gitUrl, gitRepository, gitbranch, gitrootpath, sessionId, this, username, password);
    }

    /**
     * Does nothing when no app id is cached. Otherwise it reloads the apps of the cloud that the
     * cached app belongs to. The cached id is not removed.
     */
    public void refreshAppList() {
        String bizAppId = this.getPageCache().get(BIZAPPID);
        if (StringUtils.isBlank(bizAppId)) {
            return;
        }
        AppMetadata appMetadata = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizCloudId = appMetadata.getBizCloudID();
        this.refreshCloudList(APPDATA, this.listAppData(bizCloudId), ASYNC_LIST);
    }

    /**
     * Entry point for list operations: the operation key names the action and the item key carries
     * JSON arguments. If either is missing, a parameter-empty error is shown. Checks run in a
     * fixed order: the production block for editOp keys, then the developer-portal view
     * permission, then the per-action switch. Unknown keys do nothing.
     */
    public void itemClick(ItemClickEvent evt) {
        String id = evt.getOperationKey();
        // JSON.parse's result is cast to JSONObject, so the item key must be a JSON object text.
        JSONObject arg = evt.getItemKey() == null ? null : (JSONObject) JSON.parse(evt.getItemKey());
        if (StringUtils.isNotBlank(id) && arg != null) {
            if (editOp.contains(id) && EnvTypeHelper.isProductEnv()) {
                // In production, extendapp opens the ide_secdev_patch_guide form instead of an
                // error. Every other editing key shows the production error.
                if ("extendapp".equals(id)) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("ide_secdev_patch_guide");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(parameter);
                    return;
                }
                String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "PageListLayoutPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            // 在对应岗位绑定开发平台权限时页面操作进行拦截
            boolean isHasPermission = DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac");
            // This permission check covers every key that reaches it, read-only ones such as
            // listapp and viewapp included.
            if (!isHasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。",
                        "BizAppListPlugin_80", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }
            switch (id) {
                case "addnewapp":
                    this.openAppEditWindow(ADDNEW, arg);
                    break;
                case "modifyapp":
                    this.openAppEditWindow("EDIT", arg);
                    break;
                case "viewapp":
                    this.openAppEditWindow("VIEW", arg);
                    break;
                case "deleteapp":
                    this.deleteAppConfirm(arg);
                    break;
                case "listapp":
                    this.listApp(arg);
                    break;
                case "goto_checking":
                    this.goto_checkingPlugin(arg);
                    break;
                case "goto_menumanager":
                    this.goto_menuManager(arg);
                    break;
                case "goto_scriptmanager":
                    this.goto_scriptManage(arg);
                    break;
                case "importapp":
                    this.importApp(arg);
                    break;
                case "exportapp":
                    this.exportApp(arg);
                    break;
                case "uploadapp":
                    this.publishApp(arg);
                    break;
                case "checkinapp":
                    this.checkInApp(arg);
                    break;
                case "extendapp":
                    this.extend_app(ADDNEW, arg);
                    break;
                case "previewapp":
                    this.previewApp(arg);
                    break;
                case "view":
                    this.view_app(arg);
                    break;
                case "detailsapp":
                    this.details_app(arg);
                    break;
                case "collect_app":
                    this.collect_app(arg);
                    break;
                case "addnewcloud":
                    this.openCloudEditWindow(ADDNEW, arg);
                    break;
                case "modifycloud":
                    this.openCloudEditWindow("EDIT", arg);
                    break;
                case "viewcloud":
                    this.openCloudEditWindow("VIEW", arg);
                    break;
                case "deletecloud":
                    this.deleteCloudConfirm(arg);
                    break;
                case "listcloud":
                    this.listCloud();
                    break;
                case "showdeletetip":
                    this.getView().showMessage(ResManager.loadKDString("不能删除当前的业务云。", "BizAppListPlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    break;
                case "showchangecloudtip":
                    this.getView().showMessage(ResManager.loadKDString("请先选择业务云。", "BizAppListPlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    break;
                case "changeTab_app":
                    changeTabToDev(arg);
                    break;
                case "update_app":
                    synchronizedApp(arg);
                    break;
                case "codemanage":
                    codeManage(arg);
                    break;
                // This only asks for confirmation. The cache is cleared in confirmCallBack on Yes.
                case OP_KEY_CLEANAPPCACHE:
                    this.cleanAppCache();
                    break;
                case "checkincloud":
                    checkinCloud(arg);
                    break;
                case "gitoperate":
                    gitOperate(arg);
                    break;
                default:
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("传入参数为空。", "BizAppListPlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }

    }

    /**
     * Git import entry reached from gitOperate. After a permission check, the import chooser opens
     * only when GitOperateUtil finds files for the app. Its close returns through git_import to
     * handleGitImportCallBack.
     */
    private void importAppMeta(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        String gitmsg = arg.getString(GITMSG);
        boolean flag = gitOperateUtil.isHaveFile(bizAppId);
        if (flag) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_import");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("GIT导入选择", "BizAppListPlugin_73", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(GITMSG, gitmsg);
            parameter.setCloseCallBack(new CloseCallBack(this, "git_import"));
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("文件路径不存在或没有文件可供导入，请重新确认", "BizAppListPlugin_75", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    private void exportAppMeta(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        String path = gitOperateUtil.getPath(bizAppId);
        // A null path means no export path is configured. handleGitExportCallBack looks the path
        // up again after the chooser closes.
        if (path == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先配置导出路径", "BizAppListPlugin_76", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_export");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("GIT导出选择", "BizAppListPlugin_74", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCloseCallBack(new CloseCallBack(this, "git_export"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Ownership is checked before permission. export and import are handled here, and every other
     * gitoperatekey goes to the Git proxy as gitOperate. exportAppMeta and importAppMeta repeat
     * the permission check.
     */
    private void gitOperate(JSONObject arg) {
        String bizAppId = arg.getString(BIZAPPID);
        // 只能操作当前开发者创建的应用
        if (!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        if (!verifyPermission(arg, null)) {
            return;
        }
        String operateKey = arg.getString(GITOPERATEKEY);
        if ("export".equals(operateKey)) {
            this.exportAppMeta(arg);
        } else if ("import".equals(operateKey)) {
            this.importAppMeta(arg);
        } else {
            GitAppPluginProxy.getProxy(this).invoke("gitOperate", arg);
        }
    }

    /**
     * Cloud check-in follows the configured repository type. The cloud must belong to the current
     * developer and must have a base app that still exists, since the hint says the cloud is
     * checked in under that app's path. SVN check-in goes to SVNManageUtil.checkinCloud with the
     * base app id.
     */
    private void checkinCloud(JSONObject arg) {
        boolean isGit = DevportalUtil.isGitManageType();
        String respType = "svn";
        if (isGit) {
            respType = "git";
        }
        String bizCloudId = arg.getString(KEY_BIZCLOUDID);
        String bizCloudNumber = arg.getString(BIZCLOUDNUMBER);
        String sessionId = arg.getString(SVNSESSIONID);

        // 只能操作当前开发者创建的业务云
        if (!appUtils.checkCloudResourceBelongsToCurDeveloper(bizCloudId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        String hint = String.format(ResManager.loadKDString("业务云会签入到当前云的基础应用%s路径下，请先在业务云中绑定基础应用。", "SVNManageUtil_10", BOS_DEVPORTAL_PLUGIN, new Object[0]), respType);

        // The cloud record is loaded with only baseapp, and the base app's id is read from it as
        // baseapp_id.
        DynamicObject cloudObject = businessDataServiceHelper.loadSingle(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "baseapp");
        String bizAppId = cloudObject.getString("baseapp_id");
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(hint);
            return;
        } else {
            boolean appExist = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, bizAppId);
            if (!appExist) {
                this.getView().showTipNotification(hint);
                return;
            }
        }
        if (isGit) {
            String operateKey = arg.getString("operatekey");
            arg.put("gitoperatekey", operateKey);
            // For Git, arg is changed in place: operatekey is copied to gitoperatekey, the cloud
            // id goes under bizappid, the session id under gitmsg, and type becomes cloud before
            // the proxy call.
            arg.put(BIZAPPID, bizCloudId);
            arg.put(GITMSG, sessionId);
            arg.put("type", CLOUD);
            GitAppPluginProxy.getProxy(this).invoke("gitOperate", arg);
        } else {
            SVNManageUtil.checkinCloud(arg, this, bizAppId);
        }
    }

    /**
     * Opens the app details form, passing the app id under the appid key.
     */
    private void details_app(JSONObject arg) {
        String bizAppId = arg.getString(BIZAPPID);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_bizappdetails");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(APPID, bizAppId);
        this.getView().showForm(parameter);

    }

    /**
     * Opens the script manager in a new window with the app id and the cloud id taken from the
     * app's cached metadata.
     */
    private void goto_scriptManage(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        AppMetadata appmeta = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizCloudId = appmeta.getBizCloudID();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setFormId("bos_devp_kde");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
        this.getView().showForm(parameter);
    }

    /**
     * Previews only when the deploy status is "2" and visible is "1". For dev type "2", the app
     * number is replaced by the number of the app loaded by master id. With a main form, that form
     * opens in a new window under the app. Without one, open type "1" opens the home URL unless it
     * is the one value that shows a not-supported tip, and other open types ask for a home page to
     * be configured.
     */
    private void previewApp(JSONObject arg) {
        String bizAppNumber = arg.getString(BIZAPPNUMBER);
        String bizappid = arg.getString(BIZAPPID);
        AppMetadata appMetadata = appMetaServiceHelper.loadAppMetadataById(bizappid, true);
        // 应用预览的条件是：可见且启用
        if ("2".equals(appMetadata.getAppElement().getDeployStatus())
                && "1".equals(appMetadata.getAppElement().getVisible())) {
            if ("2".equals(appMetadata.getDevType())) {//如果是扩展的应用，加载原应用的编码
                AppMetadata oriAppMetadata = appMetaServiceHelper.loadAppMetadataFromCacheById(appMetadata.getMasterId(), true);
                bizAppNumber = oriAppMetadata.getNumber();
            }
            String mainFormId = appMetadata.getAppElement().getMainFormID();
            if (StringUtils.isNotBlank(mainFormId)) {
                // The main form id is resolved through bos_formmeta to the form number. If that
                // record is missing, nothing opens.
                DynamicObject mainFormObject = BusinessDataServiceHelper.loadSingle(mainFormId, "bos_formmeta");
                if (mainFormObject != null) {
                    String formNumber = mainFormObject.getString("number");
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setAppId(bizAppNumber);
                    fsp.setFormId(formNumber);
                    fsp.setCustomParam(APPID, bizAppNumber);
                    fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                    this.getView().showForm(fsp);
                }
            } else {
                String openType = appMetadata.getAppElement().getOpenType();
                if ("1".equals(openType)) {
                    String homeURL = appMetadata.getAppElement().getHomeURL();

                    if ("yzj".equals(homeURL)) {
                        this.getView().showTipNotification(ResManager.loadKDString("云之家应用暂不支持预览。", "BizAppListPlugin_66", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    } else {
                        this.getView().openUrl(homeURL);
                    }

                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置应用首页。", "BizAppListPlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不可见或未启用的应用不可预览", "BizAppListPlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * Entry of the update_app flow: permission, then non-blank argument, then ownership, then
     * updateAppWithSVN.
     */
    private void synchronizedApp(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        if (StringUtils.isBlank(arg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("synchronized_app方法接收参数为null。", "BizAppListPlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        // 只能操作当前开发者创建的应用
        if (!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        updateAppWithSVN(arg, bizAppId);

    }

    /**
     * Chooses between the SVN login form and the source-select form. A blank, "undefined" or
     * "null" svnmsg counts as no session, so a new random id is generated and login is required.
     * Otherwise the session store is read under the key for this svn path and session. Login is
     * still needed when nothing is stored or the stored username or password is blank; only with
     * both present are the credentials cached and source selection opened.
     */
    private void updateAppWithSVN(JSONObject arg, String bizAppId) {
        String svnPath = appUtils.getSVNPathByAppId(bizAppId);
        if (StringUtils.isBlank(svnPath)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在svn管理中配置svn路径。", "BizAppListPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizAppNumber = arg.getString(BIZAPPNUMBER);
        String jsessionId = arg.getString(SVNMSG);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = null;
        if (StringUtils.isBlank(jsessionId) || "undefined".equals(jsessionId) || "null".equals(jsessionId)) {
            jsessionId = UUID.randomUUID().toString();
            parameter.setFormId(BOS_DEVP_SVNLOGIN);
            parameter.setCustomParam(SVNOPERATEKEY, SYNCHRONIZED_APP);
            parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            callBack = new CloseCallBack(this, SYNCHRNOIZEDSVNLOGINCALLBACK);
        } else {
            String sessionKey = appUtils.getSessionKey(svnPath, jsessionId);
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(jsessionId);
            String loginInfo = sessionDao.getAttribute(sessionKey);
            if (StringUtils.isBlank(loginInfo)) {
                parameter.setFormId(BOS_DEVP_SVNLOGIN);
                parameter.setCustomParam(SVNOPERATEKEY, SYNCHRONIZED_APP);
                parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                callBack = new CloseCallBack(this, SYNCHRNOIZEDSVNLOGINCALLBACK);
            } else {
                JSONObject userLogin = JSONObject.parseObject(loginInfo);
                String userName = userLogin.getString(USERNAME);
                String passWord = userLogin.getString(P);
                if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
                    parameter.setFormId(BOS_DEVP_SVNLOGIN);
                    parameter.setCustomParam(SVNOPERATEKEY, SYNCHRONIZED_APP);
                    parameter.setCaption(ResManager.loadKDString("登录SVN", "BizAppListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    callBack = new CloseCallBack(this, SYNCHRNOIZEDSVNLOGINCALLBACK);
                } else {
                    this.getPageCache().put(BIZAPPID, bizAppId);
                    this.getPageCache().put(BIZAPPNUMBER, bizAppNumber);
                    this.getPageCache().put(USERNAME, userName);
                    this.getPageCache().put(P, passWord);
                    parameter.setFormId("bos_devp_sourceselect");
                    parameter.setCaption(ResManager.loadKDString("更新资源选择", "BizAppListPlugin_64", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    callBack = new CloseCallBack(this, SOURCESELECTCALLBACK);
                }
            }
        }
        // These entries are written on every branch because both follow-ups read them. The login
        // handler uses jsessionid to store remembered credentials, and the revert confirmation
        // uses bizappid and jsessionid.
        this.getPageCache().put(BIZAPPID, bizAppId);
        this.getPageCache().put(BIZAPPNUMBER, bizAppNumber);
        this.getPageCache().put(SVNPATH, svnPath);
        this.getPageCache().put(JSESSIONID, jsessionId);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Caches the app id, number and svnmsg for the later callbacks, then routes by the configured
     * repository type. svn goes to SVNManageUtil.svnManage. git goes to the Git proxy's
     * gitManagerNew when DevportalCommonUtil.isEnableNewGit is on, and otherwise to the older Git
     * manage form.
     */
    private void codeManage(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppNumber = arg.getString(BIZAPPNUMBER);
        String svnmsg = arg.getString(SVNMSG);
        String bizAppId = arg.getString(BIZAPPID);
        this.getPageCache().put(BIZAPPID, bizAppId);
        this.getPageCache().put(BIZAPPNUMBER, bizAppNumber);
        this.getPageCache().put(SVNMSG, svnmsg);
        boolean flag = devportalUtil.isGitManageType();
        String codeManageType = "svn";
        if (flag) {
            codeManageType = "git";
        }
        if ("code".equals(codeManageType)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
            parameter.setCustomParam(SVNMSG, svnmsg);
            parameter.setFormId("bos_devp_codemanage");
            parameter.setCloseCallBack(new CloseCallBack(this, "codemanagecallback"));
            this.getView().showForm(parameter);
        } else if ("svn".equals(codeManageType)) {
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
        } else if ("git".equals(codeManageType)) {
            if (DevportalCommonUtil.isEnableNewGit()) {
                GitAppPluginProxy.getProxy(this).invoke("gitManagerNew", arg);
            } else {
                // For the older Git form, the session text falls back to the argument's gitmsg
                // when svnmsg is blank.
                if (StringUtils.isBlank(svnmsg)) {
                    svnmsg = arg.getString(GITMSG);
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BOS_DEVP_GITMANAGE);
                parameter.setCustomParam(BIZAPPID, bizAppId);
                parameter.setCustomParam(SVNMSG, svnmsg);
                parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                parameter.setCloseCallBack(new CloseCallBack(this, GITMANAGECLOSECALLBACK));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        }
    }


    /**
     * The cache is not touched here. The Yes answer is handled in confirmCallBack under the same
     * key.
     */
    private void cleanAppCache() {
        this.getView().showConfirm(ResManager.loadKDString("确定清理应用元数据缓存吗?", "BizAppListPlugin_23", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(OP_KEY_CLEANAPPCACHE));
    }

    /**
     * Opens or activates the development tab for an app. If the client sent no type, the type,
     * number, name and isv all come from cached metadata instead. The tab page id is the app
     * number followed by the parent's page id; for example, number demo and parent page p1 give
     * demop1. Opening the same app again in the same portal therefore activates the existing tab.
     */
    private void changeTabToDev(JSONObject arg) {
        if (arg == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("changeTabToDev方法接收前端数据传递异常。", "BizAppListPlugin_24", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("changeTabToDev方法接收前端数据传递异常。", "BizAppListPlugin_24", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizCloudId = arg.getString(KEY_BIZCLOUDID);
        String bizAppNumber = arg.getString("bizappnumber");
        String bizAppName = arg.getString(BIZAPPNAME);
        String bizAppIsv = arg.getString("isv");
        String bizAppType = arg.getString("type");
        if (StringUtils.isBlank(bizAppType)) {
            AppMetadata metadata = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            bizAppType = metadata.getDevType();
            bizAppNumber = metadata.getNumber();
            bizAppName = metadata.getName().getLocaleValue();
            bizAppIsv = metadata.getIsv();
        }
        IFormView parentView = this.getView().getParentView();
        // A missing parent view is reported as a session timeout.
        if (StringUtils.isBlank(parentView)) {
            this.getView().showMessage(ResManager.loadKDString("会话超时。", "BizAppListPlugin_25", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String appPageID = bizAppNumber + parentView.getPageId();
        IFormView childView = this.getView().getView(appPageID);
        if (childView == null) {
            // Dev type "2" opens EXTFORMNAME and any other type opens FORMNAME.
            if ("2".equals(bizAppType)) {
                this.OpenAppTab(appPageID, bizAppId, bizAppName, EXTFORMNAME, bizCloudId);
            } else {
                this.OpenAppTab(appPageID, bizAppId, bizAppName, FORMNAME, bizCloudId);
            }
        } else {
            childView.activate();
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * Delegates to DevportalUtil.OpenAppTab with this view and TRUE as the last argument.
     */
    private void OpenAppTab(String appPageID, String bizAppId, String bizAppName, String bizFormNumber, String bizCloudId) {
        IFormView view = this.getView();
        DevportalUtil.OpenAppTab(appPageID, bizAppId, bizAppName, bizFormNumber, bizCloudId, view, Boolean.TRUE);
    }

    /**
     * One form serves add, edit and view. Only edit and view pass the cloud id as primary key.
     * Only add and edit write an operation log entry, and they write it when the form opens.
     * Closing always refreshes the cloud list through cloudWindowClose.
     */
    private void openCloudEditWindow(String status, JSONObject arg) {// 业务云新增修改界面
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_devp_bizcloud_layout");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (ADDNEW.equals(status)) {
            parameter.setCaption(ResManager.loadKDString("新建业务云", "BizAppListPlugin_26", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setStatus(OperationStatus.ADDNEW);
            appUtils.addLog(BOS_DEVPORTAL_BIZCLOUD, ResManager.loadKDString("保存", "BizAppListPlugin_27", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("新增业务云", "BizAppListPlugin_28", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if ("EDIT".equals(status)) {
            parameter.setCaption(ResManager.loadKDString("修改业务云", "BizAppListPlugin_29", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(arg.get(KEY_BIZCLOUDID));
            appUtils.addLog(BOS_DEVPORTAL_BIZCLOUD, ResManager.loadKDString("保存", "BizAppListPlugin_27", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("修改业务云", "BizAppListPlugin_29", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if ("VIEW".equals(status)) {
            parameter.setCaption(ResManager.loadKDString("查看业务云", "BizAppListPlugin_30", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setPkId(arg.get(KEY_BIZCLOUDID));
        }
        CloseCallBack callBack = new CloseCallBack(this, "cloudWindowClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * A cloud whose isv is one fixed value cannot be deleted unless DevportalUtil's account-isv
     * check passes. A cloud that still has apps is refused. Otherwise its id is cached and a
     * Yes/No box opens whose Yes leads to deleteCloud.
     */
    private void deleteCloudConfirm(JSONObject arg) {
        // 非金蝶账套不允许删除金蝶原厂的业务云
        String bizCloudId = arg.getString(KEY_BIZCLOUDID);
        DynamicObject cloud = businessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "isv");
        if (!DevportalUtil.acctIsvIsKingdee() && "kingdee".equals(cloud.getString("isv"))) {
            this.getView().showMessage(ResManager.loadKDString("金蝶原厂云不可删除。", "BizAppListPlugin_31", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if (!this.isHaveApp(bizCloudId)) {
            String cloudName = arg.getString("name");
            this.getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
            this.getView().showConfirm(String.format(ResManager.loadKDString("确定删除%s吗？", "BizAppListPlugin_33", BOS_DEVPORTAL_PLUGIN, new Object[0]), cloudName), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cloudDeleteCallBack"));
        } else {
            this.getView().showMessage(ResManager.loadKDString("当前业务云下存在应用，不允许删除。", "BizAppListPlugin_32", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * Deletes through the entity type's delete service, then shows success, refreshes the cloud
     * list and writes the log, in that order.
     */
    private void deleteCloud(String bizCloudId) {
        Object[] ids = new Object[]{bizCloudId};
        IDataEntityType type = EntityMetadataCache.getDataEntityType("bos_devportal_bizcloud");
        DeleteServiceHelper.delete(type, ids);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizAppListPlugin_34", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        this.refreshCloudList("clouddata", this.listCloudData(), "ASYNC_CLOUD_LIST");
        appUtils.addLog("bos_devportal_bizcloud", ResManager.loadKDString("删除", "BizAppListPlugin_35", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("删除业务云", "BizAppListPlugin_36", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }

    /**
     * True when any bos_devportal_bizapp record has this cloud in its bizcloud field.
     */
    private boolean isHaveApp(String bizCloudId) {
        QFilter q = new QFilter("bizcloud", "=", bizCloudId);
        QFilter[] filters = {q};
        return QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
    }

    /**
     * Every cloud-list refresh in this class takes its data from here, which delegates to
     * DevportalUtil.getCloudsInfo for this view.
     */
    public JSONArray listCloudData() {
        return devportalUtil.getCloudsInfo(this.getView());
    }

    /**
     * Sends the clouds, the default cloud id derived from them and the current account's ISV id
     * together as one bizCloudItemsList action.
     */
    private void listCloud() {
        JSONObject cloudData = new JSONObject();
        JSONArray bizCloudItemArray = this.listCloudData();
        cloudData.put("clouds", bizCloudItemArray);
        cloudData.put("defaultcloudid", DevportalUtil.getDefalutCloudId(bizCloudItemArray));
        cloudData.put("acctisv", ISVService.getISVInfo().getId());
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("bizCloudItemsList", cloudData);
    }

    /**
     * Permission is checked twice: verifyPermission with the status as item, then a page
     * permission item chosen by status, with view needing none. Any other status leaves permission
     * false and shows the no-permission message. The cloud id is cached so handleAppWindowClose
     * can refresh that cloud when the form closes.
     */
    private void openAppEditWindow(String status, JSONObject arg) {
        if (!verifyPermission(arg, status)) {
            return;
        }
        boolean isHasPermisson = false;
        String bizCloudId = arg.getString(KEY_BIZCLOUDID);
        if (ADDNEW.equals(status)) {
            isHasPermisson = appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "47156aff000000ac");
        } else if ("EDIT".equals(status)) {
            isHasPermisson = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715a0df000000ac");
        } else if ("VIEW".equals(status)) {
            isHasPermisson = true;
        }

        if (isHasPermisson) {
            String bizAppID = arg.getString(BIZAPPID);
            String bizCloudNumber = arg.getString(BIZCLOUDNUMBER);
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("bos_devportal_app_layout");// 业务应用新建修改界面
            parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
            parameter.setCustomParam(BIZAPPID, bizAppID);
            parameter.setCustomParam(BIZCLOUDNUMBER, bizCloudNumber);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            if (ADDNEW.equals(status)) {
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.setCaption(ResManager.loadKDString("新建应用", "BizAppListPlugin_38", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else if ("EDIT".equals(status)) {
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCaption(ResManager.loadKDString("修改应用", "BizAppListPlugin_39", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.setPkId(bizAppID);
            } else if ("VIEW".equals(status)) {
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setCaption(ResManager.loadKDString("查看应用", "BizAppListPlugin_40", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.setPkId(bizAppID);
            }
            CloseCallBack callBack = new CloseCallBack(this, APPWINDOWCLOSE);
            parameter.setCloseCallBack(callBack);
            this.getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
            this.getView().showForm(parameter);
        } else {
            this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizAppListPlugin_37", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * Caches everything handleDeleteAllAppCallBack reads (app id, number, list page id, index and
     * cloud id) plus the session id. The confirmation itself is handed to
     * DevportalUtil.deleteAppConfirm together with this plugin.
     */
    private void deleteAppConfirm(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        boolean isHasPermisson = appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715e1f1000000ac");
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = arg.getString(BIZAPPID);
        String bizAppNumber = arg.getString(BIZAPPNUMBER);
        String index = arg.getString(INDEX);
        String pageId = arg.getString(PAGEID);
        String bizcloudid = arg.getString(KEY_BIZCLOUDID);
        String bizAppName = arg.getString("name");
        String jSessionId = arg.getString("svnmsg");
        this.getPageCache().put(BIZAPPID, bizAppId);
        this.getPageCache().put(BIZAPPNUMBER, bizAppNumber);
        this.getPageCache().put(PAGEID, pageId);
        this.getPageCache().put(INDEX, index);
        this.getPageCache().put(KEY_BIZCLOUDID, bizcloudid);
        this.getPageCache().put(JSESSIONID, jSessionId);
        devportalUtil.deleteAppConfirm(bizAppId, bizAppNumber, bizAppName, jSessionId, this.getView(), this);
    }

    /**
     * Builds a cloud's app list in three steps. DevportalUtil loads it. Each IAppListExtPlugin
     * gets afterListApp on one shared ListAppEvent, and the list is read back from the event
     * afterward. That list then goes through removeNoCodeSysApp. Every app-list refresh in this
     * class passes through here, so extension plugins affect them all.
     */
    public JSONArray listAppData(String bizCloudId) {
        JSONArray bizAppItemArray = DevportalUtil.getAppsInfoByCloudId(bizCloudId, this.getView());
        //调用扩展插件处理应用列表
        PluginProxy<IAppListExtPlugin> plugins = this.pluginProxyUtil.create(null, IAppListExtPlugin.class);
        ListAppEvent event = new ListAppEvent(bizAppItemArray);
        plugins.callReplace(
                plugin -> {
                    plugin.afterListApp(event);
                    return null;
                });
        JSONArray bizAppList = event.getBizAppList();
        removeNoCodeSysApp(bizAppList);
        return bizAppList;
    }

    /**
     * Unless the env.type.ncp system property is true (it defaults to false), the app with one
     * fixed id is removed from the list in place. The id comparison ignores case.
     */
    private void removeNoCodeSysApp(JSONArray bizAppList) {
        String ncp = System.getProperty("env.type.ncp", Boolean.FALSE.toString());
        if (Boolean.parseBoolean(ncp)) {
            return;
        }
        bizAppList.removeIf(app -> "2HGKTA7HH43C".equalsIgnoreCase((String) ((JSONObject) app).get("id")));
    }


    /**
     * Answers the client's listapp request with bizAppItemsList and logs the load time in seconds;
     * for example, 1500 ms is logged as 1.5s.
     */
    private void listApp(JSONObject arg) {
        long start = System.currentTimeMillis();
        String bizCloudId = (String) arg.get(KEY_BIZCLOUDID);
        JSONArray bizAppItemArray = this.listAppData(bizCloudId);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("bizAppItemsList", bizAppItemArray);
        log.info("listApp load time:" + (System.currentTimeMillis() - start) / 1000d + "s");
    }

    /**
     * Opens the function-group editor. An app that does not belong to the current developer opens
     * in VIEW status instead of being refused.
     */
    private void goto_menuManager(JSONObject arg) {
        if (verifyPermission(arg, null)) {
            String bizAppId = (String) arg.get(BIZAPPID);
            if (StringUtils.isBlank(bizAppId)) {
                this.getView().showTipNotification(ResManager.loadKDString("应用id为空。", "BizAppListPlugin_41", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            if (!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
                parameter.setStatus(OperationStatus.VIEW);
            }
            parameter.setFormId("bos_devp_appmenu");// 业务应用功能分组
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(BIZAPPNAME, arg.get(BIZAPPNAME));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Toggles the current user's favourite for an app; appid is read here, not bizappid. App-level
     * favourites are shortcut records with this app, this user and a blank page. If one exists it
     * is deleted and isCollected 0 is sent; otherwise one is created and isCollected 1 is sent.
     */
    private void collect_app(JSONObject arg) {
        String bizAppId = arg.get("appid").toString();
        String userid = RequestContext.get().getUserId();
        JSONObject data = new JSONObject();
        QFilter q1 = new QFilter("bizapp", "=", bizAppId);
        QFilter q2 = new QFilter("user", "=", Long.valueOf(userid));
        QFilter q3 = new QFilter("bizpage", "=", " ");
        QFilter[] filters = {q1, q2, q3};
        boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
        if (exists) {
            String pkId = QueryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", filters).getString("id");
            String[] pkIds = new String[1];
            pkIds[0] = pkId;
            final MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
            BusinessDataServiceHelper.delete(met, pkIds);
            appUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("取消收藏", "BizAppListPlugin_42", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("取消应用的收藏", "BizAppListPlugin_43", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            data.put(ISCOLLECTED, 0);
        } else {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
            obj.set("user", userid);
            obj.set("bizapp", bizAppId);
            obj.set("bizpage", "");
            DynamicObject[] objs = {obj};
            SaveServiceHelper.save(objs);
            appUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("收藏", "BizAppListPlugin_44", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("添加应用的收藏", "BizAppListPlugin_45", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            data.put(ISCOLLECTED, 1);
        }
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("isCollected", data);
    }

    /**
     * Enable or disable toggle. visible counts as true for "1" or "true". An invisible app is
     * refused with a message that depends on the current status. Otherwise the upload form opens
     * as enable when deploystatus is "1" and as disable for any other value. A close with data
     * refreshes the list through afterChangeStatusRefreshApplist, using the app id cached here.
     */
    private void publishApp(JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizAppId = (String) arg.get(BIZAPPID);
        this.getPageCache().put(BIZAPPID, bizAppId);
        DynamicObject appObj = businessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        String deployStatus = appObj.getString("deploystatus");
        boolean visible = "1".equals(appObj.getString("visible")) || "true".equals(appObj.getString("visible"));
        if (!visible) {
            String msg = "1".equals(deployStatus) ? ResManager.loadKDString("应用不可见，无法启用。", "BizAppListPlugin_46", BOS_DEVPORTAL_PLUGIN, new Object[0]) : ResManager.loadKDString("不可见的应用，不能禁用。", "BizAppListPlugin_67", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            this.getView().showMessage(msg);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("deploystatus", deployStatus);
        parameter.setCustomParam(APPID, bizAppId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_uploadapp");
        String appName = appObj.getLocaleString("name").getLocaleValue();
        if ("1".equals(deployStatus)) {
            parameter.setCaption(ResManager.loadKDString("启用应用", "BizAppListPlugin_47", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定启用%s吗？", "BizAppListPlugin_48", BOS_DEVPORTAL_PLUGIN, new Object[0]), appName));
            parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
            this.getView().showForm(parameter);
        } else {
            parameter.setCaption(ResManager.loadKDString("禁用应用", "BizAppListPlugin_49", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定禁用%s吗？", "BizAppListPlugin_50", BOS_DEVPORTAL_PLUGIN, new Object[0]), appName));
            parameter.setCloseCallBack(new CloseCallBack(this, REFRESHAPPLISTCALLBACK));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Reads and removes the app id cached by publishApp, then reloads the apps of that app's
     * cloud.
     */
    private void afterChangeStatusRefreshApplist() {
        String bizAppId = this.getPageCache().get(BIZAPPID);
        this.getPageCache().remove(BIZAPPID);
        String bizCloudId = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getBizCloudID();
        this.refreshCloudList(APPDATA, this.listAppData(bizCloudId), ASYNC_LIST);
    }

    /**
     * Permission, then ownership, then SVNManageUtil.checkInApp with this plugin and the original
     * argument.
     */
    private void checkInApp(JSONObject arg) {
        String bizAppId = arg.getString(BIZAPPID);
        if (!verifyPermission(arg, null)) {
            return;
        }
        // 只能操作当前开发者创建的应用
        if (!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        SVNManageUtil.checkInApp(arg, this);
    }

    /**
     * An app can be extended only when DevportalUtil reports a count of "0" for it. Before
     * opening, extension plugins get a BeforeExtendAppEvent, and any of them can cancel it with a
     * message. The form is the app layout form with apptype EXTEND_APP. The page permission is
     * checked after the parameter is built, and the form opens only if it passes.
     */
    private void extend_app(String status, JSONObject arg) {
        if (!verifyPermission(arg, null)) {
            return;
        }
        String bizCloudId = (String) arg.get(KEY_BIZCLOUDID);
        String bizAppId = (String) arg.get(BIZAPPID);
        String countNumber = DevportalUtil.getParallelExtCountByIsv(bizAppId, BOS_DEVPORTAL_BIZAPP, "parentid");
        if ("0".equals(countNumber)) {
            BeforeExtendAppEvent event = new BeforeExtendAppEvent();
            // The plugins see an unmodifiable copy of the argument map plus status, so arg itself
            // cannot be changed through the event.
            Map<String, Object> args = new HashMap<>(arg.getInnerMap());
            args.put("status", status);
            event.setArgs(Collections.unmodifiableMap(args));
            PluginProxy<IAppListExtPlugin> pluginsProxy = pluginProxyUtil.create(null, IAppListExtPlugin.class);
            pluginsProxy.callReplace(
                    plugin -> {
                        plugin.beforeExtendApp(event);
                        return null;
                    });
            if (event.isCancel()) {
                this.getView().showTipNotification(event.getCancelMessage());
                return;
            }

            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("bos_devportal_app_layout");// 业务应用新建修改界面
            parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
            parameter.setCustomParam(BIZCLOUDNUMBER, arg.getString(BIZCLOUDNUMBER));
            parameter.setCustomParam("apptype", EXTEND_APP_TYPE);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            boolean isHasPermisson = false;
            if (ADDNEW.equals(status)) {
                isHasPermisson = appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "47156aff000000ac");
                parameter.setCustomParam(BIZAPPID, bizAppId);
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.setCaption(ResManager.loadKDString("扩展应用", "BizAppListPlugin_51", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else if ("EDIT".equals(status)) {
                isHasPermisson = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715a0df000000ac");
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCaption(ResManager.loadKDString("修改应用", "BizAppListPlugin_39", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                parameter.setPkId(bizAppId);
            }
            if (!isHasPermisson) {
                this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizAppListPlugin_37", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }
            CloseCallBack callBack = new CloseCallBack(this, APPWINDOWCLOSE);
            parameter.setCloseCallBack(callBack);
            this.getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该应用只允许扩展1次。", "BizAppListPlugin_52", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * The relation view opens only when the app has a parent id or some app lists it as parent.
     * Its close goes to handleViewCallback.
     */
    private void view_app(JSONObject arg) {
        String bizAppId = (String) arg.get(BIZAPPID);
        String parentid = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getParentId();
        QFilter[] filters = {new QFilter("parentid", "=", bizAppId)};
        boolean flag = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
        if (!StringUtils.isBlank(parentid) || flag) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_bizappview");// 业务应用扩展关系查看界面
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            CloseCallBack callBack = new CloseCallBack(this, "viewcallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        } else {
            this.getView().showMessage(ResManager.loadKDString("当前应用暂无扩展应用。", "BizAppListPlugin_53", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * Sends one RESET_APPPAGE action with the full cloud list, the app list of the given cloud,
     * the cloud name and the target app id.
     */
    private void markTargetAPP(String bizCloudId, String bizAppId) {
        JSONArray cloudItems = this.listCloudData();
        JSONArray appItems = this.listAppData(bizCloudId);
        String bizCloudName = DevportalUtil.getBizCloudNameById(bizCloudId);
        JSONObject data = new JSONObject();
        data.put(BIZAPPID, bizAppId);
        data.put("bizcloudid", bizCloudId);
        data.put("clouditems", cloudItems);
        data.put("appitems", appItems);
        data.put("bizcloudname", bizCloudName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("RESET_APPPAGE", data);

    }

    /**
     * Needs the import page permission. The cloud id is cached for the install callbacks to
     * refresh that cloud, and the import is logged when the form opens.
     */
    private void importApp(JSONObject arg) {
        boolean isHasPermisson =
                appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4730fc9f000003ae");

        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有导入权限，请先添加导入权限后再试。", "BizAppListPlugin_54", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {

            // bizcloudid must be present, since its value is converted with toString.
            String bizCloudId = arg.get(KEY_BIZCLOUDID).toString();
            this.getPageCache().put(KEY_BIZCLOUDID, bizCloudId);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
            parameter.setFormId("bos_devp_installapp");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, "installappCallBack");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
            appUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("导入", "BizAppListPlugin_55", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("导入业务应用", "BizAppListPlugin_56", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    private void importAppCallBack(String bizCloudId) {
        this.refreshCloudList(APPDATA, this.listAppData(bizCloudId), ASYNC_LIST);
    }

    /**
     * Checks the export page permission, then ownership, then verifyPermission.
     * handleMadeAppDeployCallback reports the wizard's result, and the export is logged when the
     * wizard opens.
     */
    private void exportApp(JSONObject arg) {
        boolean isHasPermisson =
                appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4730fc9f000004ae");

        if (isHasPermisson) {
            String bizAppId = (String) arg.get(BIZAPPID);
            // 只能操作当前开发者创建的应用
            if (!appUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
                this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
                return;
            }
            if (!verifyPermission(arg, null)) {
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_madeapppack_inh1");// 制作应用部署包向导
            parameter.setCaption(ResManager.loadKDString("应用导出向导", "BizAppListPlugin_58", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCustomParam(BIZAPPID, bizAppId);

            CloseCallBack callBack = new CloseCallBack(this, "madeappdeploycallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
            appUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("导出", "BizAppListPlugin_59", BOS_DEVPORTAL_PLUGIN, new Object[0]), ResManager.loadKDString("导出业务应用", "BizAppListPlugin_60", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            this.getView().showMessage(ResManager.loadKDString("没有导出权限，请先添加导出权限后再试。", "BizAppListPlugin_57", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * Resolves the app id from the argument with DevportalVerify.getBizAppId and asks
     * DevVerifyServiceHelper about the given item, where null means no specific item. On refusal
     * it shows the tip itself, so callers only need to return.
     */
    private boolean verifyPermission(JSONObject arg, String item) {
        String bizAppId = DevportalVerify.getBizAppId(arg);
        boolean isPermission = DevVerifyServiceHelper.verifyPermission(item, bizAppId);
        if (!isPermission) {
            this.getView().showTipNotification(DevportalVerify.getNoPermissionTip());
            return false;
        } else {
            return true;
        }
    }

    /**
     * 创建并跳转配置资源检测页面
     */
    private void goto_checkingPlugin(JSONObject arg) {
        // Needs the app-edit page permission and at least one app in the cloud. The check page id
        // is checkplugin followed by the parent's page id, so each portal keeps one check tab. The
        // first call opens it in the parent's tabap target; later calls set the new cloud id on
        // the existing tab, refresh it and activate it.
        boolean isHasPermisson =
                appUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715a0df000000ac");
        if (!isHasPermisson) {
            this.getView().showMessage(ResManager.loadKDString("没有“业务应用”的修改权限，请先添加修改权限后再试。", "BizAppListPlugin_61", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String cloudId = arg.getString(KEY_BIZCLOUDID);
        QFilter qCloudId = new QFilter("bizcloud", "=", cloudId);
        QFilter[] filters = {qCloudId};
        DynamicObject[] apps = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP, "id", filters);
        if (apps.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前业务云下没有应用，请换个业务云进行体检", "BizAppListPlugin_62", BOS_DEVPORTAL_PLUGIN, new Object[0]), 3000);
            return;
        }
        String checkPluginId = "checkplugin" + this.getView().getParentView().getPageId();
        IFormView checkPluginView = this.getView().getView(checkPluginId);
        if (checkPluginView == null) {
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setTargetKey("tabap");
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parameter.setFormId("bos_devp_metadatacheck");
            parameter.setCaption(ResManager.loadKDString("开发体检", "BizAppListPlugin_63", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setPageId(checkPluginId);
            parameter.setCustomParam(KEY_BIZCLOUDID, cloudId);
            parentView.showForm(parameter);
            parentView.activate();
            view.sendFormAction(parentView);
        } else {
            FormShowParameter parameter = checkPluginView.getFormShowParameter();
            parameter.setCustomParam(KEY_BIZCLOUDID, cloudId);
            checkPluginView.activate();
            checkPluginView.updateView();
            this.getView().sendFormAction(checkPluginView);
        }
    }

    /**
     * Package-private seam matching SvnOperationUtil.beforeSvnOperate. The svnOperationUtil field
     * has no access modifier, so it can be given another implementation from the same package.
     */
    interface ISvnOperationUtil {
        void beforeSvnOperate(String key, String id, String type, String sessionId, boolean isNeedSaveSvnMsg, AbstractFormPlugin plugin);
    }


    /**
     * Seam for the unit-test check-in gate. Implementations return the JSON text that
     * handleAppCheckInWithSVN parses for code and msg.
     */
    interface IUnitTestServiceHelper {
        String canCheckIn(String formId);
    }

    /**
     * Seam for the Git export path and file-presence checks. A null path is read as not
     * configured.
     */
    interface IGitOperateUtil {
        String getPath(String bizAppId);

        boolean isHaveFile(String bizAppId);
    }

    /**
     * Seam for the Git confirm, pre-operation and pre-push steps. beforePush's array argument is
     * the same object later passed to push.
     */
    interface IGitOperationUtil {
        void gitConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin);

        void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin);

        Boolean beforePush(JSONArray fileArray, String gitUrl, String personalGitRepository, String gitBranch, String gitRootpath, String id, String type, AbstractFormPlugin plugin, String userName, String passWord);
    }


    /**
     * Seam for single-record loads, from cache or not, with or without a property list.
     */
    interface IBusinessDataServiceHelper {
        DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties);

        DynamicObject loadSingle(Object pk, String entityName, String selectProperties);

        DynamicObject loadSingleFromCache(Object pk, String entityName);
    }

    /**
     * Seam for clearing one app's metadata cache by id and master id.
     */
    interface IMetadataDao {
        void cleanAppCache(String appId, String appMasterId);
    }


    /**
     * Seam for loading app metadata either from cache or directly.
     */
    interface IAppMetaServiceHelper {
        AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime);

        AppMetadata loadAppMetadataById(String bizAppId, boolean runtime);
    }

    /**
     * Seam over the DevportalUtil calls for first login, app deletion, repository type and cloud
     * info.
     */
    interface iDevportalUtil {
        Boolean isFirstLogin(Long userId, String formId);

        void deleteAppSource(String bizAppId, String bizAppNum, String pageId, String index, String bizcloudid, IFormView view);

        void deleteAppConfirm(String bizAppId, String bizAppNumber, String bizAppName, String jSessionId, IFormView view, AbstractFormPlugin plugin);

        boolean isGitManageType();

        JSONArray getCloudsInfo(IFormView view);
    }

    /**
     * Seam over the AppUtils calls for logging, session keys, permissions, SVN paths and
     * ownership. Its field appUtils is private, so only this class can replace it.
     */
    interface IAppUtils {
        void addLog(String id, String opName, String opDescription);

        String getSessionKey(String svnPath, String uuid);

        String getIsvByAppId(String bizAppId);

        boolean checkResourceBelongsToCurDeveloper(String bizAppId);

        boolean checkPagePermission(String pageNumber, String permissionItemId);

        String getSVNPathByAppId(String appId);

        boolean checkCloudResourceBelongsToCurDeveloper(String bizCloudId);
    }
}
