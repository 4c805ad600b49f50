/*
 * Gives a developer-portal form plugin static entry points for git work on one application:
 * committing, choosing files to commit, pulling, preparing a file-comparison form, and normalising
 * a root path. The commit and pull entry points read the app id and a session key (the gitmsg
 * field) from the JSON argument. They check for cached login data and the stored git settings, and
 * on the first missing item they show a message and stop. Otherwise they either hand off to
 * GitOperationUtil or open a modal form whose close callback returns to the calling plugin under
 * one of the callback keys below. The calling plugin's page cache carries the session id, app id
 * and, for pulls, the credentials forward.
 */
package kd.bos.devportal.git;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.UUID;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitDiffContext;
import kd.bos.devportal.business.git.GitLoginHandler;
import kd.bos.devportal.business.git.GitSettingDao;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

/**
 * <p>
 * 工具类
 * </p>
 */
public class GitUtil {

	/**
	 * Written to the page cache under checkintype and sent as the type parameter of the file
	 * chooser.
	 */
	private static final String APP_TYPE = "APP_TYPE";
	private static final String BIZ_APP_ID = "bizappid";
	private static final String GIT_URL = "giturl";
	private static final String GIT_REPOSITORY = "gitrepository";
	private static final String GIT_GITBRANCH = "gitbranch";
	private static final String GIT_GITROOTPATH = "gitrootpath";
	public static final String CALLBACK_APP_GIT_CHECK_IN = "callback_app_git_check_in";
	/**
	 * Callback key the calling plugin receives when the login form opened by showGitLoginPage
	 * closes; UpdateApp's login form uses the _UPDATE key instead.
	 */
	public static final String CALLBACK_APP_GIT_LOGIN = "callback_app_git_login";
	public static final String CALLBACK_APP_GIT_LOGIN_UPDATE = "callback_app_git_login_update";
	private static final String GIT_CHOOSEFILE_CALLBACK = "gitChooseFileCallBack";
	private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
	private static final String GITMSG = "gitmsg";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String GITOPERATETYPE = "gitoperatetype";
	/**
	 * Same text as BIZ_APP_ID, so both constants address the same field.
	 */
	private static final String BIZAPPID = "bizappid";
	private static final String BIZUNITID = "bizunitid";
	public static final String GIT_USERNAME = "gitusername";
	private static final String LAST = "last";
	private static final String CURRENT = "current";
	private static final String COMMIT_ID = "commitId";
	private static final String CURRENT_COMMIT_ID = "currentCommitId";
	private static final String PERSONALGITREPOSITORY = "personalgitrepository";
	private static final String KEY_GITROOTPATH = "gitrootpath";
	private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
	private static final String KEY_NUMBER = "number";
	private static final String CLOUD = "cloud";
	private static final String APP = "app";
	private static final String IS_SAVE = "issave";

