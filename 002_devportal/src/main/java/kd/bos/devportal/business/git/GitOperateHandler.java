/*
 * Runs a Git operation requested in the developer portal against the user's personal local
 * repository. handler fills in the app id for page operations, then stops if GitLoginHandler had
 * to show the login form. It then loads the Git setting for app, unit and user and copies URL,
 * repository, branch and root path into the context. operate clones the repository if missing and
 * dispatches on the operate key: most keys open a modal form that receives the serialized context,
 * while pull and delete work directly. The context is the state shared by these steps and handed
 * on to every opened form.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

/**
 * Git操作（新方式）：检查登录，读取Git设置，准备本地仓库，然后打开提交、推送、还原、日志页面，
 * 或执行拉取、删除。
 */
public class GitOperateHandler {
    private static final Log log = LogFactory.getLog(GitOperateHandler.class);
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    /**
     * Custom-param key under which the whole context is passed as JSON to every form built by
     * parameter, so that form can rebuild it.
     */
    private static final String GIT_CONTEXT = "gitContext";

    public void handler(GitContext context, AbstractFormPlugin plugin) {
        // Only a page operation with no app id gets one filled in; other types keep a blank app
        // id.
        if (StringUtils.isBlank(context.getBizAppId()) && "page".equals(context.getType())) {
            // 页面的操作只带页面id时，取页面所属的应用
            context.setBizAppId(MetadataDao.getAppIdByFormId(context.getId()));
        }
        // true means the login form is now open and its callback will restart the operation, so
        // nothing else may run here.
        if (GitLoginHandler.hasLogin(context, plugin)) {
            return;
        }
        DynamicObject setting = new GitSettingDao().getSetting(context.getBizAppId(), context.getBizUnitId(), context.getUserName());
        // A setting without a Git URL is handled like no setting: the user is told to configure
        // the app card, and nothing is cloned.
        if (setting == null || StringUtils.isBlank(setting.getString("giturl"))) {
            String appNumber = MetadataDao.getAppNumberByAppId(context.getBizAppId());
            plugin.getView().showMessage(String.format(ResManager.loadKDString("当前应用[%s]没有配git地址，请先到应用卡片上配置。",
                    "GitOperationUtil_7", BOS_DEVPORTAL_BUSINESS), appNumber));
            return;
        }
        context.setGitUrl(setting.getString("giturl"));
        context.setGitRepository(setting.getString("gitrepository"));
        context.setGitBranch(setting.getString("gitbranch"));
        context.setGitRootPath(setting.getString("gitrootpath"));
        // The personal working copy path is derived by GitOperationUtil from the repository
        // setting and the Git user name.
        context.setPersonalGitRepository(GitOperationUtil.getPersonalGitRepository(context.getGitRepository(), context.getUserName()));
        operate(context, plugin);
    }

    /** 上下文已有登录信息与Git设置时执行操作。 */
    public void operate(GitContext context, AbstractFormPlugin plugin) {
        try {
            // Runs before every operation; a connection or credential failure shows the message
            // and returns, so no form is opened without a local repository.
            GITCodeHostingServiceImpl.cloneIfAbsent(context.getGitUrl(), context.getPersonalGitRepository(),
                    context.getGitBranch(), context.getUserName(), context.getPassWord());
        } catch (GitAPIException | RuntimeException e) {
            log.error(e);
            plugin.getView().showMessage(String.format(ResManager.loadKDString("远程仓库连接异常: %s", "GITLoginPlugin_9",
                    "bos-devportal-plugin"), e.getMessage()));
            return;
        }
        String operateKey = context.getOperateKey();
        // A null operate key becomes an empty string so the switch cannot throw; unknown keys fall
        // to default and do nothing.
        switch (operateKey == null ? "" : operateKey) {
            case "commit":
                show(plugin, "bos_devp_gitcommit_new", context, "gitCommitNewCallBack");
                break;
            case "push":
                FormShowParameter push = parameter("bos_devp_gitpush_new", context, plugin, "gitPushNewCallBack");
                // Only the push form gets user name and password as separate params, besides the
                // serialized context.
                push.setCustomParam("username", context.getUserName());
                push.setCustomParam("password", context.getPassWord());
                plugin.getView().showForm(push);
                break;
            case "pull":
                // Pull started from this dispatcher always ends in the update-options form after a
                // clean merge.
                pull(context, plugin, true);
                break;
            case "revert":
            // revert and restore open the same restore form.
            case "restore":
                show(plugin, "bos_devp_gitrestore", context, "gitRestoreCallBack");
                break;
            case "log":
                // The log form gets no close callback, so closing it triggers nothing in the
                // plugin.
                show(plugin, "bos_devp_gitlog", context, null);
                break;
            case "delete":
                delete(context, plugin);
                break;
            default:
                break;
        }
    }

