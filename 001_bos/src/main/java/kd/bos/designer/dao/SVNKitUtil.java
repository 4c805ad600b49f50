/*
 * Static SVNKit helpers for the preset data SVN workflow. A client manager built with username and
 * password authentication is passed to the checkout, update and commit helpers. Checkout and
 * commit report failures by adding the exception message to the caller's OperationInfo. update
 * only logs failures and returns an empty array.
 */
package kd.bos.designer.dao;

import java.io.File;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * SVNKit的工作副本操作：连接测试、检出根目录、更新和提交。
 */
public class SVNKitUtil {

    private static final Log log = LogFactory.getLog(SVNKitUtil.class);

    static {
        // Registers SVNKit's http/https, svn and file protocol support once per class load;
        // without this, SVNURL-based connections to those schemes cannot be created.
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
    }

    private SVNKitUtil() {
    }

    /**
     * 取一个带用户名密码认证的客户端。
     */
    public static SVNClientManager getClientManager(String svnUrl, String userName, String password) {
        // The svnUrl argument does not affect the manager; authentication comes from the username
        // and password, and a null password stays null.
        return SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
                SVNWCUtil.createDefaultAuthenticationManager(userName, password == null ? null : password.toCharArray()));
    }

    /**
     * 测试能否连上SVN地址，连不上时把原因记到操作信息。
     */
    public static boolean testSvnConnection(String svnUrl, String userName, String password, OperationInfo operationInfo) {
        SVNRepository repository = null;
        try {
            // A malformed URL also throws SVNException, so it is reported the same way as a failed
            // connection.
            repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(svnUrl));
            repository.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager(userName,
                    password == null ? null : password.toCharArray()));
            repository.testConnection();
            return true;
        } catch (SVNException e) {
            log.error(e);
            operationInfo.addErrorMessage(e.getMessage());
            return false;
        } finally {
            // The session is closed in every case, including after a failed connection test.
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    /**
     * 本地目录还不是工作副本时，从SVN地址检出（只检出目录本身，文件随后按需更新）。
     */
    public static void checkRootFolder(String localPath, String svnUrl, SVNClientManager clientManager, OperationInfo operationInfo) {
        File root = new File(localPath);
        // A directory that is already a working copy is left as is.
        if (SVNWCUtil.isVersionedDirectory(root)) {
            return;
        }
        try {
            // Checks out HEAD with empty depth, so only the directory itself becomes versioned and
            // files are brought in later by update.
            clientManager.getUpdateClient().doCheckout(SVNURL.parseURIEncoded(svnUrl), root, SVNRevision.HEAD,
                    SVNRevision.HEAD, SVNDepth.EMPTY, false);
        } catch (SVNException e) {
            log.error(e);
            operationInfo.addErrorMessage(e.getMessage());
        }
    }

    /**
     * 把工作副本中的文件更新到指定版本。
     */
    public static long[] update(File[] files, SVNRevision revision, SVNDepth depth, SVNClientManager clientManager) {
        try {
            // Returns the revision each file was updated to, in the order of files.
            return clientManager.getUpdateClient().doUpdate(files, revision, depth, false, false);
        } catch (SVNException e) {
            log.error(e);
            // On failure the caller gets an empty array and no error message is recorded.
            return new long[0];
        }
    }

    /**
     * 提交文件；未纳入版本控制的文件先加入。
     */
    public static SVNCommitInfo commit(SVNClientManager clientManager, File[] files, String message, OperationInfo operationInfo) {
        try {
            // Files are added before committing so new files are included; force is set so files
            // already under version control do not stop the add.
            clientManager.getWCClient().doAdd(files, true, false, true, SVNDepth.EMPTY, false, false, true);
            // Commits only the given files at empty depth; null is returned on failure after the
            // message is recorded.
            return clientManager.getCommitClient().doCommit(files, false, message, null, null, false, false, SVNDepth.EMPTY);
        } catch (SVNException e) {
            log.error(e);
            operationInfo.addErrorMessage(e.getMessage());
            return null;
        }
    }
}