	/**
	 * <p>
	 * 推送应用
	 * </p>
	 * 
	 * @param arg
	 *            参数
	 * @param fromFormPlugin
	 *            表单插件引用
	 */
	public static void checkInApp(JSONObject arg, AbstractFormPlugin fromFormPlugin) {
		// The gitmsg entry of the argument serves as the session id for the cached-login lookup
		// and for the later commit.
		String bizAppId = arg.getString(BIZAPPID);
		String sessionId = arg.getString(GITMSG);
		// 从session获取用户信息
		JSONObject userLogin = GitOperationUtil.getCachedLoginInfo(sessionId, bizAppId, null);
		// 如果没有登录信息，则跳出登录界面
		if (userLogin != null && !StringUtils.isBlank(userLogin.getString(USERNAME))) {
			// The user counts as logged in only when the cached user name is non-blank; the
			// password is read without any check and handed on unchanged.
			String userName = userLogin.getString(USERNAME);
			String password = userLogin.getString(PASSWORD);
			// git信息录入后，需要获取配置信息，做下一步
			DynamicObject gitSetting = GitOperationUtil.getGitSetting(bizAppId, null, userName);
			// Without a setting the message names the app by its number, or by a localized
			// unknown-app text when MetadataDao finds no number.
			if (gitSetting == null) {
				String appNumber = MetadataDao.getAppNumberByAppId(bizAppId);
				if (appNumber == null) {
					appNumber = ResManager.loadKDString("未知应用", "TestObjectResult_0", "bos-mservice-form");
				}
				fromFormPlugin.getView()
						.showMessage(String.format(
								ResManager.loadKDString("当前应用[%s]没有配git地址，请先到应用卡片上配置。", "GitOperationUtil_7",
										BOS_DEVPORTAL_BUSINESS),
								appNumber));
				return;
			}
			// The URL, repository, branch and root path are checked in this order; the first empty
			// one is reported and the commit is not started.
			String gitUrl = gitSetting.getString(GIT_URL);
			if (StringUtils.isBlank(gitUrl)) {
				fromFormPlugin.getView().showMessage(
						ResManager.loadKDString("当前应用git地址为空，请先到应用卡片上配置。", "GitOperationUtil_8", BOS_DEVPORTAL_BUSINESS));
				return;
			}
			String gitRepository = gitSetting.getString(GIT_REPOSITORY);
			if (StringUtils.isBlank(gitRepository)) {
				// A missing repository gets a tip notification, while the other checks use a modal
				// message.
				fromFormPlugin.getView().showTipNotification(
						ResManager.loadKDString("当前应用仓库地址为空，请先到应用卡片上配置。", "GitOperationUtil_9", BOS_DEVPORTAL_BUSINESS));
				return;
			}
			String gitbranch = gitSetting.getString(GIT_GITBRANCH);
			// A branch or root path made only of whitespace also stops the commit.
			if (gitbranch.trim().length() == 0) {
				fromFormPlugin.getView()
						.showMessage(ResManager.loadKDString("Git远程分支不能为空。", "GITManagePlugin_2", BOS_DEVPORTAL_PLUGIN));
				return;
			}
			String gitrootpath = gitSetting.getString(GIT_GITROOTPATH);
			if (gitrootpath.trim().length() == 0) {
				fromFormPlugin.getView()
						.showMessage(ResManager.loadKDString("Git远程根目录不能为空。", "GITManagePlugin_3", BOS_DEVPORTAL_PLUGIN));
				return;
			}

			// These page cache entries are written before commitByApp is called, and commitByApp
			// receives the plugin itself.
			fromFormPlugin.getPageCache().put("jsessionid", sessionId);
			fromFormPlugin.getPageCache().put(BIZAPPID, bizAppId);
			fromFormPlugin.getPageCache().put("checkintype", APP_TYPE);
			GitOperationUtil.commitByApp(bizAppId, gitUrl, gitRepository, gitbranch, gitrootpath, sessionId,
					fromFormPlugin, userName, password);
		} else {
			// The login form gets a fresh random session key from showGitLoginPage, not the gitmsg
			// value read above.
			showGitLoginPage("commit", APP, fromFormPlugin, bizAppId);
		}
	}

	/**
	 * <p>
	 * 打开选择文件页面推送应用
	 * </p>
	 * 
	 * @param arg
	 *            参数
	 * @param fromFormPlugin
	 *            表单插件引用
	 */
	public static void chooseFileByAppId(JSONObject arg, AbstractFormPlugin fromFormPlugin) {

		String bizAppId = arg.getString(BIZAPPID);
		String sessionId = arg.getString(GITMSG);

		// The context starts with only the app id and session id; the business unit and user name
		// used below are read back from it after the login check.
		GitContext context = new GitContext();
		context.setBizAppId(bizAppId);
		context.setSessionId(sessionId);
		// 检查是否登录
		boolean hasLogin = GitLoginHandler.hasLogin(context, fromFormPlugin);
		// When GitLoginHandler.hasLogin returns true the method stops here and opens no chooser.
		if (hasLogin) {
			return;
		}

		GitSettingDao dao = new GitSettingDao();
		// The setting is looked up by app, business unit and user, so each user can have their own
		// entry.
		DynamicObject setting = dao.getSetting(context.getBizAppId(), context.getBizUnitId(), context.getUserName());
		// git分支
		String gitBranch = setting.getString(GIT_GITBRANCH);
		// 仓库地址
		String gitRepository = setting.getString(GIT_REPOSITORY);
		// 根路径
		String gitRootPath = setting.getString(KEY_GITROOTPATH);
		// 本地仓库地址
		String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository, context.getUserName());

