/*
 * Resolves a business app's Subversion location and a local working-copy directory, checks
 * credentials, opens a login form, and checks out, updates and commits metadata files. Methods
 * talk through JSONObject messages with the keys svnpath, localpath, username, password and
 * issave, and report failures by putting an error text (or NOPATH) into the message instead of
 * throwing. getClientManager stores the repository, authentication manager, client manager and
 * commit client on the instance. checkOutFiles, delete and commitToSVN then use them, so a
 * successful getClientManager call on the same instance must come before commitToSVN.
 */
package kd.bos.designer.baserecordset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * svn相关方法工具类
 */
public class SVNUtil {
    /**
     * Used to record failed file deletions and invalid URLs in setAuthenticationManager, since
     * neither case is reported to the caller.
     */
    private static final Log log = LogFactory.getLog(SVNUtil.class);
    /**
     * Null until getClientManager gets past its path check; a later failing call leaves the
     * previous value in place.
     */
    private SVNClientManager clientManager;
    private SVNCommitClient commitClient;
    public static SVNURL repositoryURL = null;
    private SVNRepository repository;
    /**
     * Replaced on every getClientManager call that reaches credential creation, even if the path
     * check that follows fails.
     */
    public ISVNAuthenticationManager authManager;
    /**
     * Resource project passed to every ResManager.loadKDString call, so all localized messages
     * here come from one resource set.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Message keys: svnpath is the repository URL, localpath the working-copy directory and error
     * the localized failure text that callers test for.
     */
    private static final String SVN_PATH = "svnpath";
    private static final String NUMBER = "number";
    private static final String USER_HOME = "user.home";
    private static final String LOCAL_PATH = "localpath";
    private static final String ERROR = "error";

    /**
     * The password under this key is expected in encoded form; authorize and getClientManager
     * decode it with Encrypters.decode before use.
     */
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String IS_SAVE = "issave";

    /**
     * Returns null until getClientManager has run through to creating the manager.
     */
    public SVNClientManager getClientManager() {
        return clientManager;
    }

    public void setClientManager(SVNClientManager clientManager) {
        this.clientManager = clientManager;
    }

