/*
 * Routes Git actions (commit, revert, push, log, pull) raised from a developer-portal form plugin
 * through confirm dialogs, login pop-ups and result notifications. A plugin gets a proxy with
 * getProxy and calls invoke with an action name. gitOperate resolves the target id, then either
 * hands the work straight to GitOperateHandler or shows a yes/no confirm whose answer returns
 * through invoke under the confirm-callback name. Between a dialog and its callback, state travels
 * only through the plugin's page cache, under "gitinfo" and "gitContext", so the callback must run
 * on the same plugin view that stored it. On the older path, beforeGitOperate finds credentials
 * and the Git setting before calling GitOperationUtil.gitOperate.
 */
package kd.bos.devportal.git.proxy;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.business.git.GitSettingDao;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

/**
 * Thin wrapper around one form plugin; apart from that plugin reference it keeps no state, and all
 * dialog-to-callback data lives in the plugin's page cache.
 */
public class GitAppPluginProxy {
    /**
     * Action name that invoke maps to gitOperate; the argument is the JSON built by the calling
     * page.
     */
    private static final String GIT_OPERATE = "gitOperate";

    /**
     * Key for the operation name (commit, revert, push, log or pull) in invoke arguments and in
     * the cached gitinfo JSON.
     */
    private static final String GITOPERATEKEY = "gitoperatekey";

    //提交完后的回调
    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";

    private static final String COMMIT = "commit";

    private static final String REVERT = "revert";

    private static final String PUSH = "push";

    private static final String LOG = "log";

    //git确认参数
    private static final String GITMSG = "gitmsg";

    private static final String BIZAPPID = "bizappid";

    private static final String BIZAPPNUMBER = "bizappnumber";

    /**
     * Keys under which gitConfirmOperate stores the target id and interaction type in gitinfo,
     * read back by handleGitOperateConfirmCallBack.
     */
    private static final String GITOPERATEID = "gitoperateid";

    private static final String GITOPERATETYPE = "gitoperatetype";

    //git确认回调
    private static final String GIT_OPERATE_CALL_BACK = "gitOperateCallBack";

    /**
     * Callback id for the "commit succeeded, push now?" confirm that handleGitCommitNewCallBack
     * shows; invoke maps it to handleGitCommitAndPushConfirmBack.
     */
    private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";

    //git还原回调
    private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";

    //git推送回调
    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";

    private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";

    //git管理回调
    private static final String GITMANAGECLOSECALLBACK = "gitmanageclosecallback";

    //git管理
    private static final String GIT_MANAGER_NEW = "gitManagerNew";

    //gitlogin
    private static final String GIT_LOGIN_INFO_CALLBACK = "gitLoginInfoCallBack";

    /**
     * Interaction type values; BOTP is matched with startsWith, so any type beginning with "botp"
     * is treated as document conversion.
     */
    public static final String SCRIPT = "script";

    public static final String BOTP = "botp";

    public static final String BIZUNITID = "bizunitid";

    public static final String GITURL = "giturl";

    public static final String GITBRANCH = "gitbranch";

    public static final String GITROOTPATH = "gitrootpath";

    private static final String GITREPOSITORY = "gitrepository";

    private static final String USERNAME = "username";

    public static final String PSD = "password";

    public static final String GIT_USERNAME = "gitusername";

    public static final String GIT_PSD = "gitpassword";

    /**
     * Entity numbers used when an application or a page-to-unit relation has to be loaded to find
     * the owning application.
     */
    private static final String BIZ_APP_NUMBER = "bos_devportal_bizapp";

    private static final String UNIT_REF_FORM_NUMBER = "bos_devportal_unitrelform";

    private static final String BIZ_UNIT = "bizunit";

    private static final String BIZAPP = "bizapp";

    private static final String FILENAME = "filename";

    private static final String SUCCESS = "success";

    private static final String TXT_SCRIPT_NUMBER = "txt_scriptnumber";

    private static final String SCRIPT_SUFFIX = ".ks";

    public static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Source of the view and page cache used by every instance method.
     */
    private AbstractFormPlugin plugin;

