/*
 * Handles the Git login dialog. When OK is clicked, it validates the entered user name and
 * password, checks them against the remote repository named in the show parameters, and confirms
 * that the requested branch is visible to that account. On success it caches the encoded password
 * and encoded user name on the server, pushes them to the client as actions and local storage, and
 * stores them in the current session. It then returns a JSON summary to the calling form and
 * closes. Any Git failure keeps the dialog open, shows a message and clears the password field.
 */
package kd.bos.devportal.git.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * <p>
 *   GIT登录插件
 * </p>
 */
public class GitLoginPlugin extends AbstractFormPlugin {
    /**
     * These custom show-parameter keys are read from the opening form; the bizappid value is also
     * echoed back in the returned JSON.
     */
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String KEY_GITURL = "giturl";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String GIT_BRANCH = "gitbranch";

    private static final String USERNAME = "username";
    /**
     * Model field key of the password input; the same string is also the JSON key under which the
     * encoded password is returned.
     */
    private static final String HIDEITEM = "password";
    /**
     * Used both as the client local-storage key and as the JSON key that carries the encoded user
     * name back to the parent.
     */
    private static final String GITMSG = "gitmsg";

    public static final Log logger = LogFactory.getLog(GitLoginPlugin.class);
    /**
     * 添加事件监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }
    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter f = this.getView().getFormShowParameter();
        String bizAppId = (String) f.getCustomParam(KEY_BIZAPPID);
        // A missing application ID only raises a warning; the dialog stays usable and btnOk does
        // not check it again.
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(ResManager.loadKDString("应用ID为空，请联系管理员。", "GITLoginPlugin_0", "bos-devportal-plugin"));
        }
    }
    /**
     * 点击事件
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        // The key is lower-cased before the comparison, so a control keyed in upper case also
        // triggers the login.
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        if ("btnok".equals(key)) {
            this.btnOk();
        }
    }

    /**
     * Inserts the user name into the localized hint shown when the remote reports an authorization
     * failure.
     */
    private String buildErrorInfo(String userName){
        return String.format(
                ResManager.loadKDString("请确认当前账号：%s是否正确，或者检查账号是否具有相应的权限。", "GITManagePlugin_19", "bos-devportal-plugin"), userName);
    }
    private void btnOk() {

        String userName = (String) this.getModel().getValue(USERNAME);
        String passWord = (String) this.getModel().getValue(HIDEITEM);
        // The blank check runs before trimming, so a value made only of spaces is already
        // rejected; the trims below only strip the edges of non-blank input.
        if (checkAccount(userName,passWord)){
            return;
        }
        if(StringUtils.isNotBlank(userName)){
            userName=userName.trim();
        }
        if(StringUtils.isNotBlank(passWord)){
            passWord=passWord.trim();
        }
        // The encoded forms are what get cached and returned, while the plain password is used
        // only for the two remote calls below.
        String encryptPassWord = Encrypters.encode(passWord);
        String sessionId = Encrypters.encode(userName);
        boolean isChecked = (boolean) this.getModel().getValue("ischecked");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String bizAppId = (String)parameter.getCustomParam(KEY_BIZAPPID);
        String gitUrl = (String)parameter.getCustomParam(KEY_GITURL);
        String gitBranch = (String)parameter.getCustomParam(GIT_BRANCH);
        try {
            this.getView().showLoading(new LocaleString(""));
            GITCodeHostingServiceImpl.checkRemoteAccount(gitUrl,userName,passWord);
            List<String> branchs = GitOperationUtil.getBranchs(gitUrl, userName,  passWord);
            // A null branch parameter becomes an empty string, which matches only if the remote
            // listing holds an empty name; otherwise the branch check fails and the dialog stays
            // open.
            String branch = gitBranch == null ? "" : gitBranch;
            boolean existBranch = branchs.stream().anyMatch(b -> b.equals(branch));
            if (!existBranch){
                this.getView().showTipNotification(ResManager.loadKDString("Git远程分支不存在或没有权限查看。",
                        "GITManagePlugin_5", BOS_DEVPORTAL_PLUGIN));
                this.getView().hideLoading();
                return;
            }


            //设置缓存需要设置密文
            this.saveGitLoginInfo(sessionId, encryptPassWord, isChecked);

        } catch (GitAPIException e) {
            this.getView().hideLoading();

            // Messages containing "not authorized" get the account hint; every other
            // GitAPIException shows its raw message in a dialog.
            if(e.getMessage().contains("not authorized")){
                this.getView().showTipNotification(buildErrorInfo(userName));
            }else {
                this.getView().showMessage(String.format(ResManager.loadKDString("远程仓库连接异常: %s", "GITLoginPlugin_9", BOS_DEVPORTAL_PLUGIN), e.getMessage()));
            }
            logger.error(e);
            // The password field is cleared, so it must be entered again before the next attempt.
            this.getModel().setValue(HIDEITEM,"");
            return;
        }
        // Reached only when both the account check and the branch check passed and the credentials
        // were cached; the audit entry is written before the result is built.
        AppUtils.addLog("bos_devp_gitinfo", ResManager.loadKDString("确定", "GITManagePlugin_16", BOS_DEVPORTAL_PLUGIN), ResManager.loadKDString("Git认证", "GitLoginPlugin_10", BOS_DEVPORTAL_PLUGIN));
        JSONObject msg = new JSONObject();
        msg.put("giturl",gitUrl);
        msg.put(USERNAME,userName);
        msg.put(HIDEITEM,encryptPassWord);
        msg.put("ischecked",isChecked);
        msg.put("gitoperatekey",parameter.getCustomParam("gitoperatekey"));
        msg.put("gitoperateid",parameter.getCustomParam("gitoperateid"));
        msg.put("gitoperatetype",parameter.getCustomParam("gitoperatetype"));
        msg.put(GITMSG,sessionId);
        msg.put(GIT_BRANCH,gitBranch);
        // The application ID is written twice, under "bizappid" here and "bizAppId" below, both
        // read from the same show parameter, so the parent may read either key.
        msg.put(KEY_BIZAPPID,bizAppId);
        msg.put("checkResult","success");
        msg.put("type", parameter.getCustomParam("type"));
        msg.put("operateKey", parameter.getCustomParam("operateKey"));
        msg.put("bizAppId", parameter.getCustomParam("bizappid"));
        msg.put("id", parameter.getCustomParam("id"));
        this.getView().returnDataToParent(msg.toJSONString());
        this.getView().close();

    }

