/*
 * Runs a Git login dialog. When the dialog opens, it fills in the remote URL and branch from the
 * caller's parameters, the app's stored Git setting or a common default. When OK is pressed, it
 * checks the entered credentials and branch against the remote, can store the login in the session
 * and on the client, and returns JSON to the parent view. If the caller passed callFromGitManage,
 * the entered values go straight back. Otherwise the app's Git setting for this user is loaded and
 * a personal repository is checked before repository details are returned. Both steps read their
 * inputs from the form show parameter's custom parameters.
 */
package kd.bos.devportal.git.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.eclipse.jgit.api.errors.GitAPIException;

public class GITLoginPlugin extends AbstractFormPlugin {

	private static final String KEY_BIZAPPID = "bizappid";

	private static final String KEY_GITURL = "giturl";

	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	private static final String CALL_FROM_GIT_MANAGE = "callFromGitManage";

	private static final String GIT_BRANCH = "gitbranch";

	private static final String USERNAME = "username";

	/**
	 * The key "password" names the form field with the entered password and also the JSON property
	 * under which that password is returned and stored.
	 */
	private static final String HIDEITEM = "password";

	private static final String GIT_REPOSITORY = "gitrepository";

	private static final String GIT_ROOT_PATH = "gitrootpath";

	/**
	 * This key carries a session id: it is read as a custom parameter, returned to the parent and
	 * written to client local storage.
	 */
	private static final String GITMSG = "gitmsg";

	@Override
	public void registerListener(EventObject e) {
		// Only btnok is registered, so click has just this one key to dispatch.
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The URL is resolved in order: a non-blank callFromGitManage takes URL and branch from
		// parameters; otherwise a missing giturl parameter triggers a stored-setting lookup; a URL
		// still blank then falls back to the common remote. Example: no callFromGitManage and
		// giturl "X" skips the lookup and leaves the branch "".
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String bizAppId = (String) formShowParameter.getCustomParam(KEY_BIZAPPID);
		if (StringUtils.isBlank(bizAppId)) {
			this.getView().showMessage(ResManager.loadKDString("应用ID为空，请联系管理员。", "GITLoginPlugin_0", BOS_DEVPORTAL_PLUGIN));
			// Without an app id no setting can be looked up, so both fields keep their initial
			// values.
			return;
		}
		QFilter filterAppid = new QFilter("bizappid", "=", bizAppId);
		String bizunitid = (String) formShowParameter.getCustomParam("bizunitid");
		String selectFields = "id,giturl,gitbranch,gitrootpath,bizunitid";
		String gitUrl = (String) formShowParameter.getCustomParam(KEY_GITURL);
		String gitBranch = "";
		String callFromGitManage = (String) formShowParameter.getCustomParam(CALL_FROM_GIT_MANAGE);
		if (!StringUtils.isBlank(callFromGitManage)) {
			gitUrl = (String) formShowParameter.getCustomParam(KEY_GITURL);
			gitBranch = (String) formShowParameter.getCustomParam(GIT_BRANCH);
		} else if (StringUtils.isBlank(gitUrl)) {
			// The user argument is null here, whereas btnOk later passes the entered user name.
			DynamicObject gitSetting = GitOperationUtil.getGitSetting(bizAppId, bizunitid, null);
			if (gitSetting != null) {
				gitUrl = gitSetting.getString(KEY_GITURL);
				gitBranch = gitSetting.getString(GIT_BRANCH);
			}
		}
		if (StringUtils.isBlank(gitUrl)) {
			gitUrl = DevportalUtil.getGitCommonRemoteUrl();
		}
		this.getModel().setValue(KEY_GITURL, gitUrl);
		this.getModel().setValue(GIT_BRANCH, gitBranch);
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		// Lowercasing the key means a control key such as "BtnOk" still matches.
		String key = source.getKey().toLowerCase();
		switch (key) {
		case "btnok":
			this.btnOk();
			break;
		default:
			break;
		}
	}

	private String getNotAuthorizedMsg() {
		return ResManager.loadKDString("用户名或密码不正确，请确认后重试。", "GITLoginPlugin_4", BOS_DEVPORTAL_PLUGIN);
	}

