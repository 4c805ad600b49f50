/*
 * Edits and saves the Git settings of a business application as an "svnmanage" record, taking the
 * app id, unit id, app number and session id from the form's custom parameters. When the form is
 * created it loads a stored record into the fields and fills a blank URL or root path with
 * defaults. In multi-parallel mode records are kept per Git user, otherwise the record with no
 * user is used. Clicks save the form, switch to SVN management or check the branch on the remote.
 * When no usable credentials exist, a modal login form opens, and its close callback caches the
 * returned login JSON in the page cache so that doSave can tag the record with that user.
 */
package kd.bos.devportal.git.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Git管理插件
 */
public class GITManagePlugin extends AbstractFormPlugin {
	public static final Log logger = LogFactory.getLog(GITManagePlugin.class);

	/**
	 * Action id given to the login form's CloseCallBack; closedCallBack acts only on returns
	 * carrying this id.
	 */
	private static final String LOGINCALLBACK = "LoginCallBack";
	private static final String KEY_GITBRANCH = "gitbranch";
	private static final String KEY_BIZAPPID = "bizappid";
	private static final String KEY_BIZUNITID = "bizunitid";
	private static final String KEY_SVNMSG = "svnmsg";
	private static final String KEY_GITURL = "giturl";
	private static final String KEY_GITROOTPATH = "gitrootpath";
	private static final String KEY_GITREPOSITORY = "gitrepository";
	private static final String KEY_GITUSERNAME = "gitusername";
	/**
	 * Resource project name passed to every ResManager.loadKDString call for the localized
	 * messages.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	public void registerListener(EventObject e) {
		// Only these three controls raise click events; click lowercases the control key before
		// comparing it with these names.
		this.addClickListeners("btnok", "changsvnmanage", KEY_GITBRANCH);
	}

	public void afterCreateNewData(EventObject evt) {
		boolean isGitMultiParallel = DevportalUtil.isGitMultiParallel();
		String globalGitUrl = DevportalUtil.getGitCommonRemoteUrl();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String bizAppId = (String) formShowParameter.getCustomParam(KEY_BIZAPPID);
		String bizappnumber = (String) formShowParameter.getCustomParam("bizappnumber");
		String bizunitid = (String) formShowParameter.getCustomParam(KEY_BIZUNITID);
		String sessionid = (String) formShowParameter.getCustomParam(KEY_SVNMSG);
		// In multi-parallel mode the record depends on the Git user, so the user must be known
		// first. Without a cached username for this URL and session, the login form opens with
		// "init", and loading waits for closedCallBack.
		if (isGitMultiParallel) {
			JSONObject cachedLoginInfo = GitOperationUtil.getCachedLoginInfo(globalGitUrl, sessionid);
			if (cachedLoginInfo == null || StringUtils.isBlank(cachedLoginInfo.getString("username"))) {
				showGitLoginPage(bizAppId, bizunitid, globalGitUrl, "", "init");
			} else {
				String userName = cachedLoginInfo.getString("username");
				DynamicObject setting = getSetting(userName);
				loadSetting(setting);
			}
		} else {
			// 读取设置, 加载到页面
			DynamicObject setting = getSetting(null);
			loadSetting(setting);
		}

		// Runs after either branch, so a missing record or a pending login still leaves the global
		// URL in the field.
		String giturl = (String) this.getModel().getValue(KEY_GITURL);
		if (StringUtils.isBlank(giturl)) {
			// 如果gitUrl为空， 使用全局配置
			this.getModel().setValue(KEY_GITURL, globalGitUrl);
		}
		String gitrootpath = (String) getModel().getValue(KEY_GITROOTPATH);
		if (StringUtils.isBlank(gitrootpath)) {
			// 默认根目录，版本号由用户指定
			DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByAppID(bizAppId);
			String bizCloudNumber = bizCloud.getString("number");
			// With cloud number "c1" and app number "app1" this gives "datamodel/c1/<version
			// placeholder>/main/app1/metadata"; btnok refuses to save until the user replaces the
			// localized placeholder.
			gitrootpath = String.format("datamodel/%s/%s/main/%s/metadata",
					bizCloudNumber, ResManager.loadKDString("版本号", "GITManagePlugin_8", BOS_DEVPORTAL_PLUGIN), bizappnumber);

			getModel().setValue(KEY_GITROOTPATH, gitrootpath);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String bizAppId = (String) formShowParameter.getCustomParam(KEY_BIZAPPID);
		String bizunitid = (String) formShowParameter.getCustomParam(KEY_BIZUNITID);

		String gitUrl = (String) getModel().getValue(KEY_GITURL);
		String gitbranch = (String) getModel().getValue(KEY_GITBRANCH);

		if ("btnok".equals(key)) {
			// 保存
			if (gitUrl.trim().length() == 0) {
				this.getView().showMessage(
						ResManager.loadKDString("git地址不能为空。", "GITManagePlugin_0", BOS_DEVPORTAL_PLUGIN));
				return;
			}
			if (gitbranch.trim().length() == 0) {
				this.getView().showMessage(
						ResManager.loadKDString("Git远程分支不能为空。", "GITManagePlugin_2", BOS_DEVPORTAL_PLUGIN));
				return;
			}
			String gitrootpath = (String) this.getModel().getValue(KEY_GITROOTPATH);
			if (gitrootpath.trim().length() == 0) {
				this.getView().showMessage(
						ResManager.loadKDString("Git远程根目录不能为空。", "GITManagePlugin_3", BOS_DEVPORTAL_PLUGIN));
				return;
			}
			// Rejects a root path that still holds the default version placeholder set in
			// afterCreateNewData.
			if (gitrootpath.contains(ResManager.loadKDString("版本号", "GITManagePlugin_8", BOS_DEVPORTAL_PLUGIN))) {
				this.getView().showMessage(
						ResManager.loadKDString("Git元数据目录中，版本号需要指定。", "GITManagePlugin_7", BOS_DEVPORTAL_PLUGIN));
				return;
			}
			String repository = (String) this.getModel().getValue(KEY_GITREPOSITORY);
			if (repository.trim().length() == 0) {
				this.getView().showMessage(
						ResManager.loadKDString("仓库地址不能为空。", "GITManagePlugin_1", BOS_DEVPORTAL_PLUGIN));
				return;
			}
			doSave(bizAppId, bizunitid, gitUrl, repository, gitbranch, gitrootpath);
			// After a save the parent receives the plain string "gitmanage"; the SVN switch below
			// sends a JSON object instead.
			this.getView().returnDataToParent("gitmanage");
			this.getView().close();
		} else if ("changsvnmanage".equals(key)) {
			// 使用svn管理实现
			JSONObject ret = new JSONObject();
			// Hands the app number, session id and app id back to the parent so it can take over
			// with SVN management.
			ret.put("bizappnumber", formShowParameter.getCustomParam("bizappnumber"));
			ret.put(KEY_SVNMSG, formShowParameter.getCustomParam(KEY_SVNMSG));
			ret.put(KEY_BIZAPPID, bizAppId);
			getView().returnDataToParent(ret);
			getView().close();
		} else if (KEY_GITBRANCH.equals(key)) {
			// 检查分支
			validateBranch(gitUrl, gitbranch, null, null);
		} else if (KEY_GITROOTPATH.equals(key)) {
			// 弹出登录页
			showGitLoginPage(bizAppId, bizunitid, gitUrl, gitbranch, key);
		}
	}

	private void doSave(String bizAppId, String bizUnitId, String gitUrl, String repository, String gitbranch,
						String gitrootpath) {
		// 保存Git模型
		String gitUserName = null;
		DynamicObject setting = null;
		// A login made on this page (cached by closedCallBack) takes priority; otherwise the
		// cached login for this URL and session is used; the name may stay null.
		if (DevportalUtil.isGitMultiParallel()) {
			String loginInfo = getPageCache().get("loginInfo");
			if (StringUtils.isNotBlank(loginInfo)) {
				JSONObject info = JSONObject.parseObject(loginInfo);
				gitUserName = info.getString("username");
			}
			if (StringUtils.isBlank(gitUserName)) {
				JSONObject cachedLoginInfo = GitOperationUtil.getCachedLoginInfo(gitUrl,
						(String) getView().getFormShowParameter().getCustomParam(KEY_SVNMSG));
				gitUserName = cachedLoginInfo == null ? null : cachedLoginInfo.getString("username");
			}

			setting = getSetting(gitUserName);
		} else {
			// 读取当前设置
			setting = getSetting(null);
		}

		// No matching record means a first save: a new record gets an id generated for
		// t_meta_svnmanage and the app id.
		if (setting == null) {
			setting = BusinessDataServiceHelper.newDynamicObject("svnmanage");
			setting.set("id", DB.genStringId("t_meta_svnmanage"));
			setting.set("bizappid", bizAppId);
		}

		setting.set(KEY_GITURL, gitUrl.trim());
		setting.set(KEY_GITREPOSITORY, repository.trim());
		setting.set(KEY_GITBRANCH, gitbranch.trim());
		setting.set(KEY_GITROOTPATH, gitrootpath.trim());
		setting.set("managetype", "git");
		setting.set("bizunitid", bizUnitId);
		// The username is written only when known, so a save without one leaves the field as
		// loaded or as newly created.
		if (gitUserName != null) {
			setting.set(KEY_GITUSERNAME, gitUserName);
		}
		SaveServiceHelper.save(new DynamicObject[] { setting });
	}

	/**
	 * 展示登录页面
	 */
	private void showGitLoginPage(String bizAppId, String bizunitid, String gitUrl, String gitBranch, String key) {
		// The key travels as callFromGitManage; closedCallBack reads it back from the returned
		// JSON to choose between branch validation ("gitbranch") and loading settings ("init").
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devp_gitlogin");
		parameter.setCloseCallBack(new CloseCallBack(this, LOGINCALLBACK));
		parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
		parameter.setCustomParam(KEY_BIZUNITID, bizunitid);
		parameter.setCustomParam(KEY_GITURL, gitUrl);
		parameter.setCustomParam(KEY_GITBRANCH, gitBranch);
		parameter.setCustomParam("callFromGitManage", key);
		this.getView().showForm(parameter);
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		// A login form closed without data, such as a cancel, leaves the form unchanged.
		if (e.getReturnData() == null) {
			return;
		}
		if (LOGINCALLBACK.equals(e.getActionId())) {
			// The return data is a JSON string holding giturl, gitbranch, username, password and
			// callFromGitManage.
			JSONObject sourceMsg = JSONObject.parseObject((String) e.getReturnData());
			String gitUrl = sourceMsg.getString(KEY_GITURL);
			String gitBranch = sourceMsg.getString(KEY_GITBRANCH);
			String userName = sourceMsg.getString("username");
			String passWord = sourceMsg.getString("password");
			String callFromGitManage = sourceMsg.getString("callFromGitManage");
			// 记录登录用户
			getPageCache().put("loginInfo", (String) e.getReturnData());

			// 登录成功，设置分支信息
			getModel().setValue(KEY_GITBRANCH, gitBranch);
			// The credentials just entered are passed on, so validateBranch does not fall back to
			// the cache.
			if ("gitbranch".equals(callFromGitManage)) {
				// 页面调用
				validateBranch(gitUrl, gitBranch, userName, passWord);
			} else if ("init".equals(callFromGitManage)) {
				// 首次调用
				getModel().setValue(KEY_GITURL, gitUrl);
				getModel().setValue(KEY_GITBRANCH, gitBranch);
				// Loading after setting the URL and branch lets a stored record for this user
				// override them; with no record the login values remain.
				DynamicObject setting = getSetting(userName);
				loadSetting(setting);
			}
		}
	}

