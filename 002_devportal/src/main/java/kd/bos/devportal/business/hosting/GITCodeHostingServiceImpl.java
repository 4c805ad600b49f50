/*
 * Runs the portal's Git commands through JGit; calls to the remote pass user name and password
 * credentials. cloneIfAbsent prepares the personal repository on first use. commit stages and
 * commits only those changed files whose names are in a given list. pull and push talk to the
 * remote named origin. Each method opens the repository per call and closes it with
 * try-with-resources. commit reports outcomes as strings (success, nochange or an error message),
 * while pull and push let exceptions pass through.
 */
package kd.bos.devportal.business.hosting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Git代码托管：远程账号校验、本地仓库的克隆、提交、拉取、推送与文件读取。
 */
public class GITCodeHostingServiceImpl {
    private static final Log log = LogFactory.getLog(GITCodeHostingServiceImpl.class);
    private static final String SUCCESS = "success";
    private static final String NOCHANGE = "nochange";

    /**
     * A null user name or password becomes an empty string, so the provider never receives null.
     */
    static UsernamePasswordCredentialsProvider credentials(String userName, String passWord) {
        return new UsernamePasswordCredentialsProvider(userName == null ? "" : userName, passWord == null ? "" : passWord);
    }

    /** 以账号连接远程仓库，连接不上或无权限时抛出异常。 */
    public static void checkRemoteAccount(String gitUrl, String userName, String passWord) throws GitAPIException {
        // Lists only branch heads and discards the result; only a thrown exception matters.
        Git.lsRemoteRepository().setRemote(gitUrl).setHeads(true)
                .setCredentialsProvider(credentials(userName, passWord)).call();
    }

    /**
     * 校验账号并准备本地仓库：本地仓库不存在时从远程克隆。
     * @return 账号可用且本地仓库就绪时为true
     */
    public static boolean checkAccount(String gitUrl, String personalGitRepository, String gitBranch, String gitRootpath,
                                       String userName, String passWord) throws GitAPIException {
        checkRemoteAccount(gitUrl, userName, passWord);
        cloneIfAbsent(gitUrl, personalGitRepository, gitBranch, userName, passWord);
        // Success means a .git folder exists after cloning or initialising.
        return new File(personalGitRepository, ".git").exists();
    }

    /** 本地仓库不存在时从远程克隆（远程为空仓库时初始化并设置origin）。 */
    public static void cloneIfAbsent(String gitUrl, String personalGitRepository, String gitBranch, String userName,
                                     String passWord) throws GitAPIException {
        File dir = new File(personalGitRepository);
        // An existing .git folder counts as ready; the URL and branch are not checked against it
        // and nothing is fetched.
        if (new File(dir, ".git").exists()) {
            return;
        }
        // The directory is created first, since both init and clone write into it.
        dir.mkdirs();
        Collection<org.eclipse.jgit.lib.Ref> heads = Git.lsRemoteRepository().setRemote(gitUrl).setHeads(true)
                .setCredentialsProvider(credentials(userName, passWord)).call();
        // No heads means the remote has no branches to check out, so a repository is initialised
        // on gitBranch. Then origin, its fetch refspec and branch tracking are written into the
        // config by hand, as a clone would have set them.
        if (heads.isEmpty()) {
            try (Git git = Git.init().setDirectory(dir).setInitialBranch(gitBranch).call()) {
                git.getRepository().getConfig().setString("remote", "origin", "url", gitUrl);
                git.getRepository().getConfig().setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*");
                git.getRepository().getConfig().setString("branch", gitBranch, "remote", "origin");
                git.getRepository().getConfig().setString("branch", gitBranch, "merge", "refs/heads/" + gitBranch);
                // save writes the config to disk; without it the origin settings would be lost
                // when the repository closes.
                git.getRepository().getConfig().save();
            } catch (IOException e) {
                throw new org.eclipse.jgit.api.errors.JGitInternalException(e.getMessage(), e);
            }
            return;
        }
        // Otherwise clone checks out gitBranch from the remote.
        try (Git git = Git.cloneRepository().setURI(gitUrl).setDirectory(dir).setBranch(gitBranch)
                .setCredentialsProvider(credentials(userName, passWord)).call()) {
            log.info("cloned " + gitUrl + " to " + personalGitRepository);
        }
    }