		// 本地仓库路径
		String personalRepositoryPath = personalGitRepository + File.separator + ".git";
		// 判断本地仓库是否存在
		File file = new File(personalRepositoryPath);
		// The local clone is detected by its .git folder; for example a personal repository
		// /work/u1 is checked at /work/u1/.git on a system that uses / as separator.
		if (!file.exists()) {
			fromFormPlugin.getView().showTipNotification(ResManager
					.loadKDString("本地仓库不存在，请先点击拉取将远程仓库拉取至本地。", "GitUtil_0", BOS_DEVPORTAL_PLUGIN));
			return;
		}

		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devp_gitchoosefile");

		// The root path is normalised first, so a stored value of meta/app reaches the chooser as
		// /meta/app when the separator is /.
		gitRootPath = getMetadataRootPath(gitRootPath);
		parameter.setCustomParam("gitRootPath", gitRootPath);
		parameter.setCustomParam("type", APP_TYPE);
		parameter.setCustomParam("gitoperatekey", "commit");
		parameter.setCustomParam(GITOPERATETYPE, APP);
		parameter.setCustomParam(GITMSG, sessionId);
		parameter.setCustomParam("address", personalGitRepository);
		parameter.setCustomParam(GIT_GITBRANCH, gitBranch);
		parameter.setCustomParam("bizappid", bizAppId);
		// Closing the chooser calls back into the calling plugin with the gitChooseFileCallBack
		// key.
		CloseCallBack callBack = new CloseCallBack(fromFormPlugin, GIT_CHOOSEFILE_CALLBACK);
		parameter.setCloseCallBack(callBack);

