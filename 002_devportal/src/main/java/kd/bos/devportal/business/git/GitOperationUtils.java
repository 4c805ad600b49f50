/*
 * Read-side helpers over the personal local repository, built on JGit, plus one write path back
 * into metadata. Each public reader opens the repository through GitRepositoryHelper for a single
 * call and closes it. IOExceptions are logged and become null, an empty string or an empty list.
 * Paths are normalised by toGitPath into the slash-separated form used inside Git. diff compares a
 * commit with its first parent, or with an empty tree for a root commit, and serves both the
 * changed-path list and the single-file diff. updateMetadata copies .dym files from the working
 * tree into the form metadata table.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 本地仓库的读取：提交id、提交日志、提交中变更的文件与内容，以及把仓库中的元数据还原至数据库。
 */
public class GitOperationUtils {
    private static final Log log = LogFactory.getLog(GitOperationUtils.class);
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";

    /** 当前HEAD的提交id，仓库不存在或没有提交时为null。 */
    public static String getCommitId(String personalGitRepository) {
        // Opening fails with an IOException when there is no .git folder, which also ends as null,
        // the same as a repository with no HEAD.
        try (Repository repository = GitRepositoryHelper.openRepository(personalGitRepository)) {
            ObjectId head = repository.resolve("HEAD");
            return head == null ? null : head.getName();
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }

    /** 文件在HEAD中的内容（上次提交的版本），没有时为空串。 */
    public static String getLastCommitFile(String personalGitRepository, String metadataRootPath, String fileName) {
        // Reads the committed tree, not the working file, so uncommitted edits are not seen.
        return getFileAt(personalGitRepository, toGitPath(metadataRootPath, fileName), "HEAD");
    }

    /** 文件在远程分支（如 remotes/origin/master）上的内容，没有时为空串。 */
    public static String getRemoteLastCommitFile(String personalGitRepository, String metaPath, String remoteBranch) {
        // metaPath is already a repository path; toGitPath only normalises separators and trims
        // slashes.
        return getFileAt(personalGitRepository, toGitPath(null, metaPath), remoteBranch);
    }

    public static List<GitCommit> showLog(String personalGitRepository, String gitRootPath) throws GitAPIException {
        return showLog(personalGitRepository, gitRootPath, (GitRevFilter) null);
    }

    /** 根路径下的提交日志，按过滤条件筛选。 */
    public static List<GitCommit> showLog(String personalGitRepository, String gitRootPath, GitRevFilter filter) throws GitAPIException {
        List<GitCommit> list = new ArrayList<>();
        try (Repository repository = GitRepositoryHelper.openRepository(personalGitRepository); Git git = new Git(repository)) {
            // A log without a start point needs HEAD, so a repository with no commits returns an
            // empty list instead.
            if (repository.resolve("HEAD") == null) {
                return list;
            }
            LogCommand logCommand = git.log();
            // Root only, with no file name; a blank root leaves the log unrestricted, otherwise
            // only commits touching files under the root are listed.
            String path = toGitPath(gitRootPath, null);
            if (StringUtils.isNotBlank(path)) {
                logCommand.addPath(path);
            }
            if (filter != null) {
                logCommand.setRevFilter(filter.getRevFilter());
            }
            for (RevCommit commit : logCommand.call()) {
                list.add(new GitCommit(commit));
            }
        } catch (IOException e) {
            log.error(e);
        }
        return list;
    }

    /** since（不含）到until之间、根路径下的提交，如本地尚未推送的提交：remotes/origin/master..HEAD。 */
    public static List<GitCommit> showLog(String personalGitRepository, String gitRootPath, String since, String until) throws GitAPIException {
        List<GitCommit> list = new ArrayList<>();
        try (Repository repository = GitRepositoryHelper.openRepository(personalGitRepository); Git git = new Git(repository)) {
            // until must resolve or the list stays empty; a since that does not resolve lists all
            // history reachable from until.
            ObjectId untilId = repository.resolve(until);
            if (untilId == null) {
                return list;
            }
            LogCommand logCommand = git.log();
            ObjectId sinceId = repository.resolve(since);
            if (sinceId != null) {
                // addRange excludes every commit reachable from since, matching the since..until
                // notation.
                logCommand.addRange(sinceId, untilId);
            } else {
                logCommand.add(untilId);
            }
            String path = toGitPath(gitRootPath, null);
            if (StringUtils.isNotBlank(path)) {
                logCommand.addPath(path);
            }
            for (RevCommit commit : logCommand.call()) {
                list.add(new GitCommit(commit));
            }
        } catch (IOException e) {
            log.error(e);
        }
        return list;
    }

    /** 一次提交中变更的文件（仓库内路径），限于根路径下。 */
    public static List<String> getChangedFilePaths(String personalGitRepository, String gitRootPath, String commitName) {
        List<String> paths = new ArrayList<>();
        // Normalised once and compared with a trailing slash, so a root of meta matches meta/a.dym
        // but not metadata/a.dym.
        String root = toGitPath(gitRootPath, null);
        try (Repository repository = GitRepositoryHelper.openRepository(personalGitRepository)) {
            // A null path means the diff covers every file in the commit.
            for (DiffEntry entry : diff(repository, commitName, null)) {
                // A deleted file has no new path, so its old path is used.
                String path = entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath();
                if (StringUtils.isBlank(root) || path.startsWith(root + "/")) {
                    paths.add(path);
                }
            }
        } catch (IOException e) {
            log.error(e);
        }
        return paths;
    }

    /** 一次提交中某个文件的变更，文件在此提交中没有变更时为null。 */
    public static GitDiffEntry getCommitDiffEntry(String personalGitRepository, String filePath, String commitName) {
        // Normalising lets a backslash or slash-prefixed path still match the Git tree entry.
        String path = toGitPath(null, filePath);
        try (Repository repository = GitRepositoryHelper.openRepository(personalGitRepository);
             RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(repository.resolve(commitName));
            // The path filter limits the diff to that one file, so the first entry is returned at
            // once; no entry falls through to null.
            for (DiffEntry entry : diff(repository, commitName, path)) {
                GitDiffEntry diffEntry = new GitDiffEntry();
                diffEntry.setChangeType(GitDiffEntry.ChangeType.valueOf(entry.getChangeType().name()));
                diffEntry.setNewCommitId(commit.getName());
                // A root commit has no parent, so the old commit id is null and the old content
                // reads as empty.
                diffEntry.setOldCommitId(commit.getParentCount() > 0 ? commit.getParent(0).getName() : null);
                // An added file has the zero id as its old id and a deleted file has it as its new
                // id; read turns the zero id into an empty string.
                diffEntry.setOldContent(read(repository, entry.getOldId().toObjectId()));
                diffEntry.setNewContent(read(repository, entry.getNewId().toObjectId()));
                return diffEntry;
            }
        } catch (IOException e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 把本地仓库中的元数据还原至数据库：页面（.dym）按编码写回其元数据；类型为页面时只还原该页面。
     */
    public static void updateMetadata(GitContext context, AbstractFormPlugin plugin) {
        // Only .dym files directly inside the root directory are considered; subdirectories are
        // not searched.
        File root = new File(context.getPersonalGitRepository() + rootPath(context.getGitRootPath()));
        // listFiles returns null for a missing or unreadable directory, which the next check turns
        // into a count of zero.
        File[] files = root.listFiles((dir, name) -> name.endsWith(".dym"));
        int count = 0;
        if (files != null) {
            for (File file : files) {
                // The number is the file name minus the .dym suffix, for example abc.dym gives
                // abc.
                String number = file.getName().substring(0, file.getName().length() - ".dym".length());
                DynamicObject meta = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id,number,data",
                        new QFilter[] { new QFilter("number", "=", number) });
                // Files without matching metadata are skipped; for a page operation every file
                // whose metadata id differs from the context id is skipped too.
                if (meta == null || ("page".equals(context.getType()) && !meta.getString("id").equals(context.getId()))) {
                    continue;
                }
                try {
                    // The whole file, read as UTF-8, replaces the data field; a read error skips
                    // only this file.
                    meta.set("data", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    log.error(e);
                    continue;
                }
                SaveServiceHelper.update(new DynamicObject[] { meta });
                count++;
            }
        }
        // count includes only records that were saved, not skipped or unreadable files.
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已将%s个元数据从本地仓库还原至数据库。",
                "GitOperationUtils_0", BOS_DEVPORTAL_BUSINESS), count));
    }