    /**
     * 根据应用获取svn地址
     */
    public JSONObject getSVNMsgByAppId(String bizAppId) {

        // Builds the message from the app's bos_devportal_bizapp row; e.g. user.home /home/u and
        // app number demo give localpath /home/u/unittest/demo, while svnpath is copied as stored.
        JSONObject svnMsg = new JSONObject();
        ORM orm = ORM.create();
        QFilter q = new QFilter("id", "=", bizAppId);
        QFilter[] filters = new QFilter[]{q};
        String selectFields = "id,svnpath,number";
        DynamicObject ds = orm.queryOne("bos_devportal_bizapp", selectFields, filters);
        //svn地址
        svnMsg.put(SVN_PATH, ds.getString(SVN_PATH));
        String appNumber = ds.getString(NUMBER);
        //本地路径
        String property = System.getProperty(USER_HOME);
        String localPath = property + File.separator + "unittest" + File.separator + appNumber;
        svnMsg.put(LOCAL_PATH, localPath);
        // A path of only spaces counts as missing after trim; localpath is still returned
        // alongside the error.
        if (svnMsg.get(SVN_PATH) == null
                || svnMsg.get(SVN_PATH).toString().trim().length() == 0) {
            svnMsg.put(ERROR, ResManager.loadKDString("应用中的svn地址不能为空。", "SVNUtil_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        }

        return svnMsg;
    }

    /**
     * Keeps the stored path up to and including "/datamodel/" and appends unittest/<unit
     * version>/<cloud>/<app>/preinsdata, like getUnitTestSvnPathByAppId but taking the row
     * directly and without a blank-path check.
     */
    @Deprecated
    public static String getUnitTestSvnPath(DynamicObject ds) {
        String svnPath = ds.getString(SVN_PATH);
        String cloud = ds.getString("bizcloud.number").toLowerCase();
        // Clouds numbered dev and sys share the bos folder; any other cloud number is used
        // lower-cased.
        if (cloud.equals("dev") || cloud.equals("sys")) {
            cloud = "bos";
        }
        String app = ds.getString("number").toLowerCase();
        String findStr = "/datamodel/";
        int endIndex = svnPath.indexOf(findStr);
        svnPath = svnPath.substring(0, endIndex + findStr.length());
        svnPath +=  "unittest/" + SVNUtil.getUnitTestAppVersion() + "/" + cloud + "/" + app + "/preinsdata";
        return svnPath;
    }

    /**
     * 获取svn单元测试地址
     */
    public static String getUnitTestSvnPathByAppId(String bizAppId){

        // The row supplies the cloud and app numbers, while the repository path comes from a
        // separate helper call.
        DynamicObject ds = BizAppServiceHelp.getBizAppByID(bizAppId);
        String svnPath = BizAppServiceHelp.getSVNPathByAppId(bizAppId);
        // A blank path is returned unchanged, so getUnitTestSVNMsgByAppId sees it as blank and
        // adds its error.
        if(StringUtils.isBlank(svnPath)){
            return svnPath;
        }
        String cloud = ds.getString("bizcloud.number").toLowerCase();
        if (cloud.equals("dev") || cloud.equals("sys")) {
            cloud = "bos";
        }
        String app = ds.getString("number").toLowerCase();
        String findStr = "/datamodel/";
        int endIndex = svnPath.indexOf(findStr);
        // Example: ".../repo/datamodel/meta/x", cloud SYS, app Demo and unit version V give
        // ".../repo/datamodel/unittest/V/bos/demo/preinsdata".
        svnPath = svnPath.substring(0, endIndex + findStr.length());
        svnPath +=  "unittest/" + SVNUtil.getUnitTestAppVersion() + "/" + cloud + "/" + app + "/preinsdata";
        return svnPath;
    }

    /**
     * 获取单元测试模版应用(unit)的版本
     */
    public static String getUnitTestAppVersion(){
        // Every unit-test path shares the version of the app numbered unit, read here on each
        // call.
        ORM orm = ORM.create();
        QFilter q = new QFilter("number", "=", "unit");
        QFilter[] filters = new QFilter[]{q};
        String selectFields = "id,version";
        DynamicObject ds = orm.queryOne("bos_devportal_bizapp", selectFields, filters);
        return ds.getString("version");
    }

    /**
     * 单元测试解析地址
     */
    public JSONObject getUnitTestSVNMsgByAppId(String bizAppId) {

        // Same message shape as getSVNMsgByAppId, but svnpath points at the app's unit-test
        // preinsdata folder instead of its stored path.
        JSONObject svnMsg = new JSONObject();
        String svnPath = getUnitTestSvnPathByAppId(bizAppId);
        //svn地址
        svnMsg.put(SVN_PATH, svnPath);
        DynamicObject ds = BizAppServiceHelp.getBizAppByID(bizAppId);
        String appNumber = ds.getString(NUMBER);
        //本地路径
        String property = System.getProperty(USER_HOME);
        String localPath = property + File.separator + "unittest" + File.separator + appNumber;
        svnMsg.put(LOCAL_PATH, localPath);
        // Catches the blank path passed through by getUnitTestSvnPathByAppId.
        if (svnMsg.get(SVN_PATH) == null
                || svnMsg.get(SVN_PATH).toString().trim().length() == 0) {
            svnMsg.put(ERROR, ResManager.loadKDString("应用中的svn地址不能为空。", "SVNUtil_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        }

        return svnMsg;
    }

    /**
     * 单元测试解析地址
     */
    public JSONObject getUnitTestSVNMsgByAppId(String svnPath, String appNumber) {

        // The caller supplies both values, so no error key is ever set here.
        JSONObject svnMsg = new JSONObject();
        //svn地址
        svnMsg.put(SVN_PATH, svnPath);

        //本地路径
        String property = System.getProperty(USER_HOME);
        // A random UUID segment gives each call its own directory, so two parses of the same app
        // never share a working copy; separators here are literal backslashes.
        String localPath = property + "\\unittest\\" + UUID.randomUUID() + "\\" + appNumber;
        svnMsg.put(LOCAL_PATH, localPath);

        return svnMsg;
    }

    /**
     * 递归删除单元测试解析出来的文件
     */
    public void delUnittestFile(File file) {
        // Depth-first: children go before their directory, because File.delete only removes empty
        // directories.
        if (file.isDirectory()) {
            String[] files = file.list();//文件列表
            // File.list returns null when the directory cannot be read; the directory itself is
            // then still attempted.
            if (files != null) {
                for (String s : files) {//递归
                    delUnittestFile(new File(file, s));
                }
            }
        }
        // Failure is only logged, so the walk continues with the remaining siblings.
        boolean flag = file.delete();
        if (!flag) {
            log.error(ResManager.loadKDString("文件删除失败", "DeleteFileError_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        }
    }

    /**
     * 授权验证
     */
    public JSONObject authorize(JSONObject svnMsg) {
        // An empty result means the credentials worked; checks run in order username, password,
        // then connection, and only the first failure is reported.
        JSONObject checkSVNMsg = new JSONObject();

        //svn账号
        String svnUsername = svnMsg.getString(USERNAME);
        //svn密码
        String svnPassword = svnMsg.getString(PASSWORD);

        if (StringUtils.isEmpty(svnUsername)) {
            checkSVNMsg.put(ERROR, ResManager.loadKDString("svn账号不能为空。", "SVNUtil_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        } else if (StringUtils.isEmpty(svnPassword)) {
            checkSVNMsg.put(ERROR, ResManager.loadKDString("svn密码不能为空。", "SVNUtil_2", BOS_DESIGNER_PLUGIN, new Object[0]));
        } else {
            try {
                // The password arrives encoded and is decoded before it reaches the authentication
                // manager.
                svnPassword = Encrypters.decode(svnPassword);
                String svnPath = svnMsg.getString(SVN_PATH);
                // Only the http/https handler is registered here, unlike setupLibrary, which also
                // registers svn and file handlers.
                DAVRepositoryFactory.setup();
                SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(svnPath));
                ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(svnUsername, svnPassword);
                repository.setAuthenticationManager(authManager);
                repository.setAuthenticationManager(authManager);
                DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
                SVNClientManager.newInstance(options, authManager);
                // testConnection contacts the server; any exception from decoding onward,
                // including a malformed URL, yields the same generic path message.
                repository.testConnection();
            } catch (Exception e) {
                checkSVNMsg.put(ERROR, ResManager.loadKDString("应用中的svn地址有问题，请检查。", "SVNUtil_3", BOS_DESIGNER_PLUGIN, new Object[0]));
            }
        }
        return checkSVNMsg;
    }


    /**
     * 显示SVN登陆页面
     */
    public void showSVNLoginForm(String bizAppId, JSONArray forms, IFormView iFormView, String capName, JSONObject svnMsg) {
        // Opens the login form modally so the user must finish it before returning to the calling
        // view.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //SVN登录界面
        parameter.setFormId("bos_devportal_svn_login");
        parameter.setCustomParam("forms", forms.toJSONString());
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("deletePageFlag", false);
        // PAGE and APP choose the caption and capName parameter; any other value leaves both
        // unset.
        if ("PAGE".equals(capName)) {
            parameter.setCaption(ResManager.loadKDString("页面元数据签入", "SVNUtil_4", BOS_DESIGNER_PLUGIN, new Object[0]));
            parameter.setCustomParam("capName", "PAGE");

        } else if ("APP".equals(capName)) {
            parameter.setCaption(ResManager.loadKDString("应用元数据签入", "SVNUtil_5", BOS_DESIGNER_PLUGIN, new Object[0]));
            parameter.setCustomParam("capName", "APP");
        }
        // With no message at all the form defaults to saving the password.
        if (svnMsg != null) {
            //SVN登录用户名
            String username = svnMsg.getString(USERNAME);
            //SVN登录密码
            String password = svnMsg.getString(PASSWORD);
            //是否保存svn密码
            boolean issave = (boolean) svnMsg.get(IS_SAVE);
            // Credentials are prefilled only when username and password are both non-blank; the
            // cast above needs an issave Boolean present, since a missing key fails on unboxing.
            if (StringUtils.isNotBlank(username)
                    && StringUtils.isNotBlank(password)
                    && StringUtils.isNotBlank(issave)) {
                parameter.setCustomParam("username", username);
                parameter.setCustomParam("password", password);
                parameter.setCustomParam("issave", issave);
            }
        } else {
            parameter.setCustomParam("issave", true);
        }
        // The form receives forms as a JSON string, so the caller's JSONArray is not shared with
        // it.
        iFormView.showForm(parameter);
    }

    /**
     * 签出并更新本地文件夹
     */
    public JSONObject checkOutFiles(JSONObject svnMsg, JSONObject checkInMsg) {
        //svn地址
        String svnPath = svnMsg.getString(SVN_PATH);
        // getFolderMap yields one entry, local directory to repository URL, so the loop runs once.
        String localPath = svnMsg.getString(LOCAL_PATH);
        Map<String, String> folderMap = getFolderMap(svnPath, localPath);
        for (Map.Entry<String, String> entry : folderMap.entrySet()) {
            String fileName = entry.getKey();
            getClientManager(folderMap.get(fileName), svnMsg, checkInMsg);
            // NOPATH means the repository path does not exist at HEAD; either key stops before any
            // local directory is touched.
            if (StringUtils.isNotBlank(checkInMsg.get(ERROR)) || StringUtils.isNotBlank(checkInMsg.get("NOPATH"))) {
                return checkInMsg;
            }
            // Uses the clientManager that the getClientManager call just above assigned to this
            // instance, not a value taken from checkInMsg.
            checkRootFolder(fileName, entry.getValue(), clientManager, checkInMsg);
            // On success checkInMsg also carries the clientManager, commitClient and repository
            // that getClientManager added.
            if (StringUtils.isNotBlank(checkInMsg.get(ERROR))) {
                return checkInMsg;
            }

        }
        return checkInMsg;
    }

    private Map<String, String> getFolderMap(String svnRoot,
                                             String localPath) {
        // Keyed by local directory with the repository URL as value, the order checkOutFiles
        // relies on when it passes the key as the path and the value as the URL.
        Map<String, String> folderMap = new HashMap<String, String>();
        folderMap.put(localPath, svnRoot);
        return folderMap;
    }

    /**
     * 创建客户端管理对象
     *
     * @param svnPath SVN库的URL
     */
    public void getClientManager(String svnPath, JSONObject svnMsg, JSONObject checkOutMsg) {
        // Registers every protocol handler, then builds the repository and basic credentials and
        // checks the URL root at HEAD before creating clients; each failure returns early with a
        // message key set.
        setupLibrary();
        try {
            // A missing username or password throws NullPointerException here, which the generic
            // branch below turns into the connection error.
            String userName = svnMsg.get("username").toString();
            String password = svnMsg.get("password").toString();
            password = Encrypters.decode(password);
            SVNURL url = SVNURL.parseURIEncoded(svnPath);
            repository = SVNRepositoryFactory.create(url);
            authManager = new BasicAuthenticationManager(new SVNAuthentication[]{new SVNPasswordAuthentication(userName, password, false, url, false)});
            repository.setAuthenticationManager(authManager);
            // The empty path is the URL itself and revision -1 means the latest revision.
            SVNNodeKind nodeKind = repository.checkPath("", -1);
            if (nodeKind == SVNNodeKind.NONE) {
                checkOutMsg.put("NOPATH", ResManager.loadKDString("SVN路径不存在。", "SVNUtil_6", BOS_DESIGNER_PLUGIN, new Object[0]));
                return;
            }
        } catch (SVNException e) {
            // Server and protocol failures pass their own message through; other exceptions
            // (decoding, missing keys) get the generic text.
            checkOutMsg.put(ERROR, e.getMessage());
            return;
        } catch (Exception e) {
            checkOutMsg.put(ERROR, ResManager.loadKDString("svn连接出错,请检查svn用户名、密码、路径是否正确。", "SVNUtil_7", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }

        DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
        // These fields belong to this instance, so each user's SVNUtil keeps its own repository
        // and credentials; the most recent successful call decides what its later commits use.
        clientManager = SVNClientManager.newInstance(options, authManager);
        commitClient = clientManager.getCommitClient();
        // The objects are also put into the message so callers can reach them from the message
        // alone.
        checkOutMsg.put("clientManager", clientManager);
        checkOutMsg.put("commitClient", commitClient);
        checkOutMsg.put("repository", repository);
    }

    /**
     * 创建认证凭据
     *
     * @param svnPath      SVN库的URL
     * @param userName     SVN登陆账号
     * @param password     SVN登陆密码
     */
    public void setAuthenticationManager(String svnPath, String userName, String password) {
        // Builds a repository and credentials that exist only inside this method, so instance
        // fields stay unchanged; the password is used as given, without decoding.
        try {
            SVNURL url = SVNURL.parseURIEncoded(svnPath);
            SVNRepository repository = SVNRepositoryFactory.create(url);
            ISVNAuthenticationManager authManager = new BasicAuthenticationManager(
                    new SVNAuthentication[]{new SVNPasswordAuthentication(userName,
                            password, false, url, false)});
            repository.setAuthenticationManager(authManager);
        } catch (SVNException e) {
            log.error(e);
        }
    }

    /**
     * Registers the http/https, svn and file handlers; SVNRepositoryFactory.create needs the
     * handler for a URL's scheme registered first.
     */
    public void setupLibrary() {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
    }

    /**
     * 检查文件夹并更新
     */
    public void checkRootFolder(String filePath, String svnPath,
                                SVNClientManager clientManager, JSONObject checkoutMsg) {

        // Checks out when the directory is not yet a working copy, then runs cleanup, revert and
        // update in that order: cleanup clears locks left by an interrupted operation, revert
        // drops local edits so the update to HEAD cannot conflict.
        File checkOutFile = new File(filePath);
        checkOutFile.deleteOnExit();
        try {
            boolean flag = SVNWCUtil.isWorkingCopyRoot(checkOutFile);
            if (!flag) {
                //不是工作副本时先签出
                checkedOut(checkOutFile, svnPath, clientManager, checkoutMsg);

                // If the checkout failed, a second check replaces checkedOut's error with one
                // naming the directory; control still continues into the cleanup below.
                flag = SVNWCUtil.isWorkingCopyRoot(checkOutFile);
                if (!flag) {
                    checkoutMsg.put(ERROR, String.format(ResManager.loadKDString("目录不是svn管理目录，请检查:%s",
                        "SVNUtil_8",
                        BOS_DESIGNER_PLUGIN, new Object[0]), checkOutFile));
                }
            }
            clientManager.getWCClient().doCleanup(checkOutFile);
            clientManager.getWCClient().doRevert(new File[]{checkOutFile},
                    SVNDepth.INFINITY, null);
            // Updates to HEAD at full depth, refusing unversioned obstructions and making the
            // depth sticky.
            clientManager.getUpdateClient().doUpdate(checkOutFile, SVNRevision.HEAD, SVNDepth.INFINITY, false, true);
        } catch (SVNException e) {
            // Fallback sequence using older overloads with recursion off; only if it also fails is
            // an error with manual recovery steps and the local path recorded.
            try {
                clientManager.getWCClient().doCleanup(checkOutFile);
                clientManager.getUpdateClient().doUpdate(checkOutFile, SVNRevision.HEAD, false);
                clientManager.getWCClient().doRevert(checkOutFile, false);
                clientManager.getWCClient().doResolve(checkOutFile, false);

            } catch (SVNException e1) {
                checkoutMsg.put(ERROR, String.format(ResManager.loadKDString("更新本地文件svn路径：%s出错。解决办法：1、请到本地该路径下，执行svn的revert、update、cleanup后再试；" +
                        "2、删除该文件夹后再试。", "SVNUtil_9", BOS_DESIGNER_PLUGIN,
                        new Object[0]), checkOutFile));
            }
        }
    }

    /**
     * 将svn路径签出到本地目录
     */
    private void checkedOut(File checkOutFile, String svnPath,
                            SVNClientManager clientManager, JSONObject checkoutMsg) {

        try {
            // Externals are followed, and HEAD is checked out at full depth with unversioned
            // obstructions refused.
            SVNUpdateClient updateClient = clientManager.getUpdateClient();
            updateClient.setIgnoreExternals(false);
            SVNURL url = SVNURL.parseURIEncoded(svnPath);
            updateClient.doCheckout(url, checkOutFile, SVNRevision.HEAD,
                    SVNRevision.HEAD, SVNDepth.INFINITY, false);
        } catch (SVNException e) {
            // The error is recorded rather than thrown; checkRootFolder's second working-copy
            // check decides what happens next.
            checkoutMsg.put(ERROR, e.getMessage());
        }
    }

    public JSONObject commitToSVN(List<String> fileList, JSONObject svnMsg) {
        // The result holds a notification when nothing changed, an error on failure, and stays
        // empty after a successful commit.
        JSONObject commitSVNMsg = new JSONObject();
        List<File> files = new ArrayList<File>(10);
        for (String url : fileList) {
            File file = new File(url);
            files.add(file);
        }
        //本地签出路径
        String localPath = svnMsg.getString(LOCAL_PATH);
        //svn注释
        String svnMessage = svnMsg.getString("annotation");
        File[] filetocommit = files.toArray(new File[]{});
        // Commits with this instance's clientManager, so getClientManager must have succeeded
        // earlier on it for the same repository.
        commit(clientManager, filetocommit, commitSVNMsg, localPath, svnMessage);


        return commitSVNMsg;
    }

    /**
     * 提交至SVN
     *
     * @param files         待提交文件
     */
    private void commit(SVNClientManager clientManager, File[] files, JSONObject commitSVNMsg, String localPath, String svnMessage) {
        try {
            // force=true lets already-versioned files pass without error, so new and existing
            // files can be committed together; ignored files are included and missing parents
            // added.
            clientManager.getWCClient().doAdd(files, true, false, false, SVNDepth.INFINITY, false, true, true);
            // Locks are kept after commit and the whole tree under each path is committed at full
            // depth.
            SVNCommitInfo info = clientManager.getCommitClient().doCommit(files, true, svnMessage, null, null, false, false, SVNDepth.INFINITY);
            // SVNCommitInfo.NULL marks a commit where no path had changes.
            if (info.equals(SVNCommitInfo.NULL)) {
                commitSVNMsg.put("notification", ResManager.loadKDString("元数据无变化,不需要提交。", "SVNUtil_10", BOS_DESIGNER_PLUGIN, new Object[0]));
            }
        } catch (SVNException e) {
            // Authentication failure is detected by message text; every other failure reports the
            // exception message and the local path through %1$s and %2$s.
            if (e.getMessage().contains("Authentication required for ")) {
                commitSVNMsg.put(ERROR, ResManager.loadKDString("SVN认证失败,用户或密码错误", "SVNUtil_11", BOS_DESIGNER_PLUGIN, new Object[0]));
            } else {
                commitSVNMsg.put(ERROR, String.format(ResManager.loadKDString("提交svn失败,尝试更新或删除服务器svn文件！%1$s%2$s", "SVNUtil_12", BOS_DESIGNER_PLUGIN, new Object[0]), e.getMessage(), localPath));
            }
        }

    }

    /**
     * 连接svn并准备提交客户端
     */
    public JSONObject delete(JSONObject svnMsg, JSONArray forms) {

        //svn地址
        String svnPath = svnMsg.getString(SVN_PATH);
        //本地路径
        svnMsg.getString(LOCAL_PATH);
        //svn登录账号
        svnMsg.getString(USERNAME);
        //svn登录密码
        svnMsg.getString(PASSWORD);
        //commit message
        svnMsg.getString("annotation");
        // getClientManager calls setupLibrary again, so handlers are registered twice on this
        // path.
        setupLibrary();

        // Carries either the error or NOPATH text, or the clientManager, commitClient and
        // repository objects.
        JSONObject commitSVNMsg = new JSONObject();
        getClientManager(svnPath, svnMsg, commitSVNMsg);
        // This reads clientManager even when getClientManager above put an error into
        // commitSVNMsg and returned early; it is then still null on a new instance.
        SVNCommitClient commitClient = clientManager.getCommitClient();
        // Turns on externals for the instance's commit client, the same object stored in the
        // commitClient field and in the message.
        commitClient.setIgnoreExternals(false);
        return commitSVNMsg;
    }
}