	private void btnOk() {
		String userName = (String) this.getModel().getValue(USERNAME);
		String passWord = (String) this.getModel().getValue(HIDEITEM);
		// checkAccount returns true when a field is blank, so true here means stop and keep the
		// dialog open.
		if (checkAccount(userName, passWord)) {
			return;
		}
		// Only the app path returns this encoded value; the GitManage path returns the password
		// exactly as entered.
		String encryptPassWord = Encrypters.encode(passWord);
		boolean ischecked = (boolean) getModel().getValue("ischecked");
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Reusing the caller's id keeps saved credentials under the same session keys; a fresh
		// UUID is used only when none was passed.
		String sessionId = (String) parameter.getCustomParam(GITMSG);
		if (StringUtils.isBlank(sessionId)) {
			sessionId = UUID.randomUUID().toString();
		}
		String bizappid = (String) parameter.getCustomParam(KEY_BIZAPPID);
		String bizunitid = (String) parameter.getCustomParam("bizunitid");
		String gitUrl = (String) this.getModel().getValue(KEY_GITURL);
		String gitBranch = (String) this.getModel().getValue(GIT_BRANCH);
		try {
			GITCodeHostingServiceImpl.checkRemoteAccount(gitUrl, userName, passWord);
			// 校验gitbranch是否存在
			List<String> branchs = GitOperationUtil.getBranchs(gitUrl, userName, passWord);
			// A null branch becomes "" so the exact match below cannot throw; with no branch
			// selected the check is skipped and the branch is resolved further below.
			String branch = gitBranch == null ? "" : gitBranch;
			// Example: with remote branches [main, dev], "dev" passes, "feature" shows the error,
			// and a blank branch passes without comparing.
			boolean existBranch = StringUtils.isBlank(branch) || branchs.stream().anyMatch(b -> b.equals(branch));
			if (!existBranch) {
				this.getView().showMessage(ResManager.loadKDString("Git远程分支不存在或没有权限查看。", "GITManagePlugin_5", "bos-devportal-plugin"));
				return;
			}
			// This save happens before either return path, so a checked box also stores the login
			// when the dialog returns to GitManage.
			if (ischecked) {
				saveGitLoginInfo(gitUrl, bizappid, bizunitid, userName, encryptPassWord, sessionId);
			}
		} catch (GitAPIException e) {
			// Only a message containing "not authorized" counts as bad credentials; any other Git
			// error is shown with its own text.
			if (e.getMessage().contains("not authorized")) {
				this.getView().showMessage(getNotAuthorizedMsg());
			} else {
				this.getView().showMessage(String.format(ResManager.loadKDString("远程仓库连接异常: %s", "GITLoginPlugin_9", BOS_DEVPORTAL_PLUGIN), e.getMessage()));
			}
			return;
		}
		String gitRepository = (String) parameter.getCustomParam(GIT_REPOSITORY);
		String gitRootpath = (String) parameter.getCustomParam(GIT_ROOT_PATH);
		String callFromGitManage = (String) parameter.getCustomParam(CALL_FROM_GIT_MANAGE);
		if (!StringUtils.isBlank(callFromGitManage)) {
			// 调用来源于Git管理, 直接返回给父页面
			JSONObject msg = new JSONObject();
			// Unlike the app path, this result carries no repository, root path or session id.
			msg.put(KEY_GITURL, gitUrl);
			// If the model's branch is blank, the branch passed by the caller is returned instead.
			if (StringUtils.isBlank(gitBranch)) {
				gitBranch = (String) parameter.getCustomParam(GIT_BRANCH);
			}
			msg.put(GIT_BRANCH, gitBranch);
			msg.put(USERNAME, userName);
			msg.put(HIDEITEM, passWord);
			msg.put(CALL_FROM_GIT_MANAGE, callFromGitManage);
			this.getView().returnDataToParent(msg.toJSONString());
			this.getView().close();
			return;
		}
		// 不由gitmanage界面打开, 则获取当前应用单独的git地址和仓库信息
		DynamicObject gitSetting = GitOperationUtil.getGitSetting(bizappid, bizunitid, userName);
		// The lookup now includes the user name; with no setting, the message names the app by its
		// number rather than its id.
		if (gitSetting == null) {
			String appNumber = MetadataDao.getAppNumberByAppId(bizappid);
			this.getView().showMessage(String.format(
					ResManager.loadKDString("当前应用[%s]没有配git地址，请先到应用卡片上配置。", "GitOperationUtil_7", "bos-devportal-business"),
					appNumber));
			return;
		}
		// The stored setting replaces the URL and branch checked above, as well as the repository
		// and root path parameters read before.
		gitUrl = gitSetting.getString(KEY_GITURL);
		gitRepository = gitSetting.getString(GIT_REPOSITORY);
		gitBranch = gitSetting.getString(GIT_BRANCH);
		gitRootpath = gitSetting.getString(GIT_ROOT_PATH);
		// The account is checked against the personal repository built from the shared repository
		// and user name, not against the shared one.
		String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository, userName);
		boolean result = false;
		try {
			result = GITCodeHostingServiceImpl.checkAccount(gitUrl, personalGitRepository, gitBranch, gitRootpath, userName, passWord);
		} catch (GitAPIException e) {
			String msg = String.format(ResManager.loadKDString("远程仓库连接异常: %s", "GITLoginPlugin_9", BOS_DEVPORTAL_PLUGIN), e.getMessage());
			this.getView().showMessage(msg);
			return;
		}
		// A false result without an exception is reported the same way as an unauthorized remote.
		if (!result) {
			this.getView().showMessage(getNotAuthorizedMsg());
			return;
		}

