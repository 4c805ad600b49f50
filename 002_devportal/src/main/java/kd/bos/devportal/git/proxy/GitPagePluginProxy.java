/*
 * Routes Git actions from a developer-portal form plugin to dialogs, confirmations and Git
 * operations, with invoke dispatching each named event or callback to one private handler. For
 * commit, push, revert and log, when GitSettingDao reports the new operation mode, work goes to
 * GitOperateHandler through a GitContext; otherwise the legacy path asks for confirmation, then
 * resolves app, unit, credentials and Git settings in beforeGitOperate before calling
 * GitOperationUtil.gitOperate. Because each step runs in a separate request, state between a
 * dialog and its callback travels through the plugin's page cache: gitinfo from gitConfirmOperate
 * to gitOperateConfirmCallBack, gitContext from the commit result to the push confirmation, and
 * repository and credential entries for the conflict resolve form.
 */
package kd.bos.devportal.git.proxy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.GitSaveFileHandler;
import kd.bos.devportal.business.git.GitSettingDao;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

/**
 * Wraps a single form plugin and acts only through its view and page cache, so the proxy itself
 * keeps no state between requests.
 */
public class GitPagePluginProxy {
    /**
     * Keys used for page cache entries, JSON fields and custom form parameters; some share one
     * string, for example KEY_GITURL and GITURL are both giturl, and PASSWORD and PSD are both
     * password.
     */
    private static final String PROJECTURL = "projecturl";
    private static final String KEY_GITURL = "giturl";
    private static final String GITREPOSITORY = "gitrepository";
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String GITOPERATEKEY = "gitoperatekey";
    private static final String GITOPERATEID = "gitoperateid";
    private static final String GITOPERATETYPE = "gitoperatetype";
    private static final String KEY_SUCCESS = "success";
    private static final String GITMSG = "gitmsg";
    private static final String ISCHECKED = "ischecked";

    /**
     * 单据转换相关
     */
    public static final String BOTP = "botp";
    /**
     * Every bill conversion rule type begins with the BOTP prefix, so the startsWith(BOTP) check
     * in gitConfirmOperate labels each of these types as bill conversion.
     */
    public static final String BOTP_ConvertRule = "botp_cr";
    public static final String BOTP_WriteBackRule = "botp_wb";
    public static final String BOTP_BalanceUpdateRule = "botp_bur";
    public static final String BIZAPPID = "bizappid";
    public static final String BIZUNITID = "bizunitid";
    public static final String GITURL = "giturl";
    public static final String GITBRANCH = "gitbranch";
    public static final String GITROOTPATH = "gitrootpath";
    public static final String PSD = "password";
    public static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
    private static final String BIZAPPNUMBER = "bizappnumber";

    /**
     * Suffixes appended to the session prefix from GitOperationUtil.getSessionByRequestContext in
     * getCachedLoginInfo to read the last saved Git account and password.
     */
    public static final String GIT_USERNAME = "gitusername";
    public static final String GIT_PSD = "gitpassword";
    /**
     * Entity numbers: the business app entity supplies an app number for the .app file name, and
     * the unit-form relation entity is queried by form id when metadata gives no app id.
     */
    private static final String BIZ_APP_NUMBER = "bos_devportal_bizapp";
    private static final String UNIT_REF_FORM_NUMBER = "bos_devportal_unitrelform";
    private static final String BIZ_UNIT = "bizunit";
    private static final String BIZAPP = "bizapp";
    private static final String FILENAME = "filename";

    /**
     * Method names accepted by invoke; GIT_COMMIT_PUSH_CONFIRM_BACK is also the confirm callback
     * id set in handleGitCommitNewCallBack, so a push confirmation comes back through invoke under
     * that name.
     */
    private static final String GIT_OPERATE = "gitOperate";
    private static final String GIT_OPERATE_CONFIRM_CALLBACK = "gitOperateConfirmCallBack";
    private static final String GIT_CONFLICT_CONFIRM_CALLBACK = "gitConflictConfirmCallBack";
    private static final String GIT_LOGIN_CALLBACK = "gitLoginCallback";
    private static final String GIT_COMMIT_CALLBACK = "gitCommitCallback";
    private static final String GIT_UPDATE_CALLBACK = "gitUpdateCallback";
    private static final String GIT_DELETE = "gitDelete";
    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";
    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";
    private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";
    private static final String GIT_PULL_UPDATEMETA_CALL_BACK = "gitPullUpdateMetaCallBack";
    private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";
    private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";
    private static final String GIT_LOGIN_INFO_CALLBACK = "gitLoginInfoCallBack";
    private static final String GIT_MANAGER_NEW = "gitManagerNew";
    private static final String COMMIT = "commit";
    private static final String REVERT = "revert";
    private static final String PUSH = "push";
    private static final String LOG = "log";
    private static final String SUCCESS = "success";
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Set once by the constructor; every handler reads the view and page cache from it, and the
     * static helpers receive it as a parameter instead.
     */
    private AbstractFormPlugin plugin;