		fromFormPlugin.getView().showForm(parameter);
	}

	/**
	 * <p>
	 * 显示登录页面
	 * </p>
	 * 
	 * @param operateKey
	 *            操作类型
	 * @param type
	 *            应用类型
	 * @param formPlugin
	 *            表单插件引用
	 * @param bizAppId
	 *            应用id
	 */
	private static void showGitLoginPage(String operateKey, String type, AbstractFormPlugin formPlugin, String bizAppId) {
		// Opens the login form modally; closing it calls back into the plugin with
		// CALLBACK_APP_GIT_LOGIN.
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devp_gitlogin");
		parameter.setCloseCallBack(new CloseCallBack(formPlugin, CALLBACK_APP_GIT_LOGIN));
		parameter.setCustomParam("gitoperatekey", operateKey);
		parameter.setCustomParam(GITOPERATETYPE, type);
		// Each call creates a new random session key, so any key from an earlier login is not
		// reused.
		parameter.setCustomParam("gitmsg", UUID.randomUUID().toString());
		parameter.setCustomParam("bizappid", bizAppId);
		formPlugin.getView().showForm(parameter);
	}

	/**
	 * <p>
	 * 获取session中存储的用户名密码
	 * </p>
	 * 
	 * @param gitUrl
	 *            git地址
	 * @param sessionId
	 *            sessionId
	 * @return 用户名密码字符串
	 */
	private static String getCachedLoginInfo(String gitUrl, String sessionId) {
		// The session attribute key is built from both the git URL and the session id, so each URL
		// in a session has its own cached login text.
		SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
		String sessionKey = GitOperationUtil.getSessionKey(gitUrl, sessionId);
		return sessionDao.getAttribute(sessionKey);
	}

	/**
	 * <p>
	 * 更新应用
	 * </p>
	 * 
	 * @param arg
	 *            参数
	 * @param fromFormPlugin
	 *            表单插件引用
	 */
	public static void UpdateApp(JSONObject arg, AbstractFormPlugin fromFormPlugin) {

		// Settings are read directly from svnmanage by app id alone; when several rows match, only
		// the first is used.
		String bizAppId = arg.getString(BIZAPPID);
		QFilter filter = new QFilter(BIZAPPID, "=", bizAppId);
		String selectFields = "id,giturl,gitrepository,gitbranch,gitrootpath,managetype";
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("svnmanage", selectFields,
				new QFilter[] { filter });

		if (dynamicObjects.length == 0) {
			String appNumber = MetadataDao.getAppNumberByAppId(bizAppId);
			if (appNumber == null) {
				appNumber = ResManager.loadKDString("未知应用", "TestObjectResult_0", "bos-mservice-form");
			}
			fromFormPlugin.getView()
					.showMessage(String.format(
							ResManager.loadKDString("当前应用[%s]没有配git地址，请先到应用卡片上配置。", "GitOperationUtil_7",
									BOS_DEVPORTAL_BUSINESS),
							appNumber));
			return;
		}
		String gitUrl = dynamicObjects[0].getString(GIT_URL);

		if (StringUtils.isBlank(gitUrl)) {
			fromFormPlugin.getView().showMessage(
					ResManager.loadKDString("当前应用git地址为空，请先到应用卡片上配置。", "GitOperationUtil_8", BOS_DEVPORTAL_BUSINESS));
			return;
		}

		String gitRepository = dynamicObjects[0].getString(GIT_REPOSITORY);
		if (StringUtils.isBlank(gitRepository)) {
			fromFormPlugin.getView().showTipNotification(
					ResManager.loadKDString("当前应用仓库地址为空，请先到应用卡片上配置。", "GitOperationUtil_9", BOS_DEVPORTAL_BUSINESS));
			return;
		}
		// Branch and root path are not checked here and are forwarded as they are.
		String gitbranch = dynamicObjects[0].getString(GIT_GITBRANCH);
		String gitrootpath = dynamicObjects[0].getString(GIT_GITROOTPATH);

		String sessionId = arg.getString(GITMSG);
		// The login form parameters are prepared up front but are shown only when no usable cached
		// credentials are found below.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam("gitoperatekey", "commit");
		parameter.setCustomParam(GITOPERATETYPE, APP);
		parameter.setCustomParam(GITMSG, sessionId);
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam(GIT_URL, gitUrl);
		parameter.setCustomParam(GIT_REPOSITORY, gitRepository);
		parameter.setCustomParam(GIT_GITBRANCH, gitbranch);
		parameter.setCustomParam(GIT_GITROOTPATH, gitrootpath);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devp_gitlogin");
		parameter.setCaption(ResManager.loadKDString("登录GIT", "GITManagePlugin_20", BOS_DEVPORTAL_PLUGIN));
		CloseCallBack callBack = new CloseCallBack(fromFormPlugin, CALLBACK_APP_GIT_LOGIN_UPDATE);
		parameter.setCloseCallBack(callBack);
		// The literal strings undefined and null count as a missing session key, and a new random
		// key then replaces it in the form parameters.
		if ((StringUtils.isBlank(sessionId) || "undefined".equals(sessionId) || "null".equals(sessionId))) {
			sessionId = UUID.randomUUID().toString();
			parameter.setCustomParam(GITMSG, sessionId);
		} else {
			// Cached credentials are looked up by git URL and session; a pull is started straight
			// away only when both user name and password are present, otherwise the login form
			// is shown.
			String loginInfo = getCachedLoginInfo(gitUrl, sessionId);
			if (StringUtils.isNotBlank(loginInfo)) {
				JSONObject userLogin = JSONObject.parseObject(loginInfo);
				String userName = userLogin.getString(USERNAME);
				String passWord = userLogin.getString(PASSWORD);

				if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(passWord)) {
					// Credentials go into the page cache before gitConfirmOperate is called;
					// arg.getString(GITMSG) here equals sessionId, because this branch runs only
					// when the key was not replaced.
					fromFormPlugin.getPageCache().put(USERNAME, userName);
					fromFormPlugin.getPageCache().put(PASSWORD, passWord);
					String id = arg.getString("id");
					GitOperationUtil.gitConfirmOperate(id, APP, "pull", arg.getString(GITMSG), fromFormPlugin);
					return;
				}
			}
		}
		// Reached when the session key was missing, when nothing was cached, or when the user name
		// or password was blank.
		fromFormPlugin.getView().showForm(parameter);
	}

	/**
	 * 显示文件比较url
	 * 
	 * @param context
	 *            context参数变量
	 * @param parameter
	 *            参数对象
	 */
	public static void showDiff(GitDiffContext context, FormShowParameter parameter) {
		// Only fills the given parameter with form id, page id, data and style; the caller must
		// show the form itself.
		parameter.setFormId("bos_devp_gitdifference");
		parameter.setPageId(UUID.randomUUID().toString());
		// When noUpdate is the text true, the local repository and root path parameters are left
		// out.
		String noUpdate = (String) parameter.getCustomParam("noUpdate");

		if (!"true".equals(noUpdate)) {
			String rootPath = context.getGitRootPath();
			String personalRepository = context.getPersonalGitRepository();
			// 本地仓库地址
			parameter.setCustomParam(PERSONALGITREPOSITORY, personalRepository);
			// 远程根目录
			parameter.setCustomParam(KEY_GITROOTPATH, rootPath);
		}

		// 提交id
		parameter.setCustomParam(COMMIT_ID, context.getOldCommit());
		// 待提交id
		parameter.setCustomParam(CURRENT_COMMIT_ID, context.getNewCommit());
		// 文件名
		String fileName = context.getFileName();
		// 远程文件
		parameter.setCustomParam(LAST, Encrypters.encode(context.getOldContent()));
		// 本地文件
		parameter.setCustomParam(CURRENT, Encrypters.encode(context.getNewContent()));
		// The compare form always starts with issave set to false.
		parameter.setCustomParam(IS_SAVE, false);
		// The extension test uses the text after the last dot, e.g. demo.cld gives cld and sets
		// isCloud; a name without a dot is tested as a whole.
		String[] split = fileName.trim().split("\\.");
		boolean isCloud = split[split.length - 1].contains("cld");
		boolean isApp = split[split.length - 1].contains(APP);
		String type = null;
		DynamicObject dym = null;
		// Checks run in this order: a name ending in ks is a script, any name containing dym is a
		// page, then cloud, then app; if nothing matches, type stays null and no id is set.
		if (fileName.endsWith("ks")) {
			// The part before the first dot is used as the record number, e.g. plug.ks is looked
			// up as plug in ide_pluginscript.
			String scriptName = fileName.split("\\.")[0];
			QFilter qFilter = new QFilter(TXT_SCRIPTNUMBER, "=", scriptName);
			dym = BusinessDataServiceHelper.loadSingle("ide_pluginscript", "ID,bizappid", new QFilter[] { qFilter });
			type = "script";
		} else if (fileName.contains("dym")) {
			String pageName = fileName.split("\\.")[0];
			QFilter qFilter = new QFilter(KEY_NUMBER, "=", pageName);
			dym = BusinessDataServiceHelper.loadSingle("bos_formmeta", "ID,bizappid", new QFilter[] { qFilter });
			type = "page";
		} else if (isCloud) {
			// 打开云
			type = CLOUD;
		} else if (isApp) {
			// 打开应用
			String appNumber = fileName.split("\\.")[0];
			QFilter qFilter = new QFilter(KEY_NUMBER, "=", appNumber);
			dym = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "ID,bizappid", new QFilter[] { qFilter });
			type = APP;
		}
		// A cloud file or a number with no matching record leaves id and bizappid unset.
		if (dym != null) {
			String id = dym.getString("ID");
			String bizAppId = null;
			// For an app file the loaded record is the app itself, so its own id serves as
			// bizappid.
			if (StringUtils.equals(APP, type)) {
				bizAppId = dym.getString("id");
			} else {
				bizAppId = dym.getString(BIZAPPID);
			}

			parameter.setCustomParam("id", id);
			parameter.setCustomParam(BIZAPPID, bizAppId);
		}

		parameter.setCustomParam("filepath", context.getFilePath());

		parameter.setCustomParam("type", type);
		parameter.setCaption(ResManager.loadKDString("文件比较", "GITPushPlugin_7", BOS_DEVPORTAL_PLUGIN));
		// The compare form always opens modally at a fixed 1200 by 760 size.
		OpenStyle style = new OpenStyle();
		StyleCss cssStyle = new StyleCss();

		cssStyle.setHeight("760");
		cssStyle.setWidth("1200");

		style.setInlineStyleCss(cssStyle);
		style.setShowType(ShowType.Modal);
		parameter.setOpenStyle(style);
	}

	/**
	 * Turns both slash kinds into the platform separator and adds a leading separator, e.g.
	 * src\meta becomes /src/meta where the separator is /; a blank input gives an empty string.
	 */
	public static String getMetadataRootPath(String gitRootpath) {
		String result = "";

		// quoteReplacement is needed because a lone backslash in a replaceAll replacement makes it
		// throw, which would break on backslash-separator platforms.
		String separator = Matcher.quoteReplacement(File.separator);

		if (!StringUtils.isBlank(gitRootpath)) {
			gitRootpath = gitRootpath.replaceAll("\\\\", separator).replaceAll("/", separator);

			if (gitRootpath.startsWith(File.separator)) {
				result = gitRootpath;
			} else {
				result = File.separator + gitRootpath;
			}
		}

		return result;
	}

}
