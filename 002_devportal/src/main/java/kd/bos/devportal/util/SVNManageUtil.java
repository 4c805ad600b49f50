/*
 * Drives SVN check-in and the SVN configuration dialogs for developer-portal applications. The two
 * checkIn overloads export the chosen form, script and application metadata into a temporary
 * folder for one request. They check it out and commit it through SVNCodeHostingServiceImpl, then
 * report the outcome as keys in a JSONObject, which checkinMsg turns into notifications and a
 * SAVE_JSESSION_ID client action. svnManage chooses which svnmanage or svninfo form to open from
 * three inputs: the global SVN URL, the stored svnmanage record and role lookups on a remote REST
 * service. If any of these steps fails it falls back to openCustomSvnManage. checkinCloud and
 * checkInApp reuse SVN credentials kept in the session under AppUtils.getSessionKey, open a login
 * form when none are usable, and leave values for the close callbacks in the plugin's page cache.
 */
package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.SVNCodeHostingServiceImpl;
import kd.bos.devportal.common.hosting.SVNManagerUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.FileUtils;

/**
 * Has only static members, so all working state lives in the arguments, the session store and the
 * calling plugin's page cache.
 */
public class SVNManageUtil {
    public static final Log logger = LogFactory.getLog(SVNManageUtil.class);
    /**
     * Public so callers can detect the marker key that checkIn returns, alone, when the remote
     * metadata folder does not exist.
     */
    public static final String NOPATH = "NOPATH";
    /**
     * Value of checkinType meaning a whole-application check-in, where page ids and script ids
     * arrive in separate lists.
     */
    private static final String APP_TYPE = "APP_TYPE";
    private static final String MESSAGE = "message";
    private static final String RESULT = "result";
    private static final String COMMITINFO = "commitInfo";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BIZAPPID = "bizappid";
    private static final String KEY_SVNMANAGE = "svnmanage";
    private static final String MANAGER = "manager";
    private static final String SVNMANAGEUTIL_1 = "SVNManageUtil_1";
    private static final String USERNAME = "username";
    private static final String BIZAPPNUMBER = "bizappnumber";
    private static final String SVNMSG = "svnmsg";
    private static final String SVN_URL = "svnurl";
    private static final String IP_POST = "ippost";
    private static final String SVNMANAGECALLBACK = "svnmanagecallback";
    private static final String SVNINFO = "svninfo";
    private static final String SVNMANAGEUTIL_2 = "SVNManageUtil_2";
    /**
     * Name of the client action through which checkinMsg hands the result object, with its session
     * id, back to the browser.
     */
    private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";
    private static final String BOS_DEVP_SVNLOGIN = "bos_devp_svnlogin";
    private static final String SVNMANAGEUTIL_12 = "SVNManageUtil_12";
    private static final String CLOUD = "cloud";
    private static final String SVNLOGINCLOUDCALLBACK = "svnlogincloudcallback";
    private static final String PASSWORD = "password";
    private static final String SVNLOGINCALLBACK = "svnlogincallback";