    /**
     * 把工作区中名为fileNames的已变更文件（新增、修改、删除）提交到本地仓库。
     * @return success；无变化时 nochange；失败时为错误信息
     */
    public static String commit(String personalGitRepository, String annotation, List<String> fileNames, String userName) {
        try (Git git = Git.open(new File(personalGitRepository))) {
            Status status = git.status().call();
            // Collects every path that status reports as new or changed, in a set that keeps
            // order; missing gathers files deleted from disk or staged for removal.
            Set<String> changed = new LinkedHashSet<>();
            changed.addAll(status.getUntracked());
            changed.addAll(status.getModified());
            changed.addAll(status.getAdded());
            changed.addAll(status.getChanged());
            Set<String> missing = new LinkedHashSet<>(status.getMissing());
            missing.addAll(status.getRemoved());
            AddCommand add = git.add();
            RmCommand rm = git.rm();
            boolean hasAdd = false;
            boolean hasRm = false;
            for (String path : changed) {
                // Matching is by file name only, the part after the last slash, so meta/sub/a.dym
                // matches when fileNames contains a.dym.
                if (fileNames.contains(path.substring(path.lastIndexOf('/') + 1))) {
                    add.addFilepattern(path);
                    hasAdd = true;
                }
            }
            for (String path : missing) {
                if (fileNames.contains(path.substring(path.lastIndexOf('/') + 1))) {
                    rm.addFilepattern(path);
                    hasRm = true;
                }
            }
            // When nothing matched, no commit is made and nochange is returned.
            if (!hasAdd && !hasRm) {
                return NOCHANGE;
            }
            if (hasAdd) {
                add.call();
            }
            if (hasRm) {
                rm.call();
            }
            // Author and committer are both the portal user, with an email built from the user
            // name.
            git.commit().setMessage(annotation).setAuthor(userName, userName + "@devportal.example")
                    .setCommitter(userName, userName + "@devportal.example").call();
            return SUCCESS;
        } catch (IOException | GitAPIException e) {
            log.error(e);
            // The exception message becomes the result, so callers must compare it with success
            // and nochange.
            return e.getMessage();
        }
    }

    /** 拉取远程分支并合并到本地仓库。 */
    public static PullResult pull(String personalGitRepository, String gitBranch, String gitRootpath, String userName,
                                  String passWord) throws IOException, GitAPIException {
        try (Git git = Git.open(new File(personalGitRepository))) {
            // Fetches gitBranch from origin and merges it into the checked-out branch; the
            // returned result carries the merge status the caller checks.
            return git.pull().setRemote("origin").setRemoteBranchName(gitBranch)
                    .setCredentialsProvider(credentials(userName, passWord)).call();
        }
    }

    /**
     * 把本地分支推送到远程。
     * @return success，或失败状态/信息
     */
    public static String push(String bizAppId, String personalGitRepository, String gitBranch, String gitRootpath,
                              String userName, String passWord, Set<String> pushFiles) throws IOException, GitAPIException {
        try (Git git = Git.open(new File(personalGitRepository))) {
            // A blank branch pushes the checked-out branch.
            String branch = StringUtils.isBlank(gitBranch) ? git.getRepository().getBranch() : gitBranch;
            Iterable<PushResult> results = git.push().setRemote("origin").add(branch)
                    .setCredentialsProvider(credentials(userName, passWord)).call();
            for (PushResult result : results) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    // OK and UP_TO_DATE both count as success; the first other ref update returns
                    // its message, or its status name when it has no message.
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        return update.getMessage() == null ? update.getStatus().name() : update.getMessage();
                    }
                }
            }
            return SUCCESS;
        }
    }

    /** 读取目录下的文件内容。 */
    public static String readFromRepository(String metadataPath, String fileName) throws IOException {
        // Reads the whole file as UTF-8; a missing file throws an IOException.
        return new String(Files.readAllBytes(new File(metadataPath, fileName).toPath()), StandardCharsets.UTF_8);
    }
}
