/*
 * Runs SVN actions for the devportal through SVNKit. The static block registers protocol factories
 * before any repository or client is created. Each public method opens its own client manager or
 * repository session with the given credentials and releases it in finally, so no connection is
 * shared between calls. checkSvnPath, checkoutAppMetadata, commitAppMetadata and deleteSVN report
 * outcomes through result(), and SVN errors become a "failed" map. getLockUser and readFile return
 * null both when the item is missing and on error.
 */
package kd.bos.devportal.business.hosting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

/**
 * SVN代码托管：路径检查、检出、提交、删除、锁定信息与文件读取。结果以Map返回：
 * message 为 success 或 failed，result 为结果明细或错误信息。
 */
public class SVNCodeHostingServiceImpl {
    private static final Log log = LogFactory.getLog(SVNCodeHostingServiceImpl.class);
    private static final String MESSAGE = "message";
    private static final String RESULT = "result";
    private static final String SUCCESS = "success";
    private static final String FAILED = "failed";

    static {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
    }

    private static SVNClientManager client(String userName, String passWord) {
        // A null password becomes an empty char array rather than failing.
        return SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
                SVNWCUtil.createDefaultAuthenticationManager(userName, passWord == null ? new char[0] : passWord.toCharArray()));
    }

    private static SVNRepository repository(String url, String userName, String passWord) throws SVNException {
        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
        repository.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager(userName,
                passWord == null ? new char[0] : passWord.toCharArray()));
        return repository;
    }

    /**
     * Builds the map shape shared by the Map-returning methods.
     */
    private static Map<String, Object> result(String message, Object result) {
        Map<String, Object> map = new HashMap<>(2);
        map.put(MESSAGE, message);
        map.put(RESULT, result);
        return map;
    }

    /** 路径在SVN上是否存在。 */
    public Map<String, Object> checkSvnPath(String svnPath, String userName, String passWord) {
        SVNRepository repository = null;
        try {
            repository = repository(svnPath, userName, passWord);
            // The empty path means the URL itself, and -1 means the latest revision. A kind of
            // NONE gives "failed"; a file or directory gives "success". Either way the kind's text
            // is the result.
            SVNNodeKind kind = repository.checkPath("", -1);
            return result(kind == SVNNodeKind.NONE ? FAILED : SUCCESS, kind.toString());
        } catch (SVNException e) {
            log.error(e);
            return result(FAILED, e.getMessage());
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    /** 把SVN目录检出到本地目录（保留本地已有文件），并把未纳入版本的文件加入。 */
    public Map<String, Object> checkoutAppMetadata(File localDir, String svnPath, File[] files, String userName, String passWord) {
        SVNClientManager manager = client(userName, passWord);
        try {
            // Checks out the latest revision recursively. The final true lets checkout proceed
            // over files that already exist locally but are not under version control.
            manager.getUpdateClient().doCheckout(SVNURL.parseURIEncoded(svnPath), localDir, SVNRevision.HEAD,
                    SVNRevision.HEAD, SVNDepth.INFINITY, true);
            if (files != null) {
                for (File file : files) {
                    // Status is checked locally, without contacting the server. Only unversioned
                    // entries are added, recursively for folders; versioned files are left alone.
                    SVNStatus status = manager.getStatusClient().doStatus(file, false);
                    if (status.getNodeStatus() == SVNStatusType.STATUS_UNVERSIONED) {
                        manager.getWCClient().doAdd(file, true, false, false, SVNDepth.INFINITY, false, false);
                    }
                }
            }
            return result(SUCCESS, null);
        } catch (SVNException e) {
            log.error(e);
            return result(FAILED, e.getMessage());
        } finally {
            manager.dispose();
        }
    }

    /** 提交本地目录的修改；结果明细中 commitInfo 为提交信息。 */
    public Map<String, Object> commitAppMetadata(File localDir, String svnPath, String userName, String passWord, String annotation) {
        SVNClientManager manager = client(userName, passWord);
        try {
            // Commits everything under localDir recursively with the annotation as the log
            // message, and does not keep locks.
            SVNCommitInfo info = manager.getCommitClient().doCommit(new File[] { localDir }, false, annotation, null, null,
                    false, false, SVNDepth.INFINITY);
            Map<String, Object> detail = new HashMap<>(1);
            // A negative new revision, which SVNKit reports when nothing was committed, is given
            // as a null commitInfo.
            detail.put("commitInfo", info.getNewRevision() < 0 ? null : info.toString());
            return result(SUCCESS, detail);
        } catch (SVNException e) {
            log.error(e);
            return result(FAILED, e.getMessage());
        } finally {
            manager.dispose();
        }
    }

    /** 从SVN上删除文件。 */
    public Map<String, Object> deleteSVN(String svnPath, String userName, String passWord, List<String> urls, String annotation) {
        SVNClientManager manager = client(userName, passWord);
        try {
            // All URLs are parsed before anything is deleted, so one malformed URL fails the call
            // with no deletion. The rest are then removed in a single commit.
            SVNURL[] svnUrls = new SVNURL[urls.size()];
            for (int i = 0; i < urls.size(); i++) {
                svnUrls[i] = SVNURL.parseURIEncoded(urls.get(i));
            }
            SVNCommitInfo info = manager.getCommitClient().doDelete(svnUrls, annotation);
            return result(SUCCESS, info.toString());
        } catch (SVNException e) {
            log.error(e);
            return result(FAILED, e.getMessage());
        } finally {
            manager.dispose();
        }
    }

    /** 资源文件（svnPath/metadata/文件名）的锁定人，没有锁定时为null。 */
    public String getLockUser(String bizId, String checkinType, String svnPath, String userName, String passWord) {
        // When no deploy file exists, the method returns null without contacting SVN.
        String fileName = getFileName(bizId, checkinType);
        if (fileName == null) {
            return null;
        }
        SVNRepository repository = null;
        try {
            // The session is rooted at the metadata folder, so fileName is a path relative to it.
            repository = repository(svnPath + "/metadata", userName, passWord);
            if (repository.checkPath(fileName, -1) == SVNNodeKind.NONE) {
                return null;
            }
            SVNLock lock = repository.getLock(fileName);
            return lock == null ? null : lock.getOwner();
        } catch (SVNException e) {
            log.error(e);
            return null;
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    /** SVN上文件最新版本的内容，不存在时为null。 */
    public String readFile(String svnPath, String fileName, String userName, String passWord) {
        SVNRepository repository = null;
        try {
            repository = repository(svnPath, userName, passWord);
            // Only a file counts; a folder or a missing path gives null.
            if (repository.checkPath(fileName, -1) != SVNNodeKind.FILE) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the latest revision (-1) without properties and decodes it as UTF-8.
            repository.getFile(fileName, -1, null, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (SVNException e) {
            log.error(e);
            return null;
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    /**
     * Scripts are recognised by either "SCRIPT_TYPE" or "script"; any other type is looked up as a
     * form. The first deploy file's name is used.
     */
    static String getFileName(String bizId, String checkinType) {
        List<DeployFile> files = "SCRIPT_TYPE".equals(checkinType) || "script".equals(checkinType)
                ? MetadataDao.getScriptDeployFile(new String[] { bizId }) : MetadataDao.getFormDeployFile(bizId);
        return files.isEmpty() ? null : files.get(0).getFileName();
    }
}
