/*
 * Static helpers that a form plugin calls around Git actions on pages, scripts, apps and business
 * clouds. gitConfirmOperate stores the operation under "gitinfo" in the page cache and shows a
 * Yes/No prompt. After that, beforeGitOperate resolves the owning app and takes one of two routes.
 * When GitSettingDao reports the new mode, it hands a GitContext to GitOperateHandler.handler.
 * Otherwise it gathers credentials from the page cache or session, opening the login form when
 * none exist, loads the app's Git setting, and calls gitOperate, which passes everything to
 * GitOperateHandler.operate. Pushing runs beforePush, which fetches and compares with the remote
 * branch, and then push.
 */
package kd.bos.devportal.business.hosting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.business.git.GitSettingDao;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

/**
 * Git操作：登录信息、Git设置、本地仓库路径，以及提交、推送、拉取等操作的入口。
 */
public class GitOperationUtil {
    private static final Log log = LogFactory.getLog(GitOperationUtil.class);
    /**
     * Resource project name passed with every ResManager.loadKDString call in this class.
     */
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    private static final String USERNAME = "username";
    /**
     * Key of the password, both in the page cache and in the login JSON kept in the session.
     */
    private static final String PSD = "password";
    private static final String PUSH = "push";
    /**
     * push treats only this exact result string as success; any other string is shown as the
     * failure reason.
     */
    private static final String SUCCESS = "success";

    /** 忽略的文件：备份、临时文件与系统文件 */
    private static final String[] IGNORE_SUFFIXES = { ".bak", ".tmp", ".orig", ".swp", ".DS_Store" };

