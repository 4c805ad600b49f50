/*
 * Confirms deletion of pages or scripts and can also delete their metadata files from SVN or git
 * before reporting success to the parent form. The app's code-management type decides which delete
 * checkbox is shown, and the OK button runs confirm(). For SVN, confirm() reuses credentials
 * stored in the session store, or opens the SVN login form whose close callback repeats the
 * deletion. For git, the work goes through GitLoginHandler and GitOperateHandler. The page cache
 * carries the session id, credentials and git flag between confirm(), the login callbacks and the
 * re-login prompt.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitLoginHandler;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.business.hosting.SVNCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

/**
 * 删除资源确认插件，可同时删除SVN或GIT上的元数据
 */
public class ConfirmDelPlugin extends AbstractFormPlugin implements ClickListener, IConfirmCallBack {
    /**
     * Receives every exception caught while decoding passwords or deleting from SVN, before the
     * message is shown to the user.
     */
    private static final Log log = LogFactory.getLog(ConfirmDelPlugin.class);
    /**
     * Key for the app id; it is read from the custom parameters and passed on to each login form
     * opened from here.
     */
    private static final String BIZAPPID = "bizappid";
    /**
     * Same key names the model checkbox and the page-cache entry; ISDELGITMETADATA is also a key
     * in the map returned to the parent.
     */
    private static final String ISDELSVNMETADATA = "isdelsvnmetadata";
    private static final String ISDELGITMETADATA = "isdelgitmetadata";
    private static final String KEY_MESSAGE = "message";
    /**
     * Action id shared by the first SVN login and the re-login form, so both closes reach the same
     * branch of closedCallBack.
     */
    private static final String SVNLOGINCALLBACK = "svnlogincallback";
    private static final String USRENAME = "username";
    /**
     * Key for the password in the login form's JSON, the page cache, the session attribute and the
     * git result map; the value is kept encoded and decoded only in svnDeleteSource.
     */
    private static final String P = "password";
    /**
     * Page-cache key for the session id that confirm() stores and closedCallBack uses to save
     * credentials.
     */
    private static final String KEY_JESSIONID = "jsessionid";
    /**
     * Substring looked for in SVN exception messages; a match, like FORBIDDEN, leads to the
     * re-login prompt instead of a plain error.
     */
    private static final String AUTHENTICATION_REQUIRED = "Authentication required";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * Callback id of the yes/no re-login prompt; confirmCallBack acts only on this id.
     */
    private static final String SVNAUTHCALLBACK = "svnAuthCallBack";
    private static final String FORBIDDEN = "403 Forbidden";
    private static final String KEY_SCRIPT = "script";
    private static final String KEY_SUCCESS = "success";

    /**
     * Only btnok is registered, so click() receives events from that control alone.
     */
    public void registerListener(EventObject e) {
        addClickListeners(new String[] { "btnok" });
    }

    /**
     * 页面加载
     */
    public void afterCreateNewData(EventObject e) {
        // The app id decides the code-management type, which is "none", "svn" or "git" in the
        // branches below.
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String codeManageType = DevportalUtil.getCodeManageTypeByBizAppId(bizAppId);
        AppUtils.getSVNPathByAppId(bizAppId);
        AppUtils.getGitPathByAppId(bizAppId);
        // "none" hides both checkboxes, "svn" and "git" show only their own, and any other value
        // leaves the form's designed visibility as it is.
        if ("none".equals(codeManageType)) {
            // 未配置代码托管
            this.getView().setVisible(Boolean.FALSE, new String[] { ISDELSVNMETADATA });
            this.getView().setVisible(Boolean.FALSE, new String[] { ISDELGITMETADATA });
        } else if ("svn".equals(codeManageType)) {
            // 配置了代码托管SVN
            this.getView().setVisible(Boolean.TRUE, new String[] { ISDELSVNMETADATA });
            this.getView().setVisible(Boolean.FALSE, new String[] { ISDELGITMETADATA });
        } else if ("git".equals(codeManageType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { ISDELSVNMETADATA });
            this.getView().setVisible(Boolean.TRUE, new String[] { ISDELGITMETADATA });
        }
        // The caller's prompt text goes into the message label unchanged.
        String message = (String) this.getView().getFormShowParameter().getCustomParam(KEY_MESSAGE);
        Label msg = this.getControl(KEY_MESSAGE);
        msg.setText(message);
    }