		JSONObject msg = new JSONObject();
		msg.put(KEY_GITURL, gitUrl);
		msg.put(USERNAME, userName);
		msg.put(HIDEITEM, encryptPassWord);
		msg.put("ischecked", ischecked);
		msg.put("gitoperatekey", parameter.getCustomParam("gitoperatekey"));
		msg.put("gitoperateid", parameter.getCustomParam("gitoperateid"));
		msg.put("gitoperatetype", parameter.getCustomParam("gitoperatetype"));
		msg.put(GITMSG, sessionId);
		msg.put(GIT_REPOSITORY, gitRepository);
		msg.put(GIT_BRANCH, gitBranch);
		msg.put(GIT_ROOT_PATH, gitRootpath);
		msg.put("personalgitrepository", personalGitRepository);
		msg.put(KEY_BIZAPPID, bizappid);
		// This is a second save that uses the setting's URL, so if that URL differs from the one
		// entered, the URL-keyed session entry is written under another key.
		if (ischecked) {
			saveGitLoginInfo(gitUrl, bizappid, bizunitid, userName, encryptPassWord, sessionId);
		}
		this.getView().returnDataToParent(msg.toJSONString());
		this.getView().close();
	}

	private boolean checkAccount(String userName, String passWord) {
		if (StringUtils.isBlank(userName)) {
			this.getView().showTipNotification(ResManager.loadKDString("用户名不能为空。", "GITLoginPlugin_2", BOS_DEVPORTAL_PLUGIN));
			return true;
		} else if (StringUtils.isBlank(passWord)) {
			this.getView().showTipNotification(ResManager.loadKDString("密码不能为空。", "GITLoginPlugin_3", BOS_DEVPORTAL_PLUGIN));
			return true;
		}
		return false;
	}

	/**
	 * Writes a JSON object with the user name, the encoded password and the session id into the
	 * session store of the given session id, both under a URL key and under an app-and-unit key,
	 * then mirrors the login into the current session and the client.
	 */
	private void saveGitLoginInfo(String gitUrl, String bizAppId, String bizUnitId, String userName, String passWord, String sessionId) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String sessionKey = GitOperationUtil.getSessionKey(gitUrl, sessionId);
		SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
		JSONObject userInfo = new JSONObject();
		userInfo.put(USERNAME, userName);
		userInfo.put(HIDEITEM, passWord);
		userInfo.put("sessionid", sessionId);
		String jsonString = userInfo.toJSONString();
		sessionDao.setAttribute(sessionKey, jsonString);
		// The second key lets the login be found by app and unit as well as by Git URL.
		String sessionKeyByApp = GitOperationUtil.getSessionKeyByApp(bizAppId, bizUnitId, sessionId);
		sessionDao.setAttribute(sessionKeyByApp, jsonString);

		// These entries are prefixed by the value getSessionByRequestContext returns for the
		// current request.
		SessionManager.getCurrent().put(GitOperationUtil.getSessionByRequestContext() + "gitusername", userName);
		SessionManager.getCurrent().put(GitOperationUtil.getSessionByRequestContext() + "gitpassword", passWord);

		((IClientViewProxy) (this.getView().getService(IClientViewProxy.class))).addAction("SAVE_SVN_MSG", userInfo);
		// After the user info is sent as SAVE_SVN_MSG, the session id is sent as SAVE_JSESSION_ID
		// and kept in local storage under gitmsg, the same key this dialog reads as a custom
		// parameter.
		JSONObject sessionObj = new JSONObject();
		sessionObj.put("svnmsg", sessionId);
		((IClientViewProxy) (this.getView().getService(IClientViewProxy.class))).addAction("SAVE_JSESSION_ID", sessionObj);
		((IClientViewProxy) (this.getView().getService(IClientViewProxy.class))).setClientLocalStorage(GITMSG, sessionId);
	}

}