	private DynamicObject getSetting(String gitUserName) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String bizAppId = (String) formShowParameter.getCustomParam(KEY_BIZAPPID);
		String bizappnumber = (String) formShowParameter.getCustomParam("bizappnumber");
		String bizunitid = (String) formShowParameter.getCustomParam(KEY_BIZUNITID);

		// Example: app "A", unit "U", user "bob" in multi-parallel mode gives bizappid=A,
		// bizunitid=U, gitusername=bob. Without a user, or outside that mode, the last filter
		// matches a single-space username, which marks the shared record.
		QFilter filter = new QFilter(KEY_BIZAPPID, "=", bizAppId);
		QFilter[] filters = new QFilter[] { filter };
		if (!StringUtils.isBlank(bizunitid)) {
			QFilter unitFilter = new QFilter(KEY_BIZUNITID, "=", bizunitid);
			filters = (QFilter[]) ArrayUtils.add(filters, unitFilter);
		}
		if (!StringUtils.isBlank(gitUserName) && DevportalCommonUtil.isGitMultiParallel()) {
			QFilter userFilter = new QFilter(KEY_GITUSERNAME, "=", gitUserName);
			filters = (QFilter[]) ArrayUtils.add(filters, userFilter);
		} else {
			// 只加载公共配置（无用户名）
			QFilter userFilter = new QFilter(KEY_GITUSERNAME, "=", ' ');
			filters = (QFilter[]) ArrayUtils.add(filters, userFilter);
		}
		String selectFields = "id,giturl,gitrepository,gitbranch,gitrootpath,bizunitid,managetype,gitusername";
		// When several records match, only the first is used; null is returned when none match.
		DynamicObject[] gitSettings = BusinessDataServiceHelper.load("svnmanage", selectFields, filters);
		if (gitSettings.length > 0) {
			String gitRootPath = gitSettings[0].getString("gitrootpath");
			if (StringUtils.isNotBlank(gitRootPath) && !gitRootPath.endsWith("/metadata")) {
				gitRootPath = gitRootPath + "/" + bizappnumber + "/metadata";
			}
			return gitSettings[0];
		}
		return null;
	}

	/**
	 * A null setting leaves the fields untouched, so the defaults applied later in
	 * afterCreateNewData still take effect.
	 */
	private void loadSetting(DynamicObject setting) {
		if (setting == null) {
			return;
		}
		getModel().setValue("giturl", setting.getString("giturl"));
		getModel().setValue("gitrepository", setting.getString("gitrepository"));
		getModel().setValue("gitbranch", setting.getString("gitbranch"));
		getModel().setValue("gitrootpath", setting.getString("gitrootpath"));
	}

	private void validateBranch(String gitUrl, String gitBranch, String userName, String passWord) {
		// Missing credentials are taken from the login cache for this URL and session. If the
		// cache lacks a username or password, the login form opens and validation waits until it
		// closes.
		if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
			JSONObject cachedLoginInfo = GitOperationUtil.getCachedLoginInfo(gitUrl,
					(String) getView().getFormShowParameter().getCustomParam(KEY_SVNMSG));
			if (cachedLoginInfo == null || StringUtils.isBlank(cachedLoginInfo.getString("username"))
					|| StringUtils.isBlank(cachedLoginInfo.getString("password"))) {
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				String bizAppId = (String) formShowParameter.getCustomParam(KEY_BIZAPPID);
				String bizunitid = (String) formShowParameter.getCustomParam(KEY_BIZUNITID);
				showGitLoginPage(bizAppId, bizunitid, gitUrl, gitBranch, "gitbranch");
				return;
			}

			userName = cachedLoginInfo.getString("username");
			try {
				// The cached password is stored encoded; if decoding fails the error is logged,
				// passWord stays as it was, and the branch lookup still runs.
				passWord = Encrypters.decode(cachedLoginInfo.getString("password"));
			} catch (Exception e) {
				logger.error(e);
			}
		}
		try {
			List<String> branchs = GitOperationUtil.getBranchs(gitUrl, userName, passWord);
			// Exact, case-sensitive match of the branch name against the branch list returned for
			// the remote.
			boolean existBranch = branchs.stream().anyMatch(b -> {
				return b.equals(gitBranch);
			});
			// A missing branch can also mean the account lacks read access, so the login form
			// reopens to allow other credentials; the message is only logged.
			if(!existBranch){
				logger.info(ResManager.loadKDString("Git远程分支不存在或没有权限查看。", "GITManagePlugin_5", BOS_DEVPORTAL_PLUGIN));

				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				String bizAppId = (String) formShowParameter.getCustomParam(KEY_BIZAPPID);
				String bizunitid = (String) formShowParameter.getCustomParam(KEY_BIZUNITID);
				showGitLoginPage(bizAppId, bizunitid, gitUrl, gitBranch, KEY_GITBRANCH);
			} else {
				getView()
						.showSuccessNotification(ResManager.loadKDString("Git远程分支验证成功。", "GITManagePlugin_6", BOS_DEVPORTAL_PLUGIN));
			}

		} catch (GitAPIException ex) {
			// Only GitAPIException is caught here, and its message is shown in a dialog; any other
			// exception propagates to the caller.
			String msg = String.format(ResManager.loadKDString("Git远程分支验证失败: %s", "GITManagePlugin_4", BOS_DEVPORTAL_PLUGIN),
					ex.getMessage());
			getView().showMessage(msg);
		}
	}

}