    /**
     * Turns the root into a local path suffix: a leading platform separator plus the normalised
     * root, or empty when no root is set. Example: meta/sub gives /meta/sub on Linux and \meta\sub
     * on Windows.
     */
    static String rootPath(String gitRootPath) {
        String path = toGitPath(gitRootPath, null);
        return StringUtils.isBlank(path) ? "" : File.separator + path.replace("/", File.separator);
    }

    /** 仓库内路径：以 / 分隔，无首尾分隔符。 */
    static String toGitPath(String rootPath, String fileName) {
        StringBuilder sb = new StringBuilder();
        // Blank parts are skipped, backslashes become slashes, and leading and trailing slashes
        // are trimmed from each part. Example: /meta/ and a\b.dym give meta/a/b.dym, and two nulls
        // give an empty string.
        for (String part : new String[] { rootPath, fileName }) {
            if (StringUtils.isBlank(part)) {
                continue;
            }
            String p = part.replace('\\', '/');
            while (p.startsWith("/")) {
                p = p.substring(1);
            }
            while (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            // A part made only of slashes becomes empty and is dropped, so no double slash is
            // produced.
            if (p.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(p);
        }
        return sb.toString();
    }

    private static String getFileAt(String personalGitRepository, String path, String revision) {
        try (Repository repository = GitRepositoryHelper.openRepository(personalGitRepository);
             RevWalk walk = new RevWalk(repository)) {
            // A revision that does not resolve yields an empty string.
            ObjectId id = repository.resolve(revision);
            if (id == null) {
                return "";
            }
            RevTree tree = walk.parseCommit(id).getTree();
            // forPath returns null when the path is not in that commit's tree, which is also
            // returned as an empty string.
            try (TreeWalk treeWalk = TreeWalk.forPath(repository, path, tree)) {
                return treeWalk == null ? "" : read(repository, treeWalk.getObjectId(0));
            }
        } catch (IOException e) {
            log.error(e);
            return "";
        }
    }

    /**
     * Uses the first parent's tree, or an empty tree for a root commit so every file shows as
     * added; a non-blank path limits the entries. GitAPIException is wrapped in IOException so
     * callers handle only IOException.
     */
    private static List<DiffEntry> diff(Repository repository, String commitName, String path) throws IOException {
        try (RevWalk walk = new RevWalk(repository); Git git = new Git(repository); ObjectReader reader = repository.newObjectReader()) {
            RevCommit commit = walk.parseCommit(repository.resolve(commitName));
            AbstractTreeIterator oldTree;
            if (commit.getParentCount() > 0) {
                CanonicalTreeParser parser = new CanonicalTreeParser();
                parser.reset(reader, walk.parseCommit(commit.getParent(0)).getTree());
                oldTree = parser;
            } else {
                oldTree = new EmptyTreeIterator();
            }
            CanonicalTreeParser newTree = new CanonicalTreeParser();
            newTree.reset(reader, commit.getTree());
            org.eclipse.jgit.api.DiffCommand diff = git.diff().setOldTree(oldTree).setNewTree(newTree);
            if (StringUtils.isNotBlank(path)) {
                diff.setPathFilter(PathFilter.create(path));
            }
            return diff.call();
        } catch (GitAPIException e) {
            throw new IOException(e);
        }
    }

    private static String read(Repository repository, ObjectId id) throws IOException {
        if (id == null || ObjectId.zeroId().equals(id)) {
            return "";
        }
        // Loads the whole blob into memory and decodes it as UTF-8.
        return new String(repository.open(id).getBytes(), StandardCharsets.UTF_8);
    }
}