    private GitAppPluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds a new proxy on each call, so two proxies for the same plugin share state only through
     * that plugin's page cache.
     */
    public static GitAppPluginProxy getProxy(AbstractFormPlugin plugin) {
        return new GitAppPluginProxy(plugin);
    }

    private IPageCache getPageCache() {
        return this.plugin.getPageCache();
    }

    private IFormView getView() {
        return this.plugin.getView();
    }

    /**
     * Dispatches by action name and casts args[0] to the type each action expects; a wrong
     * argument type throws ClassCastException, and an unknown name does nothing.
     */
    public void invoke(String methodName, Object... args) {
        switch (methodName) {
            case GIT_OPERATE:
                gitOperate((JSONObject) args[0]);
                break;
            case GIT_OPERATE_CALL_BACK:
                handleGitOperateConfirmCallBack();
                break;
            case GIT_COMMIT_NEW_CALLBACK:
                handleGitCommitNewCallBack((ClosedCallBackEvent) args[0]);
                break;
            case GIT_COMMIT_PUSH_CONFIRM_BACK:
                handleGitCommitAndPushConfirmBack();
                break;
            case GIT_RESTORE_CALL_BACK:
                handleGitRestoreCallBack((ClosedCallBackEvent) args[0]);
                break;
            case GIT_PUSH_NEW_CALLBACK:
                handleGitPushNewCallBack((ClosedCallBackEvent) args[0]);
                break;
            case GIT_PULL_CONFLICT_CALLBACK:
                handleGitPullConflictCallBack((ClosedCallBackEvent) args[0]);
                break;
            case GIT_MANAGER_NEW:
                handleGitManagerNew((JSONObject) args[0]);
                break;
            case GIT_LOGIN_INFO_CALLBACK:
                handleGitLoginInfoCallBack((String) args[0]);
                break;
            default:
        }
    }

    /**
     * The session id comes from the gitmsg key. operateKey must be present, because a switch on a
     * null string throws NullPointerException.
     */
    private void gitOperate(JSONObject arg) {
        String operateKey = arg.getString(GITOPERATEKEY);
        String bizAppId = arg.getString(BIZAPPID);
        String sessionId = arg.getString(GITMSG);
        String type = arg.getString("type");

        // For type "cloud", the id passed on becomes the application's business cloud id. For
        // example, app "A" whose fbizcloudid is "C" continues as "C". A blank or missing cloud id
        // keeps the application id.
        if ("cloud".equals(type)) {
            // 交互类型为 cloud 时，取应用所属的业务云Id
            String cloudId = getCloudId(bizAppId);
            if (StringUtils.isNotBlank(cloudId)) {
                bizAppId = cloudId;
            }
        }

        GitSettingDao dao = new GitSettingDao();

        // With the new Git mode on, commit, revert, push and log skip the confirm. Every other
        // key, such as pull, and every key when the mode is off, go through gitConfirmOperate.
        switch (operateKey) {
            case COMMIT:
            case REVERT:
            case PUSH:
            case LOG:
                if (dao.isNewGitOperate()) {
                    beforeGitOperate(operateKey, bizAppId, type, sessionId, this.plugin);
                    return;
                }
                break;
            default:
                break;
        }

        gitConfirmOperate(bizAppId, type, operateKey, sessionId, this.plugin);
    }

    /**
     * Reads only the first row; an id with no row in t_meta_bizapp yields null, which gitOperate
     * treats as no cloud.
     */
    private String getCloudId(String bizAppId) {
        String sql = "select fbizcloudid from t_meta_bizapp where fid = ?";
        SqlParameter[] parameters = new SqlParameter[]{
                new SqlParameter(":fbizcloudid", java.sql.Types.VARCHAR, bizAppId)
        };
        ResultSetHandler<String> action = rs -> {
            if (rs.next()) {
                return rs.getString("fbizcloudid");
            }
            return null;
        };
        return DB.query(DBRoute.meta, sql, parameters, action);
    }