    /**
     * Null return data ends the callback for every action id, which covers a login form closed
     * without confirming.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() == null) {
            return;
        }
        // The SVN login form returns JSON with username, encoded password, svnpath and ischecked.
        if (SVNLOGINCALLBACK.equals(e.getActionId())) {
            JSONObject sourceMsg = JSONObject.parseObject((String) e.getReturnData());
            if (sourceMsg != null) {
                String userName = sourceMsg.getString(USRENAME);
                String passWord = sourceMsg.getString(P);
                String svnPath = sourceMsg.getString("svnpath");
                Boolean isChecked = sourceMsg.getBoolean("ischecked");
                // Credentials are cached for this page before the deletion starts.
                this.getPageCache().put(USRENAME, userName);
                this.getPageCache().put(P, passWord);
                // When the user asks to remember the login, the credentials are stored in the
                // session store under a key built from svnpath and the session id that confirm()
                // cached. A SAVE_JSESSION_ID client action then sends that id to the browser, so
                // later opens can pass it back as jsessionid and confirm() can skip the login
                // form.
                if (isChecked) { // 是否保存jessionId
                    String uuid = this.getPageCache().get(KEY_JESSIONID);
                    SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(uuid);
                    String sessionKey = AppUtils.getSessionKey(svnPath, uuid);
                    JSONObject userObj = new JSONObject();
                    userObj.put(USRENAME, userName);
                    userObj.put(P, passWord);
                    String userInfo = userObj.toJSONString();
                    sessionDao.setAttribute(sessionKey, userInfo);
                    // 通知前端保存jessionId
                    JSONObject session = new JSONObject();
                    session.put("svnmsg", uuid);
                    ((IClientViewProxy) this.getView().getService(IClientViewProxy.class))
                            .addAction("SAVE_JSESSION_ID", session);
                }
                // source is a JSON array of strings; type says whether they are page or script
                // entries.
                String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
                String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
                JSONArray sourceInfos = JSONArray.parseArray(source);
                // A page entry is split on "-" and its first part is the id, so "abc-form" gives
                // "abc".
                if ("page".equals(type)) {
                    // i advances only after a successful delete; any exception returns at once, so
                    // one message is shown and later entries are not tried.
                    for (int i = 0; i < sourceInfos.size();) {
                        String sourceInfo = sourceInfos.getString(i);
                        String[] sourceInfoArr = sourceInfo.split("-");
                        String sourceId = sourceInfoArr[0];
                        try {
                            svnDeleteSource(svnPath, sourceId, type, userName, passWord);
                            i++;
                        } catch (Exception svnException) {
                            log.error(svnException);
                            String svnMsg = svnException.getMessage();
                            // Both authorization messages give the same yes/no prompt; Yes reopens
                            // SVN login through confirmCallBack, and the retry starts again from
                            // the first entry.
                            if (svnMsg.contains(AUTHENTICATION_REQUIRED)) {

                                this.getView().showConfirm(
                                        ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?",
                                                "ConfirmDelPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(SVNAUTHCALLBACK));
                            } else if (svnMsg.contains(FORBIDDEN)) {
                                this.getView().showConfirm(
                                        ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?",
                                                "ConfirmDelPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(SVNAUTHCALLBACK));
                            } else {
                                // Any other SVN failure is shown as an error notification and the
                                // form stays open.
                                this.getView().showErrorNotification(svnMsg);
                            }
                            return;
                        }
                    }
                } else if (KEY_SCRIPT.equals(type)) {
                    for (int i = 0; i < sourceInfos.size();) {
                        String sourceId = sourceInfos.getString(i);
                        try {
                            svnDeleteSource(svnPath, sourceId, type, userName, passWord);
                            i++;
                        } catch (Exception svnException) {
                            log.error(svnException);
                            String svnMsg = svnException.getMessage();
                            if (svnMsg.contains(AUTHENTICATION_REQUIRED)) {

                                this.getView().showConfirm(
                                        ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?",
                                                "ConfirmDelPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(SVNAUTHCALLBACK));
                            } else if (svnMsg.contains(FORBIDDEN)) {
                                this.getView().showConfirm(
                                        ResManager.loadKDString("当前SVN账号只有读取权限，是否需要切换其他账号重新登录?",
                                                "ConfirmDelPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(SVNAUTHCALLBACK));
                            } else {
                                this.getView().showErrorNotification(svnMsg);
                            }
                            return;
                        }
                    }
                }
            }
        } else if ("gitlogincallback".equals(e.getActionId())) { // git登录回调
            if (e.getReturnData() == null) {
                this.getView()
                        .showMessage(ResManager.loadKDString("用户名或密码不正确，请确认后重试。", "GITLoginPlugin_4",
                                "bos-devportal-plugin", new Object[0]));
                return;
            }
            JSONObject sourceMsg = JSONObject.parseObject((String) e.getReturnData());
            String userName = sourceMsg.getString(USRENAME);
            String passWord = sourceMsg.getString(P);
            boolean isDelGITMetaData = Boolean.parseBoolean(this.getPageCache().get(ISDELGITMETADATA));
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("btn", "ok");
            map.put(KEY_SUCCESS, KEY_SUCCESS);
            map.put(ISDELGITMETADATA, isDelGITMetaData);
            map.put(USRENAME, userName);
            map.put(P, passWord);
            // The parent receives btn=ok, success, the git flag, username and password, and this
            // form then closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

	@Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Default handling runs first; the SVN re-login is added only for the re-login prompt
        // answered Yes.
        super.confirmCallBack(messageBoxClosedEvent);
        if (SVNAUTHCALLBACK.equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
            final FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam(BIZAPPID, bizAppId);
            // The modal re-login form uses SVNLOGINCALLBACK, so its result reruns the whole
            // deletion in closedCallBack with the new credentials.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_svnlogin");
            parameter.setCaption(
                    ResManager.loadKDString("登录SVN", "ConfirmDelPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            final CloseCallBack callBack = new CloseCallBack(this, SVNLOGINCALLBACK);
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        }
	}

    public void click(EventObject evt) {
        // The key is lowercased before the switch, so only a key that lowercases to "btnok"
        // reaches confirm(); other keys are ignored.
        final String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
        case "btnok":
            confirm();
            break;
        }
    }

    /**
     * There are three paths: SVN deletion when its checkbox is ticked, git deletion when the
     * platform reports git management, or plain success otherwise. Each path that finishes returns
     * a success map and closes the form; a login form or an error leaves it open.
     */
    private void confirm() {
        // The checkbox value is cast to a primitive boolean before the branch is chosen.
        boolean isDelSVNMetaData = (boolean) this.getView().getModel().getValue(ISDELSVNMETADATA);
        String jsessionId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_JESSIONID);
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam("bizunitid");
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        JSONArray sourceInfos = JSONArray.parseArray(source);
        if (isDelSVNMetaData) {
            // The SVN path is resolved per app; a blank path shows a 2-second tip and keeps the
            // form open.
            String svnPath = AppUtils.getSVNPathByAppId(bizAppId);
            // 版本库路径未配置时不允许删除SVN
            if (StringUtils.isBlank(svnPath)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先配置SVN路径或不勾选删除SVN。", "ConfirmDelPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                        2000);
                return;
            }
            // 输入svn密码
            final FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_svnlogin");
            parameter.setCaption(
                    ResManager.loadKDString("登录SVN", "ConfirmDelPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.getOpenStyle().setShowType(ShowType.Modal);

            parameter.setCustomParam(BIZAPPID, bizAppId);
            // 获取保存的用户名密码
            CloseCallBack callBack = null;
            // A blank id, or the literal text "undefined" or "null", counts as having no session.
            // A new UUID is cached so closedCallBack can save credentials under it, and the user
            // must log in.
            if (StringUtils.isBlank(jsessionId) || "undefined".equals(jsessionId) || "null".equals(jsessionId)) {
                jsessionId = UUID.randomUUID().toString();
                this.getPageCache().put(KEY_JESSIONID, jsessionId);
                callBack = new CloseCallBack(this, SVNLOGINCALLBACK);
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);

            } else {
                // The passed id is cached too, so a later login callback saves credentials under
                // the same session.
                this.getPageCache().put(KEY_JESSIONID, jsessionId);

                SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(jsessionId);

                // The key comes from AppUtils.getSessionKey with the same svnPath and session id
                // that closedCallBack uses when saving. Credentials saved for a different SVN path
                // are therefore not found here.
                String sessionKey = AppUtils.getSessionKey(svnPath, jsessionId);
                String loginInfo = sessionDao.getAttribute(sessionKey);
                // No stored login for this session and path means the user must log in, and the
                // deletion runs from closedCallBack.
                if (StringUtils.isBlank(loginInfo)) {
                    callBack = new CloseCallBack(this, SVNLOGINCALLBACK);
                    parameter.setCloseCallBack(callBack);
                    // 弹出SVN登录框，用户重新输入SVN密码
                    this.getView().showForm(parameter);
                } else {
                    // The stored JSON holds username and encoded password; if either is blank the
                    // login form is shown instead.
                    JSONObject userLogin = JSONObject.parseObject(loginInfo);
                    String userName = userLogin.getString(USRENAME);
                    String passWord = userLogin.getString(P);
                    if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
                        // 弹出SVN登录框，用户重新输入SVN密码
                        callBack = new CloseCallBack(this, SVNLOGINCALLBACK);
                        parameter.setCloseCallBack(callBack);
                        this.getView().showForm(parameter);
                    } else {
                        // Deletion with stored credentials follows the same loops as
                        // closedCallBack and adds a lock case.
                        if ("page".equals(type)) {
                            for (int i = 0; i < sourceInfos.size();) {
                                String sourceInfo = sourceInfos.getString(i);
                                String[] sourceInfoArr = sourceInfo.split("-");
                                String sourceId = sourceInfoArr[0];
                                try {
                                    svnDeleteSource(svnPath, sourceId, type, userName, passWord);
                                    i++;
                                } catch (Exception svnException) {
                                    log.error(svnException);
                                    String svnMsg = svnException.getMessage();
                                    if (svnMsg.contains(AUTHENTICATION_REQUIRED)) {

                                        this.getView().showConfirm(ResManager.loadKDString(
                                                "当前SVN账号只有读取权限，是否需要切换其他账号重新登录?", "ConfirmDelPlugin_0",
                                                BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo,
                                                new ConfirmCallBackListener(SVNAUTHCALLBACK));
                                    } else if (svnMsg.contains(FORBIDDEN)) {
                                        this.getView().showConfirm(ResManager.loadKDString(
                                                "当前SVN账号只有读取权限，是否需要切换其他账号重新登录?", "ConfirmDelPlugin_0",
                                                BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo,
                                                new ConfirmCallBackListener(SVNAUTHCALLBACK));
                                    } else if (svnMsg.contains("Locked")) {
                                        String lockUser = SvnOperationUtil.getSVNLockUser(sourceId, type, userName,
                                                passWord);
                                        this.getView().showMessage(String.format(
                                                ResManager.loadKDString("资源被%s",
                                                        "ConfirmDelPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                                                lockUser));
                                    } else {
                                        this.getView().showErrorNotification(svnMsg);
                                    }
                                    return;
                                }
                            }
                        } else if (KEY_SCRIPT.equals(type)) {
                            for (int i = 0; i < sourceInfos.size();) {
                                String sourceId = sourceInfos.getString(i);
                                try {
                                    svnDeleteSource(svnPath, sourceId, type, userName, passWord);
                                    i++;
                                } catch (Exception svnException) {
                                    log.error(svnException);
                                    String svnMsg = svnException.getMessage();
                                    if (svnMsg.contains(AUTHENTICATION_REQUIRED)) {

                                        this.getView().showConfirm(ResManager.loadKDString(
                                                "当前SVN账号只有读取权限，是否需要切换其他账号重新登录?", "ConfirmDelPlugin_0",
                                                BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo,
                                                new ConfirmCallBackListener(SVNAUTHCALLBACK));
                                    } else if (svnMsg.contains(FORBIDDEN)) {
                                        this.getView().showConfirm(ResManager.loadKDString(
                                                "当前SVN账号只有读取权限，是否需要切换其他账号重新登录?", "ConfirmDelPlugin_0",
                                                BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo,
                                                new ConfirmCallBackListener(SVNAUTHCALLBACK));
                                    } else if (svnMsg.contains("Locked")) {
                                        String lockUser = SvnOperationUtil.getSVNLockUser(sourceId, type, userName,
                                                passWord);
                                        this.getView().showMessage(String.format(
                                                ResManager.loadKDString("资源被%s",
                                                        "ConfirmDelPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                                                lockUser));
                                    } else {
                                        this.getView().showErrorNotification(svnMsg);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } else if (DevportalUtil.isGitManageType()) {
            // The git flag is cached as "true" or "false" so gitlogincallback can return it after
            // a login round trip.
            boolean isDelGITMetaData = (boolean) this.getView().getModel().getValue(ISDELGITMETADATA);
            this.getPageCache().put(ISDELGITMETADATA, String.valueOf(isDelGITMetaData));
            if (isDelGITMetaData) {
                GitContext context = new GitContext();
                context.setBizAppId(bizAppId);
                // The context carries the app, session and type that GitLoginHandler and
                // GitOperateHandler read.
                context.setSessionId(jsessionId);
                context.setType(type);
                // The first source's id decides whether git is called. An empty array or an unknown
                // type gives null, which skips the git call and goes straight to returning success.
                String id = getIdByType(context.getType(), sourceInfos, 0);
                if (StringUtils.isNotBlank(id)) {
                    context.setId(id);
                    // When hasLogin returns true, confirm() stops here without returning data, so
                    // the form stays open.
                    if (GitLoginHandler.hasLogin(context, this)) {
                        return;
                    }
                    gitDeleteSource(context, sourceInfos);
                    // A failed git delete keeps the form open; success falls through to the
                    // success map below.
                    if (!context.isDeleteResult()) {
                        return;
                    }
                }
            }
            // Reached after a git delete, when the flag is off, or when the id is blank; the
            // parent always gets btn=ok, success and the flag.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("btn", "ok");
            map.put(KEY_SUCCESS, KEY_SUCCESS);
            map.put(ISDELGITMETADATA, isDelGITMetaData);
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else {
            // Neither SVN deletion nor git management applies, so success is returned right away
            // with the git checkbox value as it is.
            boolean isDelGITMetaData = (boolean) this.getView().getModel().getValue(ISDELGITMETADATA);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("btn", "ok");
            map.put(KEY_SUCCESS, KEY_SUCCESS);
            map.put(ISDELGITMETADATA, isDelGITMetaData);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    private void gitDeleteSource(GitContext context, JSONArray jsonArray) {
        // Each source is deleted from git in turn; the first failed delete stops the rest.
        for (int i = 0; i < jsonArray.size(); i++) {
            String id = getIdByType(context.getType(), jsonArray, i);
            // With a blank id, the handler is not invoked and the context's delete result stays as
            // it is.
            if (StringUtils.isBlank(id)) {
                return;
            }
            // The id and operation key are written into the shared context before each handler
            // call, and the handler's outcome is read back from the same context.
            context.setDeleteId(id);
            context.setOperateKey("delete");
            // A new handler is made for each entry; only the context carries state between
            // entries.
            GitOperateHandler handler = new GitOperateHandler();
            handler.handler(context, this);
            if (!context.isDeleteResult()) {
                return;
            }
        }
    }

    /**
     * 获取id，从sourceInfos
     * 
     * @param type 资源类型，page或script
     * @param jsonArray 资源信息
     * @param index 资源的序号
     * @return 该序号资源的id，无法获取时为null
     */
    private String getIdByType(String type, JSONArray jsonArray, int index) {
        // An empty array yields null.
        if (jsonArray.size() < 1) {
            return null;
        }
        String id = null;
        // An entry without "-" yields the whole string as the id; any type other than page or
        // script leaves the id null.
        if ("page".equals(type)) {
            id = jsonArray.getString(index).split("-")[0];
        } else if (KEY_SCRIPT.equals(type)) {
            id = jsonArray.getString(index);
        }
        return id;
    }

    private void showGitLoginPage(String type, String bizAppId, String bizUnitId) {
        // Opens the modal git login form. Its close comes back as "gitlogincallback", and it
        // carries the operation type, a fresh random gitmsg value, the app id and the unit id.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitlogin");
        parameter.setCloseCallBack(new CloseCallBack(this, "gitlogincallback"));
        parameter.setCustomParam("gitoperatetype", type);
        parameter.setCustomParam("gitmsg", UUID.randomUUID().toString());
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam("bizunitid", bizUnitId);
        this.getView().showForm(parameter);
    }

    /**
     * 删除SVN上的元数据文件
     * 
     * @param svnPath SVN路径
     * @param sourceId 资源id
     * @param type 资源类型，page或script
     * @param userName SVN用户名
     * @param passWord 加密的SVN密码
     */
    private void svnDeleteSource(String svnPath, String sourceId, String type, String userName, String passWord) {
        // A new SVN service object is made for each source.
        SVNCodeHostingServiceImpl ssi = new SVNCodeHostingServiceImpl();
        try {
            // The password arrives encoded and is decoded here. On failure a notification is shown
            // and the method returns without throwing, so the caller's loop counts the entry as
            // done and goes on to the next one.
            passWord = Encrypters.decode(passWord);
        } catch (Exception passwordException) {
            log.error(passwordException);
            this.getView().showErrorNotification(passwordException.getMessage());
            return;
        }
        List<String> metaList = new ArrayList<String>();
        if ("page".equals(type)) {
            // Every deploy file of a page is a candidate at svnPath + "/metadata/" + file name, so
            // path "root" and file "a" give "root/metadata/a". Only URLs whose checkSvnPath
            // message is "success" are kept.
            List<DeployFile> list = MetadataDao.getFormDeployFile(sourceId);
            for (int i = 0; i < list.size(); i++) {
                String sourceName = list.get(i).getFileName();
                String sourceUrl = svnPath + "/metadata/" + sourceName;
                Map<String, Object> sourcePath = ssi.checkSvnPath(sourceUrl, userName, passWord);
                String message = (String) sourcePath.get(KEY_MESSAGE);
                if ("success".equals(message)) {
                    metaList.add(sourceUrl);
                }
            }

        } else if (KEY_SCRIPT.equals(type)) {
            // For a script only the first deploy file is used, and its name is lowercased before
            // the URL is built.
            List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[] { sourceId });
            DeployFile df = deployFileList.get(0);
            String sourceName = df.getFileName().toLowerCase(); // 脚本文件名转为小写
            String sourceUrl = svnPath + "/metadata/" + sourceName;
            Map<String, Object> sourcePath = ssi.checkSvnPath(sourceUrl, userName, passWord);
            String message = (String) sourcePath.get(KEY_MESSAGE);
            if ("success".equals(message)) {
                metaList.add(sourceUrl);
            }
        }
        // All kept URLs are deleted in one deleteSVN call with a localized commit message; none
        // kept means no SVN call. An exception from deleteSVN propagates to the caller, whose
        // catch reads its message.
        if (metaList != null && metaList.size() > 0) {
            ssi.deleteSVN(svnPath, userName, passWord, metaList,
                    ResManager.loadKDString("删除元数据。", "ConfirmDelPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
        // The success map is returned and the view closed after every call that gets past
        // decoding, even when nothing was deleted; with several sources this happens once per
        // source.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("btn", "ok");
        map.put(KEY_SUCCESS, KEY_SUCCESS);
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
}