    /**
     * Declared synchronized on the class, so this overload and the pageUnits overload never run at
     * the same time in one JVM. Two check-ins therefore never share or clean up the local folders
     * concurrently. The returned object holds one or more of NOPATH, SUCCESS, EMPTY COMMIT and
     * ERROR, or nothing when a failure result lacks its detail map.
     */
    public static synchronized JSONObject checkIn(String bizAppId, String checkinType, String svnPath,
                                                  String localPath, String userName, String passWord, String annotation, boolean checkinappFlag,
                                                  List<String> bizIds, List<String> scriptIds) {
        // Keys put here are the contract read by checkinMsg: it tests CONFLICT, then ERROR, then
        // EMPTY COMMIT, then SUCCESS.
        JSONObject checkInMsg = new JSONObject();
        SVNCodeHostingServiceImpl service = new SVNCodeHostingServiceImpl();
        // Stays null until the remote path check passes, so the early NOPATH return leaves the
        // finally block with nothing to delete.
        String traceIdPath = null;
        try {
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String appNumber = appMeta.getNumber();
            // The remote check runs before anything is written locally; a "failed" message stops
            // the whole check-in with only the NOPATH marker.
            Map<String, Object> checkPath = service.checkSvnPath(svnPath + "/metadata", userName, passWord);
            String checkPathMsg = (String) checkPath.get(MESSAGE);
            // 判断svn路径有没有创建
            if ("failed".equals(checkPathMsg)) {
                checkInMsg.put(NOPATH, NOPATH);
                return checkInMsg;
            }
            // 路径类似为：localPath/traceId/metadata
            traceIdPath = localPath + File.separator + RequestContext.get().getTraceId();
            // The request trace id makes the working folder unique per request; with localPath L
            // and trace id T the folder becomes L/T/metadata (using the platform separator).
            String metadataPath = traceIdPath + File.separator + "metadata";
            metadataPath = FileUtils.cleanString(metadataPath);
            File metadataFile = new File(metadataPath);
            // mkdirs creates both the trace-id folder and its metadata child, so the later
            // listFiles has a directory to read even when no export runs.
            metadataFile.mkdirs();
            // 源元数据导出路径，其父文件夹为appnumber文件夹
            String expPath = localPath + File.separator + RequestContext.get().getTraceId();
            // 整应用签入
            if (APP_TYPE.equals(checkinType)) {
                // In the whole-application case both lists are optional: a null or empty list
                // simply exports nothing of that kind.
                if (bizIds != null && bizIds.size() > 0) {
                    for (int i = 0; i < bizIds.size(); i++) {
                        String pageId = bizIds.get(i);
                        DevportalUtil.expFormMetadata(pageId, expPath, "CHECKIN_PAGE");
                    }
                }
                if (scriptIds != null && scriptIds.size() > 0) {
                    for (int i = 0; i < scriptIds.size(); i++) {
                        String scriptId = scriptIds.get(i);
                        DevportalUtil.expScriptMeta(scriptId, expPath);
                    }
                }
            }
            // 勾选了多个单据或者服务
            else {
                // For a selection, bizIds holds either page ids or script ids depending on
                // checkinType and is not null-checked, so callers must pass a list; any other
                // checkinType value exports nothing.
                for (int i = 0; i < bizIds.size(); i++) {
                    String bizId = bizIds.get(i);
                    if ("PAGE_TYPE".equals(checkinType)) {
                        DevportalUtil.expFormMetadata(bizId, expPath, "CHECKIN_PAGE");
                    } else if ("SCRIPT_TYPE".equals(checkinType)) {
                        DevportalUtil.expScriptMeta(bizId, expPath);
                    }
                }
            }
            // Probes for the application file itself; for app number ABC the probed path is
            // svnPath/metadata/abc.app, since the number is lower-cased.
            Map<String, Object> checkAppPath = service.checkSvnPath(svnPath + "/metadata" + "/" + appNumber.toLowerCase() + ".app", userName,
                    passWord);
            String checkAppMsg = (String) checkAppPath.get(MESSAGE);
            // 第一次签入元数据，应用元数据也签入上去
            if ("failed".equals(checkAppMsg) || checkinappFlag) {
                // Application metadata is exported when the .app file is not yet in SVN, as on a
                // first check-in, or when the caller forces it with checkinappFlag.
                DevportalUtil.expAppMetadata(bizAppId, expPath, "CHECKIN_PAGE");
            }
            // From here on svnPath points at the metadata folder, so checkout and commit both work
            // against it rather than the configured root.
            svnPath = svnPath + "/metadata";
            // The listing is taken after all exports, so every exported item in the metadata
            // folder is passed to the checkout.
            File[] files = metadataFile.listFiles();
            // Commit is attempted only when the checkout reports "success"; otherwise the
            // checkout's checkVal text becomes the ERROR entry.
            Map<String, Object> checkoutMap = service.checkoutAppMetadata(metadataFile, svnPath, files, userName, passWord);
            String checkoutMsg = (String) checkoutMap.get(MESSAGE);
            if ("success".equals(checkoutMsg)) {
                Map<String, Object> commitMap = service.commitAppMetadata(metadataFile, svnPath, userName, passWord, annotation);
                String commitMsg = (String) commitMap.get(MESSAGE);
                if ("success".equals(commitMsg)) {
                    // SUCCESS is set even for an empty commit, so that case carries both keys;
                    // checkinMsg tests EMPTY COMMIT first and shows the no-change tip instead of
                    // the success message.
                    checkInMsg.put("SUCCESS", "SUCCESS");
                    Map<String, Object> commitResultMap = (Map<String, Object>) commitMap.get(RESULT);
                    if (commitResultMap != null) {
                        Object commitInfo = commitResultMap.get(COMMITINFO);
                        if (commitInfo != null) {
                            String commitResult = commitResultMap.get(COMMITINFO).toString();
                            if ("EMPTY COMMIT".equals(commitResult)) {
                                checkInMsg.put("EMPTY COMMIT", "EMPTY COMMIT");
                            }
                        }
                    }
                } else {
                    // A failed commit reports the text under commitInfo in its result map; if the
                    // result map is absent the returned object gets no status key at all.
                    Map<String, Object> resultMap = (Map<String, Object>) commitMap.get(RESULT);
                    if (resultMap != null) {
                        String result = (String) resultMap.get(COMMITINFO);
                        checkInMsg.put("ERROR", result);
                    }
                }
            } else {
                Map<String, Object> resultMap = (Map<String, Object>) checkoutMap.get(RESULT);
                if (resultMap != null) {
                    String result = (String) resultMap.get("checkVal");
                    checkInMsg.put("ERROR", result);
                }
            }
        } catch (NullPointerException exception) {
            // A NullPointerException anywhere in the flow is reported with a localized hint to
            // check the user name and password, not with the raw exception text.
            logger.error(exception);
            checkInMsg.put("ERROR",
                    ResManager.loadKDString("程序出错，请确认用户名、密码输入是否正确。", "SVNManageUtil_0", BOS_DEVPORTAL_PLUGIN));
        } catch (Exception exception) {
            // Any other exception reports its own message as the ERROR value, which checkinMsg
            // later inspects for "Authentication required".
            logger.error(exception);
            checkInMsg.put("ERROR", exception.getMessage());
        } finally {
            // Cleanup runs after success, failure and exceptions alike. It removes the trace-id
            // folder, then removes localPath too if nothing else is left in it.
            if (traceIdPath != null) {
                // 路径类似为：localPath/traceId
                traceIdPath = FileUtils.cleanString(traceIdPath);
                File traceIdFile = new File(traceIdPath);
                if (traceIdFile.exists()) {
                    // 删除traceId文件夹
                    AppUtils.deleteKd(traceIdFile);
                    // 删除appnumber文件夹
                    localPath = FileUtils.cleanString(localPath);
                    File appNumberFile = new File(localPath);
                    // localPath is deleted only when empty, so content left by other check-ins
                    // under the same folder survives.
                    if (appNumberFile.listFiles().length == 0) {
                        boolean appFlag = appNumberFile.delete();
                        if (appFlag) {
                            logger.info(appNumberFile + "delete:" + appFlag);
                        }
                    }
                }
            }
        }
        return checkInMsg;
    }