    /**
     * Stores the request as gitinfo in the page cache, then shows a yes/no confirm whose callback
     * id is GIT_OPERATE_CALL_BACK. handleGitOperateConfirmCallBack later reads gitinfo back from
     * the same cache.
     */
    public static void gitConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
        JSONObject gitInfo = new JSONObject();
        gitInfo.put(GITOPERATEID, id);
        gitInfo.put(GITOPERATETYPE, type);
        gitInfo.put(GITOPERATEKEY, operateKey);
        gitInfo.put("gitoperatesessionid", sessionId);
        plugin.getPageCache().put("gitinfo", gitInfo.toJSONString());
        String resourceMsg = null;
        // Maps the type to the noun shown in the message. An unmatched type leaves resourceMsg
        // null; a null type passes every equalsIgnoreCase check and then throws at startsWith.
        if (SCRIPT.equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("脚本", "GitOperationUtil_0", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        } else if ("page".equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("页面", "GitOperationUtil_1", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        } else if ("app".equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("应用", "GitOperationUtil_38", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        } else if ("cloud".equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("业务云", "GitOperationUtil_42", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        } else if (type.startsWith(BOTP)) {
            resourceMsg = ResManager.loadKDString("单据转换", "GitOperationUtil_39", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        }

        // Only commit, push, revert and pull have a message; any other key, such as log, leaves
        // showMsg null.
        String showMsg = null;
        if ("commit".equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要将%s提交到本地仓库吗?", "GitOperationUtil_43", BOS_DEVPORTAL_BUSINESS, new Object[0]), resourceMsg);
        } else if (PUSH.equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要将本地仓库里的%s推送到远程仓吗?", "GitOperationUtil_44", BOS_DEVPORTAL_BUSINESS, new Object[0]), resourceMsg);
        } else if ("revert".equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要将%s还原至本地仓库版本吗?", "GitOperationUtil_45", BOS_DEVPORTAL_BUSINESS, new Object[0]), resourceMsg);
        } else if ("pull".equals(operateKey)) {
            showMsg = ResManager.loadKDString("确定拉取远程仓库并更新本地仓库吗?", "GitOperationUtil_6", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        }

        plugin.getView().showConfirm(showMsg,
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(GIT_OPERATE_CALL_BACK));
    }

    /**
     * Rebuilds the request saved by gitConfirmOperate and removes it from the cache before
     * continuing, so each stored request is used only once.
     */
    private void handleGitOperateConfirmCallBack() {
        JSONObject gitInfo = JSONObject.parseObject(this.getPageCache().get("gitinfo"));
        String id = gitInfo.getString(GITOPERATEID);
        String type = gitInfo.getString(GITOPERATETYPE);
        String operateKey = gitInfo.getString(GITOPERATEKEY);
        String sessionId = gitInfo.getString("gitoperatesessionid");
        this.getPageCache().remove("gitinfo");
        beforeGitOperate(operateKey, id, type, sessionId, this.plugin);
    }

    /**
     * Reuses the serialized GitContext that handleGitCommitNewCallBack stored after a successful
     * commit, switching only its operation to push. It relies on that entry still being in the
     * page cache.
     */
    private void handleGitCommitAndPushConfirmBack() {
        String gitContext = getPageCache().get("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        context.setOperateKey(PUSH);
        GitOperateHandler handler = new GitOperateHandler();
        handler.handler(context, this.plugin);
    }

    /**
     * Only the return value "success" produces a notification; any other value, including null,
     * closes silently.
     */
    private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
        String msg = (String) e.getReturnData();
        if (SUCCESS.equals(msg)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已将选择元数据从本地仓库还原至数据库", "GitAppPluginProxy_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }

    }

    /**
     * The closed commit form returns a map with "type", "result" and, for commit-and-push,
     * "gitContext".
     */
    @SuppressWarnings("unchecked")
    private void handleGitCommitNewCallBack(ClosedCallBackEvent e) {
        Map<String, String> res = (Map<String, String>) e.getReturnData();
        String gitType = res.get("type");
        String result = res.get("result");

        // The no-change results are checked before the type, so they give the same tip whether a
        // plain commit or a commit-and-push was requested.
        if ("nochange".equals(result) || "nochange_commitandpush".equals(result)) {
            this.getView().showTipNotification(ResManager.loadKDString("内容没有变化,无需提交。", "BizPageListPlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if ("commit".equals(gitType)) {
            if (SUCCESS.equals(result)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BizPageListPlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s", "GitAppPluginProxy_1", BOS_DEVPORTAL_PLUGIN, new Object[0]), result));
            }
        } else {
            // Any other type is treated as commit-then-push. After a successful commit the context
            // is cached and a confirm is shown; a Yes answer comes back through invoke as
            // GIT_COMMIT_PUSH_CONFIRM_BACK.
            if (SUCCESS.equals(result)) {
                String context = res.get("gitContext");
                this.getPageCache().put("gitContext", context);
                this.getView().showConfirm(ResManager.loadKDString("提交成功，所有文件将推送至远程仓库，是否继续推送？", "GitAppPluginProxy_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(GIT_COMMIT_PUSH_CONFIRM_BACK));
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s", "GitAppPluginProxy_1", BOS_DEVPORTAL_PLUGIN, new Object[0]), result));
            }
        }

    }

    //推送回调
    @SuppressWarnings("unchecked")
    private void handleGitPushNewCallBack(ClosedCallBackEvent e) {
        // A result other than "success" is taken as the error text and inserted into the failure
        // message.
        Map<String, String> res = (Map<String, String>) e.getReturnData();
        String result = res.get("result");
        if (SUCCESS.equals(result)) {
            this.plugin.getView().showSuccessNotification(ResManager.loadKDString("推送成功。", "GITPushPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            //展示结果
            this.plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("推送失败：%s", "GitAppPluginProxy_3", BOS_DEVPORTAL_PLUGIN, new Object[0]), result));
        }
    }

    /**
     * Shows a notice only when the conflict form returns "success"; other values show nothing.
     */
    private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
        String res = (String) e.getReturnData();
        if (SUCCESS.equals(res)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已将冲突文件进行提交", "GitAppPluginProxy_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }

    }

    /**
     * Opens the Git manager modal. When gitmsg is blank, the value under "svnmsg" is passed on
     * instead.
     */
    private void handleGitManagerNew(JSONObject arg) {
        FormShowParameter parameter = new FormShowParameter();
        String bizAppId = arg.getString(BIZAPPID);
        String gitMsg = arg.getString(GITMSG);
        if (StringUtils.isBlank(gitMsg)) {
            gitMsg = arg.getString("svnmsg");
        }
        String bizAppNumber = arg.getString(BIZAPPNUMBER);
        parameter.setFormId("bos_devp_gitmanager_new");

        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(GITMSG, gitMsg);
        parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);

        // The close callback id gitmanageclosecallback is not one of invoke's cases, so this proxy
        // does not handle it.
        parameter.setCloseCallBack(new CloseCallBack(this.plugin, GITMANAGECLOSECALLBACK));

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * The login form returns JSON with camelCase operateKey and bizAppId. These are copied to the
     * lowercase keys that gitOperate reads, and the rest of the JSON, such as type and gitmsg,
     * passes through unchanged. The whole flow then restarts, including the confirm step on the
     * older path.
     */
    private void handleGitLoginInfoCallBack(String args) {
        JSONObject arg = JSONObject.parseObject(args);
        String operateKey = arg.getString("operateKey");
        String bizAppId = arg.getString("bizAppId");
        arg.put(GITOPERATEKEY, operateKey);
        arg.put(BIZAPPID, bizAppId);
        gitOperate(arg);
    }

    /**
     * 判断当前用户是否有git账号信息
     *
     * @param operateKey
     * @param id
     * @param type
     * @param sessionId
     * @param plugin
     */
    private static void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin) {
        // Only the application and unit ids are used here; the file name that the lookup also
        // returns is ignored.
        JSONObject result = getBizAppIdAndFileNameByType(type, id);
        String bizAppId = result.getString(BIZAPPID);
        String bizUnitId = result.getString(BIZUNITID);

        GitSettingDao settingDao = new GitSettingDao();
        // In the new Git mode every detail goes into a GitContext for GitOperateHandler, and none
        // of the credential or setting checks below run.
        if (settingDao.isNewGitOperate()) {
            GitOperateHandler handler = new GitOperateHandler();
            GitContext context = new GitContext();
            context.setBizAppId(bizAppId);
            context.setBizUnitId(bizUnitId);
            context.setOperateKey(operateKey);
            context.setId(id);
            context.setType(type);
            context.setSessionId(sessionId);
            handler.handler(context, plugin);
            return;
        }

        // A blank session id means no login has been recorded, so the login pop-up opens and
        // nothing else happens in this call.
        if (StringUtils.isBlank(sessionId)) {
            //如果有个过期，则需要重新输入
            showGitLoginPage(operateKey, id, type, plugin, bizAppId, bizUnitId);
            return;
        }

        // Credentials in the page cache are used first. Both must be non-blank, otherwise both are
        // replaced by the session lookup, and a blank value there also sends the user to the login
        // pop-up.
        String userName = plugin.getPageCache().get(USERNAME);
        String passWord = plugin.getPageCache().get(PSD);
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
            JSONObject cachedLoginInfo = getCachedLoginInfo(sessionId, bizAppId, bizUnitId);
            if (cachedLoginInfo == null || StringUtils.isBlank(cachedLoginInfo.getString(USERNAME)) || StringUtils.isBlank(cachedLoginInfo.getString(PSD))) {
                showGitLoginPage(operateKey, id, type, plugin, bizAppId, bizUnitId);
                return;
            } else {
                userName = cachedLoginInfo.getString(USERNAME);
                passWord = cachedLoginInfo.getString(PSD);
            }
        }

        // Looks up the setting by application, unit and Git user name. Each missing part below
        // (setting, URL, repository, branch) stops the operation with a message.
        DynamicObject gitSetting = GitOperationUtil.getGitSetting(bizAppId, bizUnitId, userName);

        if (gitSetting == null) {
            String appNumber = MetadataDao.getAppNumberByAppId(bizAppId);
            plugin.getView().showMessage(String.format(ResManager.loadKDString("当前应用[%s]没有配git地址，请先到应用卡片上配置。", "GitOperationUtil_7", BOS_DEVPORTAL_BUSINESS, new Object[0]), appNumber));
            return;
        } else {
            String gitUrl = gitSetting.getString(GITURL);
            if (StringUtils.isBlank(gitUrl)) {
                plugin.getView().showMessage(ResManager.loadKDString("当前应用git地址为空，请先到应用卡片上配置。", "GitOperationUtil_8", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                return;
            }
            String gitRepository = gitSetting.getString(GITREPOSITORY);
            if (StringUtils.isBlank(gitRepository)) {
                plugin.getView().showMessage(ResManager.loadKDString("当前应用仓库地址为空，请先到应用卡片上配置。", "GitOperationUtil_9", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                return;
            }
            String gitBranch = gitSetting.getString(GITBRANCH);
            if (StringUtils.isBlank(gitBranch)) {
                plugin.getView().showMessage(ResManager.loadKDString("Git远程分支未配置。", "GitOperationUtil_41", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                return;
            }
            // The root path is not checked and may be blank when it is passed on.
            String gitRootpath = gitSetting.getString(GITROOTPATH);

            // Builds a per-user working copy path of repository, phone, account id and Git user
            // name. For example, "/data/git", "123", "acc" and "u" give "/data/git/123/acc/u"
            // where the separator is "/".
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user", "phone");
            String phoneNumber = dynamicObject.getString("phone");
            String personalGitRepository = gitRepository + File.separator + phoneNumber + File.separator + RequestContext.get().getAccountId() + File.separator + userName;

            GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord, operateKey, id, type, plugin);
        }

    }

    /**
     * Opens the login form as a modal, with the operation details as custom params, so a later
     * login can resume the same request.
     */
    private static void showGitLoginPage(String operateKey, String id, String type, AbstractFormPlugin plugin, String bizAppId, String bizUnitId) {
        // 打开弹窗页面
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitlogin");
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitlogincallback"));
        parameter.setCustomParam(GITOPERATEKEY, operateKey);
        parameter.setCustomParam(GITOPERATEID, id);
        parameter.setCustomParam(GITOPERATETYPE, type);
        // Each pop-up gets a fresh random UUID under gitmsg, which gives that login its own
        // session id.
        parameter.setCustomParam(GITMSG, UUID.randomUUID().toString());
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZUNITID, bizUnitId);

        plugin.getView().showForm(parameter);
    }

    /**
     * Looks first for a per-application entry in the session store named by sessionId and returns
     * it parsed when it is present. Otherwise it builds an object from the current session's last
     * successful user name and password; either value may be null, which the caller treats as
     * missing.
     */
    private static JSONObject getCachedLoginInfo(String sessionId, String bizAppId, String bizUnitId) {
        if (StringUtils.isNotBlank(sessionId)) {
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
            String sessionKey = GitOperationUtil.getSessionKeyByApp(bizAppId, bizUnitId, sessionId);
            String attribute = sessionDao.getAttribute(sessionKey);
            if (StringUtils.isNotBlank(attribute)) {
                return JSONObject.parseObject(attribute);
            }
        }

        //缓存中拿出上一次成功的用户名密码
        String username = SessionManager.getCurrent().get(GitOperationUtil.getSessionByRequestContext() + GIT_USERNAME);
        String password = SessionManager.getCurrent().get(GitOperationUtil.getSessionByRequestContext() + GIT_PSD);
        JSONObject r = new JSONObject();
        r.put(USERNAME, username);
        r.put(PSD, password);
        return r;
    }

    /**
     * 根据交互类型获取bizappid和文件名称
     */
    private static JSONObject getBizAppIdAndFileNameByType(String type, String id) {
        // Resolves the owning application, the unit where one exists, and the repository file name
        // for the target. An unmatched type returns all three as null.
        JSONObject result = new JSONObject();
        String bizAppId = null;
        String fileNumber = null;
        String bizUnitId = null;
        // Scripts are read from cache, and the file name is the script number plus ".ks".
        if (SCRIPT.equalsIgnoreCase(type)) {//自定义脚本
            DynamicObject scriptObject = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT, "txt_scriptnumber,bizappid");
            bizAppId = scriptObject.getString("bizappid");
            fileNumber = scriptObject.getString(TXT_SCRIPT_NUMBER) + SCRIPT_SUFFIX;
        } else if ("page".equalsIgnoreCase(type)) {//页面
            fileNumber = MetadataDao.getNumberById(id) + ".dym";
            bizAppId = MetadataDao.getAppIdByFormId(id);
            bizUnitId = MetadataDao.getUnitIdFromUnitrel(id);
            // A page not bound through metadata falls back to the unit-relation entity, reading
            // both the application and unit from the first row whose form matches.
            if (StringUtils.isEmpty(bizAppId)) {//当没有绑定系统元数据时:
                QFilter qFormId = new QFilter("form", "=", id);
                DynamicObject pageRelInfo = QueryServiceHelper.queryOne(UNIT_REF_FORM_NUMBER, "bizapp,bizunit", new QFilter[]{qFormId});
                bizAppId = pageRelInfo.getString(BIZAPP);
                bizUnitId = pageRelInfo.getString(BIZ_UNIT);
            }
        } else if ("app".equalsIgnoreCase(type)) {
            // For an application, the id is already the application id; the file name is its
            // number plus ".app", so number "xyz" gives "xyz.app".
            bizAppId = id;
            fileNumber = BusinessDataServiceHelper.loadSingle(bizAppId, BIZ_APP_NUMBER, "number").getString("number") + ".app";
        } else if ("cloud".equalsIgnoreCase(type)) {
            // For a cloud, the id is a business cloud id, which gitOperate may have swapped in,
            // and the base application's id becomes the application id; no file name is set.
            DynamicObject cloudObject = BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizcloud", "baseapp");
            bizAppId = cloudObject.getString("baseapp_id");
        } else if (type.startsWith(BOTP)) {
            bizAppId = id;
        }

        result.put(BIZAPPID, bizAppId);
        result.put(FILENAME, fileNumber);
        result.put(BIZUNITID, bizUnitId);
        return result;
    }
}