    /**
     * 拉取远程分支并合并：有冲突时打开冲突页面；否则 showUpdate 为true时打开拉取选项页面
     * （还原元数据至数据库、导出到本地），为false时只提示结果。
     */
    public void pull(GitContext context, AbstractFormPlugin plugin, boolean showUpdate) {
        String personalGitRepository = context.getPersonalGitRepository();
        try (Git git = Git.open(new File(personalGitRepository))) {
            // HEAD is saved before pulling so detail can list only the commits the pull brought
            // in; it is null when the repository had no commits yet.
            ObjectId before = git.getRepository().resolve("HEAD");
            PullResult result = GITCodeHostingServiceImpl.pull(personalGitRepository, context.getGitBranch(),
                    context.getGitRootPath(), context.getUserName(), context.getPassWord());
            MergeResult merge = result.getMergeResult();
            // Conflicts are checked first because a conflicting merge is also unsuccessful and
            // would otherwise only show an error.
            if (merge != null && merge.getMergeStatus() == MergeResult.MergeStatus.CONFLICTING) {
                // The TreeSet sorts the conflicting paths before they are sent to the conflict
                // form as a JSON array.
                Set<String> fileList = new TreeSet<>(merge.getConflicts().keySet());
                FormShowParameter parameter = parameter("bos_devp_gitpullconflict", context, plugin, "gitPullConflictCallBack");
                parameter.setCustomParam("fileList", SerializationUtils.toJsonString(fileList));
                plugin.getView().showForm(parameter);
                return;
            }
            if (!result.isSuccessful()) {
                // With no merge result, the text of the whole PullResult is shown; otherwise the
                // merge status name is shown.
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("拉取失败：%s", "GitOperateHandler_0",
                        BOS_DEVPORTAL_BUSINESS), merge == null ? String.valueOf(result) : merge.getMergeStatus().toString()));
                return;
            }
            // Computed before the branch on showUpdate, but only the update form uses it.
            String detail = detail(git, before);
            if (showUpdate) {
                FormShowParameter parameter = parameter("bos_devp_gitpull", context, plugin, "gitPullUpdateMetaCallBack");
                parameter.setCustomParam("detail", detail);
                plugin.getView().showForm(parameter);
            } else {
                plugin.getView().showSuccessNotification(ResManager.loadKDString("拉取成功。", "GitOperateHandler_1", BOS_DEVPORTAL_BUSINESS));
            }
        } catch (IOException | GitAPIException e) {
            log.error(e);
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("拉取失败：%s", "GitOperateHandler_0",
                    BOS_DEVPORTAL_BUSINESS), e.getMessage()));
        }
    }

    /** 拉取到的提交：每行一条（短id 提交人 说明）。 */
    private String detail(Git git, ObjectId before) throws IOException, GitAPIException {
        // The HEAD after the pull is compared with the saved one; equal or null means nothing
        // arrived. Otherwise the log covers before..after, or all history from after when there
        // was no earlier HEAD. Example: a pull that brings two commits gives two lines.
        ObjectId after = git.getRepository().resolve("HEAD");
        if (after == null || after.equals(before)) {
            return ResManager.loadKDString("已是最新。", "GitOperateHandler_2", BOS_DEVPORTAL_BUSINESS);
        }
        StringBuilder sb = new StringBuilder();
        Iterable<RevCommit> commits = before == null ? git.log().add(after).call() : git.log().addRange(before, after).call();
        for (RevCommit commit : commits) {
            // getName is the 40-character hex id, so taking characters 0 to 8 gives the short id
            // and never overruns.
            sb.append(commit.getName(), 0, 8).append(' ').append(commit.getAuthorIdent().getName()).append(' ')
                    .append(commit.getShortMessage()).append('\n');
        }
        return sb.toString();
    }

    /** 删除资源时删除其在本地仓库中的文件并提交。 */
    private void delete(GitContext context, AbstractFormPlugin plugin) {
        // Deploy files come from script metadata for the script type and from form metadata for
        // any other type, both keyed by the delete id.
        List<DeployFile> files = "script".equals(context.getType())
                ? MetadataDao.getScriptDeployFile(new String[] { context.getDeleteId() })
                : MetadataDao.getFormDeployFile(context.getDeleteId());
        List<String> names = new ArrayList<>();
        // rootPath adds a leading separator plus the root, or nothing when no root is set, in
        // which case dir is the repository directory itself.
        String dir = context.getPersonalGitRepository() + GitOperationUtils.rootPath(context.getGitRootPath());
        for (DeployFile file : files) {
            File f = new File(dir, file.getFileName());
            // Only files that existed and were really deleted go into the commit; when none were,
            // the result is nochange and no commit is made.
            if (f.exists() && f.delete()) {
                names.add(file.getFileName());
            }
        }
        // commit matches the listed names against changed paths by file name, so the deletions
        // found by status are staged and committed.
        String result = names.isEmpty() ? "nochange" : GITCodeHostingServiceImpl.commit(context.getPersonalGitRepository(),
                "delete " + String.join(",", names), names, context.getUserName());
        // Both success and nochange count as a successful delete; any other string is an error
        // message from commit. The caller reads the outcome from the context, not from a return
        // value.
        context.setDeleteResult("success".equals(result) || "nochange".equals(result));
    }

    private void show(AbstractFormPlugin plugin, String formId, GitContext context, String callBack) {
        plugin.getView().showForm(parameter(formId, context, plugin, callBack));
    }

    /**
     * Builds the modal parameter shared by every opened form: the serialized context plus its key
     * fields as separate params. A null callBack leaves the form without a close callback.
     */
    private FormShowParameter parameter(String formId, GitContext context, AbstractFormPlugin plugin, String callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(GIT_CONTEXT, SerializationUtils.toJsonString(context));
        parameter.setCustomParam("giturl", context.getGitUrl());
        parameter.setCustomParam("gitbranch", context.getGitBranch());
        parameter.setCustomParam("gitrootpath", context.getGitRootPath());
        parameter.setCustomParam("personalgitrepository", context.getPersonalGitRepository());
        parameter.setCustomParam("gitoperateid", context.getId());
        parameter.setCustomParam("gitoperatetype", context.getType());
        if (callBack != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBack));
        }
        return parameter;
    }
}