    // 整应用签入时按pageUnits中页面所属的业务单元导出表单元数据
    public static synchronized JSONObject checkIn(String bizAppId, String checkinType, String svnPath,
                                                  String localPath, String userName, String passWord, String annotation, boolean checkinappFlag,
                                                  List<String> bizIds, List<String> scriptIds, Map<String, String> pageUnits) {
        // Same flow and result keys as the other overload; only the export of pages in a
        // whole-application check-in differs.
        JSONObject checkInMsg = new JSONObject();
        SVNCodeHostingServiceImpl service = new SVNCodeHostingServiceImpl();
        // Null until the remote path check succeeds, so an early NOPATH return triggers no local
        // deletion.
        String traceIdPath = null;
        try {
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String appNumber = appMeta.getNumber();
            Map<String, Object> checkPath = service.checkSvnPath(svnPath + "/metadata", userName, passWord);
            String checkPathMsg = (String) checkPath.get(MESSAGE);
            // 判断svn路径有没有创建
            if ("failed".equals(checkPathMsg)) {
                // Returned alone, without any ERROR or SUCCESS key, so callers must look for
                // NOPATH separately.
                checkInMsg.put(NOPATH, NOPATH);
                return checkInMsg;
            }
            // 路径类似为：localPath/traceId/metadata
            traceIdPath = localPath + File.separator + RequestContext.get().getTraceId();
            // Folder is localPath/traceId/metadata, unique per request through the trace id, and
            // is removed again in the finally block.
            String metadataPath = traceIdPath + File.separator + "metadata";
            metadataPath = FileUtils.cleanString(metadataPath);
            File metadataFile = new File(metadataPath);
            metadataFile.mkdirs();
            // 源元数据导出路径，其父文件夹为appnumber文件夹
            String expPath = localPath + File.separator + RequestContext.get().getTraceId();
            // 整应用签入
            if (APP_TYPE.equals(checkinType)) {
                // Whole-application case: each page id is exported together with its business unit
                // from pageUnits, and the script list is handled as in the other overload.
                if (bizIds != null && bizIds.size() > 0) {
                    for (int i = 0; i < bizIds.size(); i++) {
                        String pageId = bizIds.get(i);
                        // pageUnits must be non-null whenever bizIds is non-empty here; a page
                        // missing from the map is exported with a null unit id.
                        String unitId = pageUnits.get(pageId);
                        DevportalUtil.expFormMetadata(pageId, bizAppId, unitId, expPath, "CHECKIN_PAGE");
                    }
                }
                if (scriptIds != null && scriptIds.size() > 0) {
                    for (int i = 0; i < scriptIds.size(); i++) {
                        String scriptId = scriptIds.get(i);
                        DevportalUtil.expScriptMeta(scriptId, expPath);
                    }
                }
            }
            // 勾选了多个单据或者服务
            else {
                // Selected pages or scripts are exported without unit information, exactly as in
                // the other overload.
                for (int i = 0; i < bizIds.size(); i++) {
                    String bizId = bizIds.get(i);
                    if ("PAGE_TYPE".equals(checkinType)) {
                        DevportalUtil.expFormMetadata(bizId, expPath, "CHECKIN_PAGE");
                    } else if ("SCRIPT_TYPE".equals(checkinType)) {
                        DevportalUtil.expScriptMeta(bizId, expPath);
                    }
                }
            }
            Map<String, Object> checkAppPath = service.checkSvnPath(svnPath + "/metadata" + "/" + appNumber.toLowerCase() + ".app", userName,
                    passWord);
            String checkAppMsg = (String) checkAppPath.get(MESSAGE);
            // 第一次签入元数据，应用元数据也签入上去
            if ("failed".equals(checkAppMsg) || checkinappFlag) {
                // Application metadata is exported when the .app file is missing remotely or
                // checkinappFlag is true.
                DevportalUtil.expAppMetadata(bizAppId, expPath, "CHECKIN_PAGE");
            }
            // Reassigned before the checkout and commit, so both target the metadata subfolder.
            svnPath = svnPath + "/metadata";
            File[] files = metadataFile.listFiles();
            // Checkout receives the files listed after all exports; only a "success" message leads
            // on to the commit.
            Map<String, Object> checkoutMap = service.checkoutAppMetadata(metadataFile, svnPath, files, userName, passWord);
            String checkoutMsg = (String) checkoutMap.get(MESSAGE);
            if ("success".equals(checkoutMsg)) {
                Map<String, Object> commitMap = service.commitAppMetadata(metadataFile, svnPath, userName, passWord, annotation);
                String commitMsg = (String) commitMap.get(MESSAGE);
                if ("success".equals(commitMsg)) {
                    // Both SUCCESS and, for an unchanged commit, EMPTY COMMIT may be set;
                    // checkinMsg resolves that by testing EMPTY COMMIT first.
                    checkInMsg.put("SUCCESS", "SUCCESS");
                    Map<String, Object> commitResultMap = (Map<String, Object>) commitMap.get(RESULT);
                    if (commitResultMap != null) {
                        Object commitInfo = commitResultMap.get(COMMITINFO);
                        if (commitInfo != null) {
                            String commitResult = commitResultMap.get(COMMITINFO).toString();
                            if ("EMPTY COMMIT".equals(commitResult)) {
                                checkInMsg.put("EMPTY COMMIT", "EMPTY COMMIT");
                            }
                        }
                    }
                } else {
                    Map<String, Object> resultMap = (Map<String, Object>) commitMap.get(RESULT);
                    if (resultMap != null) {
                        String result = (String) resultMap.get(COMMITINFO);
                        checkInMsg.put("ERROR", result);
                    }
                }
            } else {
                Map<String, Object> resultMap = (Map<String, Object>) checkoutMap.get(RESULT);
                if (resultMap != null) {
                    String result = (String) resultMap.get("checkVal");
                    checkInMsg.put("ERROR", result);
                }
            }
        } catch (NullPointerException exception) {
            // NullPointerException is mapped to the localized credentials hint instead of its own
            // message.
            logger.error(exception);
            checkInMsg.put("ERROR",
                    ResManager.loadKDString("程序出错，请确认用户名、密码输入是否正确。", "SVNManageUtil_0", BOS_DEVPORTAL_PLUGIN));
        } catch (Exception exception) {
            logger.error(exception);
            checkInMsg.put("ERROR", exception.getMessage());
        } finally {
            // The trace-id folder is removed whatever the outcome, and localPath is removed only
            // when that leaves it empty.
            if (traceIdPath != null) {
                // 路径类似为：localPath/traceId
                traceIdPath = FileUtils.cleanString(traceIdPath);
                File traceIdFile = new File(traceIdPath);
                if (traceIdFile.exists()) {
                    // 删除traceId文件夹
                    AppUtils.deleteKd(traceIdFile);
                    // 删除appnumber文件夹
                    localPath = FileUtils.cleanString(localPath);
                    File appNumberFile = new File(localPath);
                    if (appNumberFile.listFiles().length == 0) {
                        boolean appFlag = appNumberFile.delete();
                        if (appFlag) {
                            logger.info(appNumberFile + "delete:" + appFlag);
                        }
                    }
                }
            }
        }
        return checkInMsg;
    }