    /**
     * A blank name counts as ignored. The suffix match is case-sensitive, so "form.bak" returns
     * true, "form.BAK" and "form.xml" return false, and a bare ".DS_Store" matches its own suffix.
     */
    public static boolean isIgnoreFile(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return true;
        }
        for (String suffix : IGNORE_SUFFIXES) {
            if (fileName.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /** 当前会话的键前缀。 */
    public static String getSessionByRequestContext() {
        // Global session id plus an underscore, so callers can append their own suffix to it.
        return RequestContext.get().getGlobalSessionId() + "_";
    }

    public static String getSessionKey(String gitUrl, String sessionId) {
        // Example: gitUrl "u" and sessionId "s" give "git_u_s". getCachedLoginInfo(gitUrl,
        // sessionId) reads this key, so whatever stores the login must build it the same way.
        return "git_" + gitUrl + "_" + sessionId;
    }

    public static String getSessionKeyByApp(String bizAppId, String bizUnitId, String sessionId) {
        // A null unit becomes an empty segment, so ("a", null, "s") gives "git_a__s" with two
        // underscores. beforeGitOperate always looks up with a null unit.
        return "git_" + bizAppId + "_" + (bizUnitId == null ? "" : bizUnitId) + "_" + sessionId;
    }

    /** 按Git地址取会话中保存的登录信息（username、password），没有时为null。 */
    public static JSONObject getCachedLoginInfo(String gitUrl, String sessionId) {
        // A missing or blank attribute yields null without parsing; otherwise the stored text is
        // parsed as a JSON object.
        String attribute = SessionDAOFactory.getSessionDAO(sessionId).getAttribute(getSessionKey(gitUrl, sessionId));
        return StringUtils.isBlank(attribute) ? null : JSONObject.parseObject(attribute);
    }

    /** 按应用取会话中保存的登录信息，没有时为null。 */
    public static JSONObject getCachedLoginInfo(String sessionId, String bizAppId, String bizUnitId) {
        // A blank session id returns null before any session store is opened.
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
        String attribute = sessionDao.getAttribute(getSessionKeyByApp(bizAppId, bizUnitId, sessionId));
        return StringUtils.isBlank(attribute) ? null : JSONObject.parseObject(attribute);
    }

    public static DynamicObject getGitSetting(String bizAppId, String bizUnitId, String userName) {
        // The setting is looked up by app, unit and Git user name, using a new DAO on each call.
        return new GitSettingDao().getSetting(bizAppId, bizUnitId, userName);
    }

    /** 用户的本地仓库：仓库地址/手机号/账套/Git用户名。 */
    public static String getPersonalGitRepository(String gitRepository, String userName) {
        // Only the phone field of the current user is loaded.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user", "phone");
        String phone = user == null ? null : user.getString("phone");
        // When the phone is blank, the user id stands in for it. Example: repository "/r", blank
        // phone, user id 7, account "acc" and Git user "bob" give "/r/7/acc/bob" with '/'
        // separators, which keeps clones per user, account and Git login apart.
        return gitRepository + File.separator + (StringUtils.isBlank(phone) ? RequestContext.get().getUserId() : phone)
                + File.separator + RequestContext.get().getAccountId() + File.separator + userName;
    }

    /** 远程仓库的分支名。 */
    public static List<String> getBranchs(String gitUrl, String userName, String passWord) throws GitAPIException {
        List<String> branchs = new ArrayList<>();
        // Lists only heads on the remote, so tags never appear. Each name such as
        // "refs/heads/main" is cut to "main". Remote or authentication failures surface as
        // GitAPIException to the caller.
        for (Ref ref : Git.lsRemoteRepository().setRemote(gitUrl).setHeads(true)
                .setCredentialsProvider(GITCodeHostingServiceImpl.credentials(userName, passWord)).call()) {
            branchs.add(ref.getName().substring("refs/heads/".length()));
        }
        return branchs;
    }

    /** 把内容写入目录下的文件。 */
    public static void saveFile(String fileName, String content, String directory) {
        File file = new File(directory, fileName);
        // Creates any missing folders so that a name with subpaths such as "a/b.txt" can be
        // written.
        file.getParentFile().mkdirs();
        try {
            // A null content writes an empty file, and an existing file is overwritten. A write
            // error is only logged, so the caller cannot tell whether the save worked.
            Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error(e);
        }
    }

    public static String getPageFile(String path) {
        // Same as getScriptFile: UTF-8 text, or null when reading fails.
        return readFile(path);
    }

    public static String getScriptFile(String path) {
        return readFile(path);
    }

    /**
     * Reads the whole file at once. An I/O error is logged and turned into null, so callers must
     * check for null.
     */
    private static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }

    /** 把仓库中的文件内容写回元数据：页面、脚本按id，其余按文件中的编码。 */
    public static void updateFileToLocal(String type, String id, String content) {
        // Type "script" writes to the plugin script entity; any other type, page or not, writes to
        // form metadata.
        String entity = "script".equals(type) ? "ide_pluginscript" : "bos_formmeta";
        // A null id or a record that does not exist makes this a no-op.
        DynamicObject meta = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        if (meta == null) {
            return;
        }
        // Replaces the whole data field and saves only this one object.
        meta.set("data", content);
        SaveServiceHelper.update(new DynamicObject[] { meta });
    }

    /** 单据转换规则的元数据文件（编码.cr）。 */
    public static List<DeployFile> getBotpDeployFiles(String type, JSONArray ruleIds) {
        // Each id is loaded from the entity named by type. Missing rules are skipped, so the list
        // can be shorter than ruleIds. A rule numbered "R01" becomes "R01.cr" holding its data
        // field.
        List<DeployFile> files = new ArrayList<>();
        for (Object ruleId : ruleIds) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, type);
            if (rule != null) {
                files.add(new DeployFile(rule.getString("number") + ".cr", rule.getString("data")));
            }
        }
        return files;
    }

    /** 操作前确认；确认后由插件在 gitOperateCallBack 中取 gitinfo 继续操作。 */
    public static void gitConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
        // The four keys stored here are what the "gitOperateCallBack" handler reads back, so their
        // names must stay in sync with it.
        JSONObject gitInfo = new JSONObject();
        gitInfo.put("gitoperateid", id);
        gitInfo.put("gitoperatetype", type);
        gitInfo.put("gitoperatekey", operateKey);
        gitInfo.put("gitoperatesessionid", sessionId);
        plugin.getPageCache().put("gitinfo", gitInfo.toJSONString());
        String resourceMsg;
        // Type matching ignores case, and any type not listed, such as "app", gets the app label.
        if ("script".equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("脚本", "GitOperationUtil_0", BOS_DEVPORTAL_BUSINESS);
        } else if ("page".equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("页面", "GitOperationUtil_1", BOS_DEVPORTAL_BUSINESS);
        } else if ("cloud".equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("业务云", "GitOperationUtil_42", BOS_DEVPORTAL_BUSINESS);
        } else {
            resourceMsg = ResManager.loadKDString("应用", "GitOperationUtil_38", BOS_DEVPORTAL_BUSINESS);
        }
        String showMsg;
        // operateKey is matched case-sensitively. Any key other than commit, push or revert, such
        // as a pull, gets the pull prompt, which leaves out the resource label.
        if ("commit".equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要将%s提交到本地仓库吗?", "GitOperationUtil_43", BOS_DEVPORTAL_BUSINESS), resourceMsg);
        } else if (PUSH.equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要将本地仓库里的%s推送到远程仓吗?", "GitOperationUtil_44", BOS_DEVPORTAL_BUSINESS), resourceMsg);
        } else if ("revert".equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要将%s还原至本地仓库版本吗?", "GitOperationUtil_45", BOS_DEVPORTAL_BUSINESS), resourceMsg);
        } else {
            showMsg = ResManager.loadKDString("确定拉取远程仓库并更新本地仓库吗?", "GitOperationUtil_6", BOS_DEVPORTAL_BUSINESS);
        }
        // The dialog only asks the question; the work runs later in the plugin's confirm callback.
        plugin.getView().showConfirm(showMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("gitOperateCallBack"));
    }

    /**
     * 操作前检查：新操作方式交给 GitOperateHandler；否则取登录信息（没有时打开登录页）与Git设置后执行操作。
     */
    public static void beforeGitOperate(String operateKey, String id, String type, String sessionId, AbstractFormPlugin plugin) {
        // Pages and scripts resolve to the app that owns them; for any other type the id is
        // already the app id.
        String bizAppId = getBizAppId(type, id);
        GitSettingDao settingDao = new GitSettingDao();
        // In the new mode, credential and setting checks are skipped here, and the handler
        // receives the session id rather than a user name and password.
        if (settingDao.isNewGitOperate()) {
            GitContext context = new GitContext();
            context.setBizAppId(bizAppId);
            context.setOperateKey(operateKey);
            context.setId(id);
            context.setType(type);
            context.setSessionId(sessionId);
            new GitOperateHandler().handler(context, plugin);
            return;
        }
        // Credentials in the page cache win. The session is read only when either the user name or
        // the password is blank there.
        String userName = plugin.getPageCache().get(USERNAME);
        String passWord = plugin.getPageCache().get(PSD);
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
            // A null unit matches the "git_app__session" key built by getSessionKeyByApp.
            JSONObject cachedLoginInfo = getCachedLoginInfo(sessionId, bizAppId, null);
            if (cachedLoginInfo == null || StringUtils.isBlank(cachedLoginInfo.getString(USERNAME))
                    || StringUtils.isBlank(cachedLoginInfo.getString(PSD))) {
                // The login form carries the operation in its parameters so that
                // "gitlogincallback" can resume it.
                showGitLoginPage(operateKey, id, type, plugin, bizAppId);
                return;
            }
            userName = cachedLoginInfo.getString(USERNAME);
            passWord = cachedLoginInfo.getString(PSD);
        }
        // The setting is read for the resolved Git user; a missing setting or a blank giturl stops
        // with a message before any Git call.
        DynamicObject gitSetting = getGitSetting(bizAppId, null, userName);
        if (gitSetting == null || StringUtils.isBlank(gitSetting.getString("giturl"))) {
            plugin.getView().showMessage(ResManager.loadKDString("当前应用git地址为空，请先到应用卡片上配置。", "GitOperationUtil_8", BOS_DEVPORTAL_BUSINESS));
            return;
        }
        String gitRepository = gitSetting.getString("gitrepository");
        // The personal clone path is derived from the setting's gitrepository and the login name.
        gitOperate(bizAppId, gitSetting.getString("giturl"), gitRepository, gitSetting.getString("gitbranch"),
                gitSetting.getString("gitrootpath"), getPersonalGitRepository(gitRepository, userName), userName, passWord,
                operateKey, id, type, plugin);
    }

    private static void showGitLoginPage(String operateKey, String id, String type, AbstractFormPlugin plugin, String bizAppId) {
        FormShowParameter parameter = new FormShowParameter();
        // Opens modally, so the page waits for the login form to close.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitlogin");
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitlogincallback"));
        parameter.setCustomParam("gitoperatekey", operateKey);
        parameter.setCustomParam("gitoperateid", id);
        parameter.setCustomParam("gitoperatetype", type);
        // Each opening gets a new random value under "gitmsg".
        parameter.setCustomParam("gitmsg", UUID.randomUUID().toString());
        parameter.setCustomParam("bizappid", bizAppId);
        plugin.getView().showForm(parameter);
    }

    private static String getBizAppId(String type, String id) {
        // For pages and scripts, a missing record gives a null app id.
        if ("page".equalsIgnoreCase(type)) {
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta");
            return meta == null ? null : meta.getString("bizappid");
        } else if ("script".equalsIgnoreCase(type)) {
            DynamicObject script = BusinessDataServiceHelper.loadSingle(id, "ide_pluginscript");
            return script == null ? null : script.getString("bizappid");
        }
        // For any other type, including app and cloud, the id is returned unchanged.
        return id;
    }

    /** 以登录信息与Git设置执行操作（提交、推送、拉取、还原、日志）。 */
    public static void gitOperate(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
                                  String personalGitRepository, String userName, String passWord, String operateKey, String id,
                                  String type, AbstractFormPlugin plugin) {
        // Unlike the new-mode context, this one carries the resolved URL, branch, paths and
        // credentials, but no session id.
        GitContext context = new GitContext();
        context.setBizAppId(bizAppId);
        context.setGitUrl(gitUrl);
        context.setGitRepository(gitRepository);
        context.setGitBranch(gitBranch);
        context.setGitRootPath(gitRootpath);
        context.setPersonalGitRepository(personalGitRepository);
        context.setUserName(userName);
        context.setPassWord(passWord);
        context.setOperateKey(operateKey);
        context.setId(id);
        context.setType(type);
        // Calls operate rather than handler, so the handler gets a fully filled context.
        new GitOperateHandler().operate(context, plugin);
    }

    /** 应用提交：登录后打开选择文件页面。 */
    public static void commitByApp(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
                                   String sessionId, AbstractFormPlugin plugin, String userName, String passWord) {
        // Uses the fixed key "commit" and type "app", and the app id also serves as the resource
        // id.
        gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, getPersonalGitRepository(gitRepository, userName),
                userName, passWord, "commit", bizAppId, "app", plugin);
    }

    /**
     * 推送前检查：远程分支有本地没有的提交时提示先拉取。
     * @return 可以推送时为true
     */
    public static Boolean beforePush(JSONArray fileArray, String gitUrl, String personalGitRepository, String gitBranch,
                                     String gitRootpath, String id, String type, AbstractFormPlugin plugin, String userName, String passWord) {
        // Opens an existing clone; try-with-resources closes it on every path.
        try (Git git = Git.open(new File(personalGitRepository))) {
            // The fetch refreshes the remote-tracking ref first; without it the comparison below
            // would use stale data.
            git.fetch().setRemote("origin").setCredentialsProvider(GITCodeHostingServiceImpl.credentials(userName, passWord)).call();
            Repository repository = git.getRepository();
            ObjectId remote = repository.resolve("refs/remotes/origin/" + gitBranch);
            ObjectId head = repository.resolve("HEAD");
            // If the remote branch or HEAD cannot be resolved, for example when the branch is not
            // on the remote yet, the push is allowed.
            if (remote != null && head != null) {
                try (RevWalk walk = new RevWalk(repository)) {
                    // Passes only when the remote tip is an ancestor of HEAD. Example: if the
                    // remote has commit C that the local history lacks, isMergedInto returns false
                    // and the user is told to pull first.
                    if (!walk.isMergedInto(walk.parseCommit(remote), walk.parseCommit(head))) {
                        plugin.getView().showTipNotification(ResManager.loadKDString("远程仓库有更新，请先拉取。", "GitOperationUtil_46", BOS_DEVPORTAL_BUSINESS));
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException | GitAPIException e) {
            log.error(e);
            plugin.getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    /** 推送本地提交到远程并提示结果。 */
    public static void push(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
                            String personalGitRepository, String projectURL, String userName, String passWord, String type,
                            AbstractFormPlugin plugin, JSONArray fileArray) {
        // The file entries are turned into strings with String.valueOf, so duplicates collapse. A
        // null array gives an empty set.
        Set<String> files = new HashSet<>();
        if (fileArray != null) {
            for (Object f : fileArray) {
                files.add(String.valueOf(f));
            }
        }
        try {
            // Any returned string other than "success" is shown as the failure reason.
            String result = GITCodeHostingServiceImpl.push(bizAppId, personalGitRepository, gitBranch, gitRootpath, userName, passWord, files);
            if (SUCCESS.equals(result)) {
                plugin.getView().showSuccessNotification(ResManager.loadKDString("推送成功。", "GitOperationUtil_47", BOS_DEVPORTAL_BUSINESS));
            } else {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("推送失败：%s", "GitOperationUtil_48", BOS_DEVPORTAL_BUSINESS), result));
            }
        } catch (IOException | GitAPIException e) {
            log.error(e);
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("推送失败：%s", "GitOperationUtil_48", BOS_DEVPORTAL_BUSINESS), e.getMessage()));
        }
    }

    /** 删除页面等资源时，同时删除本地仓库中的文件并提交。 */
    public static void delete(String operateKey, String id, String type, AbstractFormPlugin plugin, String sessionId) {
        // deleteId is set to the same id as id, and the context goes to handler with the session
        // id rather than credentials.
        GitContext context = new GitContext();
        context.setBizAppId(getBizAppId(type, id));
        context.setOperateKey(operateKey);
        context.setId(id);
        context.setDeleteId(id);
        context.setType(type);
        context.setSessionId(sessionId);
        new GitOperateHandler().handler(context, plugin);
    }
}