    private GitPagePluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns a new proxy on every call; because the proxy holds only the plugin, values that must
     * outlive one request are kept in the page cache.
     */
    public static GitPagePluginProxy getProxy(AbstractFormPlugin plugin) {
        return new GitPagePluginProxy(plugin);
    }

    private IPageCache getPageCache() {
        return plugin.getPageCache();
    }

    private IFormView getView() {
        return plugin.getView();
    }

    /**
     * Matches methodName exactly and casts args by position, so each caller must pass the types
     * the target expects, such as two strings (form id, then session id) for GIT_DELETE; an
     * unknown name does nothing.
     */
    public void invoke(String methodName, Object... args) {
        switch (methodName) {
            case GIT_OPERATE:
                gitOperate((JSONObject) args[0]);
                break;
            case GIT_MANAGER_NEW:
                handleGitManagerNew((JSONObject) args[0]);
                break;
            case GIT_OPERATE_CONFIRM_CALLBACK:
                gitOperateConfirmCallBack();
                break;
            case GIT_CONFLICT_CONFIRM_CALLBACK:
                gitConflictConfirmCallBack((MessageBoxClosedEvent) args[0]);
                break;
            case GIT_LOGIN_CALLBACK:
                gitLoginCallback((ClosedCallBackEvent) args[0]);
                break;
            case GIT_COMMIT_CALLBACK:
                gitCommitCallback((ClosedCallBackEvent) args[0]);
                break;
            case GIT_UPDATE_CALLBACK:
                gitUpdateCallback((ClosedCallBackEvent) args[0]);
                break;
            case GIT_DELETE:
                gitDelete((String) args[0], (String) args[1]);
                break;
            case GIT_COMMIT_NEW_CALLBACK:
                handleGitCommitNewCallBack((ClosedCallBackEvent) args[0]);
                break;
            case GIT_PULL_UPDATEMETA_CALL_BACK:
                handleGitPullUpdateMetaCallBack((ClosedCallBackEvent) args[0]);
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
            case GIT_LOGIN_INFO_CALLBACK:
                handlerGitLoginInfoCallBack((String) args[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Only revert, push, log and commit can take the new handler path, and only while
     * isNewGitOperate is true; any other key, such as pull, and every key when the flag is false,
     * goes to the confirmation dialog.
     */
    private void gitOperate(JSONObject arg) {
        // The gitmsg field carries the session id that beforeGitOperate later uses to find saved
        // login data.
        String sessionId = arg.getString(GITMSG);
        String type = arg.getString("type");
        String id = arg.getString("id");
        String operateKey = arg.getString(GITOPERATEKEY);
        if (REVERT.equals(operateKey) || PUSH.equals(operateKey) || LOG.equals(operateKey) || COMMIT.equals(operateKey)) {
            GitSettingDao dao = new GitSettingDao();
            if (dao.isNewGitOperate()) {
                GitOperateHandler handler = new GitOperateHandler();
                GitContext context = new GitContext();
                context.setId(id);
                context.setType(type);
                context.setOperateKey(operateKey);
                context.setSessionId(sessionId);
                BizAppServiceHelp.getBizAppByFormID(id);
                handler.handler(context, plugin);
                return;
            }
        }
        gitConfirmOperate(id, type, operateKey, sessionId, plugin);
    }

    /**
     * Opens the Git manager form as a modal dialog and passes the app id, the app number looked up
     * from the metadata cache, the unit id and the message id as custom parameters.
     */
    private void handleGitManagerNew(JSONObject arg) {
        FormShowParameter parameter = new FormShowParameter();
        String bizAppId = arg.getString(BIZAPPID);
        String bizAppNumber = AppMetadataCache.getAppNumberById(bizAppId);
        String gitMsg = arg.getString(GITMSG);
        String bizUnitId = arg.getString(BIZUNITID);
        // A blank gitmsg falls back to the svnmsg field, so a payload using either key still
        // supplies the message id.
        if (StringUtils.isBlank(gitMsg)) {
            gitMsg = arg.getString("svnmsg");
        }
        parameter.setFormId("bos_devp_gitmanager_new");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(GITMSG, gitMsg);
        parameter.setCustomParam(BIZUNITID, bizUnitId);
        parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    /**
     * Rebuilds the GitContext that handleGitCommitNewCallBack cached after a successful commit,
     * switches its operation to push and runs the handler again; it takes no event, so it pushes
     * on every call.
     */
    private void handleGitCommitAndPushConfirmBack() {
        // Expects gitContext to be in the page cache; only handleGitCommitNewCallBack puts it
        // there.
        String gitContext = getPageCache().get("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        context.setOperateKey(PUSH);
        GitOperateHandler handler = new GitOperateHandler();
        handler.handler(context, plugin);
    }

    /**
     * Only the exact return value success shows the restore notification; any other return data
     * ends the callback silently.
     */
    private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
        String msg = (String) e.getReturnData();
        if (KEY_SUCCESS.equals(msg)) {
            getView().showSuccessNotification(ResManager.loadKDString("已将选择元数据从本地仓库还原至数据库",
                    "GitAppPluginProxy_0", BOS_DEVPORTAL_PLUGIN));
        }
    }

    /**
     * @param id            id值。
     * @param type          git操作类型。
     * @param operateKey    git操作事件。
     * @param sessionId     新建git设置页面时保存的时间戳，使用uuid生成。
     * @param plugin        插件类。
     */
    static void gitConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
        // The confirm dialog carries only a callback id, so the four values are cached as JSON
        // under gitinfo for gitOperateConfirmCallBack to read back.
        JSONObject gitInfo = new JSONObject();
        gitInfo.put("gitoperateid", id);
        gitInfo.put("gitoperatetype", type);
        gitInfo.put("gitoperatekey", operateKey);
        gitInfo.put("gitoperatesessionid", sessionId);
        plugin.getPageCache().put("gitinfo", gitInfo.toJSONString());

        // Picks the resource label from type: commit maps to script, and page, app and cloud are
        // matched ignoring case; e.g. type botp_wb starts with botp and gets the bill conversion
        // label, while an unmatched type leaves the label null.
        String resourceMsg = null;
        if (COMMIT.equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("脚本", "GitOperationUtil_0", BOS_DEVPORTAL_BUSINESS);
        } else if ("page".equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("页面", "GitOperationUtil_1", BOS_DEVPORTAL_BUSINESS);
        } else if ("app".equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("应用", "GitOperationUtil_38", BOS_DEVPORTAL_BUSINESS);
        } else if ("cloud".equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("业务云", "GitOperationUtil_42", BOS_DEVPORTAL_BUSINESS);
        } else if (type.startsWith(BOTP)) {
            resourceMsg = ResManager.loadKDString("单据转换", "GitOperationUtil_39", BOS_DEVPORTAL_BUSINESS);
        }

        // Picks the prompt from operateKey, inserting the resource label for commit, push and
        // revert; pull uses a fixed prompt without the label, and any other key leaves showMsg
        // null.
        String showMsg = null;
        if (COMMIT.equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要将%s提交到本地仓库吗?", "GitOperationUtil_43", BOS_DEVPORTAL_BUSINESS), resourceMsg);
        } else if (PUSH.equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要将本地仓库里的%s推送到远程仓吗?", "GitOperationUtil_44", BOS_DEVPORTAL_BUSINESS), resourceMsg);
        } else if ("revert".equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要将%s还原至本地仓库版本吗?", "GitOperationUtil_45", BOS_DEVPORTAL_BUSINESS), resourceMsg);
        } else if ("pull".equals(operateKey)) {
            showMsg = ResManager.loadKDString("确定拉取远程仓库并更新本地仓库吗?", "GitOperationUtil_6", BOS_DEVPORTAL_BUSINESS);
        }
        // The Yes/No answer returns to the plugin under the callback id gitOperateCallBack.
        plugin.getView().showConfirm(showMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("gitOperateCallBack"));
    }

    /**
     * Reads the values gitConfirmOperate cached and removes the entry straight away, so a later
     * confirmation cannot reuse them.
     */
    private void gitOperateConfirmCallBack() {
        JSONObject gitInfo = JSONObject.parseObject(getPageCache().get("gitinfo"));
        String id = gitInfo.getString(GITOPERATEID);
        String type = gitInfo.getString(GITOPERATETYPE);
        String operateKey = gitInfo.getString(GITOPERATEKEY);
        String sessionId = gitInfo.getString("gitoperatesessionid");
        getPageCache().remove("gitinfo");

        // The mode is checked again here, so the new handler or the legacy beforeGitOperate path
        // is chosen at confirmation time.
        GitSettingDao settingDao = new GitSettingDao();
        if (settingDao.isNewGitOperate()) {
            GitOperateHandler handler = new GitOperateHandler();
            GitContext context = new GitContext();
            context.setId(id);
            context.setType(type);
            context.setOperateKey(operateKey);
            context.setSessionId(sessionId);
            BizAppServiceHelp.getBizAppByFormID(id);
            handler.handler(context, plugin);
            return;
        }
        beforeGitOperate(operateKey, id, type, sessionId, plugin);
    }

    /**
     * On Yes, opens the conflict resolve form with repository data, the conflicting file array and
     * credentials from the page cache, and sets its close callback to gitpushcallback; on any
     * other answer, shows an error built from the cached operation key.
     */
    private void gitConflictConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String projectURL = getPageCache().get(PROJECTURL);
            String gitUrl = getPageCache().get(KEY_GITURL);
            String gitRepository = getPageCache().get(GITREPOSITORY);
            String gitbranch = getPageCache().get(GITBRANCH);
            String gitrootpath = getPageCache().get(GITROOTPATH);
            String bizAppId = getPageCache().get(BIZAPPID);
            String personalGitRepository = getPageCache().get(PERSONALGITREPOSITORY);
            String arr = getPageCache().get("arr");
            String userName = getPageCache().get(USERNAME);
            String passWord = getPageCache().get(PASSWORD);
            // All values are already read from the page cache into locals before the form
            // parameters are set.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_gitresolve");
            parameter.setCloseCallBack(new CloseCallBack(plugin, "gitpushcallback"));
            parameter.setCustomParam(KEY_GITURL, gitUrl);
            parameter.setCustomParam(GITREPOSITORY, gitRepository);
            parameter.setCustomParam(GITBRANCH, gitbranch);
            parameter.setCustomParam(GITROOTPATH, gitrootpath);
            parameter.setCustomParam(BIZAPPID, bizAppId);
            // 当前登录用户的git路径
            parameter.setCustomParam(PERSONALGITREPOSITORY, personalGitRepository);
            parameter.setCustomParam(PROJECTURL, projectURL);
            // 当前冲突文件数组
            parameter.setCustomParam("filearr", arr);
            // 当前登陆用户、密码
            parameter.setCustomParam("username", userName);
            parameter.setCustomParam("password", passWord);
            getView().showForm(parameter);
            // 将模版页面使用的缓存数据删除
            getPageCache().remove(PROJECTURL);
            getPageCache().remove(KEY_GITURL);
            getPageCache().remove(GITREPOSITORY);
            getPageCache().remove(PERSONALGITREPOSITORY);
            getPageCache().remove("arr");
            getPageCache().remove(USERNAME);
            getPageCache().remove(PASSWORD);
        } else {
            // Prefix chosen by the cached operation key; e.g. push gives the push-failed text
            // followed by the repository-conflict text, while revert gives only the conflict text.
            String errorMsg = null;
            String operateKey = getPageCache().get(GITOPERATEKEY);
            switch (operateKey) {
                case COMMIT:
                    errorMsg = ResManager.loadKDString("提交失败", "BizPageListPlugin_71",
                        BOS_DEVPORTAL_PLUGIN);
                    break;
                case PUSH:
                    errorMsg = ResManager.loadKDString("推送失败", "BizPageListPlugin_72",
                        BOS_DEVPORTAL_PLUGIN);
                    break;
                case "update":
                    errorMsg = ResManager.loadKDString("更新失败", "BizPageListPlugin_73",
                        BOS_DEVPORTAL_PLUGIN);
                    break;
                case REVERT:
                    errorMsg = "";
                    break;
                default:
                    break;
            }
            errorMsg += ResManager.loadKDString("仓库存在冲突。", "BizPageListPlugin_74",
                BOS_DEVPORTAL_PLUGIN);
            getView().showErrorNotification(errorMsg);
        }
    }

    /**
     * The login form returns a JSON string holding credentials, repository settings and the
     * pending operation; the operation runs at once with those values, without reading the page
     * cache.
     */
    private void gitLoginCallback(ClosedCallBackEvent event) {
        JSONObject sourceMsg = JSONObject.parseObject((String) event.getReturnData());
        String userName = sourceMsg.getString(USERNAME);
        String passWord = sourceMsg.getString(PASSWORD);
        String sessionId = sourceMsg.getString(GITMSG);
        String gitUrl = sourceMsg.getString(KEY_GITURL);
        String gitOperateKey = sourceMsg.getString(GITOPERATEKEY);
        String gitOperateId = sourceMsg.getString(GITOPERATEID);
        String gitOperateType = sourceMsg.getString(GITOPERATETYPE);
        String gitRepository = sourceMsg.getString(GITREPOSITORY);
        String gitBranch = sourceMsg.getString("gitbranch");
        String gitRootpath = sourceMsg.getString("gitrootpath");
        String bizAppId = sourceMsg.getString(BIZAPPID);
        String personalGitRepository = sourceMsg.getString(PERSONALGITREPOSITORY);
        // 执行git操作
        GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord, gitOperateKey, gitOperateId, gitOperateType,
                plugin);
        // 是否要记住密码
        Boolean isChecked = sourceMsg.getBoolean(ISCHECKED);
        if (isChecked) {
            JSONObject saveGitMsg = new JSONObject();
            saveGitMsg.put("sessionid", sessionId);
            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction(
                "SAVE_GIT_SESSIONID", saveGitMsg);
        }

    }

    /**
     * Branches on the result text: both nochange values and success show a message,
     * success_commitandpush starts a push, and any other value, such as an error string, is shown
     * in a commit-failed notification.
     */
    private void gitCommitCallback(ClosedCallBackEvent event) {
        JSONObject returnResult = JSONObject.parseObject(event.getReturnData().toString());
        String result = returnResult.getString("result");
        // 提交操作,需要判断提交是否成功
        if ("nochange".equals(result) || "nochange_commitandpush".equals(result)) {
            getView().showMessage(ResManager.loadKDString("内容没有变化,无需提交。",
                "BizPageListPlugin_17", BOS_DEVPORTAL_PLUGIN));
        } else if ("success".equals(result)) {
            getView().showMessage(ResManager.loadKDString("提交成功。",
                "BizPageListPlugin_18", BOS_DEVPORTAL_PLUGIN));
        }
        // 提交成功后需要推送远程仓库
        else if ("success_commitandpush".equals(result)) {
            // 获取要推送的元数据id
            JSONArray fileArray = new JSONArray();
            String gitUrl = returnResult.getString(KEY_GITURL);
            String personalGitRepository = returnResult.getString("personalgitrepository");
            String id = returnResult.getString("id");
            String type = returnResult.getString("type");
            String userName = returnResult.getString(USERNAME);
            String passWord = returnResult.getString(PASSWORD);
            String gitBranch = returnResult.getString(GITBRANCH);
            String gitRootpath = returnResult.getString(GITROOTPATH);
            String bizAppId = returnResult.getString(BIZAPPID);
            Boolean flag = GitOperationUtil.beforePush(fileArray, gitUrl, personalGitRepository, gitBranch, gitRootpath, id, type, plugin, userName, passWord);
            if (flag) {
                String gitRepository = returnResult.getString(GITREPOSITORY);
                String projectURL = returnResult.getString("projecturl");
                GitOperationUtil.push(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, projectURL, userName, passWord, type, plugin, fileArray);
            }
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s", "GitAppPluginProxy_1", BOS_DEVPORTAL_PLUGIN), result));
        }
    }

    /**
     * Unlike gitLoginCallback, this return data is cast straight to JSONObject rather than parsed
     * from a string; its gitmsg value becomes the session id for the legacy operation path.
     */
    private void gitUpdateCallback(ClosedCallBackEvent event) {
        JSONObject result = (JSONObject) event.getReturnData();
        String gitOperateKey = result.getString(GITOPERATEKEY);
        String gitOperateId = result.getString(GITOPERATEID);
        String gitOperateType = result.getString(GITOPERATETYPE);
        String gitmsg = result.getString(GITMSG);
        beforeGitOperate(gitOperateKey, gitOperateId, gitOperateType, gitmsg, plugin);
    }

    /**
     * Runs the delete operation for a page-type item, passing the form id and session id
     * unchanged.
     */
    private void gitDelete(String formId, String jsessionid) {
        GitOperationUtil.delete("delete", formId, "page", plugin, jsessionid);
    }

    /**
     * 处理git提交弹窗关闭事件。
     *
     * @param e 事件。
     */
    private void handleGitCommitNewCallBack(ClosedCallBackEvent e) {
        // Return data must be a string map with type and result, plus gitContext when a
        // commit-and-push succeeds; e.g. type commit with result success shows success and stops,
        // while another type with success caches the context and asks whether to push.
        Map<String, String> res = (Map<String, String>) e.getReturnData();
        String gitType = res.get("type");
        String result = res.get("result");
        // 判断提交是否成功
        if ("nochange".equals(result) || "nochange_commitandpush".equals(result)) {
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("内容没有变化,无需提交。", "BizPageListPlugin_17", BOS_DEVPORTAL_PLUGIN));
        } else {
            // A commit-only operation ends here whether it succeeded or not, so only the
            // commit-and-push case reaches the push confirmation.
            if (COMMIT.equals(gitType)) {
                if (SUCCESS.equals(result)) {
                    plugin.getView()
                            .showSuccessNotification(ResManager.loadKDString("提交成功。", "BizPageListPlugin_18", BOS_DEVPORTAL_PLUGIN));
                } else {
                    plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s", "GitAppPluginProxy_1", BOS_DEVPORTAL_PLUGIN), result));
                }
                return;
            }
            // 提交成功后提示是否推送
            if (SUCCESS.equals(result)) {
                String context = res.get("gitContext");
                // The confirm answer arrives in a later request, so the serialized context is kept
                // in the page cache for handleGitCommitAndPushConfirmBack.
                plugin.getPageCache().put("gitContext", context);
                plugin.getView().showConfirm(
                        ResManager.loadKDString("提交成功，所有文件将推送至远程仓库，是否继续推送？", "GitAppPluginProxy_2", BOS_DEVPORTAL_PLUGIN),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(GIT_COMMIT_PUSH_CONFIRM_BACK));
                return;
            }
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s", "GitAppPluginProxy_1", BOS_DEVPORTAL_PLUGIN), result));
        }
    }