    /**
     * SVN管理
     */
    public static void svnManage(String bizAppId, String bizAppNumber, String svnmsg, AbstractFormPlugin plugin) {
        // 当前登录用户和账号
        String userId = RequestContext.get().getUserId();
        // The SVN user name passed to every form is the phone field of the current bos_user
        // record, not the login account name.
        String userName = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userId), "bos_user", "phone").getString("phone");
        // A blank global SVN URL skips all remote lookups and goes straight to the custom form at
        // the end of this method.
        String svnUrl = AppUtils.getSvnUrl();
        if (StringUtils.isNotBlank(svnUrl)) {
            QFilter[] filters = new QFilter[]{new QFilter(BIZAPPID, "=", bizAppId)};
            // At most one svnmanage record is read for the application; whether it exists decides
            // between the ADDNEW and EDIT paths below.
            DynamicObject svnManage = BusinessDataServiceHelper.loadSingle(KEY_SVNMANAGE, "id,svnserver,svnurl", filters);
            // Keeps the text before the first "/svn" and appends ":8080/"; for a URL X/svn/base/
            // the REST base becomes X:8080/, and with no "/svn" the whole URL is kept.
            String IPPOST = svnUrl.split("/svn")[0] + ":8080/";
            // 未创建过SVN地址，则弹出信息表单
            if (svnManage == null) {
                // With svnUrl ending in "base/", developer info D and app number app1, the
                // proposed address is base/D/app1.
                String devInfo = AppUtils.getDeveloperInfo();
                String SVNURL = svnUrl + devInfo + "/" + bizAppNumber;
                // 调用下一代接口判断管理员（第一次判断）
                try {
                    // The app lookup decides whether the application is known to the remote
                    // service; only a non-null "result" field selects the role-based forms.
                    String suffix = "rest/" + "app.get?action=get.app&appId=" + bizAppId;
                    // 是否是下一代应用
                    JSONObject app = SVNManagerUtil.doGet(IPPOST + suffix);
                    // app为空则不是下一代应用
                    if (app != null && app.get(RESULT) != null) {
                        // The platform admin check is evaluated only here, after the app lookup
                        // succeeds.
                        boolean isAdminUser = PermissionServiceHelper.isAdminUser(Long.parseLong(userId));
                        String appUserSuffix = "rest/" + "user.get?action=get.userbyappuser&userId=" + userName + "&appId=" + bizAppId;
                        JSONObject data = SVNManagerUtil.doGet(IPPOST + appUserSuffix);
                        // The remote role is tested before the admin flag, so a user whose role is
                        // manager gets the "manager" form even if also a platform admin.
                        if (data != null && data.get(RESULT) != null
                                && MANAGER.equals(data.getJSONObject(RESULT).getString("role"))) {
                            // New svnmanage bill in ADDNEW status; the "type" custom parameter
                            // tells the opened form which variant to present, here "manager".
                            BillShowParameter parameter = new BillShowParameter();
                            parameter.getOpenStyle().setShowType(ShowType.Modal);
                            parameter.setCustomParam("type", MANAGER);
                            parameter.setStatus(OperationStatus.ADDNEW);
                            parameter.setFormId(KEY_SVNMANAGE);
                            parameter.setCaption(ResManager.loadKDString("svn管理", SVNMANAGEUTIL_1, BOS_DEVPORTAL_PLUGIN));
                            parameter.setCustomParam(USERNAME, userName);
                            parameter.setCustomParam(BIZAPPID, bizAppId);
                            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                            parameter.setCustomParam(SVNMSG, svnmsg);
                            parameter.setCustomParam(SVN_URL, SVNURL);
                            parameter.setCustomParam(IP_POST, IPPOST);
                            parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
                            plugin.getView().showForm(parameter);
                        } else if (isAdminUser) { // 管理员
                            // Platform admins without the manager role get the same ADDNEW bill
                            // with type "supermanager".
                            BillShowParameter parameter = new BillShowParameter();
                            parameter.getOpenStyle().setShowType(ShowType.Modal);
                            parameter.setCustomParam("type", "supermanager");
                            parameter.setStatus(OperationStatus.ADDNEW);
                            parameter.setFormId(KEY_SVNMANAGE);
                            parameter.setCaption(ResManager.loadKDString("svn管理", SVNMANAGEUTIL_1, BOS_DEVPORTAL_PLUGIN));
                            parameter.setCustomParam(USERNAME, userName);
                            parameter.setCustomParam(BIZAPPID, bizAppId);
                            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                            parameter.setCustomParam(SVNMSG, svnmsg);
                            parameter.setCustomParam(SVN_URL, SVNURL);
                            parameter.setCustomParam(IP_POST, IPPOST);
                            parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
                            plugin.getView().showForm(parameter);
                        } else if (data != null && data.get(RESULT) != null
                                && "rember".equals(data.getJSONObject(RESULT).getString("role"))) {
                            // 普通用户挂载了应用也弹出信息表单
                            FormShowParameter parameter = new FormShowParameter();
                            // Users whose remote role is "rember" get the read-only style svninfo
                            // form with type "user" instead of the svnmanage bill.
                            parameter.getOpenStyle().setShowType(ShowType.Modal);
                            parameter.setCustomParam("type", "user");
                            parameter.setFormId(SVNINFO);
                            parameter.setCaption(ResManager.loadKDString("svn信息", SVNMANAGEUTIL_2, BOS_DEVPORTAL_PLUGIN));
                            parameter.setCustomParam(USERNAME, userName);
                            parameter.setCustomParam(BIZAPPID, bizAppId);
                            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                            parameter.setCustomParam(SVNMSG, svnmsg);
                            parameter.setCustomParam(SVN_URL, SVNURL);
                            parameter.setCustomParam(IP_POST, IPPOST);
                            parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
                            plugin.getView().showForm(parameter);
                        } else {
                            // 普通用户未挂载应用
                            FormShowParameter parameter = new FormShowParameter();
                            // Every remaining case, including a missing or null result from the
                            // user lookup, gets the svninfo form with type "unuser".
                            parameter.getOpenStyle().setShowType(ShowType.Modal);
                            parameter.setCustomParam("type", "unuser");
                            parameter.setFormId(SVNINFO);
                            parameter.setCaption(ResManager.loadKDString("svn信息", SVNMANAGEUTIL_2, BOS_DEVPORTAL_PLUGIN));
                            parameter.setCustomParam(USERNAME, userName);
                            parameter.setCustomParam(BIZAPPID, bizAppId);
                            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                            parameter.setCustomParam(SVNMSG, svnmsg);
                            parameter.setCustomParam(SVN_URL, SVNURL);
                            parameter.setCustomParam(IP_POST, IPPOST);
                            parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
                            plugin.getView().showForm(parameter);
                        }
                    }
                    // 不是下一代应用，走原来的弹出填写信息的表单
                    else {
                        // Applications unknown to the remote service get the plain ADDNEW
                        // svnmanage bill with type "addnew".
                        BillShowParameter parameter = new BillShowParameter();
                        parameter.getOpenStyle().setShowType(ShowType.Modal);
                        parameter.setCustomParam("type", "addnew");
                        parameter.setStatus(OperationStatus.ADDNEW);
                        parameter.setFormId(KEY_SVNMANAGE);
                        parameter.setCaption(ResManager.loadKDString("svn管理", SVNMANAGEUTIL_1, BOS_DEVPORTAL_PLUGIN));
                        parameter.setCustomParam(USERNAME, userName);
                        parameter.setCustomParam(BIZAPPID, bizAppId);
                        parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                        parameter.setCustomParam(SVNMSG, svnmsg);
                        parameter.setCustomParam(SVN_URL, SVNURL);
                        parameter.setCustomParam(IP_POST, IPPOST);
                        parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
                        plugin.getView().showForm(parameter);
                    }
                } catch (Exception e) {
                    // Any failure in the remote calls or in reading their JSON, including a
                    // missing role object, falls back to the custom-only form.
                    logger.error(e);
                    //打开自定义svn填写表单
                    openCustomSvnManage(userName, bizAppId, bizAppNumber, svnmsg, plugin);
                }
            }
            // 创建过的话，判断是平台的svn还是自定义的svn
            else {
                // Decides how an existing record is shown: "nextserver" repeats the role checks,
                // "customserver" or blank opens the custom edit form, and any other value opens
                // nothing.
                String svnServer = svnManage.getString("svnserver");
                // 平台的
                if ("nextserver".equals(svnServer)) {
                    // 直接获取地址
                    String path = svnManage.getString("svnurl");
                    // The stored svnurl is treated as a path relative to the global URL, so SVNURL
                    // is the global URL with that path appended.
                    String SVNURL = svnUrl + path;
                    // 调用平台接口判断管理员（第二次判断）
                    boolean isAdminUser = PermissionServiceHelper.isAdminUser(Long.parseLong(userId));
                    // Same role ladder as the first-time branch (manager role, then platform
                    // admin, then "rember", then the rest), but bills open in EDIT on the stored
                    // record.
                    try {
                        String suffix = "rest/" + "user.get?action=get.userbyappuser&userId=" + userName + "&appId=" + bizAppId;
                        JSONObject data = SVNManagerUtil.doGet(IPPOST + suffix);
                        // Manager role opens the stored record in EDIT with type "manager";
                        // setPkId links the form to the existing svnmanage row.
                        if (data != null && data.get(RESULT) != null && MANAGER.equals(data.getJSONObject(RESULT).getString("role"))) {
                            BillShowParameter parameter = new BillShowParameter();
                            parameter.getOpenStyle().setShowType(ShowType.Modal);
                            parameter.setCustomParam("type", MANAGER);
                            // EDIT status together with setPkId loads the existing svnmanage
                            // record instead of creating a new one.
                            parameter.setStatus(OperationStatus.EDIT);
                            parameter.setPkId(svnManage.getString("id"));
                            parameter.setFormId(KEY_SVNMANAGE);
                            parameter.setCaption(ResManager.loadKDString("svn管理", SVNMANAGEUTIL_1, BOS_DEVPORTAL_PLUGIN));
                            parameter.setCustomParam(USERNAME, userName);
                            parameter.setCustomParam(BIZAPPID, bizAppId);
                            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                            parameter.setCustomParam(SVNMSG, svnmsg);
                            parameter.setCustomParam(SVN_URL, SVNURL);
                            parameter.setCustomParam(IP_POST, IPPOST);
                            parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
                            plugin.getView().showForm(parameter);
                        } else if (isAdminUser) { // 管理员
                            // Platform admins without the manager role edit the stored record with
                            // type "supermanager".
                            BillShowParameter parameter = new BillShowParameter();
                            parameter.getOpenStyle().setShowType(ShowType.Modal);
                            parameter.setCustomParam("type", "supermanager");
                            parameter.setStatus(OperationStatus.EDIT);
                            parameter.setPkId(svnManage.getString("id"));
                            parameter.setFormId(KEY_SVNMANAGE);
                            parameter.setCaption(ResManager.loadKDString("svn管理", SVNMANAGEUTIL_1, BOS_DEVPORTAL_PLUGIN));
                            parameter.setCustomParam(USERNAME, userName);
                            parameter.setCustomParam(BIZAPPID, bizAppId);
                            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                            parameter.setCustomParam(SVNMSG, svnmsg);
                            parameter.setCustomParam(SVN_URL, SVNURL);
                            parameter.setCustomParam(IP_POST, IPPOST);
                            parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
                            plugin.getView().showForm(parameter);
                        } else if (data != null && data.get(RESULT) != null
                                && "rember".equals(data.getJSONObject(RESULT).getString("role"))) {
                            // 普通用户挂载了应用也弹出信息表单
                            FormShowParameter parameter = new FormShowParameter();
                            // "rember" users see the svninfo form with type "user"; no record id
                            // is passed to it.
                            parameter.getOpenStyle().setShowType(ShowType.Modal);
                            parameter.setCustomParam("type", "user");
                            parameter.setFormId(SVNINFO);
                            parameter.setCaption(ResManager.loadKDString("svn信息", SVNMANAGEUTIL_2, BOS_DEVPORTAL_PLUGIN));
                            parameter.setCustomParam(USERNAME, userName);
                            parameter.setCustomParam(BIZAPPID, bizAppId);
                            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                            parameter.setCustomParam(SVNMSG, svnmsg);
                            parameter.setCustomParam(SVN_URL, SVNURL);
                            parameter.setCustomParam(IP_POST, IPPOST);
                            parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
                            plugin.getView().showForm(parameter);
                        } else {
                            // 普通用户未挂载应用
                            FormShowParameter parameter = new FormShowParameter();
                            // All other users, including when the lookup returns no result, see
                            // svninfo with type "unuser".
                            parameter.getOpenStyle().setShowType(ShowType.Modal);
                            parameter.setCustomParam("type", "unuser");
                            parameter.setFormId(SVNINFO);
                            parameter.setCaption(ResManager.loadKDString("svn信息", SVNMANAGEUTIL_2, BOS_DEVPORTAL_PLUGIN));
                            parameter.setCustomParam(USERNAME, userName);
                            parameter.setCustomParam(BIZAPPID, bizAppId);
                            parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                            parameter.setCustomParam(SVNMSG, svnmsg);
                            parameter.setCustomParam(SVN_URL, SVNURL);
                            parameter.setCustomParam(IP_POST, IPPOST);
                            parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
                            plugin.getView().showForm(parameter);
                        }
                    } catch (Exception e) {
                        // As in the first-time branch, any exception from the remote lookup leads
                        // to the custom-only ADDNEW form.
                        logger.error(e);
                        //打开自定义svn填写表单
                        openCustomSvnManage(userName, bizAppId, bizAppNumber, svnmsg, plugin);
                    }
                } else if ("customserver".equals(svnServer)
                        || svnServer.trim().length() == 0) {// 有些svn地址没有svn服务器这一项，故svnserver为空时也按自定义处理
                    // 自定义的地址，弹出填写自定义地址表单
                    String devInfo = AppUtils.getDeveloperInfo();
                    // The proposed URL is rebuilt from developer info and app number rather than
                    // taken from the stored record, and is passed as a suggestion next to the
                    // record opened in EDIT.
                    String SVNURL = svnUrl + devInfo + "/" + bizAppNumber;
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("type", "custom");
                    parameter.setStatus(OperationStatus.EDIT);
                    parameter.setPkId(svnManage.getString("id"));
                    parameter.setFormId(KEY_SVNMANAGE);
                    parameter.setCaption(ResManager.loadKDString("svn管理", SVNMANAGEUTIL_1, BOS_DEVPORTAL_PLUGIN));
                    parameter.setCustomParam(USERNAME, userName);
                    parameter.setCustomParam(BIZAPPID, bizAppId);
                    parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
                    parameter.setCustomParam(SVNMSG, svnmsg);
                    parameter.setCustomParam(SVN_URL, SVNURL);
                    parameter.setCustomParam(IP_POST, IPPOST);
                    parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
                    plugin.getView().showForm(parameter);
                }
            }
        }
        //没有全局配置svn资源，则跳转自定义svn管理表单
        else {
            // Without a global SVN URL there is no base address to suggest, so the custom-only
            // form is the only choice.
            openCustomSvnManage(userName, bizAppId, bizAppNumber, svnmsg, plugin);
        }
    }

    /**
     * Opens a new svnmanage bill with type "onlycustom"; unlike the other variants it passes no
     * svnurl or ippost parameters, since no global or remote address is available.
     */
    private static void openCustomSvnManage(String userName, String bizAppId, String bizAppNumber,
                                            String svnmsg, AbstractFormPlugin plugin) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("type", "onlycustom");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId(KEY_SVNMANAGE);
        parameter.setCaption(ResManager.loadKDString("svn管理", SVNMANAGEUTIL_1, BOS_DEVPORTAL_PLUGIN));
        parameter.setCustomParam(USERNAME, userName);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZAPPNUMBER, bizAppNumber);
        parameter.setCustomParam(SVNMSG, svnmsg);
        parameter.setCloseCallBack(new CloseCallBack(plugin, SVNMANAGECALLBACK));
        plugin.getView().showForm(parameter);
    }

    /**
     * 签入消息反馈
     */
    public static void checkinMsg(JSONObject checkInReturnMsg, String jsessionId, IFormView formView,
                                  boolean isChecked) {
        // The session id is added before any branch, so each action sent to the client carries it
        // under the svnmsg key.
        checkInReturnMsg.put(SVNMSG, jsessionId);
        // Keys are tested in a fixed order (CONFLICT, ERROR, EMPTY COMMIT, SUCCESS) and only the
        // first non-blank one is handled, so NOPATH alone produces no notification here.
        if (StringUtils.isNotBlank(checkInReturnMsg.get("CONFLICT"))) {
            formView.showTipNotification((String) checkInReturnMsg.get("CONFLICT"));
            // For conflicts, empty commits and successes the result reaches the client only when
            // isChecked is true.
            if (isChecked) {
                ((IClientViewProxy) formView.getService(IClientViewProxy.class)).addAction(SAVE_JSESSION_ID,
                        checkInReturnMsg);
            }
        } else if (StringUtils.isNotBlank(checkInReturnMsg.get("ERROR"))) {
            // An ERROR value is assumed to be a String; the cast fails if another type was stored
            // under that key.
            String authenticationError = (String) checkInReturnMsg.get("ERROR");
            // Any error text containing "Authentication required" is replaced by a localized hint
            // to check the account's permissions.
            if (authenticationError.contains("Authentication required")) {
                formView.showErrorNotification(ResManager.loadKDString("请确认当前账号权限。", "SVNManageUtil_6", BOS_DEVPORTAL_PLUGIN));
            } else {
                formView.showErrorNotification((String) checkInReturnMsg.get("ERROR"));
            }
            // After an error the object is cleared, session id included, and the empty object is
            // sent to the client whatever isChecked is.
            checkInReturnMsg.clear();
            ((IClientViewProxy) formView.getService(IClientViewProxy.class)).addAction(SAVE_JSESSION_ID,
                    checkInReturnMsg);
        } else if (StringUtils.isNotBlank(checkInReturnMsg.get("EMPTY COMMIT"))) {
            // Reached when checkIn set both EMPTY COMMIT and SUCCESS, because this key is tested
            // before SUCCESS.
            formView.showTipNotification(ResManager.loadKDString("元数据无变化不需要迁入。", "SVNManageUtil_7", BOS_DEVPORTAL_PLUGIN));
            if (isChecked) {
                ((IClientViewProxy) formView.getService(IClientViewProxy.class)).addAction(SAVE_JSESSION_ID,
                        checkInReturnMsg);
            }
        } else if (StringUtils.isNotBlank(checkInReturnMsg.get("SUCCESS"))) {
            // The success notification is given 5000 as its display duration argument.
            formView.showSuccessNotification(ResManager.loadKDString("签入成功。", "SVNManageUtil_8", BOS_DEVPORTAL_PLUGIN), 5000);
            if (isChecked) {
                ((IClientViewProxy) formView.getService(IClientViewProxy.class)).addAction(SAVE_JSESSION_ID,
                        checkInReturnMsg);
            }
        }
    }

    /**
     * 弹出svn签入选择页面
     */
    public static void svnLoginCallBackView(String bizAppId, String bizId, String checkinType, IFormView formView,
                                            AbstractFormPlugin plugin) {
        // Opens the check-in choice form; its close callback "svncheckincallback" lets the plugin
        // continue once the user has chosen.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_svnchoose");
        parameter.setCaption(ResManager.loadKDString("签入SVN", "SVNManageUtil_9", BOS_DEVPORTAL_PLUGIN));
        parameter.setCustomParam(BIZAPPID, bizAppId);
        // bizid is added only when non-blank, so whole-application calls can pass null or empty.
        if (StringUtils.isNotBlank(bizId)) {
            parameter.setCustomParam("bizid", bizId);
        }
        parameter.setCustomParam("type", checkinType);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(plugin, "svncheckincallback");
        parameter.setCloseCallBack(callBack);
        formView.showForm(parameter);
    }

    /**
     * 签入云
     */
    public static void checkinCloud(JSONObject arg, AbstractFormPlugin plugin, String bizAppId) {
        // Cloud id and number are read from the argument JSON and copied to the page cache below,
        // for the login or diff callbacks to use.
        String bizCloudId = arg.getString("bizcloudid");
        String bizCloudNumber = arg.getString("bizcloudnumber");
        // A cloud check-in needs the SVN path configured for the base application; without it a
        // tip is shown and nothing else happens.
        String svnPath = AppUtils.getSVNPathByAppId(bizAppId);
        if (StringUtils.isBlank(svnPath)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请在SVN管理中配置基础应用的SVN路径。", "SVNManageUtil_11", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // A session id is needed to find stored SVN credentials; the literal strings "undefined"
        // and "null" are treated like a blank one.
        String svnSessionId = arg.getString("svnsessionid");
        // Collects the values put into the page cache in a single call at the end, whichever form
        // is chosen.
        Map<String, String> svnInfo = new HashMap<>(16);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam(BIZAPPID, bizAppId);
        CloseCallBack callBack = null;
        // Each login branch opens bos_devp_svnlogin with type cloud and the cloud login callback.
        // A new UUID is made only here, when no usable id was given.
        if (StringUtils.isBlank(svnSessionId) || "undefined".equals(svnSessionId) || "null".equals(svnSessionId)) {
            svnSessionId = UUID.randomUUID().toString();
            parameter.setFormId(BOS_DEVP_SVNLOGIN);
            parameter.setCaption(ResManager.loadKDString("登录SVN", SVNMANAGEUTIL_12, BOS_DEVPORTAL_PLUGIN));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("type", CLOUD);
            callBack = new CloseCallBack(plugin, SVNLOGINCLOUDCALLBACK);
        } else {
            // Stored credentials are looked up under a key built from the SVN path and session id,
            // so they are tied to that path.
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(svnSessionId);
            final String sessionKey = AppUtils.getSessionKey(svnPath, svnSessionId);
            String loginInfo = sessionDao.getAttribute(sessionKey);
            // Missing stored login info leads to the login form while keeping the given session
            // id.
            if (StringUtils.isBlank(loginInfo)) {
                parameter.setFormId(BOS_DEVP_SVNLOGIN);
                parameter.setCaption(ResManager.loadKDString("登录SVN", SVNMANAGEUTIL_12, BOS_DEVPORTAL_PLUGIN));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("type", CLOUD);
                callBack = new CloseCallBack(plugin, SVNLOGINCLOUDCALLBACK);
            } else {
                // The stored value is parsed as JSON with username and password fields; either one
                // blank also forces the login form.
                JSONObject userLogin = JSONObject.parseObject(loginInfo);
                String userName = userLogin.getString(USERNAME);
                String passWord = userLogin.getString(PASSWORD);
                if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
                    parameter.setFormId(BOS_DEVP_SVNLOGIN);
                    parameter.setCaption(ResManager.loadKDString("登录SVN", SVNMANAGEUTIL_12, BOS_DEVPORTAL_PLUGIN));
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("type", CLOUD);
                    callBack = new CloseCallBack(plugin, SVNLOGINCLOUDCALLBACK);
                } else {
                    // Credentials are kept only in the page cache map; the diff form itself
                    // receives only ids, the path and version markers.
                    svnInfo.put(USERNAME, userName);
                    svnInfo.put(PASSWORD, passWord);
                    parameter.setCaption(String.format(ResManager.loadKDString("签入业务云\"%s\"", "SVNManageUtil_13", BOS_DEVPORTAL_PLUGIN), bizCloudNumber));
                    parameter.setFormId("bos_devp_svndiff");
                    // A random page id gives each diff form opened here its own page.
                    parameter.setPageId(UUID.randomUUID().toString());
                    final Map<String, Object> customMap = new HashMap<>(16);
                    customMap.put(BIZAPPID, bizAppId);
                    customMap.put("id", bizCloudId);
                    customMap.put("type", CLOUD);
                    customMap.put("svnpath", svnPath);
                    customMap.put("oldversion", "locale");
                    customMap.put("newversion", "head");
                    customMap.put("scene", CLOUD);
                    parameter.setCustomParams(customMap);
                    OpenStyle style = new OpenStyle();
                    StyleCss cssStyle = new StyleCss();
                    cssStyle.setHeight("760");
                    cssStyle.setWidth("1200");
                    style.setInlineStyleCss(cssStyle);
                    style.setShowType(ShowType.Modal);
                    parameter.setOpenStyle(style);
                }
            }
        }
        // These entries are cached in every branch, so callbacks can read the session id (newly
        // generated or given), app and cloud ids.
        svnInfo.put("svnsessionid", svnSessionId);
        svnInfo.put(BIZAPPID, bizAppId);
        svnInfo.put("cloudnumber", bizCloudNumber);
        svnInfo.put("cloudid", bizCloudId);
        plugin.getPageCache().put(svnInfo);
        // The diff branch sets no callback, so only the login form reports back when it closes.
        if (callBack != null) {
            parameter.setCloseCallBack(callBack);
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 签入应用
     */
    public static void checkInApp(JSONObject arg, AbstractFormPlugin plugin) {
        //权限校验
        String bizAppId = arg.getString(BIZAPPID);
        // Permission is checked before any SVN lookup; resources not belonging to the current
        // developer stop here with a tip.
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            plugin.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        // 获取配置的svn路径
        String svnPath = AppUtils.getSVNPathByAppId(bizAppId);
        // Stops with a tip when no SVN path is configured for the application, since credential
        // lookup needs that path.
        if (StringUtils.isBlank(svnPath)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先在svn管理中配置svn路径。", "SVNManageUtil_15", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // The SVN session id comes from the svnmsg field, the same key checkinMsg fills in on the
        // way back.
        String jsessionId = arg.getString("svnmsg");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = null;
        // jsessionId为空或者为未定义，或者值为null，没有存储，则弹出svn登录页面
        if (StringUtils.isBlank(jsessionId) || "undefined".equals(jsessionId) || "null".equals(jsessionId)) {
            // A missing id, or the literal strings "undefined" or "null", produces a new UUID and
            // the login form with callback svnlogincallback.
            jsessionId = UUID.randomUUID().toString();
            parameter.setFormId(BOS_DEVP_SVNLOGIN);
            parameter.setCaption(ResManager.loadKDString("登录SVN", SVNMANAGEUTIL_12, BOS_DEVPORTAL_PLUGIN));
            callBack = new CloseCallBack(plugin, SVNLOGINCALLBACK);
        } else {
            // 根据jsessionId从session中获取账号，密码
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(jsessionId);
            // Credentials are stored per SVN path and session id; the same key scheme is used by
            // checkinCloud.
            final String sessionKey = AppUtils.getSessionKey(svnPath, jsessionId);
            // Login info is a JSON string in the session; a blank value means the user must log in
            // again under the same session id.
            String loginInfo = sessionDao.getAttribute(sessionKey);
            // No stored login info for this key leads to the login form, reusing the given session
            // id.
            if (StringUtils.isBlank(loginInfo)) {
                parameter.setFormId(BOS_DEVP_SVNLOGIN);
                parameter.setCaption(ResManager.loadKDString("登录SVN", SVNMANAGEUTIL_12, BOS_DEVPORTAL_PLUGIN));
                callBack = new CloseCallBack(plugin, SVNLOGINCALLBACK);
            } else {
                // Both username and password must be non-blank to skip the login form; either
                // missing one reopens it.
                JSONObject userLogin = JSONObject.parseObject(loginInfo);
                String userName = userLogin.getString(USERNAME);
                String passWord = userLogin.getString(PASSWORD);
                // 如果取到账号或者密码为空，则弹出用户登录页面
                if (StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)) {
                    parameter.setFormId(BOS_DEVP_SVNLOGIN);
                    parameter.setCaption(ResManager.loadKDString("登录SVN", SVNMANAGEUTIL_12, BOS_DEVPORTAL_PLUGIN));
                    callBack = new CloseCallBack(plugin, SVNLOGINCALLBACK);
                }
                // 若账号密码都不为空，则不需要打开登录页面
                else {
                    // Credentials go into the page cache for the check-in callback, and the choice
                    // form opens directly as a whole-application check-in.
                    plugin.getPageCache().put(USERNAME, userName);
                    plugin.getPageCache().put(PASSWORD, passWord);
                    parameter.setFormId("bos_devp_svnchoose");
                    parameter.setCaption(ResManager.loadKDString("签入SVN", "SVNManageUtil_9", BOS_DEVPORTAL_PLUGIN));
                    parameter.setCustomParam("type", APP_TYPE);
                    callBack = new CloseCallBack(plugin, "svncheckincallback");
                }
            }
        }
        // Session id, app id and check-in type are cached on every path, so either callback finds
        // them however the dialog was reached.
        plugin.getPageCache().put("jsessionid", jsessionId);
        plugin.getPageCache().put(BIZAPPID, bizAppId);
        plugin.getPageCache().put("checkintype", APP_TYPE);
        // callBack is set in every branch above, so the opened form always reports back to the
        // plugin.
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }
}