    /**
     * Returns true when input is missing, meaning the caller must stop; the user name is checked
     * first, so with both fields blank only its warning appears.
     */
    private boolean checkAccount(String userName,String passWord) {
        if (StringUtils.isBlank(userName)) {
            this.getView().showTipNotification(ResManager.loadKDString("用户名不能为空。", "GITLoginPlugin_2", "bos-devportal-plugin"));
            return true;
        }
        if (StringUtils.isBlank(passWord)) {
            this.getView().showTipNotification(ResManager.loadKDString("密码不能为空。", "GITLoginPlugin_3", "bos-devportal-plugin"));
            return true;
        }
        return false;
    }

    /**
     * Stores the encoded credentials in three places: the UserCacheInfo cache, the browser (two
     * client actions plus local storage under gitmsg), and the server session under keys prefixed
     * by the request-context session value.
     */
    private void saveGitLoginInfo(String sessionId, String passWord, boolean isChecked) {
        UserCacheInfo userCacheInfo = new UserCacheInfo(sessionId, passWord);
        if (isChecked) {
            if (Instance.isLightWeightDeploy()){
                // With remember checked, the lifetime is 3600 * 8 = 28800 on a lightweight
                // deployment and 3600 * 24 * 30 = 2592000 otherwise, which is 8 hours versus 30
                // days if the unit is seconds; unchecked uses the one-argument overload.
                userCacheInfo.saveUserInfo(sessionId, 3600 * 8);
            }else {
                userCacheInfo.saveUserInfo(sessionId, 3600 * 24 * 30);
            }
        } else {
            userCacheInfo.saveUserInfo(sessionId);
        }
        JSONObject userInfo = new JSONObject();
        userInfo.put("password", passWord);
        userInfo.put("sessionid", sessionId);
        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("SAVE_SVN_MSG", userInfo);
        JSONObject sessionObj = new JSONObject();
        sessionObj.put("svnmsg", sessionId);
        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("SAVE_JSESSION_ID", sessionObj);
        //存储到缓存中，供页面获取使用
        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).setClientLocalStorage(GITMSG, sessionId);
        //添加到当前会话
        SessionManager.getCurrent().put(GitOperationUtil.getSessionByRequestContext() + "gitusername", sessionId);
        // Both session keys share one prefix, so any code reading them must build it with the same
        // getSessionByRequestContext call.
        SessionManager.getCurrent().put(GitOperationUtil.getSessionByRequestContext() + "gitpassword", passWord);
    }

}