    /**
     * 处理推送后事件。
     *
     * @param e 事件。
     */
    private void handleGitPushNewCallBack(ClosedCallBackEvent e) {
        // Any result other than success is shown as a push failure with the returned text
        // inserted.
        Map<String, String> res = (Map<String, String>) e.getReturnData();
        String result = res.get("result");
        if (SUCCESS.equals(result)) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("推送成功。", "GITPushPlugin_4", BOS_DEVPORTAL_PLUGIN));
        } else {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("推送失败：%s", "GitAppPluginProxy_3", BOS_DEVPORTAL_PLUGIN), result));
        }
    }

    /**
     * Only the exact return value success shows the notification; any other value ends the
     * callback silently.
     */
    private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
        String res = (String) e.getReturnData();
        if (SUCCESS.equals(res)) {
            getView().showSuccessNotification(ResManager.loadKDString("已将冲突文件进行提交", "GitAppPluginProxy_4", BOS_DEVPORTAL_PLUGIN));
        }
    }

    /**
     * The client sends the key as operateKey, but gitOperate reads gitoperatekey, so the value is
     * copied under that name; other fields must already use gitOperate's names (gitmsg, type, id).
     */
    private void handlerGitLoginInfoCallBack(String args) {
        JSONObject arg = JSONObject.parseObject(args);
        String operateKey = arg.getString("operateKey");
        arg.put("gitoperatekey", operateKey);
        gitOperate(arg);
    }

    /**
     * The two flags are independent: with both set, metadata is updated from the pull first and
     * the files are then saved locally.
     */
    private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent e) {
        String gitContext = (String) e.getReturnData();
        GitContext context = (GitContext) SerializationUtils.fromJsonString(gitContext, GitContext.class);
        if (context.getPullUpdate()) {
            GitOperationUtils.updateMetadata(context, plugin);
        }
        if (context.isExportToLocal()) {
            GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
            saveFileHandler.handler(context, plugin);
        }
    }

    /**
     * 根据不同类型使用不同的git地址。
     *
     * @param operateKey operateKey。
     * @param id         id。
     * @param type       type。
     * @param sessionId  sessionId。
     * @param plugin     AbstractFormPlugin。
     */
    private static void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin) {
        // Only the page and app types yield an app id; for any other type both ids are null and
        // are passed on as null.
        JSONObject result = getBizAppIdAndFileNameByType(type, id);
        String bizAppId = result.getString(BIZAPPID);
        String bizUnitId = result.getString(BIZUNITID);
        // A blank session id means no saved login exists, so the login form opens and the
        // operation resumes in gitLoginCallback.
        if (StringUtils.isBlank(sessionId)) {
            showGitLoginPage(operateKey, id, type, plugin, bizAppId, bizUnitId);
            return;
        }
        // 获取当前页面缓存中保存的登陆信息
        String userName = plugin.getPageCache().get(USERNAME);
        String passWord = plugin.getPageCache().get(PASSWORD);
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
            JSONObject cachedLoginInfo = getCachedLoginInfo(sessionId, bizAppId, bizUnitId);
            if (cachedLoginInfo == null || StringUtils.isBlank(cachedLoginInfo.getString(USERNAME)) || StringUtils.isBlank(cachedLoginInfo.getString(PASSWORD))) {
                showGitLoginPage(operateKey, id, type, plugin, bizAppId, bizUnitId);
                return;
            }
            userName = cachedLoginInfo.getString(USERNAME);
            passWord = cachedLoginInfo.getString(PASSWORD);
        }
        // 查询配置信息
        DynamicObject gitSetting = GitOperationUtil.getGitSetting(bizAppId, bizUnitId, userName);
        if (gitSetting == null) {
            String appNumber = MetadataDao.getAppNumberByAppId(bizAppId);
            plugin.getView().showMessage(String.format(
                ResManager.loadKDString("当前应用[%s]没有配git地址，请先到应用卡片上配置。",
                    "GitOperationUtil_7", BOS_DEVPORTAL_BUSINESS), appNumber));
            return;
        }
        String gitUrl = gitSetting.getString("giturl");
        if (StringUtils.isBlank(gitUrl)) {
            plugin.getView().showMessage(
                ResManager.loadKDString("当前应用git地址为空，请先到应用卡片上配置。", "GitOperationUtil_8", BOS_DEVPORTAL_BUSINESS));
            return;
        }
        // 远程仓库
        String gitRepository = gitSetting.getString("gitrepository");
        if (StringUtils.isBlank(gitRepository)) {
            plugin.getView().showMessage(
                ResManager.loadKDString("当前应用仓库地址为空，请先到应用卡片上配置。",
                    "GitOperationUtil_9", BOS_DEVPORTAL_BUSINESS));
            return;
        }
        // 远程分支
        String gitBranch = gitSetting.getString("gitbranch");
        if (StringUtils.isBlank(gitBranch)) {
            plugin.getView().showMessage(
                ResManager.loadKDString("Git远程分支未配置。",
                    "GitOperationUtil_41", BOS_DEVPORTAL_BUSINESS));
            return;
        }
        // 远程子目录
        String gitRootpath = gitSetting.getString("gitrootpath");
        // git项目路径,git路径带上手机号
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(),
                "bos_user", "phone");
        String phoneNumber = dynamicObject.getString("phone");
        // Joins four segments with the platform separator; e.g. repository R, phone P, account A
        // and user U give R/P/A/U on a system using slash.
        String personalGitRepository = gitRepository + File.separator + phoneNumber + File.separator + RequestContext.get().getAccountId() + File.separator + userName;
        GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord, operateKey, id, type, plugin);
    }

    /**
     * 通过类型获取应用id和文件名称。
     *
     * @param type type。
     * @param id   id。
     * @return 带有应用id和文件名称的结果。
     */
    static JSONObject getBizAppIdAndFileNameByType(String type, String id) {
        // For page, the file is the form number plus .dym and the ids come from form metadata,
        // e.g. number abc gives abc.dym; for app, the id itself is the app id and the file is the
        // app number plus .app; any other type leaves all three fields null.
        JSONObject result = new JSONObject();
        String bizAppId = null;
        String fileNumber = null;
        String bizUnitId = null;
        if ("page".equalsIgnoreCase(type)) {
            // 从元数据获取文件名称和应用id
            fileNumber = MetadataDao.getNumberById(id) + ".dym";
            bizAppId = MetadataDao.getAppIdByFormId(id);
            bizUnitId = MetadataDao.getUnitIdFromUnitrel(id);
            // 如果从元数据查询不到业务应用id,就尝试从unitrel去获取
            if (StringUtils.isEmpty(bizAppId)) {
                QFilter qFormId = new QFilter("form", "=", id);
                DynamicObject pageRelInfo = QueryServiceHelper.queryOne(UNIT_REF_FORM_NUMBER,
                        BIZAPP + "," + BIZ_UNIT, new QFilter[]{qFormId});
                bizAppId = pageRelInfo.getString(BIZAPP);
                bizUnitId = pageRelInfo.getString(BIZ_UNIT);
            }
        }
        else if ("app".equalsIgnoreCase(type)) {
            bizAppId = id;
            fileNumber = BusinessDataServiceHelper.loadSingle(bizAppId, BIZ_APP_NUMBER,
                    "number").getString("number") + ".app";
        }
        result.put(BIZAPPID, bizAppId);
        result.put(FILENAME, fileNumber);
        result.put(BIZUNITID, bizUnitId);
        return result;
    }

    /**
     * 跳转到git登陆页面。
     *
     * @param operateKey operateKey。
     * @param id         id。
     * @param type       type。
     * @param plugin     AbstractFormPlugin。
     * @param bizAppId   bizAppId。
     * @param bizUnitId  bizUnitId。
     */
    private static void showGitLoginPage(String operateKey, String id, String type, AbstractFormPlugin plugin, String bizAppId, String bizUnitId) {
        // Opens the login form as a modal dialog whose close callback is gitlogincallback, passing
        // the pending operation and the app and unit ids so the login result can run the
        // operation.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitlogin");
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitlogincallback"));
        parameter.setCustomParam("gitoperatekey", operateKey);
        parameter.setCustomParam("gitoperateid", id);
        parameter.setCustomParam("gitoperatetype", type);
        // A fresh random UUID is generated for every login form; gitLoginCallback later reads
        // gitmsg from the returned JSON as the session id.
        parameter.setCustomParam(GITMSG, UUID.randomUUID().toString());
        // 添加业务应用id,伙伴id
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZUNITID, bizUnitId);
        plugin.getView().showForm(parameter);
    }

    /**
     * 获取之前保存的git帐号密码。
     *
     * @param sessionId sessionID。
     * @param bizAppId  业务应用id。
     * @param bizUnitId 伙伴id。
     * @return 登陆信息。
     */
    private static JSONObject getCachedLoginInfo(String sessionId, String bizAppId, String bizUnitId) {
        // A non-blank session id is tried first: the session attribute stored under the key from
        // getSessionKeyByApp for this app and unit is returned as parsed JSON when present.
        if (StringUtils.isNotBlank(sessionId)) {
            //根据sessionid获取之前用户名密码
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
            String sessionKey = GitOperationUtil.getSessionKeyByApp(bizAppId, bizUnitId, sessionId);
            String attribute = sessionDao.getAttribute(sessionKey);
            if (StringUtils.isNotBlank(attribute)) {
                return JSONObject.parseObject(attribute);
            }
        }
        // 如果为空，则获取用户最近一次保存的git帐号、密码。
        String username = SessionManager.getCurrent().get(GitOperationUtil.getSessionByRequestContext() + GIT_USERNAME);
        String password = SessionManager.getCurrent().get(GitOperationUtil.getSessionByRequestContext() + GIT_PSD);
        JSONObject loginInfo = new JSONObject();
        loginInfo.put(USERNAME, username);
        loginInfo.put(PASSWORD, password);
        return loginInfo;
    }
}
