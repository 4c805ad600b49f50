/*
 * Gathers static helpers behind the developer portal's forms. They write form, script, app and
 * cloud metadata into local folders, pack those folders into zip files, and unpack uploaded zips.
 * They also open designers and app tabs, validate and save app records, and delete pages and whole
 * apps, keeping recycle-bin copies. They build the JSON lists of clouds, apps, units and pages
 * that the client shows. Most methods query through QueryServiceHelper or
 * BusinessDataServiceHelper, then return fastjson objects or queue client actions on an IFormView.
 * Across calls the class keeps a static plugin proxy factory, and getDbInstanceInfo caches its
 * results in the user session.
 */
package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.devportal.business.hosting.ResultMessage;
import kd.bos.devportal.business.util.BizPageOperationUtil;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.business.util.ScriptOperationUtil;
import kd.bos.devportal.common.extplugin.IDevPortalUtilExtPlugin;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.HttpClientUtils;
import kd.bos.entity.DBVersion;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.FileUtils;
import kd.bos.util.JSONUtils;

/** 开发者平台 通用工具类
 * Static helpers for the developer portal: database instance lookups through the mc service, page
 * number checks, recycle bin records, JSON file output and page lists for a business unit.
 */
public class DevportalUtil {

    /**
     * Shared by setErrorLog and setInfoLog; most catch blocks in this class log through it before
     * they rethrow or record the error.
     */
    public static final Log logger = LogFactory.getLog(DevportalUtil.class);

    private static final String CODEMANAGE = "codemanage";

    public static final String BIZPAGE = "bizpage";

    public static final String SUCCESS = "SUCCESS";

    public static final String VERSION = "version";

    public static final String MASTERID = "masterid";

    private static final String BIZCLOUDID = "bizcloudid";

    public static final String PARENTID = "parentid";

    public static final String BIZCLOUD = "bizcloud";

    public static final String BIZAPP = "bizapp";


    public static final String CONFLICT = "CONFLICT";

    public static final String ERRORCODE = "errorcode";

    /**
     * The isv value that many methods below test for; they spell the same string out as a literal
     * rather than using this constant.
     */
    public static final String ORITENENTISV = "kingdee";

    public static final String MODIFIERID = "modifierid";

    public static final String CREATEDATE = "createdate";

    public static final String MODIFYDATE = "modifydate";

    public static final String NOPATH = "NOPATH";

    private static final String MODELTYPE = "modeltype";

    private static final String SPACE = "   ";

    private static final String JSONTYPE = ".json";

    private static final String ERRORINFO = "errorInfo.txt";

    public static final String NUMBER = "number";

    private static final String KDPKGS = "kdpkgs.xml";

    /**
     * Name of the system property that getDBRoutesByCloudNumber and the database instance lookups
     * read; when the property is blank those methods make no remote call.
     */
    private static final String MC_SERVER_URL = "mc.server.url";
    /**
     * 空提交的类型
     **/
    public static final String EMPTY_COMMIT = "EMPTY COMMIT";

    public static final String ERROR = "ERROR";

    public static final String RUNTIMEERROR = "RUNTIMEERROR";

    /**
     * Read once when the class loads, so later changes to the user.home property are not seen
     * here.
     */
    public static final String USER_HOME = System.getProperty("user.home");

    public static final String BIZUNIT = "bizunit";

    public static final String BIZAPPID = "bizappid";

    public static final String INDUSTRY = "industry";

    private static final String FORMNAME = "BOS_DEVPORTAL_BIZPAGELIST";

    public static final String DESCRIPTION = "description";

    public static final String EXPORT_APP = "EXPORT_APP";

    public static final String EXPORT_PAGE = "EXPORT_PAGE";

    public static final String CHECKIN_PAGE = "CHECKIN_PAGE";

    public static final String CHECKIN_APP = "CHECKIN_APP";

    public static final String EXPORT_CLOUD = "EXPORT_CLOUD";

    private static final String SEQUENCE_ASC = "sequence asc";

    private static final String KEY_ISFIRSTLOGIN = "isfirstlogin";

    public static final String MULTI_TXT_NAME = "multi_txt_name";

    private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

    private static final String IDE_UNIT_TEST_DETAIL = "ide_unit_test_detail";

    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";

    private static final String APPINFOXML = "appInfo.xml";

    private static final String RESOURCE = "resource";

    private static final String CUSTOM = "custom";

    private static final String UPLOADSOURCE = "uploadsource";

    private static final String KEY_ERROR = "error";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final String CONTENT_TYPE = "Content-type";

    private static final String APPLICATION_JSONANDCHARSET = "application/json;charset=UTF-8";

    private static final String IMAGE = "image";

    private static final String VISIBLE = "visible";

    private static final String SEQUENCE = "sequence";

    private static final String DEPLOYSTATUS = "deploystatus";

    private static final String BACKIMAGE = "backimage";

    private static final String DEVPORTALUTIL_29 = "DevportalUtil_29";

    private static final String MESSAGE = "message";

    private static final String KEY_SUCCESS = "success";

    private static final String MAINFORMNAME = "mainformname";

    private static final String MAINFORMID = "mainformid";

    private static final String NUMNOCONF = "numnoconf";

    private static final String USERID = "userid";

    private static final String PAGEID = "pageid";

    private static final String BOS_DEVP_FIRSTLOGIN = "bos_devp_firstlogin";

    private static final String PRINTMODEL = "PrintModel";

    private static final String BASEDATAFIELD = "basedatafield";

    private static final String ISEXTENDED = "isextended";

    private static final String ISINHERIT = "isinherit";

    private static final String ENABLED = "enabled";

    private static final String DEVTYPE = "devtype";

    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    /**
     * Written to a page's "locking" key by getSelectedUnitPages when form locking is on; this
     * value marks a form found in the locked set.
     */
    private static final int LOCK = 2;

    /**
     * Written to "locking" for every page whose number is not in the locked set.
     */
    private static final int NOTLOCK = 1;

    /**
     * Public and non-final; getNoPermissionTip loads the localized text through ResManager rather
     * than returning this field.
     */
    public static String NOPERMISSIONTIP = "当前开发商没有该资源权限。";

    /**
     * One proxy factory is shared by every autoIsvNumber call.
     */
    private static IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();

    private DevportalUtil() {
        // Every member is static, so construction is refused, including through reflection, which
        // also reaches this throw.
        throw new IllegalStateException("DevportalUtil cannot be instantiated");
    }

    /**
     * 获取当前开发商无资源权限的提示
     *
     * @return 提示内容
     */
    public static String getNoPermissionTip() {
        // Looked up by resource key and project on each call, so the text follows the caller's
        // current language.
        return ResManager.loadKDString("当前开发商没有该资源权限。",
                "DevportalUtil_0", BOS_DEVPORTAL_PLUGIN, new Object[0]);
    }

    /**
     * @param formView 当前页面
     * @param tip      展示的工具提示内容
     * @Description 展示操作工具提示
     * @return: void
     */
    public static void showFloatTip(IFormView formView, String tip) {
        // Payload for the client-side OPENFLOATTIPINFO action; isShow is sent as the string
        // "true", not a boolean.
        JSONObject data = new JSONObject();
        data.put("isShow", "true");
        data.put("tipinfo", tip);
        // The action is queued through the view's client proxy service, not drawn directly.
        IClientViewProxy view = formView.getService(IClientViewProxy.class);
        view.addAction("OPENFLOATTIPINFO", data);
    }

    /**
     * 查看表单后台文件列表，导出元数据
     *
     * @param formId        表单页面id
     * @param defaultRootPath 压缩zip所有路径
     * @return 结果
     */
    public static JSONObject expFormMetadata(String formId, String defaultRootPath, String sourceType) {

        // The returned object never receives keys; a caller sees either this empty object or a
        // KDBizException.
        JSONObject checkInMsg = new JSONObject();
        try {
            // 根据表单id查询到所有的表单后台文件
            List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
            // A null or empty file list writes nothing and still returns the empty object.
            if (list != null && list.size() > 0) {
                // Model type and page isv are read from the first file and the form record;
                // together they decide below whether non-Chinese language packs are written.
                String modelType = list.get(0).getModelType();
                String pageIsv = BusinessDataServiceHelper.loadSingleFromCache(formId,
                        "bos_formmeta", "isv").getString("isv");
                // 1.默认第一个是表单元数据
                String dymMeta = list.get(0).getFileContent();
                // Index 0 is taken as the main form metadata, so the order of the list from
                // getFormDeployFile matters.
                String dymFileName = list.get(0).getFileName();
                saveMetaFile(dymMeta, dymFileName, defaultRootPath);
                // 2.其余都是国际化语言包
                for (int i = 1; i < list.size(); i++) {
                    String dymLangFileName = list.get(i).getFileName();
                    String dymLangMeta = list.get(i).getFileContent();
                    // 2.1导出zh_CN
                    if (dymLangFileName.endsWith("zh_CN.dymx")) {
                        // zh_CN packs are written in every case. Other language packs are written
                        // only for an EXPORT_PAGE export of a page whose isv is not ORITENENTISV,
                        // or for a PrintModel form. Example: a PrintModel form exported as
                        // CHECKIN_PAGE still gets its en_US pack.
                        saveMetaFile(dymLangMeta, dymLangFileName, defaultRootPath);
                    } else if ((EXPORT_PAGE.equals(sourceType) && !"kingdee".equals(pageIsv))
                            || StringUtils.equals(PRINTMODEL, modelType)) {
                        // 2.2非金蝶页面或套打模板，则导出所有国际化语言包
                        saveMetaFile(dymLangMeta, dymLangFileName, defaultRootPath);
                    }
                }
            }

            // Reached only when every file was written.
            return checkInMsg;
        } catch (Exception e) {
            // Any failure, including a write error from saveMetaFile, is logged at info level and
            // rethrown as a KDBizException that carries only the message.
            setInfoLog(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 查看表单 分开发商后台文件列表，导出元数据
     *
     * @param formId        表单页面id
     * @param defaultRootPath 压缩zip所有路径
     * @return 结果
     */
    public static JSONObject expFormMetadata(String formId, String bizAppId, String unit,
                                             String defaultRootPath, String sourceType) {

        // Same selection rules as the single-id version; only the source of the file list differs,
        // scoped here to an app and a unit.
        JSONObject checkInMsg = new JSONObject();
        try {
            // 加载分开发商表单元数据文件
            List<DeployFile> list = MetadataDao.getFormDeployFile(formId, bizAppId, unit);
            if (list != null && list.size() > 0) {
                String modelType = list.get(0).getModelType();
                String pageIsv = BusinessDataServiceHelper.loadSingleFromCache(formId,
                        "bos_formmeta", "isv").getString("isv");
                // 1.默认第一个是表单元数据
                String dymMeta = list.get(0).getFileContent();
                String dymFileName = list.get(0).getFileName();
                // The main file is written first; a failure here stops before any language pack is
                // written.
                saveMetaFile(dymMeta, dymFileName, defaultRootPath);
                // 2.其余都是国际化语言包
                for (int i = 1; i < list.size(); i++) {
                    String dymLangFileName = list.get(i).getFileName();
                    String dymLangMeta = list.get(i).getFileContent();
                    // 2.1导出zh_CN
                    if (dymLangFileName.endsWith("zh_CN.dymx")) {
                        // As in the other overload, zh_CN packs are always written and the rest
                        // follow the EXPORT_PAGE and PrintModel rule.
                        saveMetaFile(dymLangMeta, dymLangFileName, defaultRootPath);
                    } else if ((DevportalUtil.EXPORT_PAGE.equals(sourceType) && !"kingdee".equals(pageIsv))
                            || StringUtils.equals(PRINTMODEL, modelType)) {
                        // 2.2非金蝶页面或套打模板则导出所有国际化语言包
                        saveMetaFile(dymLangMeta, dymLangFileName, defaultRootPath);
                    }
                }
            }
            return checkInMsg;
        } catch (Exception e) {
            // Errors are logged and rethrown with only the message kept.
            setInfoLog(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 导出脚本callBack
     *
     * @param scriptId 脚本id
     * @param formView 页面
     */
    public static void exportScriptCallBack(String scriptId, IFormView formView) {
        // Only the first deploy file of the script is used; an empty list throws
        // IndexOutOfBoundsException before the try block, so no error notification is shown for
        // that case.
        List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[]{scriptId});
        DeployFile df = deployFileList.get(0);
        String jsFileName = df.getFileName();
        String content = df.getFileContent();
        // The content is encoded as UTF-8 before it is stored in the temp file cache.
        try (InputStream ins = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            // saveAsUrl stores the stream under the deploy file name and returns a URL, which the
            // view then opens in the browser.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(jsFileName, ins, 5000);
            formView.openUrl(url);
            // The view's string form is searched for two form numbers to tell whether the export
            // came from one of the IDE pages; those pages stay open and get a floating tip, while
            // any other caller gets EXPORT_SUCCESS and is closed.
            if (formView.toString().contains("bos_devp_script_ide")
                    || formView.toString().contains("ide_register_ts_plugin")) {
                showFloatTip(formView, ResManager.loadKDString("导出成功，默认导出路径为C:\\Users\\用户名\\Downloads",
                        "DevportalUtil_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
                formView.returnDataToParent("EXPORT_SUCCESS");
                formView.close();
            }
        } catch (Exception e) {
            // Failures from the cache, openUrl or the view are logged and shown as an error
            // notification rather than thrown.
            setInfoLog(e.getMessage());
            formView.showErrorNotification(
                    String.format(ResManager.loadKDString("导出失败。失败原因：%s。", "DevportalUtil_2", BOS_DEVPORTAL_PLUGIN,
                            new Object[0]), e.getMessage()));
        }

    }

    /**
     * 导出脚本/插件
     *
     * @param scriptId 脚本id
     * @param path     导出路径
     */
    public static void expScriptMeta(String scriptId, String path) {
        List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[]{scriptId});
        DeployFile df = deployFileList.get(0);
        String content = df.getFileContent();
        // The file name is lower-cased before the path is built, so the written file may differ in
        // case from the stored deploy file name.
        String jsFileName = df.getFileName().toLowerCase();

        // 下载到 具体路径
        path = checkFilePath(path);
        String jsFileFullPath = AppUtils.getMetaXmlPath(jsFileName, path);
        // Missing parent folders are created before writing, since Files.newOutputStream does not
        // create them.
        File jsFile = new File(FileUtils.cleanString(jsFileFullPath));
        File jsFileAbovePath = jsFile.getParentFile();
        if (!jsFileAbovePath.exists()) {
            jsFileAbovePath.mkdirs();
        }
        Path customZipPath = Paths.get(FileUtils.cleanString(jsFileFullPath));

        // Replaces any existing file at that path and writes the script as UTF-8; an IOException
        // is logged and rethrown as KDBizException.
        try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(customZipPath),
                StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (IOException e) {
            setErrorLog(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 存储元数据到指定地址
     *
     * @param dymMeta         表单元数据文件内容
     * @param dymFileName     表单元数据文件名称
     * @param defaultRootPath 本地存储路劲
     */
    private static void saveMetaFile(String dymMeta, String dymFileName, String defaultRootPath) {
        // 保存的文件路径
        String fullPath = AppUtils.getMetaXmlPath(dymFileName, defaultRootPath);
        // 获取文件上级目录
        String[] abovePath = fullPath.split(dymFileName);
        // The folder is found by splitting the full path on the file name, which String.split
        // treats as a regular expression; the part before the first match is the folder. Example:
        // root/a/b/x.dymx split on x.dymx gives root/a/b/.
        File fileAbovePath = new File(FileUtils.cleanString(abovePath[0]));
        if (!fileAbovePath.exists()) {
            fileAbovePath.mkdirs();
        }
        // Here checkFilePath is applied to the cleaned full path, after the folder was already
        // created from the uncleaned split.
        Path customZipPath = Paths.get(checkFilePath(FileUtils.cleanString(fullPath)));

        // Writes UTF-8 and replaces an existing file; an IOException is logged and rethrown as
        // KDBizException, which ends the caller's export loop.
        try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(customZipPath),
                StandardCharsets.UTF_8)) {
            writer.write(dymMeta);
        } catch (IOException e) {
            setErrorLog(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * @return 业务模型标识列表
     * @Description 获取当前用户收藏的业务模型标识
     */
    private static List<String> getCollectedApps() {

        // 收藏夹业务应用
        QFilter q1 = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
        // Only shortcuts whose bizpage equals a single space are taken as app favourites here;
        // page favourites carry a page id in bizpage.
        QFilter q3 = new QFilter(DevportalUtil.BIZPAGE, "=", " ");
        QFilter[] filters = new QFilter[]{q1, q3};
        // Reads only the bizapp column for the current user's matching shortcuts.
        DynamicObjectCollection querys = QueryServiceHelper
                .query(BOS_DEVPORTAL_SHORTCUT, BIZAPP, filters);
        // Keeps query order and any duplicates; the one caller below only uses contains on the
        // result.
        List<String> collectedAppIds = new ArrayList<>(querys.size());
        for (int i = 0; i < querys.size(); i++) {
            DynamicObject dynamicObject = querys.get(i);
            String bizAppId = dynamicObject.getString(DevportalUtil.BIZAPP);
            collectedAppIds.add(bizAppId);
        }
        return collectedAppIds;
    }

    /**
     * 根据字段值，获取扩展数量
     *
     * @param fieldValue 查询的字段值
     * @param formId     查询的页面id
     * @param fieldKey   查询的页面字段
     * @return 数量
     */
    public static String getSysExtendedCount(String fieldValue, String formId, String fieldKey) {
        // Counts every row where fieldKey equals fieldValue, with no isv or type condition.
        QFilter q = new QFilter(fieldKey, "=", fieldValue);
        QFilter[] filters = new QFilter[]{q};
        String selectFields = "count(id) as countNumber";
        // count(id) is aliased so the value can be read by name; it comes back as a string such as
        // "3".
        DynamicObject dyo = QueryServiceHelper.queryOne(formId, selectFields, filters);
        return dyo.getString("countNumber");
    }

    /**
     * 通过isv判断是否存在类型为2的扩展，存在返回1，否则返回0
     *
     * @param fieldValue 查询的字段值
     * @param formId     查询的表单id
     * @param fieldKey   查询的字段
     * @return 1或0
     */
    public static String getParallelExtCountByIsv(String fieldValue, String formId, String fieldKey) {
        // Fixes the type to "2" and delegates, so the result is a flag string, not a count.
        return getParallelInheritCountByIsv(fieldValue, formId, fieldKey, "2");
    }

    /**
     * 通过isv判断是否存在指定类型的数据，存在返回1，否则返回0
     *
     * @param fieldValue 查询的字段值
     * @param formId     查询的表单id
     * @param fieldKey   查询的字段
     * @return 1或0
     */
    public static String getParallelInheritCountByIsv(String fieldValue, String formId, String fieldKey,
                                                      String dimensionType) {
        // The type condition is added with and() into the same filter as the field match.
        QFilter q = new QFilter(fieldKey, "=", fieldValue);
        q.and(new QFilter("type", "=", dimensionType));

        // The current account's isv decides which rows are visible to the check.
        String currentIsv = ISVService.getISVInfo().getId();
        QFilter qIsv = new QFilter("isv", "=", currentIsv);
        // 金蝶开发商可以看到isv空的数据和金蝶
        if ("kingdee".equalsIgnoreCase(currentIsv)) {
            // For the ORITENENTISV account the isv filter widens to: isv equals the current isv,
            // or isv is null, or isv is a single space.
            QFilter qIsvNull = new QFilter("isv", "is null", Boolean.TRUE);
            qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
            qIsv = qIsv.or(qIsvNull);
        }
        // The array holds the field-and-type filter and the isv filter.
        QFilter[] filters = new QFilter[]{q, qIsv};

        // "0" when no row matches, "1" as soon as exists finds one; the number of rows is never
        // counted.
        String countNmuber = "0";
        // 是否存在符合条件的数据
        if (QueryServiceHelper.exists(formId, filters)) {
            countNmuber = "1";
        }
        return countNmuber;
    }

    /**
     * 将导出目录下已存在的文件打成应用包
     *
     * @param zipNames              应用压缩包名称
     * @param zipPath               导出目录
     * @param defaultAppPackageName 生成的压缩包名称
     */
    public static void zipFiles(List<String> zipNames, String zipPath, String defaultAppPackageName) {
        // Gathers the top-level paths to pack: three info files, one zip per app under dm, and the
        // jar and resource folders, each added only if it exists on disk.
        JSONArray files = new JSONArray();
        // "../" in the export root becomes "#" before any path is built from it.
        zipPath = checkFilePath(zipPath);
        String packageXML = FileUtils.cleanString(zipPath + File.separator + KDPKGS);
        File packageXMLFile = new File(packageXML);
        if (packageXMLFile.exists()) {
            files.add(packageXML);
        }
        String errorLog = FileUtils.cleanString(zipPath + File.separator + ERRORINFO);
        File errorLogFile = new File(errorLog);
        if (errorLogFile.exists()) {
            files.add(errorLog);
        }
        String appInfo = FileUtils.cleanString(zipPath + File.separator + APPINFOXML);
        File appInfoFile = new File(appInfo);
        if (appInfoFile.exists()) {
            files.add(appInfo);
        }
        // Example: zipNames ["a"] looks for <zipPath>/dm/a.zip; names with no file are skipped
        // without any message.
        for (String zipName : zipNames) {
            String zipAppPath = FileUtils.cleanString(zipPath + File.separator + "dm" + File.separator + zipName
                    + ".zip");
            File zipAppFile = new File(zipAppPath);
            if (zipAppFile.exists()) {
                files.add(zipAppPath);
            }
        }
        // The jar folder is added as a whole; compressZipFile hands folders to zipFile for naming.
        String libPath = FileUtils.cleanString(zipPath + File.separator + "jar");
        File libFile = new File(libPath);
        if (libFile.exists()) {
            files.add(libPath);
        }
        String customResourcePath = FileUtils.cleanString(zipPath + File.separator + RESOURCE + File.separator
                + CUSTOM);
        File customResourceFile = new File(customResourcePath);
        if (customResourceFile.exists()) {
            files.add(customResourcePath);
        }
        String staticResourcePath = FileUtils.cleanString(zipPath + File.separator + RESOURCE + File.separator
                + UPLOADSOURCE);
        File staticResourceFile = new File(staticResourcePath);
        if (staticResourceFile.exists()) {
            files.add(staticResourcePath);
        }
        // The package is written into the folder it gathers from, as <defaultAppPackageName>.zip;
        // an existing file of that name is overwritten.
        String zipFilePath = FileUtils.cleanString(zipPath + File.separator + defaultAppPackageName + ".zip");
        Path customZipPath = Paths.get(zipFilePath);

        // Closing the stream at the end of the try writes the zip's central directory;
        // IOExceptions are rethrown as KDBizException without logging.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            // Passing zipNames lets compressZipFile name only the requested app zips; other files
            // it sees keep no entry.
            compressZipFile(files, out, zipNames);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 将元数据目录及指定文件打成压缩包
     *
     * @param zipName   压缩包名称
     * @param localPath 本地目录
     * @param fileList  额外加入的文件
     */
    public static void zipFiles(String zipName, String localPath, List<File> fileList) {
        // Only the metadata folder under localPath and the extra files are packed.
        JSONArray files = new JSONArray();
        localPath = checkFilePath(localPath);
        // The metadata folder is added whole; zipFile expands it and picks entry names by its own
        // rules.
        String metadataPath = FileUtils.cleanString(localPath + File.separator + "metadata");
        File metadataFile = new File(metadataPath);
        if (metadataFile.exists()) {
            files.add(metadataPath);
        }
        // A null or empty fileList adds nothing; a file whose canonical path cannot be read is
        // logged and left out.
        if (fileList != null && fileList.size() > 0) {
            for (File file : fileList) {
                try {
                    files.add(file.getCanonicalPath());
                } catch (IOException e) {
                    setErrorLog(e);
                }
            }
        }
        // The zip is written to <localPath>/<zipName>.zip, replacing any earlier file.
        String zipFilePath = FileUtils.cleanString(localPath + File.separator + zipName + ".zip");
        Path customZipPath = Paths.get(zipFilePath);

        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            // A blank path sign selects zipFile's resource-folder naming rule instead of its JSON
            // rule.
            zipFile(files, out, "");
        } catch (IOException e) {
            setErrorLog(e);
            throw new KDBizException(e.getMessage());
        }
    }

	/**
	 * 将文件（目录递归展开）写入zip输出流
	 * 
	 * @param files
	 * @param out
	 * @param pathSign 路径标识
	 */
    public static void zipFile(JSONArray files, ZipOutputStream out, String pathSign) {
        // Walks the list depth-first; each folder's children are turned into canonical paths and
        // handled by a recursive call that shares the stream and the sign.
        for (int i = 0; i < files.size(); i++)
        {
            File file = new File((String) files.get(i));
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                    try {
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                    	setErrorLog(e);
                    }
                }
                // Recursion keeps the same pathSign, so naming rules stay the same at every depth.
                zipFile(tempFiles, out, pathSign);
            } else {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                	setErrorLog(e);
                }
                Path zipFilePath = Paths.get(path);
                String fileName = file.getName();
                // t is the position in the canonical path where the zip entry name starts; it
                // stays -1 when no rule matches, and such a file gets no entry in the zip.
                int t = -1;
                if (path != null) {
	                // The rules run in order and a later match overwrites t. A path that contains
	                // datamodel keeps everything from that word onward as the entry name.
	                if (path.contains("datamodel")) {
	                    t = path.indexOf("datamodel");
	                }
	                // A .zip whose path contains jar but whose own name does not is stored from
	                // the jar segment on; e.g. .../export/jar/lib.zip becomes jar/lib.zip.
	                if (path.contains("jar") && path.endsWith(".zip") && !fileName.contains("jar")) {
	                    t = path.indexOf("jar");
	                }
	                // With a non-blank sign, a path containing the sign but not ".json" is named
	                // from the webapp segment; a path containing ".json" is named from the sign.
	                // Other paths keep the t set above.
	                if(StringUtils.isNotBlank(pathSign)){
	         	       if (path.contains(pathSign) && !path.contains(".json")) {
	                       t = path.indexOf("webapp");
	                   }else if(path.contains(".json")) {
	                       t = path.indexOf(pathSign);
	                   }
	                }else{
		                // With a blank sign, a .zip under a custom or uploadsource folder, whose
		                // own name contains neither word, is named from the resource segment; e.g.
		                // .../resource/custom/x.zip becomes resource/custom/x.zip.
		                if ((path.contains("custom") || path.contains("uploadsource")) && path.endsWith(".zip") && !fileName.contains("custom") && !fileName.contains("uploadsource")) {
		                    t = path.indexOf("resource");
		                }
	                }
	
	                if (t != -1) {
	                    
	                    // For a path ending in .json, the sign and one separator after it are also
	                    // cut: sign "pages" and path /tmp/pages/a.json give the entry a.json.
	                    if(path.endsWith(".json")){
	                        path = path.substring(t + pathSign.length() + 1, path.length()); //+1 ,去掉前面的分隔符
	                    }else{
	                        path = path.substring(t, path.length());
	                    }
	     
	                    // Backslashes become forward slashes, which zip entry names require.
	                    if (path.contains("\\")) {
	                        path = path.replace('\\', '/');
	                    }
	                    // Each file is copied in 1 KB chunks into its own DEFLATED entry; any
	                    // failure is logged and rethrown, which stops the whole zip.
	                    try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipFilePath))) {
	                        ZipEntry entry = new ZipEntry(path);
	                        entry.setMethod(ZipEntry.DEFLATED);
	                        // A duplicate entry name makes putNextEntry throw ZipException, which
	                        // is handled by the catch below like any other copy error.
	                        out.putNextEntry(entry);
	                        int n = 0;
	                        byte[] buf = new byte[1024];//建立缓存字节数组
	                        while ((n=in.read(buf))!=-1){
	                            out.write(buf, 0, n);
	                        }
	                        out.closeEntry();
	                    } catch (Exception exception) {
	                    	setErrorLog(exception);
	                        throw new KDBizException(exception.getMessage());
	                    }
	                }
                }
            }
        }
    }
    
    /**
     * 将打包信息文件和指定名称的压缩包写入zip输出流
     * 
     * @param files
     * @param out
     * @param zipNames
     */
    private static void compressZipFile(JSONArray files, ZipOutputStream out, List<String> zipNames) {
        // Folders at this level are handed to zipFile with a blank sign; only plain files here are
        // named by the rules below.
        for (int i = 0; i < files.size(); i++) {
            File file = new File((String) files.get(i));
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                    try {
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                    	setErrorLog(e);
                    }
                }
                // Nested contents of the jar and resource folders are therefore named by zipFile's
                // datamodel, jar and resource rules.
                zipFile(tempFiles, out, "");
            } else {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                	setErrorLog(e);
                }
                // A path whose canonical form could not be read is logged above and skipped here.
                if(path != null) {
	                Path zipPath = Paths.get(path);
	                
	                int t = -1;
	                // The three info files are named from their own file name, so each lands at
	                // the zip root.
	                if (path.contains("kdpkgs.xml")) {
	                    t = path.indexOf("kdpkgs.xml");
	                }
	                if (path.contains("errorInfo.txt")) {
	                    t = path.indexOf("errorInfo.txt");
	                }
	                if (path.contains("appInfo.xml")) {
	                    t = path.indexOf("appInfo.xml");
	                }
	               
	                // For .zip files, t is set only when the path ends with one of the requested
	                // app zip names.
	                if(path.endsWith(".zip")){
	                	for (String zipName : zipNames) {
	                		if(path.endsWith(zipName+".zip")){
	                            t = path.indexOf(zipName+".zip");
	                        }
	                    }
	                }
	                
	                if (t != -1) {
	                    if(path.endsWith(".zip")){
	                        // Zip entries start three characters before the name, which takes in
	                        // "dm" and the separator: .../dm/a.zip becomes dm/a.zip.
	                        path = path.substring(t-3, path.length());
	                    }else{
	                        path = path.substring(t, path.length());
	                    }
	                    // Same 1 KB DEFLATED copy as zipFile; a failure is logged and rethrown,
	                    // ending the package.
	                    try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipPath))) {
	                        ZipEntry entry = new ZipEntry(path);
	                        entry.setMethod(ZipEntry.DEFLATED);
	                        out.putNextEntry(entry);
	                        int n = 0;
	                        byte[] buf = new byte[1024];//建立缓存字节数组
	                        while ((n=in.read(buf))!=-1){
	                            out.write(buf, 0, n);
	                        }
	                        out.closeEntry();
	                    } catch (Exception exception) {
	                    	setErrorLog(exception);
	                        throw new KDBizException(exception.getMessage());
	                    }
	                }
                }
            }
        }
    }

    /**
     * Collects the canonical path of every regular file under path, depth first, into fileList.
     */
    public static List<String> recursiveFiles(String path, List<String> fileList) {
        // "../" is rewritten to "#" and the path cleaned before the folder is listed.
        String checkPath = checkFilePath(path);
        String filePath = FileUtils.cleanString(checkPath);
        File file = new File(filePath);
        File[] files = file.listFiles();
        // An empty or unreadable folder returns an immutable empty list rather than fileList;
        // recursive calls ignore the return value, so this matters only at the top level.
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        for (File f : files) {
            String canonicalPath = null;
            try {
                canonicalPath = f.getCanonicalPath();
            } catch (IOException e) {
            	setErrorLog(e);
            }
            if (f.isDirectory()) {
                // Nested folders add to the same fileList; the call's return value is not used.
                recursiveFiles(canonicalPath, fileList);
            } else if (f.isFile()) {
                fileList.add(canonicalPath);
            }
        }
        return fileList;
    }


    /**
     * 将zip文件解压到其所在目录
     *
     * @param zipFileName
     */
    public static String unZipSingleFile(String zipFileName, JSONObject unZipResult) {
        // Entries are extracted into the folder that holds the zip, and that folder is returned on
        // success.
        File file = new File(zipFileName);
        //文件不存在
        if (!file.exists()) {
            // A missing file puts a localized error into unZipResult and returns an empty string
            // instead of a folder.
            unZipResult.put("error", String.format(ResManager.loadKDString("无法读取需导入的文件 %s。", "DevportalUtil_70", "bos-devportal-plugin", new Object[0]), zipFileName));
            return "";
        }
        //不合法的文件
        if (!zipFileName.endsWith(".zip")) {
            // Only the ".zip" suffix is checked, and the check is case-sensitive, so "a.ZIP" is
            // refused.
            unZipResult.put("error", ResManager.loadKDString("导入的文件应该是zip文件。", "DevportalUtil_71", "bos-devportal-plugin", new Object[0]));
            return "";
        }
        // getParent keeps the form the caller passed, relative or absolute; this string is used to
        // build entry paths and is the return value.
        String filePath = file.getParent();
        // The absolute parent is the fixed base that every entry must stay inside.
        File baseDir = file.getAbsoluteFile().getParentFile();
        Path path = Paths.get(checkFilePath(zipFileName));
        try {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(path))) {
                ZipEntry entry = null;
                // Entries are handled in stream order; a file entry can come before its folder
                // entry, which is why parent folders are also created for files.
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        //文件夹
                        String name = entry.getName();
                        // Drops the trailing slash of a folder entry, e.g. "metadata/" becomes
                        // "metadata".
                        name = name.substring(0, name.length() - 1);
                        File entryFile = new File(FileUtils.cleanString(filePath + File.separator + name));
                        // Checked before mkdirs, so a refused entry creates nothing on disk.
                        checkEntryInsideDir(baseDir, entryFile, entry.getName());
                        entryFile.mkdirs();

                    } else {
                        // The entry name is appended to the zip's folder as it is; the check below
                        // decides whether it may be written.
                        String childFilePath = FileUtils.cleanString(filePath + File.separator + entry.getName());
                        //文件
                        File child = new File(childFilePath);
                        // An entry such as "../x" that resolves outside the base throws
                        // IOException, which the outer catch turns into an error result.
                        checkEntryInsideDir(baseDir, child, entry.getName());
                        String childPath = child.getCanonicalPath();
                        // Backslashes in the resolved path become slashes; the rebuilt File is
                        // used only to find and create the parent folder.
                        if (childPath.contains("\\")) {
                            childPath = childPath.replace('\\', '/');
                            child = new File(FileUtils.cleanString(childPath));
                        }
                        if (!child.getParentFile().exists()) {
                            child.getParentFile().mkdirs();
                        }
                        String checkChildFilePath = FileUtils.cleanString(childFilePath);
                        // The output is opened on the original entry path after cleaning and the
                        // "../" rewrite.
                        Path castomZipPath = Paths.get(checkFilePath(checkChildFilePath));
                        // Copies the entry's bytes in 1 KB chunks until the entry ends; an
                        // existing file is overwritten.
                        try (OutputStream outputStream = Files.newOutputStream(castomZipPath); BufferedOutputStream out = new BufferedOutputStream(outputStream)) {
                            int n = 0;
                            byte[] buf = new byte[1024];//建立缓存字节数组
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                            // Closes only the current entry; the outer loop moves on with
                            // getNextEntry.
                            in.closeEntry();
                        }
                    }

                }
            }

        } catch (Exception e) {
        	// Any failure, including a refused entry, stops extraction; files written before it
        	// stay on disk.
        	setErrorLog(e);
            unZipResult.put("error", String.format(ResManager.loadKDString("导入时出错，错误信息：%s。", "DevportalUtil_72", "bos-devportal-plugin", new Object[0]), e.getMessage()));
            return "";
        }
        return filePath;
    }

    private static void checkEntryInsideDir(File baseDir, File target, String entryName) throws IOException {
        // Both sides are canonical, so symbolic links and ".." segments are resolved before the
        // test; Path.startsWith compares whole name elements, so /base2 does not count as inside
        // /base.
        Path base = baseDir.getCanonicalFile().toPath();
        if (!target.getCanonicalFile().toPath().startsWith(base)) {
            throw new IOException("zip entry is outside of the target directory: " + entryName);
        }
    }
    

    /**
     * 根据业务云id获取name
     *
     * @param bizcloudid
     */
    public static String getBizCloudNameById(String bizcloudid) {
        //true就是存在，false就是不存在
        boolean flag = QueryServiceHelper.exists("bos_devportal_bizcloud", bizcloudid);
        // Returns an empty string when no cloud has this id.
        if (flag) {
            // Loads only the name field; toString on the result gives the name as a string.
            DynamicObject bizCloudName = BusinessDataServiceHelper.loadSingle(bizcloudid, "bos_devportal_bizcloud", "name");
            return bizCloudName.getString("name");
        } else {
            return "";
        }
    }

    public static String getBizAppNameById(String bizAppId) {
        // The name comes from cached app metadata, not from a table query.
        return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false).getName().toString();
    }

    public static String getBizUnitNameById(String bizAppId, String bizUnitId) {
        // Looks the unit up inside the given app's cached metadata.
        AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId,false);
        return unitObject.getName().toString();
    }

    public static String getBizUnitTypeById(String bizAppId, String bizUnitId) {
    	AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId,bizAppId,false);
    	return unitObject.getType();
    }

    
    /**
     * 打开实体设计器，若有权限，则定位到设计器
     *
     * @param view
     * @param entityId
     */
    public static void gotoEntityDesigner(IFormView view,String entityId) {
        // Permission is checked against the app-detail page with a fixed permission item id before
        // anything else is looked up.
        boolean isHasPermisson = AppUtils.checkPagePermission("bos_devn_appdetail", "4715a0df000000ac");
        if (!isHasPermisson){
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", "bos-devportal-plugin", new Object[0]));
            return;
        }
        
        QFilter qFormId = new QFilter("form", "=", entityId);
        // The form's unit relation row supplies the app id that the designer is opened with.
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit", new QFilter[]{qFormId});
        // A form with no unit relation row is not opened; the tip shows its number.
        if (StringUtils.isBlank(pageRelInfo)){
        	String number = MetadataDao.getNumberById(entityId);
            view.showTipNotification(String.format(ResManager.loadKDString("页面跳转失败，编码为【%s】", "DevportalUtil_5", "bos-devportal-plugin", new Object[0]), number));
            return;
        }
        String appId = pageRelInfo.getString("bizapp");

        // Number and model type come from the cached form record.
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_formmeta");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_devpn_businessobj");
        showParameter.setCustomParam("entityId", entityId);
        showParameter.setCustomParam("number", pageInfo.get("number"));
        showParameter.setCustomParam("bizappid", appId);
        showParameter.setClientParam("modeltype", pageInfo.get("modeltype"));
        // The designer opens in a new window in edit status.
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.setClientParam("modelver", DomainModelType.getVersion());
        showParameter.setStatus(OperationStatus.EDIT);
        //能否进入扩展工程处理
        if("2".equals(pageInfo.getString("type"))){
            // Type "2" forms get the ext flag on both client and custom parameters unless their
            // isv equals one fixed value.
            String isv = pageInfo.getString("isv");
            if(!"kdxk".equals(isv)){
                showParameter.setClientParam("ext", "true");
                showParameter.setCustomParam("ext", "true");
            }
        }
        view.showForm(showParameter);
    }
    
    public static void gotoExtPageDesinger(IFormView view, String id, String pageNumber) {
        // Opens the form designer with bizext set, which skips the type check.
        innerGotoPageDesinger(view, id, pageNumber, true);
    }

    public static void gotoPageDesinger(IFormView view, String id, String pageNumber) {
        // Opens the form designer without bizext; type "2" forms may still get ext.
        innerGotoPageDesinger(view, id, pageNumber, false);
    }

    private static void innerGotoPageDesinger(IFormView view, String id, String pageNumber, boolean isForBizExt) {
        // pageNumber is both the page whose permission is checked and the number shown if the jump
        // fails.
        boolean isHasPermisson = AppUtils.checkPagePermission(pageNumber, "4715a0df000000ac");
        if (!isHasPermisson){
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", "bos-devportal-plugin", new Object[0]));
            return;
        }
        QFilter qFormId = new QFilter("form", "=", id);
        // A form with no unit relation row cannot be opened here.
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit", new QFilter[]{qFormId});
        if (StringUtils.isBlank(pageRelInfo)){
            view.showTipNotification(String.format(ResManager.loadKDString("页面跳转失败，编码为【%s】", "DevportalUtil_5", "bos-devportal-plugin", new Object[0]), pageNumber));
            return;
        }
        String appId = pageRelInfo.getString("bizapp");

        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta");
        FormShowParameter parameter = new FormShowParameter();
        // Unlike gotoEntityDesigner, this opens ide_formdesigner and sets no edit status.
        parameter.setFormId("ide_formdesigner");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("number", pageInfo.get("number"));
        parameter.setCustomParam("bizappid", appId);
        parameter.setClientParam("modeltype", pageInfo.get("modeltype"));
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        // bizext and ext exclude each other: with bizext set, the type check is skipped.
        if(isForBizExt){
            parameter.setClientParam("bizext", "true");
            parameter.setCustomParam("bizext", "true");
        }else if("2".equals(pageInfo.getString("type"))){
            String isv = pageInfo.getString("isv");
            if(!"kdxk".equals(isv)){
                parameter.setClientParam("ext", "true");
                parameter.setCustomParam("ext", "true");
            }
        }
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(parameter);
    }

    public static FormShowParameter createNewPageDesinger(IFormView view, String id, String pageNumber) {
        // Returns null after showing a message when permission or the unit relation is missing;
        // callers must check for null.
        boolean isHasPermisson = AppUtils.checkPagePermission(pageNumber, "4715a0df000000ac");
        if (!isHasPermisson){
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", "bos-devportal-plugin", new Object[0]));
            return null;
        }
        QFilter qFormId = new QFilter("form", "=", id);
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit", new QFilter[]{qFormId});
        if (StringUtils.isBlank(pageRelInfo)){
            view.showTipNotification(String.format(ResManager.loadKDString("页面跳转失败，编码为【%s】", "DevportalUtil_5", "bos-devportal-plugin", new Object[0]), pageNumber));
            return null;
        }
        String appId = pageRelInfo.getString("bizapp");

        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta");

        FormShowParameter parameter = new FormShowParameter();
        // Targets bos_devpn_formdesign; the form is only configured here and shown by
        // gotoNewPageDesinger.
        parameter.setFormId("bos_devpn_formdesign");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("number", pageInfo.get("number"));
        parameter.setCustomParam("bizappid", appId);
        parameter.setClientParam("modeltype", pageInfo.get("modeltype"));
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        //能否进入扩展工程处理
        if("2".equals(pageInfo.getString("type"))){
            // Same ext rule as the other designers: type "2" forms get ext unless the isv equals
            // one fixed value.
            String isv = pageInfo.getString("isv");
            if(!"kdxk".equals(isv)){
                parameter.setClientParam("ext", "true");
                parameter.setCustomParam("ext", "true");
            }
        }
        return parameter;
    }

    public static void gotoNewPageDesinger(IFormView view, String id, String pageNumber) {
        // Nothing is shown when the builder refused and returned null.
        FormShowParameter parameter = createNewPageDesinger(view ,id , pageNumber);
        if(parameter != null){
            view.showForm(parameter);
        }
    }
    

    // 获取最大Seq值
    public static int getMaxUnitSeq(String bizAppId,boolean flag) {
        // Reads the function packets from cached app metadata rather than the database.
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
        List<AppFunctionPacketElement> funcEles = appMetadata.getAppFunctionPackets();
        List<Integer> parentSeqList = new ArrayList<>();
        List<Integer> childSeqList = new ArrayList<>();
        //得到所有的子Seq和父Seq
        for (AppFunctionPacketElement funcEle:funcEles) {
            // Packets with a non-blank parent id count as child units; all others count as top
            // level.
            String funcParentId = funcEle.getParentId();
            Integer functionSeq = (int) funcEle.getSeq();
            if (StringUtils.isNotBlank(funcParentId)){
                childSeqList.add(functionSeq);
            } else{
                parentSeqList.add(functionSeq);
            }
        }
        // 对list中的数进行排序
        // 父
        if (flag) {
            // flag true picks the top-level maximum, false the child maximum; either is 0 when the
            // list is empty. Example: top-level seqs 1, 3, 2 sort to 1, 2, 3 and give 3.
            if (parentSeqList.size() > 0) {
                Collections.sort(parentSeqList);
                return parentSeqList.get(parentSeqList.size() - 1);
            } else {
                return 0;
            }
        } else {
            // 子
            if (childSeqList.size() > 0) {
                Collections.sort(childSeqList);
                return childSeqList.get(childSeqList.size() - 1);
            } else {
                return 0;
            }
        }
    }

    /*
     * 导出应用元数据信息
     * */
    public static void expAppMetadata(String bizAppId, String exportPath, String sourceType) {
        List<DeployFile> list = AppMetaServiceHelper.getAppDeployFile(bizAppId);
        // The list is used without a null check; an empty list writes nothing.
        if(list.size() > 0) {
            String appIsv = AppMetaServiceHelper.getIsvByAppId(bizAppId);
            String dymMeta = list.get(0).getFileContent();
            String dymFileName = list.get(0).getFileName();
            // Write errors surface as KDBizException from saveMetaFile, since this method has no
            // catch of its own.
            saveMetaFile(dymMeta, dymFileName, exportPath);

            for (int i = 1; i < list.size(); i++) {
                String dymLangFileName = list.get(i).getFileName();
                String dymLangMeta = list.get(i).getFileContent();
                // zh_CN.appx packs are always written; other languages only for an EXPORT_APP
                // export of an app whose isv is not ORITENENTISV. There is no PrintModel exception
                // here, unlike the form export.
                if(dymLangFileName.endsWith("zh_CN.appx")){
                    saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                } else {
                    if("EXPORT_APP".equals(sourceType) && !"kingdee".equals(appIsv)){
                        saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                    }
                }
            }
        }
    }

    /*
     * 导出云元数据信息
     * */
    public static void expCloudMetadata(String cloudId, String exportPath, String sourceType) {
        List<DeployFile> list = MetadataDao.getCloudDeployFile(cloudId);
        if(list.size() > 0){
            // Only the cloud's isv field is loaded, to decide about language packs.
            String cloudIsv = BusinessDataServiceHelper.loadSingleFromCache(cloudId, "bos_devportal_bizcloud", "isv").getString("isv");
            String dymMeta = list.get(0).getFileContent();
            String dymFileName = list.get(0).getFileName();
            saveMetaFile(dymMeta, dymFileName, exportPath);

            for (int i = 1; i < list.size(); i++) {
                String dymLangFileName = list.get(i).getFileName();
                String dymLangMeta = list.get(i).getFileContent();
                // zh_CN.cldx packs are always written; other languages only for an EXPORT_CLOUD
                // export of a cloud whose isv is not ORITENENTISV.
                if(dymLangFileName.endsWith("zh_CN.cldx")){
                    saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                } else {
                    if("EXPORT_CLOUD".equals(sourceType) && !"kingdee".equals(cloudIsv)){
                        saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                    }
                }
            }
        }
    }

    /**
     * Builds one flat JSON entry per function packet, in packet order; nesting is left to the
     * client through parentid and the empty children array.
     */
    public static JSONArray getUnitListData(String bizAppId){
        JSONArray array = new JSONArray();
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        // When no metadata is found the array stays empty.
        if(appMetadata != null) {
            String appType = appMetadata.getDevType();
            // The code management type is the same for every unit, so it is computed once.
            String codeManagerType = DevportalUtil.getCodeManageType();

            for (AppFunctionPacketElement funcPacket : appMetadata.getAppFunctionPackets()) {
                JSONObject jsonObject = new JSONObject();
                String unitId = funcPacket.getId();
                jsonObject.put("id", unitId);
                // seq is boxed as Short, the type that getSeq returns.
                jsonObject.put("seq", Short.valueOf(funcPacket.getSeq()));
                jsonObject.put("number", funcPacket.getNumber());
                jsonObject.put("name", funcPacket.getName().toString());
                jsonObject.put("description", funcPacket.getDescription());
                jsonObject.put("bizappid", appMetadata.getId());
                jsonObject.put("parentid", funcPacket.getParentId());
                jsonObject.put("unittype", funcPacket.getType());
                jsonObject.put("children", new JSONArray());
                jsonObject.put("apptype", appType);
                jsonObject.put("codemanage", codeManagerType);
                array.add(jsonObject);
            }
        }
        return array;
    }

    /*
     * 查询云 下 的 appid 列表
     * */
    public static JSONArray getAppsInCloud(String bizCloudId) {
        JSONArray bizAppObjects = new JSONArray();

        //云id  获取应用列表
        QFilter q = new QFilter("bizcloud", "=", bizCloudId);
        QFilter [] filters = new QFilter [] {q};
        // Apps of the cloud come sorted by sequence ascending.
        DynamicObject[] appObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name,number", filters, "sequence asc");
        for (int i = 0; i < appObjects.length; i++) {
            JSONObject app = new JSONObject();
            app.put("id", appObjects[i].getString("id"));
            // The localized name is turned into a plain string with toString.
            app.put("name", appObjects[i].getLocaleString("name").toString());
            app.put("number", appObjects[i].getString("number"));
            bizAppObjects.add(app);
        }
        return bizAppObjects;
    }

    /*
     * 定位 资源的位置，
     * */
    public static void locateResourcePos(JSONObject arg, IFormView view, String resourceType){
        // bizunitid must be present; a null value makes the equals call below throw.
        String bizUnitId = arg.getString("bizunitid");
        String bizPageId = arg.getString("bizpageid");
        String bizAppId = arg.getString("bizappid");
        //获取选择的功能分组对象
        JSONArray unitItems = getUnitListData(bizAppId);
        // The target unit is searched for among the app's units; a unit id not found in the app
        // stops the jump.
        JSONObject targetUnit = null;
        for (int i = 0; i < unitItems.size(); i++) {
            JSONObject unit = unitItems.getJSONObject(i);
            if(bizUnitId.equals(unit.getString("id"))) {
                targetUnit = unit;
                break;
            }
        }
        if(targetUnit == null){
            view.showMessage(ResManager.loadKDString("当前页面所属功能分组不存在，无法跳转。", "DevportalUtil_6", "bos-devportal-plugin", new Object[0]));
            return;
        }
        // The tab switch runs before the actions below are queued, and those actions target the
        // app tab's page id.
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
        //跳转到开发tab
        changeTabToDev(arg, view, appMetadata);
        String bizAppNumber = appMetadata.getNumber();
        // The app tab's page id is the app number followed by the parent view's page id;
        // changeTabToDev and deleteAppConfirm build it the same way.
        String appPageID = bizAppNumber + view.getParentView().getPageId();
        //切换资源类型
        JSONObject dataSource = new JSONObject();
        // The resource type is sent first so the tab switches lists before units are refreshed.
        dataSource.put("type", resourceType);
        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("CHANGE_DATASOURCETYPE", dataSource);

        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("REFRESH_UNIT_LIST", unitItems);
        //初始化 资源 选择 对象 信息
        JSONObject data = new JSONObject();
        // One data object is sent with the three INIT_SELECTEDUNIT actions that follow.
        data.put("selectedUnit", bizUnitId);
        data.put("selectedUnitName", targetUnit.getString("name"));
        data.put("selectedUnitType", targetUnit.getString("unittype"));
        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("INIT_SELECTEDUNITID", data);
        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("INIT_SELECTEDUNITNAME", data);
        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("INIT_SELECTEDUNITTYPE", data);

        // The page id is added for the page-specific actions below.
        data.put("id", bizPageId);
        // Only the page resource type preselects and locates a page, and it reloads the unit's
        // page list with no device, model or sort filter.
        if ("page".equals(resourceType)){
            ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("INIT_SELECTEDPAGE", data);

            //刷新page列表
            JSONArray pageItems = getSelectedUnitPages(bizAppId, bizUnitId, null, null, null);
            ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("REFRESH_PAGE_LIST", pageItems);

            ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("INIT_LOCATEDTARGET", bizPageId);
        }
        //重置资源过滤条件
        ((IClientViewProxy)view.getView(appPageID).getService(IClientViewProxy.class)).addAction("RESET_RESOURCEFILTER", "");
        // Sends the queued actions to the app tab's view.
        view.sendFormAction(view.getView(appPageID));
    }

    /*
     * 跳转到开发tab
     * */
    public static void changeTabToDev(JSONObject arg, IFormView view, AppMetadata appMetadata){
        // A null arg shows an error notification and returns without switching tabs.
        if(arg == null) {
            view.showErrorNotification(ResManager.loadKDString("changeTabToDev方法接收前端数据传递异常。", "DevportalUtil_7", "bos-devportal-plugin", new Object[0]));
            return;
        }
        String bizAppId = arg.getString("bizappid");
        String bizCloudId = arg.getString("bizcloudid");
        Boolean isNeedGuide = arg.getBoolean("isneedguide");
        // Falls back to the app's own cloud when the caller sent none.
        if (StringUtils.isBlank(bizCloudId)){
            bizCloudId = appMetadata.getBizCloudID();
        }
        String bizAppType = appMetadata.getDevType();
        String bizAppNumber = appMetadata.getNumber();
        String bizAppName = appMetadata.getName().toString();

        //跳转到开发tab
        String appPageID = bizAppNumber + view.getParentView().getPageId();
        IFormView childView = view.getView(appPageID);
        // Type "2" apps open in BOS_DEVP_DEVPMANAGER, others in BOS_DEVPORTAL_BIZPAGELIST; a tab
        // that is already open is only activated.
        if ("2".equals(bizAppType)){
            if(childView == null) {
                OpenAppTab(appPageID, bizAppId, bizAppName, "BOS_DEVP_DEVPMANAGER", bizCloudId, view, isNeedGuide);
            } else {
                // Activating an existing tab leaves its data as it is; locateResourcePos refreshes
                // it with actions.
                childView.activate();
                view.sendFormAction(childView);
            }
        } else {
            if(childView == null) {
                OpenAppTab(appPageID, bizAppId, bizAppName, "BOS_DEVPORTAL_BIZPAGELIST", bizCloudId, view, isNeedGuide);
            } else {
                childView.activate();
                view.sendFormAction(childView);
            }
        }
    }

    /*
     * 打开应用管理tab页
     * */
    public static void OpenAppTab(String appPageID, String bizAppId, String bizAppName, String bizFormNumber, String bizCloudId,IFormView view, Boolean isNeedGuide){

        // The new tab is shown from the parent view into its tabap container.
        IFormView parentView = view.getParentView();
        // The calling list page's id is passed on as applistpageid.
        String appListPageId = view.getPageId();
        FormShowParameter bizAppManagerParameter = new FormShowParameter();
        bizAppManagerParameter.getOpenStyle().setTargetKey("tabap");
        bizAppManagerParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        bizAppManagerParameter.setFormId(bizFormNumber);
        bizAppManagerParameter.setCaption(bizAppName);
        // The page id is fixed to appPageID, the same key that changeTabToDev and deleteAppConfirm
        // look up with getView.
        bizAppManagerParameter.setPageId(appPageID);
        bizAppManagerParameter.setCustomParam("apppageid", appPageID);
        bizAppManagerParameter.setCustomParam("bizappid", bizAppId);
        bizAppManagerParameter.setCustomParam("bizcloudid", bizCloudId);
        bizAppManagerParameter.setCustomParam("isneedguide", isNeedGuide);
        bizAppManagerParameter.setCustomParam("applistpageid", appListPageId);
        parentView.showForm(bizAppManagerParameter);
        // Sends the show-form action to the parent view, which owns the tab container.
        view.sendFormAction(parentView);
    }

    public static List<ComboItem> getOrgFuncComboItems() {
        List<ComboItem> modleItem = new ArrayList<>();
        // Each map may hold several entries; every key becomes a combo value and its mapped value
        // the caption.
        List<Map<String, String>> orgInfoList = OrgUnitServiceHelper.getOrgBizSelectorList();
        for (Map<String, String> orgInfoMap :orgInfoList) {
            for (String orgNum:orgInfoMap.keySet()) {
                String orgName = orgInfoMap.get(orgNum);
                modleItem.add(new ComboItem(new LocaleString(orgName), orgNum));
            }
        }
        return modleItem;
    }

    public static List<ComboItem> getDBRouteComboItems(String cloudNum){

        QFilter qFilter = new QFilter("number", "=", cloudNum);
        // The cloud is loaded by number to read its isv.
        DynamicObject cloudObj = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizcloud", "number,isv", new QFilter[]{qFilter});

        // When neither the account nor the cloud has the ORITENENTISV isv, routes are fetched for
        // the fixed number "secd" instead of the cloud's own.
        if(!DevportalUtil.acctIsvIsKingdee() && !"kingdee".equals(cloudObj.getString("isv"))){
            cloudNum = "secd";
        }
        List<String> dbRouteKeys = DevportalUtil.getDBRoutesByCloudNumber(cloudNum);
        // Lower-cased after the lookup, then added when missing, so the default route is always
        // offered.
        cloudNum = cloudNum.toLowerCase();
        if(!dbRouteKeys.contains(cloudNum)){
            dbRouteKeys.add(cloudNum);
        }
        List<ComboItem> dbRouteItem = new ArrayList<>(dbRouteKeys.size());
        for (String key :dbRouteKeys) {
            String name = key;
            // The key matching the cloud number, ignoring case and spaces, is captioned as the
            // default; for cloud "fi" the caption is the localized pattern filled with "fi".
            if(key.trim().equalsIgnoreCase(cloudNum)) {
                name = String.format(ResManager.loadKDString("默认(%s)", "DevportalUtil_24", "bos-devportal-plugin", new Object[0]), cloudNum);
            }
            dbRouteItem.add(new ComboItem(new LocaleString(name), key));
        }
        return dbRouteItem;
    }

    public static List<String> getDBRoutesByCloudNumber(String cloudNumber){

        // Returns an empty list when the service is not configured or answers with another code.
        List<String> rt = new ArrayList<>();
        Map<String, String> header = new HashMap<>();
        header.put("Content-type", "application/json;charset=UTF-8");
        Map<String, Object> params = new HashMap<>();
        params.put("cloud", cloudNumber);

        // Without mc.server.url no request is made.
        String host = System.getProperty("mc.server.url");
        if(StringUtils.isNotBlank(host)){
            try{
                String param = JSONUtils.toString(params);
                // Posts {"cloud": cloudNumber} as JSON to <host>/login/getdbroutebycloud.
                String sHttpResponse = HttpClientUtils.postjson(host + "/login/getdbroutebycloud", header, param);
                if(StringUtils.isNotBlank(sHttpResponse)){
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    // Both errorcode 100 and 101 are read as usable answers; each data element
                    // supplies one routeKey.
                    if(resp.getInteger("errorcode") == 100 || resp.getInteger("errorcode") == 101) {
                        JSONArray data = resp.getJSONArray("data");
                        if(data != null) {
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject obj = (JSONObject) data.get(i);
                                rt.add(obj.getString("routeKey"));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                setErrorLog(e);
                throw new KDBizException(e.getMessage());
            }
        }
        return rt;
    }

    /*
    * 获取应用列表
    * */
    public static JSONArray getAppsInfoByCloudId(String bizCloudId, IFormView view) {
        //云id  获取应用列表
        QFilter q = new QFilter("bizcloud", "=", bizCloudId);
        QFilter [] filters = new QFilter [] {q};

        // Blacklist and permission filters are added by getAppsInfoByFilters.
        return getAppsInfoByFilters(filters, view);
    }

    /*
     *校验操作资源的isv权限
     */
    public static boolean checkIsvPermission(String resIsv){

        boolean ret = false;
        String acctIsv = ISVService.getISVInfo().getId();
        // True only when the account isv equals resIsv exactly; a null account isv gives false.
        if(acctIsv != null && acctIsv.equals(resIsv)) { //账号伙伴与当前资源 伙伴一致
            ret = true;
        }
        return ret;
    }

    /*
     *判断是否是拓展应用
     */
    public static boolean isExtendApp(String type){
        return "2".equals(type);
    }

    public static boolean acctIsvIsKingdee(){

        String acctIsv = ISVService.getISVInfo().getId();
        return "kingdee".equals(acctIsv);
    }

    /*
     * 根据开发商信息，给bo编号增加前缀或者后缀
     */
    public static String autoIsvNumber(String number){
        String isv = AppUtils.getDeveloperInfo();
        number = number.toLowerCase(Locale.ENGLISH);
        return autoIsvNumber(number, isv);
    }

    public static String autoIsvNumber(String number, String isv) {
        // The proxy wraps DefaultDevPortalUtilExtPlugin; only the first element of the list
        // returned by the call is used.
        PluginProxy<IDevPortalUtilExtPlugin> proxy = pluginProxyUtil.create(new DefaultDevPortalUtilExtPlugin(), IDevPortalUtilExtPlugin.class);
        List<String> numberList = proxy.callReplaceIfPresent(plugin -> plugin.autoIsvNumber(number, isv));
        return numberList.get(0);
    }

    /*
     * 表单名称已存在时，追加数字后缀直到名称不重复
     */
    public static String autoFormName(String formName){
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        // A name is treated as taken when checkName returns true. Suffixes 1, 2, and so on are
        // appended to the original name until one is free; e.g. with "Order" and "Order1" taken
        // the result is "Order2".
        if(metaDataUtil.checkName(formName)){
            int i = 0;
            String name = formName;
            while(metaDataUtil.checkName(name)){
                i++;
                name = formName + i;
            }
            formName = name;
        }
        return formName;
    }
    /*
     * 表单编号已存在时，追加数字后缀直到编号不重复；超过25位时截断并拼接标记
     */
    public static String autoFormNumber(String formNumber, String tag){
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        // Numbers of up to 25 characters get a counter appended while checkNumber reports them
        // taken.
        if(formNumber.length()<=25) {
            if(metaDataUtil.checkNumber(formNumber)){
                int i = 0;
                String number = formNumber;
                while(metaDataUtil.checkNumber(number)){
                    i++;
                    number = formNumber + i;
                }
                formNumber = number;
            }
        } else {
            // A longer number is cut to 25 minus the tag length and the tag is appended, giving
            // exactly 25 characters.
            int tag_len = tag.length();
            formNumber = formNumber.substring(0, 25 - tag_len) + tag;
            int i = 0;
            int i_len = 0;
            while(metaDataUtil.checkNumber(formNumber)){
                i++;
                i_len = String.valueOf(i).length();
                // Each retry cuts the current number again to make room for the counter. Example:
                // tag "_x" and i 1 keep 22 characters and add "_x1"; i 10 keeps 21 and adds
                // "_x10".
                formNumber = formNumber.substring(0, 25 - tag_len - i_len) + tag + i;
            }
        }
        return formNumber;
    }

    public static String getAppVerion(String appNum){

        // Starts from the database version; an app record with this number clears it, so such an
        // app without a stored version yields an empty string.
        String version = DBVersion.getVer();
        if(StringUtils.isNotBlank(appNum)){
            QFilter filter = new QFilter("number", "=", appNum);
            if (QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[]{filter})) {
                version = "";
            }
            // A non-blank app version always wins. Example: a number with no app record and no
            // stored version returns the database version.
            String appVer = DBVersion.getAppVer(appNum);
            if(StringUtils.isNotBlank(appVer)) {
                version = appVer;
            }
        }
        return version;
    }

    private static Map<String, String> getAppVersionMap(Set<String> appNumbers) {
        // Empty input skips the query.
        if (appNumbers.isEmpty()) {
            return new HashMap<>();
        }
        SqlBuilder sql = new SqlBuilder();
        // Reads the versions of all given numbers in one IN query on the meta route.
        sql.append("select fappid,fdbversion from T_BAS_APPVERSION", new Object[0]);
        sql.append("where", new Object[0]);
        sql.appendIn("fappid", appNumbers.toArray());
        Map<String, String> dbVersions = DB.query(DBRoute.meta, sql, rs -> {
            Map<String, String> m = new HashMap<>(10);
            // A later row for the same fappid overwrites an earlier one.
            while (rs.next()) {
                m.put(rs.getString("fappid"), rs.getString("fdbversion"));
            }
            return m;
        });
        Map<String, String> map = new HashMap<>(appNumbers.size());
        //没有版本记录的应用使用默认版本
        String value = "1.5.0";
        for (String number : appNumbers) {
            String version = dbVersions.get(number);
            if (version == null) {
                version = value;
            }
            map.put(number, version);
        }
        return map;
    }

    public static JSONArray getAppsInfoByFilters(QFilter[] filters, IFormView view) {
        JSONArray appItemInfoArray = new JSONArray();

        String selectFields =
            "id,sequence,number,name,description,version,visible,type,deploystatus,isv,bizcloud,image,backimage,masterid,industry,metadata";
        //黑名单过滤
        filters = RunModeServiceHelper.getAppIdBlacklistFilters(filters, "id");
        // 是否权限校验
        filters = getPermissionListFilter(filters);
        // Apps come from cache keyed by id, after blacklist and optional permission filters are
        // added.
        Map<Object, DynamicObject> appQueryResult = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", selectFields, filters, "sequence asc");

        // Compared with each app's isv to set isowner.
        String tenantIsv = ISVService.getISVInfo().getId();
        // 获取当前用户收藏的应用列表
        List<String> collectApps = getCollectedApps();

        // Used only for apps with a blank number.
        String dbVersion = DBVersion.getVer();

        // First pass collects the numbers so that all versions come from one query.
        Set<String> appNumbers = new HashSet<>(appQueryResult.size());
        Iterator<Object> iterator = appQueryResult.keySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject appObject = appQueryResult.get(iterator.next());
            String appNumber = appObject.getString("number");
            appNumbers.add(appNumber);
        }
        Map<String, String> appVersionMap = getAppVersionMap(appNumbers);

        // Second pass over the same map; output follows its key iteration order.
        iterator = appQueryResult.keySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject appObject = appQueryResult.get(iterator.next());
            JSONObject appItem = new JSONObject();
            String bizAppId = appObject.getString("id");
            String devType = appObject.getString("type");
            String masterId = appObject.getString("masterid");
            ILocaleString name = appObject.getLocaleString("name");

            String image = appObject.getString("image");
            String appNumber = appObject.getString("number");

            // 应用的版本号：有应用编码，取应用编码对应的版本，没有应用编码，取DB版本
            String version = dbVersion;
            // For a non-blank number the map always holds a value, a stored row or "1.5.0". A
            // blank number uses the database version, and the app's own version field is used only
            // when that is blank too.
            if (StringUtils.isNotBlank(appNumber)) {
                version = appVersionMap.get(appNumber);
            }
            if (StringUtils.isBlank(version)) {// 版本变量没有赋值
                version = appObject.getString("version");
            }

            // 行业
            DynamicObject industry = appObject.getDynamicObject("industry");
            // Both the full and the short industry name are sent when an industry is set.
            if (industry != null) {
                String industryName = industry.getLocaleString("name").toString();
                appItem.put("industry", industryName);
                String industrySimpleName = industry.getLocaleString("simplename").toString();
                appItem.put("industryshort", industrySimpleName);
            }

            // For type "2" apps with a master, the master name comes from this result set when it
            // is there, else from cached metadata; when neither has it, no mastername is set and
            // an info line is logged.
            if ("2".equals(devType) && StringUtils.isNotBlank(masterId)) {// 扩展应用
                DynamicObject masterObj = appQueryResult.get(masterId);
                String masterName = "";
                if (masterObj != null) {
                    masterName = masterObj.getLocaleString("name").toString();
                } else {// 主应用不属于当前筛选的应用列表
                    AppMetadata masterAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(masterId, false);
                    if (masterAppMeta != null) {
                        masterName = masterAppMeta.getName().toString();
                    } else {
                        logger.info("appid=" + bizAppId + "appname" + name.toString());
                    }
                }
                if (StringUtils.isNotBlank(masterName)) {
                    appItem.put("mastername", masterName);
                }
            }
            String appIsv = appObject.getString("isv");
            appItem.put("id", bizAppId);
            appItem.put("type", devType);
            appItem.put("isv", appIsv);
            appItem.put("seq", appObject.getString("sequence"));

            // A null localized name is sent as an empty string.
            appItem.put("name", name == null ? "" : name.toString());

            appItem.put("number", appObject.getString("number"));
            appItem.put("description", appObject.getLocaleString("description").toString());
            appItem.put("version", version);
            appItem.put("visible", appObject.getBoolean("visible"));
            appItem.put("deploystatus", appObject.getString("deploystatus"));

            // 应用所属的云
            String bizCloudId = appObject.getString("bizcloud_id");
            appItem.put("bizcloudid", bizCloudId);
            appItem.put("image", image);
            appItem.put("backimage", appObject.getString("backimage"));

            // The same code management type is set on every app.
            appItem.put("codemanage", getCodeManageType());

            // 收藏应用
            appItem.put("iscollected", collectApps.contains(bizAppId) ? 1 : 0);

            // Always 0 in this list.
            appItem.put("countNumber", 0);
            // isowner is true when the app isv equals the tenant isv.
            appItem.put("isowner", appIsv.equals(tenantIsv) ? true : false);

            appItemInfoArray.add(appItem);
        }
        return appItemInfoArray;
    }

    /**
     * 按当前用户有权限的应用过滤
     */
    public static QFilter[] getPermissionListFilter(QFilter[] filters) {
        // 是否权限校验
        if (!isVerifyPermission()) {
            // When verification is off, the filters come back unchanged.
            return filters;
        }
        // The user's permitted app ids come from the verify service.
        Set<String> apps = DevVerifyServiceHelper.getPermissionAppByUser(RequestContext.get().getCurrUserId());
        // A null set adds no id filter, so no app is hidden by this step.
        if (apps != null) {
            ArrayList<QFilter> list = new ArrayList<>(Arrays.asList(filters));
            QFilter qFilter = new QFilter("id", "in", apps);
            list.add(qFilter);
            // The id filter is appended to a copy; the caller's array is not changed.
            filters = (QFilter[])list.toArray(new QFilter[list.size()]);
        }
        logger.info("getPermissionListFilter() apps: " + apps);

        return filters;
    }

    /**
     * 是否权限校验
     */
    public static boolean isVerifyPermission() {
        // Both portal parameters are read on every call.
        Object devPermission = DevportalVerify.getParameter("dev_permission");
        Object devNoPermission = DevportalVerify.getParameter("dev_nopermission");

        logger.info("dev_permission: " + devPermission + " dev_nopermission: " + devNoPermission);

        // Both parameters must be set; a missing one turns verification off.
        if (devPermission == null || devNoPermission == null) {
            return false;
        }

        // Both values are cast to Boolean and must both be true.
        if (((Boolean)devPermission).booleanValue() && ((Boolean)devNoPermission).booleanValue()) {
            return true;
        }
        return false;
    }

    /**
     * 获取代码托管方式
     * @deprecated 参数无用，直接使用getCodeManageType
     */
    @Deprecated
    public static String getCodeManageType(DynamicObject dynamicObject) {
        // The record argument is ignored.
        return getCodeManageType();
    }

    /*
     * 获取代码托管方式，后面直接使用getCodeManageType
     */
    public static String getCodeManageTypeByBizAppId(String bizAppId) {
        // The app id is ignored; every app gets the same type.
        return getCodeManageType();
    }

    public static String getCodeManageType() {
        String codemanage = null;
        // Outside a development environment the result is "none"; inside, "git" or "svn" by the
        // manage type.
        if (isDevelopEnv()) {
            if (isGitManageType()) {
                codemanage = "git";
            } else {
                codemanage = "svn";
            }
        } else {
            codemanage = "none";
        }
        return codemanage;
    }

    public static JSONArray getCloudsInfo(IFormView view) {
        // The view argument is ignored.
        return getCloudsInfo();
    }

    /**
     * 获取云的基础信息
     */
    public static JSONArray getCloudsInfo() {

        // 注意，此处是云的信息
        JSONArray cloudItemArray = new JSONArray();

        // A new formatter per call, so the non-thread-safe SimpleDateFormat is not shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String selectFields =
            "id,sequence,number,name,description,version,type,visible,creater,createdate,modifier,modifydate,image,backimage,isv,industry";

        // Starts from no filters; the blacklist helper may add id filters.
        QFilter[] filters = null;
        //黑名单过滤
        filters = RunModeServiceHelper.getCloudIdBlacklistFilters(filters, "id");
        Map<Object, DynamicObject> cloudObjects = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", selectFields, filters, "sequence asc");

        String codeManagerType = getCodeManageType();

        Iterator<Object> iterator = cloudObjects.keySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject cloudObject = cloudObjects.get(iterator.next());
            // One fixed cloud id is always left out of the list.
            if("2HGKCE94QELW".equalsIgnoreCase(cloudObject.getString("id"))) {
                continue;
            }

            JSONObject cloudItem = new JSONObject();

            cloudItem.put("id", cloudObject.getString("id"));
            cloudItem.put("seq", cloudObject.getString("sequence"));
            cloudItem.put("number", cloudObject.getString("number"));
            cloudItem.put("name", cloudObject.getLocaleString("name").toString());
            cloudItem.put("description", cloudObject.getLocaleString("description").toString());
            cloudItem.put("version", cloudObject.getString("version"));
            cloudItem.put("type", cloudObject.getString("type"));
            cloudItem.put("visible", cloudObject.getBoolean("visible"));
            cloudItem.put("creater", cloudObject.getString("creater"));
            // Dates are formatted as yyyy-MM-dd only when present.
            if (cloudObject.get("createdate") != null) {
                cloudItem.put("createdate", sdf.format(cloudObject.get("createdate")));
            }
            // The modifier is put as its raw value, while creater is read as a string.
            cloudItem.put("modifier", cloudObject.get("modifier"));
            if (cloudObject.get("modifydate") != null) {
                cloudItem.put("modifydate", sdf.format(cloudObject.get("modifydate")));
            }

            // 行业
            DynamicObject industry = cloudObject.getDynamicObject("industry");
            if (industry != null) {
                String industrySimpleName = industry.getLocaleString("simplename").toString();
                cloudItem.put("industryshort", industrySimpleName);
            }

            cloudItem.put("image", cloudObject.getString("image"));
            cloudItem.put("backimage", cloudObject.getString("backimage"));

            String cloudIsv = cloudObject.getString("isv");

            cloudItem.put("isv", cloudIsv);
            // isowner is true only when the account isv equals the cloud's isv exactly.
            boolean isOwner = checkIsvPermission(cloudIsv);
            cloudItem.put("isowner", isOwner);

            cloudItem.put("codemanage", codeManagerType);

            cloudItemArray.add(cloudItem);
        }

        return cloudItemArray;
    }

    /**
     * 删除应用前的校验，校验通过后打开删除确认页面
     */
    public static void deleteAppConfirm(String bizAppId, String bizAppNumber, String bizAppName, String jSessionId,
        IFormView view, AbstractFormPlugin plugin) {

        String resIsv = AppUtils.getIsvByAppId(bizAppId);
        // Blocks only apps owned by ORITENENTISV, and only for accounts with another isv; apps of
        // any other isv pass this check.
        if ("kingdee".equals(resIsv) && !checkIsvPermission(resIsv)) {
            view.showTipNotification(
                ResManager.loadKDString("当前开发商没有该资源权限。", "DevportalUtil_0", "bos-devportal-plugin", new Object[0]));
            return;
        }

        DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp",
            "type,deploystatus");
        String appType = appObject.getString("type");
        String deployStatus = appObject.getString("deploystatus");

        // An app whose type is not "2" and whose deploystatus is "2" is refused; type "2" apps
        // skip this check.
        if (!"2".equals(appType) && "2".equals(deployStatus)) {
            view.showTipNotification(
                ResManager.loadKDString("当前应用已启用，请先禁用应用再进行操作。", "DevportalUtil_25", "bos-devportal-plugin", new Object[0]));
            return;
        }

        // 是否存在扩展了当前的应用
        QFilter[] filters = new QFilter[] {new QFilter("parentid", "=", bizAppId)};
        // Any app whose parentid is this app blocks deletion.
        boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
        if (exists) {
            view.showTipNotification(ResManager.loadKDString("当前应用存在扩展应用，请先删除扩展应用后再进行操作。", "DevportalUtil_26",
                "bos-devportal-plugin", new Object[0]));
            return;
        }

        // 是否被关联
        QFilter[] filter = new QFilter[] {new QFilter("refapp", "=", bizAppId)};
        // Any app that points to this one through refapp blocks deletion.
        boolean flag = QueryServiceHelper.exists("bos_devportal_bizapp", filter);
        if (flag) {
            view.showTipNotification(ResManager.loadKDString("当前应用已被关联，请先解除关联关系后再进行操作。", "DevportalUtil_27",
                "bos-devportal-plugin", new Object[0]));
            return;
        }

        // 应用是否已经在页签中打开
        if (view.getParentView() != null) {
            // The tab page id is built as in changeTabToDev; an open tab blocks deletion.
            String appPageID = bizAppNumber + view.getParentView().getPageId();
            IFormView childView = view.getView(appPageID);
            if (childView != null) {
                view.showTipNotification(ResManager.loadKDString("当前应用已在页签中打开，请先关闭应用页签再进行操作。", "DevportalUtil_28",
                    "bos-devportal-plugin", new Object[0]));
                return;
            }
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_delbizapp");
        parameter.setCaption(String.format(ResManager.loadKDString("删除 \"%s\"", "DevportalUtil_81", "bos-devportal-plugin", new Object[0]), bizAppName));
        parameter.setCustomParam("message",
            String.format(ResManager.loadKDString("确定删除应用“%s”的全部内容吗？", "DevportalUtil_30", "bos-devportal-plugin", new Object[0]), bizAppName));
        parameter.setCustomParam("bizappid", bizAppId);
        // The session id is passed to the confirm form as a custom parameter.
        parameter.setCustomParam("jsessionid", jSessionId);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The confirm form closes back to the plugin under the key deleteAllAPPCallBack; this
        // method deletes nothing itself.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "deleteAllAPPCallBack"));
        view.showForm(parameter);
    }

    /**
     * 删除表单页面
     */
    public static Map<String, Object> deletePage(String formId,
                                                 String bizUnitId,
                                                 Boolean isCollection,
                                                 String bizAppId,
                                                 String bizAppType,
                                                 String delType,
                                                 String objectId) {
        // Result: "message" on failure, "rebuildruntimemeta" on cache trouble, otherwise the map
        // from delFormMetadata.
        Map<String, Object> result = new HashMap<>();// 返回消息
        // Every step below except the shortcut delete runs in this transaction; any failure marks
        // it for rollback.
        try (TXHandle tx = TX.required("mdl_BizPageListPlugin_deletePage")) {
            // Loaded before deletion, so type and masterid are still at hand for the cache rebuild
            // after the metadata is gone.
            DynamicObject pageObject =
                BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", "masterid,type");
            try {
                QFilter[] filters = null;
                // With a unit id only that unit's relation matches; with null, any relation of the
                // form.
                if (bizUnitId != null) {
                    QFilter f1 = new QFilter("bizunit", "=", bizUnitId);
                    QFilter f2 = new QFilter("form", "=", formId);
                    filters = new QFilter[] {f1, f2};
                } else {
                    QFilter f1 = new QFilter("form", "=", formId);
                    filters = new QFilter[] {f1};
                }
                // 删除功能分组和表单的关联关系
                DynamicObject dyc = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "id", filters);
                // Only one relation row is deleted, the one queryOne returns.
                if (dyc != null) {
                    String pkId = dyc.getString("id");
                    String[] pkIds = new String[] {pkId};
                    MainEntityType met =
                        EntityMetadataCache.getDataEntityType("bos_devportal_unitrelform");
                    DeleteServiceHelper.delete(met, pkIds);
                    // 添加日志
                    AppUtils.addLog(objectId,
                        ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin", new Object[0]),
                        ResManager.loadKDString("删除表单和功能分组的关联关系", "DevportalUtil_73", "bos-devportal-plugin", new Object[0])
                    );
                }

                // isCollection is unboxed here, so it must not be null.
                if (isCollection) {// 收藏的进行删除
                    QFilter f3 = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
                    QFilter f4 = new QFilter("bizpage", "=", formId);
                    QFilter[] filterssc = new QFilter[] {f3, f4};
                    DynamicObjectCollection shortcutCollection =
                        QueryServiceHelper.query("bos_devportal_shortcut", "id", filterssc);
                    Iterator<DynamicObject> dyt = shortcutCollection.iterator();
                    // The array is sized from the collection, so each shortcut id fills one slot;
                    // one log line is written per shortcut.
                    String[] showcutIds = new String[shortcutCollection.size()];
                    int i = 0;
                    while (dyt.hasNext()) {
                        String showcutId = dyt.next().getString("id");
                        showcutIds[i++] = showcutId;
                        // 添加日志
                        AppUtils.addLog(objectId,
                            ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin", new Object[0]),
                            ResManager.loadKDString("删除表单的收藏", "DevportalUtil_74", "bos-devportal-plugin", new Object[0])
                        );
                    }
                    // Shortcuts are deleted in a separate transaction opened with requiresNew; a
                    // failure there marks only that one for rollback and records the message, and
                    // the page delete goes on.
                    try (TXHandle h = TX.requiresNew("DevportalUtil.deleteShoutcut")) {
                        try {
                            MainEntityType shortcutMet =
                                EntityMetadataCache.getDataEntityType("bos_devportal_shortcut");
                            DeleteServiceHelper.delete(shortcutMet, showcutIds);
                        } catch (Exception e) {
                            logger.info(e.getMessage(), e);
                            h.markRollback();
                            result.put("message", e.getMessage());
                        }
                    }
                }

                // The recycle-bin copy is saved inside the outer transaction, so a later failure
                // rolls it back with the delete.
                DynamicObject obj = createRecycleBinFormData(formId, ResManager.loadKDString("在开发者门户中通过表单删除操作",
                    "DevportalUtil_75", "bos-devportal-plugin", new Object[0]));

                SaveServiceHelper.save(new DynamicObject[] {obj});
                // 添加日志
                AppUtils.addLog(objectId,
                    ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin", new Object[0]),
                    ResManager.loadKDString("将删除的表单存入回收站。", "DevportalUtil_76", "bos-devportal-plugin", new Object[0])
                );

                // The result map is replaced by delFormMetadata's result, which drops any shortcut
                // message put above.
                result = MetadataDao.delFormMetadata(formId);
                String returnInfo = "";
                // A success of false becomes a KDException with the service message, or a default
                // dependency message; the catch below marks the rollback.
                if (result.get("success") != null) {
                    if (!(Boolean)result.get("success")) {
                        if (result.get("message") != null) {
                            returnInfo = (String)result.get("message");
                        } else {
                            returnInfo = ResManager.loadKDString("元数据有依赖，删除失败。", "DevportalUtil_77",
                                "bos-devportal-plugin", new Object[0]);
                        }
                        throw new KDException(BosErrorCode.deleteFailed, returnInfo);
                    }
                }
                // 添加日志
                AppUtils.addLog(objectId,
                    ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin", new Object[0]),
                    ResManager.loadKDString("删除表单", "DevportalUtil_78", "bos-devportal-plugin", new Object[0])
                );
            } catch (Exception exception) {
                // Every failure in the block rolls the transaction back and is returned under
                // "message" rather than thrown.
                tx.markRollback();
                logger.info(exception.getMessage(), exception);
                result.put("message", exception.getMessage());
            }
            // Runs whether or not the delete was rolled back.
            try {
                List<String> formIdList = new ArrayList<String>();
                String devType = pageObject.getString("type");
                // Only type "2" forms trigger this: sub runtime metadata is cleared for the master
                // id and the master's runtime metadata rebuilt.
                if ("2".equals(devType)) {
                    formId = pageObject.getString("masterid");
                    formIdList.add(formId);
                    MetadataDao.clearSubRuntimeMeta(formIdList);
                    MetadataDao.rebuildRuntimeMetaById(formId);
                }
            } catch (Exception e) {
                // Cache errors do not undo the delete; they are reported under
                // "rebuildruntimemeta".
                logger.info(e.getMessage(), e);
                result.put("rebuildruntimemeta", ResManager.loadKDString("清理运行期元数据缓存存在异常。",
                    "DevportalUtil_79", "bos-devportal-plugin", new Object[0]));
            }
        }
        return result;
    }

	/**
	 * Deletes an app's resources in a fixed order: unit tests, then pages, then scripts with
	 * recycle-bin copies. The app record itself is removed only when deleteAppChecking finds
	 * nothing left; otherwise the leftovers are shown.
	 */
	public static void deleteAppSource(String bizAppId, String bizAppNum, String pageId, String index, String bizcloudid,
			IFormView view) {

		// 删除单元测试
		// 单元测试的筛选条件
		String selectUnittestFileds = "id";
		// Every unit test of the app is selected, with no per-item check.
		QFilter unittestFilter = new QFilter("bizappid", "=", bizAppId);
		QFilter[] unittestFilters = new QFilter[] { unittestFilter };
		DynamicObjectCollection docUnittests = QueryServiceHelper.query("ide_unit_test_detail", selectUnittestFileds,
				unittestFilters);
		// 单元测试的Met
		MainEntityType met = EntityMetadataCache.getDataEntityType("ide_unit_test_detail");
		List<String> unitIds = new ArrayList<>();
		for (DynamicObject dynamicObject : docUnittests) {
			unitIds.add(dynamicObject.getString("id"));
		}
		// Deleted outside any transaction opened in this method.
		DeleteServiceHelper.delete(met, unitIds.toArray());
		AppUtils.addLog("bos_devportal_bizapp", ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin"),
				ResManager.loadKDString("删除单元测试", "DevportalUtil_32", "bos-devportal-plugin"));

		// 级联删除应用下的所有单据
		SqlParameter[] params = new SqlParameter[1];
		// The parameter has a name, but the SQL uses a positional ?, so it is bound by order.
		params[0] = new SqlParameter(":FBIZAPPID", java.sql.Types.VARCHAR, bizAppId);
		// Rows whose FID does not occur in FENTITYID sort first, since CHARINDEX gives 0 for them;
		// ties are broken by the longer FINHERITPATH first.
		String sql = "SELECT FID FROM T_META_FORMDESIGN WHERE FBIZAPPID = ? ORDER BY CHARINDEX(FID, FENTITYID) ASC, LENGTH(FINHERITPATH) DESC";
		List<String> formPKs = null;
		try {
			formPKs = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<List<String>>() {
				@Override
				public List<String> handle(ResultSet rs) throws SQLException {
					List<String> list = new ArrayList<String>(40);
					while (rs.next()) {
						list.add(rs.getString(1));
					}
					return list;
				}
			});
		} catch (Exception e) {
			// Query failures are logged and rethrown as a KDException whose message includes the
			// SQL text.
			setInfoLog(e.getMessage());

			String msg = String.format("error:%s;  sql:%s", new Object[] { e.getMessage(), sql });
			throw new KDException(e, BosErrorCode.sQL, new Object[] { msg });
		}
		
		if (formPKs != null) {
			QFilter bizFilter = new QFilter("bizapp", "=", bizAppId);
			QFilter[] filters = new QFilter[] { bizFilter };
			boolean collectPageExists;
			// One global id groups the metadata log entries of every page deleted in this call.
			long logId = DB.genGlobalLongId();
			// The shortcut test filters on bizapp, so it is true for every page whenever the app
			// has any shortcut; deletePage then removes only shortcuts whose bizpage is that page.
			for (String id : formPKs) {
				// 判断应用是否被收藏
				collectPageExists = QueryServiceHelper.exists("bos_devportal_shortcut", filters);
				// Pages refused here are skipped; deleteAppChecking later reports them and keeps
				// the app.
				boolean checkDeleteResource = AppUtils.checkDeleteResource(id, bizAppId, view, "page", "deleteapp");
				if (checkDeleteResource) {
					// 删除页面写日志
					writeLog(id,null,logId);
					// 删除页面
					deletePage(id, null, collectPageExists, bizAppId, null, "APP_TYPE", "bos_devportal_bizapp");
				}
			}
		}

		// 删除应用下的所有的插件
		// 插件的筛选条件
		String selectScriptFields = "id";
		QFilter scriptFilter = new QFilter("bizappid", "=", bizAppId);
		QFilter[] scriptFilters = new QFilter[] { scriptFilter };
		DynamicObjectCollection docScriptIds = QueryServiceHelper.query("ide_pluginscript", selectScriptFields,
				scriptFilters);
		// 插件的Met
		MainEntityType scriptMet = EntityMetadataCache.getDataEntityType("ide_pluginscript");
		List<String> scriptIds = new ArrayList<>();
		List<DynamicObject> recycleBins = new ArrayList<>();
		for (DynamicObject dynamicObject : docScriptIds) {
			// 检查插件是否可以删除
			String scriptId = dynamicObject.getString("id");
			// Scripts are checked one by one, and only accepted ones get a recycle-bin copy and
			// are deleted.
			boolean checkDeleteResource = AppUtils.checkDeleteResource(scriptId, bizAppId, view, "script",
					"deleteapp");
			if (checkDeleteResource) {
				// 最终的删除数据
				scriptIds.add(scriptId);
				// 创建回收站删除插件数据
				DynamicObject obj = createRecycleBinScriptData(scriptId,
						ResManager.loadKDString("在开发者门户中通过应用删除操作", "DevportalUtil_33", "bos-devportal-plugin"));
				// Copies are collected first and saved together with the deletes below.
				recycleBins.add(obj);
			}
		}

		// 使用新的事务保存回收站数据及删除插件数据
		try (TraceSpan span = Tracer.create("DevportalUtil", "deleteAllApp");
				TXHandle h = TX.requiresNew("DevportalUtil.deleteAllApp")) {
			// Recycle-bin rows and script deletes share one new transaction; a failure rolls both
			// back and throws, which stops the app delete.
			try {
				// 保存回收站数据
				SaveServiceHelper.save(recycleBins.toArray(new DynamicObject[recycleBins.size()]));
				// 删除插件数据
				DeleteServiceHelper.delete(scriptMet, scriptIds.toArray(new String[scriptIds.size()]));
			} catch (Exception e) {
				h.markRollback();
				setInfoLog(e.getMessage());

				throw new KDException(e, BosErrorCode.sQL, new Object[] { e.getMessage() });
			}
		}

		// Re-queries unit tests, pages and scripts; anything still there keeps the app record.
		JSONObject deleteMsg = deleteAppChecking(bizAppId);
		if (deleteMsg.isEmpty()) {
			// 保存回收站应用及删除数据在一个事务
			try (TraceSpan span = Tracer.create("DevportalUtil", "deleteAllApp");
					TXHandle h = TX.requiresNew("DevportalUtil.deleteAllApp")) {
				// The app's recycle-bin row and the app delete commit or roll back together.
				try {
					// 保存回收站数据
					DynamicObject obj = createRecycleBinAppData(bizAppId, bizAppNum,
							ResManager.loadKDString("在开发者门户中通过应用删除操作", "DevportalUtil_33", "bos-devportal-plugin"));
					SaveServiceHelper.save(new DynamicObject[] { obj });
					// deleteApp also shows the success notification.
					deleteApp(bizAppId, index, bizcloudid, view);
				} catch (Exception e) {
					h.markRollback();
					setInfoLog(e.getMessage());

					throw new KDException(e, BosErrorCode.deleteFailed, new Object[] { e.getMessage() });
				}
			}
		} else {
			// Otherwise the leftovers are shown in a modal bos_devp_deleteappmsg form and the app
			// record stays.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setCustomParam("bizcloudid", bizcloudid);
			parameter.setFormId("bos_devp_deleteappmsg");
			parameter.setCaption(
					ResManager.loadKDString("应用删除结果", "DevportalUtil_34", "bos-devportal-plugin"));
			parameter.setCustomParam("deletemsg", deleteMsg);
			// 弹窗显示
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			view.showForm(parameter);
		}
	}

	/**
	 * 删除规则判断
	 *
	 * @param bizAppId 应用id
	 * @return 应用下仍存在的单元测试、页面和插件，全部删除时为空
	 */
	public static JSONObject deleteAppChecking(String bizAppId) {
		// 应用删除失败的数据
		JSONObject deleteMsg = new JSONObject();
		// 页面名称集合
		JSONArray pageArray = new JSONArray();
		// 插件名称集合
		JSONArray scriptArray = new JSONArray();
		// 单元测试集合
		JSONArray unittestArray = new JSONArray();

		// 筛选单元测试信息
		String selectUnittestFields = "multi_txt_name";
		// Unit tests are matched by bizappid and reported by their multi_txt_name.
		QFilter unittestFilter = new QFilter("bizappid", "=", bizAppId);
		QFilter[] unittestFilters = new QFilter[] { unittestFilter };
		DynamicObjectCollection docUnittest = QueryServiceHelper.query("ide_unit_test_detail", selectUnittestFields,
				unittestFilters);
		if (!docUnittest.isEmpty()) {
			for (int i = 0; i < docUnittest.size(); i++) {
				unittestArray.add(docUnittest.get(i).get("multi_txt_name"));
			}
		}

		// 筛选应用下的所有单据
		QFilter formFilter = new QFilter("bizappid", "=", bizAppId);
		QFilter[] formFilters = new QFilter[] { formFilter };
		String selectFormFields = "name";
		// Pages are found through bos_formmeta's bizappid, not through the unit relation table.
		DynamicObjectCollection docForms = QueryServiceHelper.query("bos_formmeta", selectFormFields, formFilters);
		if (!docForms.isEmpty()) {
			for (int i = 0; i < docForms.size(); i++) {
				pageArray.add(docForms.get(i).get("name"));
			}
		}

		// 筛选应用下的所有插件
		String selectScriptFields = "txt_scriptname";
		QFilter scriptFilter = new QFilter("bizappid", "=", bizAppId);
		QFilter[] scriptFilters = new QFilter[] { scriptFilter };
		DynamicObjectCollection docScripts = QueryServiceHelper.query("ide_pluginscript", selectScriptFields,
				scriptFilters);
		if (!docScripts.isEmpty()) {
			for (int i = 0; i < docScripts.size(); i++) {
				// Scripts are reported by txt_scriptname.
				scriptArray.add(docScripts.get(i).get("txt_scriptname"));
			}
		}

		// 应用删除失败的信息
		if (!unittestArray.isEmpty() || !pageArray.isEmpty() || !scriptArray.isEmpty()) {
			// 单元测试
			deleteMsg.put("unittest", unittestArray);
			// 页面
			deleteMsg.put("page", pageArray);
			// 插件
			deleteMsg.put("script", scriptArray);
		}
		// Empty when nothing remains; otherwise all three keys are present, each possibly with an
		// empty array.
		return deleteMsg;
	}

	/**
	 * 删除应用，并取消应用的收藏
	 *
	 * @param bizAppId    应用id
	 */
	private static void deleteApp(String bizAppId, String index, String bizCloudId, IFormView view) {
		// 通过id去查询应用是否被收藏
		QFilter q = new QFilter("bizapp", "=", bizAppId);
		QFilter[] filters = { q };
		boolean exists = QueryServiceHelper.exists("bos_devportal_shortcut", filters);
		if (exists) {
			// queryOne picks one matching shortcut; other shortcut rows of the app are not removed
			// here.
			DynamicObject queryOne = QueryServiceHelper.queryOne("bos_devportal_shortcut", "id", filters);
			// 取消收藏
			String shortcutId = queryOne.getString("id");
			String[] shortcutIds = new String[] { shortcutId };
			MainEntityType shortcutMet = EntityMetadataCache.getDataEntityType("bos_devportal_shortcut");
			// The shortcut delete gets its own new transaction; a failure rolls it back and throws
			// before the app is deleted.
			try (TXHandle h = TX.requiresNew("DevportalUtil.deleteShoutcut")) {
				try {
					DeleteServiceHelper.delete(shortcutMet, shortcutIds);
					AppUtils.addLog("bos_devportal_bizapp",
							ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin"),
							ResManager.loadKDString("取消应用的收藏", "DevportalUtil_35", "bos-devportal-plugin"));
				} catch (Exception e) {
					h.markRollback();
					setInfoLog(e.getMessage());

					throw new KDException(e, BosErrorCode.sQL, new Object[] { e.getMessage() });
				}
			}
		}

		// 删除应用
		AppMetaServiceHelper.deleteApp(bizAppId);
		// Logged after AppMetaServiceHelper.deleteApp returns.
		AppUtils.addLog("bos_devportal_bizapp",
				ResManager.loadKDString("删除", "DevportalUtil_29", "bos-devportal-plugin"),
				ResManager.loadKDString("删除业务应用", "DevportalUtil_36", "bos-devportal-plugin"));
		// Shown before the caller's transaction block ends.
		view.showSuccessNotification(
				ResManager.loadKDString("删除成功。", "DevportalUtil_37", "bos-devportal-plugin"));
	}

	/**
	 * 保存应用表单中的数据至元数据
	 */
	public static boolean saveAppInfo(DynamicObject appObject, IFormView view) {
		// The show parameter's status and form id drive validation and saving below.
		FormShowParameter fsp = view.getFormShowParameter();
		String mainForm = appObject.getString("mainformname");
		String dependency = appObject.getString("dependency");
		String appId = appObject.getString("id");
		// 判断当前的应用是不是创建还是更新的数据
		// 判断当前应用是不是从数据库里面加载出来的
		boolean fromDatabase = appObject.getDataEntityState().getFromDatabase();
		// Only records loaded from the database can carry a cloud change to propagate.
		if (fromDatabase) {
			DynamicObject cloudInfo = BizCloudServiceHelp.getBizCloudByAppID(appId);
			// The cloud id stored before this save.
			String beforeCloudId = (String) cloudInfo.get("id");
			// getString(0) reads the first property of the bizcloud reference, compared here with
			// the earlier cloud id.
			String updateAfterCloudId = appObject.getDynamicObject("bizcloud").getString(0);
			// Only type "0" apps pass a cloud change on to their extended apps.
			if ("0".equals(appObject.get("type"))) {
				// 标准业务应用的云化产品变更时，同步更新扩展业务应用
				if (beforeCloudId != null && !beforeCloudId.equals(updateAfterCloudId)) {
					autoUpdateExtendApps(appObject);
				}
			}
		}
		// 设置主页面为空的时候 界面元数据里面的名称和id为空格
		if (StringUtils.isBlank(mainForm)) {
			// Blank main form fields are stored as a single space.
			appObject.set("mainformid", " ");
			appObject.set("mainformname", " ");
		}
		if (StringUtils.isBlank(dependency)) {
			// Blank dependency fields are stored as a single space too.
			appObject.set("dependencyid", " ");
			appObject.set("dependency", " ");
		}
		
		// The number read here is passed to autoIsvNumber, and its result is written back to the
		// record before validation.
		String number = appObject.getString("number");
		// 获取当前开发商的编号
		String appIsv = AppUtils.getDeveloperInfo();
		// 为应用编码添加上isv
		number = autoIsvNumber(number, appIsv);
		
		// 加了isv之后塞回到
		appObject.set("number", number);

		// 校验信息
		StringBuilder sb = checkAppProperties(appObject, fsp);
		// Validation sees the final number; all failures are shown as one tip and nothing is
		// saved, though the record keeps the changed number.
		if (sb.length() > 0) {
			view.showTipNotification(sb.toString());
			return false;
		}

		// 保存到元数据
		JSONObject errorMessage = saveMetaOfApp(appObject, fsp);
		// A save failure reported under RESULT is shown and false returned.
		if (errorMessage.containsKey(ResultMessage.RESULT.toString())) {
			view.showTipNotification(errorMessage.getString(ResultMessage.RESULT.toString()));
			return false;
		}
		return true;
	}

	/**
	 * 标准业务应用云化产品更新后，对应的扩展业务应用也自动进行更新
	 */
	private static void autoUpdateExtendApps(DynamicObject appObject) {
		String type = appObject.getString("type");
		String appId = appObject.getString("id");
		// Reads the cloud through a positional property index rather than by name.
		String cloudId = ((DynamicObject) appObject.get(9)).getString(0);
		QFilter[] filters = new QFilter[] { new QFilter("parentid", "=", appId) };
		// Existence is tested with parentid, while the rows updated are chosen with masterid.
		QFilter[] filters1 = new QFilter[] { new QFilter("masterid", "=", appId) };
		boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
		// Type "0" is checked again although the only caller already did.
		if ("0".equals(type)) {
			// 当前是保存的是标准业务应用的时候,查询当前的标准业务应用下的扩展业务应用
			if (exists) {
				DynamicObjectCollection extendApps = QueryServiceHelper.query("bos_devportal_bizapp", "id, masterid, number", filters1);
				// 标准业务应用的云化产品更新后，对应的扩展业务应用也自动更新
				String sql = "update t_meta_bizapp set fbizcloudid = ? where fid = ?";
				for (DynamicObject extendApp : extendApps) {
					// Each extended app's cloud is set by direct SQL on t_meta_bizapp, not through
					// the metadata save service.
					SqlParameter saveParams[] = new SqlParameter[] {
							new SqlParameter("fbizcloudid", java.sql.Types.VARCHAR, cloudId),
							new SqlParameter("fid", java.sql.Types.VARCHAR, (String) extendApp.get("id")) };
					DB.update(DBRoute.meta, sql, saveParams);
				}
			}

		}
	}

	/**
	 * 保存应用到元数据 appMeta
	 */
	public static JSONObject saveMetaOfApp(DynamicObject appObject, FormShowParameter fsp) {
		JSONObject message = new JSONObject();
		Map<String, Object> resultMap = new HashMap<>();
		AppMetadata appMetadata = new AppMetadata();

		// 判断状态是否是新建并且不存在父级ID
		if (OperationStatus.ADDNEW.equals(fsp.getStatus())
				&& StringUtils.isBlank(appObject.getString("parentid"))) {
			// New top-level apps get a fresh string id and are saved as AppMetadata with a home
			// function packet; every other save passes the DynamicObject straight through.
			appObject.set("id", DBServiceHelper.genStringId());
			appMetadata = createNewAppMeta(appObject);
			resultMap = AppMetaServiceHelper.save(appMetadata);
		} else {
			resultMap = AppMetaServiceHelper.save(appObject);	
		}

		// An empty result map counts as success; otherwise success is parsed from its string form,
		// and on false the message goes under RESULT.
		if (resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get("success").toString())) {
			message.put(ResultMessage.RESULT.toString(), resultMap.get("message").toString());
		}
		// The save log is written whether or not saving succeeded.
		AppUtils.addLog("bos_devportal_bizapp",
				ResManager.loadKDString("保存", "DevportalUtil_38", "bos-devportal-plugin"),
				ResManager.loadKDString("保存业务应用", "DevportalUtil_39", "bos-devportal-plugin"));
		return message;
	}

	/**
	 * 应用首页配置
	 */
	public static JSONObject configAppHome(IFormView view, DynamicObject appObject, FormShowParameter fsp) {
		JSONObject message = new JSONObject();
		// 清除缓存
		IDataEntityType dt = appObject.getDataEntityType();
		// Removes the app's cached entity data by primary key before the metadata is updated.
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
		cacheManager.removeByPrimaryKey(new Object[] { appObject.getPkValue() });
		String bizAppId = appObject.getString("id");
		// Apps with a parent id are left as they are and an empty message is returned.
		if (StringUtils.isBlank(appObject.getString("parentid"))) {
			try {
				AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
				if (appMetadata != null) {
					String formId = appObject.getString("mainformid");
					String formName = (appObject.getString("mainformname"));
					// Main form id and name are copied from the record into the cached metadata,
					// then saved.
					appMetadata.getAppElement().setMainFormID(formId);
					appMetadata.getAppElement().setMainFormName(formName);
					AppMetaServiceHelper.save(appMetadata);
				} else {
					// A missing app is reported under RESULT instead of throwing.
					message.put(ResultMessage.RESULT.toString(),
							ResManager.loadKDString("应用不存在。", "DevportalUtil_41", "bos-devportal-plugin"));
				}
			} catch (Exception e) {
				setInfoLog(e.getMessage());

				// Any error is returned as a message, not thrown.
				message.put(ResultMessage.RESULT.toString(), e.getMessage());
			}
		}
		return message;
	}

	// 在应用信息保存时，创建应用首页
	public static JSONObject saveMetaOfPage(final IFormView view, final DynamicObject appObject, FormShowParameter fsp) {
		JSONObject message = new JSONObject();
		String bizAppId = appObject.getString("id");
		// Only a new app without a parent gets a home page.
		if (OperationStatus.ADDNEW.equals(fsp.getStatus()) && StringUtils.isBlank(appObject.getString("parentid"))) {// 仅在新增且没有父应用时创建首页
			// 执行创建事务
			try (TXHandle tx = TX.required("mdl_DevportalUtil_saveMetaOfPage")) {
				try {
					if (StringUtils.isNotBlank(bizAppId)) {
						// 加载元数据工具类
						MetaDataUtil metaDataUtil = new MetaDataUtil();
						// 创建新首页
						Map<String, Object> pageContent = createNewPage(view, bizAppId, appObject);
						// A null page yields a message and no rollback.
						if (pageContent != null) {
							// 保存元数据
							metaDataUtil.save(pageContent);
							// The new page's id and caption are set as the app's main form, but
							// appObject is not saved here.
							String formId = (String) pageContent.get("id");
							String formName = (String) pageContent.get("caption");
							appObject.set("mainformid", formId);
							appObject.set("mainformname", formName);
							// 设置功能点
							AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
							// The home page is tied to the app's first function packet.
							DynamicObject[] unitRelFormObjects = createUnitRelFormObject(appMetadata, bizAppId, formId);
							// 保存功能点
							SaveServiceHelper.save(unitRelFormObjects);
						}else{
							message.put(ResultMessage.RESULT.toString(),
									ResManager.loadKDString("应用已创建成功，但是应用首页创建失败。请检查应用首页编码是否已存在，并单独创建应用首页并进行应用首页设置即可。", "DevportalUtil_40", "bos-devportal-plugin", new Object[0]));
						}
					}
				} catch (Exception e1) {
					// The error is returned under RESULT and the page transaction is rolled back.
					setInfoLog(e1.getMessage());
					message.put(ResultMessage.RESULT.toString(), e1.getMessage());
					tx.markRollback();
				}
			}
		}
		return message;
	}

	// 创建新应用首页
	public static Map<String, Object> createNewPage(IFormView view, final String appId, final DynamicObject appObject) {
		// Delegates to the two-argument version.
		return createNewPage(appId, appObject);
	}

	public static Map<String, Object> createNewPage(final String appId, final DynamicObject appObject) {
		// 加载元数据工具类
		MetaDataUtil metaDataUtil = new MetaDataUtil();

		Map<String, Object> map = new HashMap<String, Object>();
		// The page id is the app number plus "_apphome"; app "sales" gives "sales_apphome".
		String pageNumber = appObject.getString("number") + "_apphome";
		LocaleString bizAppName = LocaleString.fromMap(appObject.getLocaleString("name"));
		Map<String, String> pageNameLocals = new HashMap<String, String>();
		// Each language's caption is built from the app name in that language; en_US gets the
		// fixed suffix _AppHome.
		pageNameLocals.put(Lang.zh_CN.name(), String.format(ResManager.loadKDString("%s_应用首页", "DevportalUtil_42", "bos-devportal-plugin", new Object[0]), bizAppName.getLocaleValue_zh_CN()));
		pageNameLocals.put(Lang.zh_TW.name(), String.format(ResManager.loadKDString("%s_應用首頁", "DevportalUtil_43", "bos-devportal-plugin", new Object[0]), bizAppName.getLocaleValue_zh_TW()));
		pageNameLocals.put(Lang.en_US.name(), bizAppName.getLocaleValue_en() + "_AppHome");

		LocaleString pageName = LocaleString.fromMap(pageNameLocals);
		map.put("modelType", "DynamicFormModel");
		// The page number is also used as the id key of the model map.
		map.put("id", pageNumber);
		map.put("name", pageName);
		// A fixed parent id is passed unchanged to createBlankModel.
		map.put("parentId", "/8T+06O/GOEH");
		map.put("bizappid", appId);
		// 创建空白的模型
		Map<String, Object> pageContent = metaDataUtil.createBlankModel(map);

		// createBlankModel's map is returned as is and saved by the caller.
		return pageContent;
	}

	// 创建新主功能点
	public static AppMetadata createNewAppMeta(DynamicObject appObject) {
		Map<String, String> nameLocals = new HashMap<String, String>();
		nameLocals.put(Lang.zh_CN.name(), ResManager.loadKDString("首页", "DevportalUtil_44", "bos-devportal-plugin", new Object[0]));
		nameLocals.put(Lang.zh_TW.name(), ResManager.loadKDString("首頁", "DevportalUtil_45", "bos-devportal-plugin", new Object[0]));
		nameLocals.put(Lang.en_US.name(), "Home");
		LocaleString name = LocaleString.fromMap(nameLocals);

		DynamicObject unitObject = BusinessDataServiceHelper.newDynamicObject("bos_devp_metadataunit");
		// The home packet is seq 1 with number MainPage; its blank parent fields hold a single
		// space.
		unitObject.set("seq", 1);
		unitObject.set("number", "MainPage");
		unitObject.set("name", name);
		unitObject.set("isleaf", 0);
		unitObject.set("bizapp", appObject.get("id"));
		unitObject.set("parentunit", " ");
		unitObject.set("parentunitid", " ");
		unitObject.set("description", " ");
		// Type "3" apps get a type "3" packet, all other apps type "1".
		if ("3".equals(appObject.getString("type"))) {
			unitObject.set("type", "3");
		} else {
			unitObject.set("type", "1");
		}
		DynamicObject[] objects = {appObject, unitObject};
		// App and packet are converted together into one AppMetadata.
		return AppMetaServiceHelper.convertDynamicObjectsToAppMetadata(objects);
	}

	/**
	 * 检查应用其他属性是否输入完整
	 */
	public static StringBuilder checkAppProperties(final DynamicObject dobj, FormShowParameter fsp) {
		StringBuilder errorMsg = new StringBuilder();
		boolean isEmpty = true;
		// Only the name in the request language is checked; a name filled in only in another
		// language still counts as empty.
		String localeId = RequestContext.get().getLang().toString();
		Map<String, String> map = dobj.getLocaleString("name");
		if (map.get(localeId) != null && !map.get(localeId).trim().isEmpty()) {
			isEmpty = false;
		}
		if (isEmpty)
			errorMsg.append(ResManager.loadKDString("名称不能为空。", "DevportalUtil_48", "bos-devportal-plugin", new Object[0]));
		// The message depends on the open form: the model layout form reports a template library,
		// others a business cloud.
		if (StringUtils.isBlank(dobj.getString("bizcloud_id")))
			if ("bos_devp_model_layout".equals(fsp.getFormId())) {
				errorMsg.append(ResManager.loadKDString("模板库不能为空。", "DevportalUtil_80", "bos-devportal-plugin", new Object[0]));
			} else {
				errorMsg.append(ResManager.loadKDString("业务云不能为空。", "DevportalUtil_52", "bos-devportal-plugin", new Object[0]));
			}
		if (StringUtils.isBlank(dobj.getString("refapp"))) {
			// A blank refapp clears refappid as a side effect of validation.
			dobj.set("refappid", "");
		}
		// These four checks form an else-if chain, so only the first blank field is reported.
		if (StringUtils.isBlank(dobj.getString("sequence"))) {
			errorMsg.append(ResManager.loadKDString("序号不能为空。", "DevportalUtil_46", "bos-devportal-plugin", new Object[0]));
		} else if (StringUtils.isBlank(dobj.getString("number"))) {
			errorMsg.append(ResManager.loadKDString("编码不能为空。", "DevportalUtil_47", "bos-devportal-plugin", new Object[0]));
		} else if (StringUtils.isBlank(dobj.getString("version"))) {
			errorMsg.append(ResManager.loadKDString("版本不能为空。", "DevportalUtil_49", "bos-devportal-plugin", new Object[0]));
		} else if (StringUtils.isBlank(dobj.getString("deploystatus"))) {
			errorMsg.append(ResManager.loadKDString("发布状态不能为空。", "DevportalUtil_51", "bos-devportal-plugin", new Object[0]));
		}

		// Number format and duplicates are checked only when nothing else failed.
		if (errorMsg.length() == 0) {
			Map<String, Object> retMap = checkNumberDup(dobj, fsp.getStatus());
			if (retMap.size() > 0) {
				errorMsg.append(retMap.get(ResultMessage.RESULT.toString()));
			}
		}
		return errorMsg;
	}

	/**
	 * 检查编码是否重复
	 *
	 * @param currentApp      当前正在操作的应用
	 * @param operationStatus 应用操作状态
	 */
	private static Map<String, Object> checkNumberDup(final DynamicObject currentApp, final OperationStatus operationStatus) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		// 校验
		String number = currentApp.getString("number");
		// 规则：只能由小写字母、数字或下划线组成,下划线不能开头或结尾
		String regex = "[a-z0-9_]+";
		// matches needs the whole number to fit; "Sales" fails on the capital letter.
		Boolean flag = Pattern.matches(regex, number);
		if (!flag) {
			retMap.put(ResultMessage.MESSAGE.toString(), "numnoconf");
			retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("编码必须由小写字母、数字或下划线组成。", "DevportalUtil_55", "bos-devportal-plugin", new Object[0]));
			return retMap;
		} else if (number.startsWith("_") || number.endsWith("_")) {
			// Checked only after the character rule passed.
			retMap.put(ResultMessage.MESSAGE.toString(), "numnoconf");
			retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("编码不能以下划线开头或结尾。", "DevportalUtil_56", "bos-devportal-plugin", new Object[0]));
			return retMap;
		} else if (number.length() > 25) {
			// The length error does not return, so a too-long number goes on to the duplicate
			// check, which may overwrite this message.
			retMap.put(ResultMessage.MESSAGE.toString(), "numnoconf");
			retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("编码长度不能大于25。", "DevportalUtil_57", "bos-devportal-plugin", new Object[0]));
		}

		if (OperationStatus.ADDNEW.equals(operationStatus)) {
			//定义查询过滤条件
			QFilter q2 = new QFilter("number", "=", number);
			QFilter[] filters = new QFilter[]{q2};
			//当前模型是否存在匹配编码返回true,否则返回false
			boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
			if (exists) {
				retMap.put(ResultMessage.MESSAGE.toString(), "numexists");
				retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("该业务应用的编码已存在。", "DevportalUtil_58", "bos-devportal-plugin", new Object[0]));
				return retMap;
			}
		} else if (OperationStatus.EDIT.equals(operationStatus)) {
			// In edit mode the app's own row is excluded by id.
			String id = currentApp.getPkValue().toString();
			QFilter q2 = new QFilter("number", "=", number);
			QFilter q3 = new QFilter("id", "!=", id);
			QFilter[] filters = new QFilter[]{q2, q3};
			//当前模型是否存在匹配编码返回true,否则返回false
			boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
			if (exists) {
				retMap.put(ResultMessage.MESSAGE.toString(), "numexists");
				retMap.put(ResultMessage.RESULT.toString(), ResManager.loadKDString("该业务应用的编码已存在。", "DevportalUtil_58", "bos-devportal-plugin", new Object[0]));
				return retMap;
			}
		}
		return retMap;
	}

	/**
	 * 创建功能点
	 */
	public static DynamicObject[] createUnitRelFormObject(AppMetadata appMetadata, String appId, String formId) {
		List<AppFunctionPacketElement> appFunctionPackets = appMetadata.getAppFunctionPackets();
		// No packets gives an empty array, which saves nothing.
		if (appFunctionPackets == null || appFunctionPackets.size() == 0) {
			return new DynamicObject[]{};
		}
		// 首页关联到第一个功能点
		String unitId = appFunctionPackets.get(0).getId();
		// The relation ties the form to the first packet, found by the caller's app id.
		DynamicObject unitRelForm = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
		unitRelForm.set("bizapp", appId);
		unitRelForm.set("bizunit", unitId);
		unitRelForm.set("form", formId);
		DynamicObject[] unitRelForms = {unitRelForm};
		return unitRelForms;
	}

	/**
	 * 保存应用信息，保存成功后将数据标记为未修改
	 */
	public static boolean saveAppInfo(IDataModel model, IFormView view) {
		// The model's changed flag is cleared only after a successful save.
		if (saveAppInfo(model.getDataEntity(), view)) {
			model.setDataChanged(false);
			return true;
		} else {
			return false;
		}
	}

	public static int getMaxSeq(String bizCloudId) {
		int maxSeq = 0;
		QFilter q = new QFilter("bizcloud", "=", bizCloudId);
		QFilter[] filters = new QFilter[]{q};
		String selectFields = "id,sequence";
		// Loads one row, the highest sequence; 0 when the cloud has no apps.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectFields, filters, "sequence desc", 1);
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			maxSeq = dynamicObjects[0].getInt("sequence");
		}
		return maxSeq;
	}

	/**
	 * 根据功能点id反查逻辑类名，规则：isv.业务云编码.业务应用编码.[上级功能点编码.]功能点编码.脚本编码
	 *
	 * @param bizAppId    业务应用id
	 * @param bizUnitId   功能点id
	 * @param scriptNumber 脚本编码
	 * @return 小写的类名
	 */
	public static String getClassNameByBizUnitId(String bizAppId, String bizUnitId, String scriptNumber) {
		AppFunctionPacketElement bizUnitInfo = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
		String bizUnitNumber = bizUnitInfo.getNumber();
		String parentUnitNumber = null;

		// A parent id of only spaces counts as none; getParentId must not be null.
		if (bizUnitInfo.getParentId().trim().length() != 0) {
			String parentBizUnitId = bizUnitInfo.getParentId();
			AppFunctionPacketElement parentBizUnitInfo = AppMetaServiceHelper.getFunctionPacketById(parentBizUnitId, bizAppId, false);
			parentUnitNumber = parentBizUnitInfo.getNumber();
		}

		AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String bizAppNumber = appInfo.getNumber(); //得到业务应用number
		String BizCloudId = appInfo.getBizCloudID();//得到业务云Id
		// The cloud number is read from the cached cloud record.
		String bizCloudNumber = (String) BusinessDataServiceHelper.loadSingleFromCache(BizCloudId, "bos_devportal_bizcloud", "number").get("number"); //业务云number
		// The prefix is the current account's isv, not the app's owner.
		String isv = ISVService.getISVInfo().getId(); //获取当前用户的isv的编码信息
		String className = null;
		// Example: isv "abc", cloud "fi", app "ar", unit "bill", script "Save" give
		// abc.fi.ar.bill.save; with parent unit "base" the result is abc.fi.ar.base.bill.save.
		if (parentUnitNumber == null) {
			className = isv + "." + bizCloudNumber + "." + bizAppNumber + "." + bizUnitNumber + "." + scriptNumber;
		} else {
			className = isv + "." + bizCloudNumber + "." + bizAppNumber + "." + parentUnitNumber + "." + bizUnitNumber + "." + scriptNumber;
		}
		return className.toLowerCase();
	}

	/**
	 * @Title: isFirstLogin
	 * @Description: 模式化界面中，首次加载判断
	 */
	public static Boolean isFirstLogin(Long userId, String formId) {
		Boolean isFirstLogin = Boolean.FALSE;
		QFilter userFilter = new QFilter("userid", "=", userId);
		QFilter formIdFilter = new QFilter("pageid", "=", formId);
		QFilter[] filters = new QFilter[]{userFilter, formIdFilter};
		DynamicObject useInfo = BusinessDataServiceHelper.loadSingle("bos_devp_firstlogin", "isfirstlogin", filters);
		// Returns TRUE when no row exists or its flag is false, that is, before
		// updateFirstLoginFlag has run for this user and form.
		if (useInfo == null || !useInfo.getBoolean("isfirstlogin")) {
			isFirstLogin = Boolean.TRUE;
		}
		return isFirstLogin;
	}

	/**
	 * @Title: updateFirstLoginFlag
	 * @Description: 更新表里的首次使用标志
	 */
	public static void updateFirstLoginFlag(long userId, String formId) {
		QFilter userFilter = new QFilter("userid", "=", userId);
		QFilter formIdFilter = new QFilter("pageid", "=", formId);
		QFilter[] filters = new QFilter[]{userFilter, formIdFilter};
		DynamicObject useInfo = BusinessDataServiceHelper.loadSingle("bos_devp_firstlogin", "isfirstlogin", filters);
		// The row is created with a short random id on the first call; later calls only set the
		// flag again.
		if (useInfo == null) {
			useInfo = BusinessDataServiceHelper.newDynamicObject("bos_devp_firstlogin");
			String id = Uuid8.generateShortUuid();
			useInfo.set("id", id);
			useInfo.set("userid", userId);
			useInfo.set("pageid", formId);
		}
		// Sets the flag that isFirstLogin reads, then saves the row.
		useInfo.set("isfirstlogin", "1");
		SaveServiceHelper.save(new DynamicObject[]{useInfo});
	}


	/**
	 * @param icourl         图标
	 * @param title          标题
	 * @param content        气泡内容
	 * @param step           步骤
	 * @param tiptop         气泡位移
	 * @param tipleft        气泡位移
	 * @param pageId         目标页面
	 * @param key            控件标识
	 * @param showPos        显示位置
	 * @param extendPic      扩展图片
	 * @param alltop         容器位移
	 * @param allleft        容器位移
	 * @param arrowOffset    箭头偏移
	 * @param picShowPos     图片显示位置
	 * @return java.util.Map<java.lang.String, java.lang.Object>
	 * @Title: getGuideItemData
	 * @Description: 获取引导item所需数据
	 */
	public static Map<String, Object> getGuideItemData(String icourl, String title, String content, String step
			, int tiptop, int tipleft, String pageId, String key, int showPos, String extendPic, int alltop, int allleft
			, int arrowOffset, int picShowPos) {
		// Nested map: tip holds text, step, its own offset and arrowOffset; the outer map holds
		// the target page, key, positions, picture and container offset.
		Map<String, Object> guideItem = new HashMap<>();
		Map<String, Object> tip = new HashMap<>();
		tip.put("icourl", icourl);
		tip.put("title", title);
		tip.put("content", content);
		tip.put("step", step);
		Map<String, Object> offset = new HashMap<>();
		// The tip offset is separate from the container offset built below.
		offset.put("top", tiptop);
		offset.put("left", tipleft);
		tip.put("offset", offset);
		tip.put("arrowOffset", arrowOffset);
		guideItem.put("tip", tip);
		guideItem.put("pageid", pageId);
		guideItem.put("key", key);
		guideItem.put("showPos", showPos);
		guideItem.put("picShowPos", picShowPos);
		guideItem.put("extendPic", extendPic);
		Map<String, Object> alloffset = new HashMap<>();
		alloffset.put("top", alltop);
		alloffset.put("left", allleft);
		guideItem.put("offset", alloffset);

		return guideItem;
	}

	/**
	 * @Title: getDefalutCloudId
	 * @Description: 获取默认显示的业务云，规则：按照业务云中定义的顺序依次判断。取到满足条件的业务云id
	 *
	 * @param array 存储业务云id的json格式返回值
	 * @return 默认业务云id
	 */
	public static String getDefalutCloudId(JSONArray array) {
		String defaultCloudId = null;
		// Clouds are checked in array order; the first with at least one app wins, and null comes
		// back when none has apps or the array is empty.
		for (int i = 0; i < array.size(); i++) {
			JSONObject bizCloudInfo = array.getJSONObject(i);
			String bizCloudId = bizCloudInfo.getString("id");
			QFilter q = new QFilter("bizcloud", "=", bizCloudId);
			QFilter[] filters = new QFilter[]{q};
			// One cached query per cloud until a match is found.
			Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id", filters);
			if (loadFromCache.size() > 0) {
				defaultCloudId = bizCloudId;
				break;
			}
		}
		return defaultCloudId;
	}

	/**
	 * @Title: getBizAppIds
	 * @Description: 动态应用需要同时带上基准应用id
	 *
	 * @return com.alibaba.fastjson.JSONArray
	 */
	public static JSONArray getBizAppIds(String bizAppId) {
		AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String appType = appMetadata.getDevType();
		String inheritPath = appMetadata.getInheritPath();
		//要查询的业务应用id列表，动态应用包含继承路径上的应用id
		JSONArray appIds = new JSONArray();
		// type = 2 ==> 动态应用
		if ("2".equals(appType)) {
			// Type "2" apps list their inherit path, or their parent id when the path is blank,
			// before their own id.
			if (StringUtils.isBlank(inheritPath)) {
				inheritPath = appMetadata.getParentId();
			}
			if (StringUtils.isNotBlank(inheritPath)) {
				// Example: inherit path "a,b" for app c gives [a, b, c]; apps of other types give
				// [c].
				if (inheritPath.contains(",")) {
					String[] inheritPaths  = inheritPath.split(",");

					for(String inherit : inheritPaths){
						appIds.add(inherit);
					}

				}else{
					appIds.add(inheritPath);
				}
			}
		}
		// The app's own id is always last.
		appIds.add(bizAppId);
		return appIds;
	}

    /**
     * 获取某租户下的数据库实例名称（排除只读实例）
     *
     * @return JSONArray
     */
    public static JSONArray getDbInstanceList() {

        Map<String, String> header = new HashMap<>();
        header.put("Content-type", "application/json;charset=UTF-8");

        // 请求mc，获取数据库实例列表
        Map<String, Object> params = new HashMap<>();
        // The current account id is sent as dataCenterId.
        params.put("dataCenterId", RequestContext.get().getAccountId());

        // The property only decides whether the call is made; its value is not passed to
        // callMcApiService.
        String host = System.getProperty("mc.server.url");
        JSONArray data = new JSONArray();
        if (StringUtils.isNotBlank(host)) {
            try {
                String sHttpResponse =
                    MCApiUtil.callMcApiService("/kapi/app/mc/GetDbInstanceListService", "text/json", header, params, 60);
                if (StringUtils.isNotBlank(sHttpResponse)) {
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    // Only errorcode 100 is accepted here.
                    if (resp.getInteger("errorcode") == 100) {
                        data = resp.getJSONArray("data");
                    }
                }
            } catch (Exception e) {
                // Errors are logged and swallowed, leaving an empty list.
                logger.error("getDbInstanceList：" + e.getMessage(), e);
            }
        }

        JSONArray newData = new JSONArray();
        for (Object datum : data) {
            // readonly must be a Boolean in every element; read-only instances are dropped.
            if (!(Boolean) ((JSONObject) datum).get("readonly")) {
                newData.add(datum);
            }
        }

        return newData;
    }

    /**
     * 获取该数据库实例的信息
     *
     * @return JSONObject
     */
    public static JSONObject getDbInstanceInfo(String routeKey) {
        JSONObject data = new JSONObject();

        // 从缓存中取
        String dbInstanceInfo = SessionManager.getCurrent().get(routeKey + "_dbinstanceinfo");
        if (StringUtils.isNotBlank(dbInstanceInfo)) {
            data = JSONObject.parseObject(dbInstanceInfo);
        } else {
            Map<String, String> header = new HashMap<>();
            header.put("Content-type", "application/json;charset=UTF-8");

            // 请求mc，获取数据库实例信息
            Map<String, Object> params = new HashMap<>();
            // Sends the account id as DCID together with the route key.
            params.put("DCID", RequestContext.get().getAccountId());
            params.put("routeKey", routeKey);

            String host = System.getProperty("mc.server.url");

            if (StringUtils.isNotBlank(host)) {
                try {
                    String sHttpResponse = MCApiUtil.callMcApiService("/kapi/app/mc/GetDbInstanceInfoService",
                        "text/json", header, params, 60);
                    if (StringUtils.isNotBlank(sHttpResponse)) {
                        JSONObject resp = JSONObject.parseObject(sHttpResponse);
                        // Only errorcode 100 replaces the empty default.
                        if (resp.getInteger("errorcode") == 100) {
                            data = resp.getJSONObject("data");
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged and swallowed; the empty object is returned.
                    logger.error("getDbInstanceList：" + e.getMessage(), e);
                }
            }

            // 放入缓存中
            if (data != null && data.size() > 0) {
                SessionManager.getCurrent().put(routeKey + "_dbinstanceinfo", data.toJSONString());
            }
        }

        return data;

    }

    /**
     * 校验页面编码，页面名称
     */
    public static StringBuilder validateNameAndNumber(String number, ILocaleString name, boolean isPrintTemplate) {

        MetaDataUtil metaDataUtil = new MetaDataUtil();

        StringBuilder buffer = new StringBuilder();
        String regex = "[a-z0-9_]+";
        // Messages end with CRLF so several can be joined into one tip.
        if (StringUtils.isBlank(number)) {
            buffer.append(ResManager.loadKDString("“编码”不能为空。\r\n", "DevportalUtil_59",
                "bos-devportal-plugin", new Object[0]));
        } else if (number.endsWith("_devportal")) {
            buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以“_devportal”结尾。\r\n",
                "DevportalUtil_60", "bos-devportal-plugin", new Object[0]));
        } else if (!Pattern.matches(regex, number)) {
            buffer.append(
                ResManager.loadKDString("“编码”必须由小写字母、数字或下划线组成。\r\n", "DevportalUtil_61",
                    "bos-devportal-plugin", new Object[0]));
        } else if (number.startsWith("_") || number.endsWith("_")) {
            buffer.append(
                ResManager.loadKDString("“编码”不能以下划线开头或结尾。\r\n", "DevportalUtil_62",
                    "bos-devportal-plugin", new Object[0]));
        } else if (number.length() > 25) {
            // The checks form an else-if chain, so only the first failing rule on the number is
            // reported. A print template number of 26 to 36 characters lands in this branch and
            // gets its duplicate check here. At 37 or more characters it fails the length rule.
            if (isPrintTemplate) {
                if (number.length() > 36) {
                    buffer.append(ResManager.loadKDString("“编码长度”不能大于36。\r\n", "DevportalUtil_63",
                        "bos-devportal-plugin", new Object[0]));
                } else if (metaDataUtil.checkNumber(number)) {
                    buffer.append(
                        ResManager.loadKDString("您输入的“编码”已存在，请重新输入。\r\n", "DevportalUtil_65",
                            "bos-devportal-plugin", new Object[0]));
                }
            } else {
                buffer.append(ResManager.loadKDString("“编码长度”不能大于25。\r\n", "DevportalUtil_64",
                    "bos-devportal-plugin", new Object[0]));
            }
        } else if (metaDataUtil.checkNumber(number)) {
            buffer.append(
                ResManager.loadKDString("您输入的“编码”已存在，请重新输入。\r\n", "DevportalUtil_65",
                    "bos-devportal-plugin", new Object[0]));
        }

        // The name check always runs, whatever the number result.
        if (StringUtils.isBlank(name)) {
            buffer.append(ResManager.loadKDString("“名称”不能为空。\r\n", "DevportalUtil_66",
                "bos-devportal-plugin", new Object[0]));
        }
        return buffer;
    }

    /**
     * 校验页面编码，页面名称，页面元数据
     */
    public static StringBuilder validateNameNumberAndEntity(String number, ILocaleString name, String pagemetaid) {
        StringBuilder buffer = new StringBuilder();
        // The entity message comes first in the returned text.
        if (StringUtils.isBlank(pagemetaid)) {
            buffer.append(ResManager.loadKDString("“页面元数据”不能为空。\r\n", "DevportalUtil_67",
                "bos-devportal-plugin", new Object[0]));
        }
        // Page checks use the 25-character limit.
        StringBuilder bf = validateNameAndNumber(number, name, false);
        buffer.append(bf);
        return buffer;
    }

    /**
     * 设置型元数据和表单的复制
     */
    public static Map<String, Object> copyMobleForm(String templageFormId, String bizAppId, String bizUnitId,
        String number, LocaleString fromName) {
        // Delegates to PageBuilder.
        return PageBuilder.copyMobleForm(templageFormId, bizAppId, bizUnitId, number, fromName);
    }

    /**
     * 构造新页面
     */
    public static Map<String, Object> buildNewPage(Map<String, Object> map, String bizAppId, String bizUnitId,
        IFormView view, boolean isPrintTemplate) {
        // Delegates to PageBuilder with the print-template flag.
        return PageBuilder.buildNewPage(map, bizAppId, bizUnitId, view, isPrintTemplate);
    }

    /**
     * 构造新布局
     */
    public static Map<String, Object> buildNewLayout(Map<String, Object> map, String bizAppId, String bizUnitId,
        IFormView view, boolean isPrintTemplate) {
        return PageBuilder.buildNewLayout(map, bizAppId, bizUnitId, view, isPrintTemplate);
    }

    /**
     * 构造新列表
     */
    public static Map<String, Object> buildNewQueryModel(Map<String, Object> map, String bizAppId, String bizUnitId,
        IFormView view) {
        return PageBuilder.buildNewQueryModel(map, bizAppId, bizUnitId, view);
    }

    /**
     * 删除业务应用 返回回收站数据
     *
     * @return DynamicObject
     */
    public static DynamicObject createRecycleBinAppData(String appId, String bizAppNum, String operation) {
        try {
            // An empty DynamicObject is returned as is when the app has no deploy files.
            DynamicObject newDynamicObject = new DynamicObject();
            JSONObject obj = new JSONObject();
            List<DeployFile> list = MetadataDao.getAppDeployFile(appId);
            if (list != null && list.size() > 0) {
                String dymMeta = list.get(0).getFileContent();
                String dymFileName = list.get(0).getFileName();
                // Every deploy file goes into one JSON object keyed by file name, so a repeated
                // name keeps the last content.
                obj.put(dymFileName, dymMeta);

                for (int i = 1; i < list.size(); i++) {
                    String dymLangMeta = list.get(i).getFileContent();
                    String dymLangFileName = list.get(i).getFileName();
                    obj.put(dymLangFileName, dymLangMeta);
                }

                newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_devp_recyclebin");

                // Each recycle-bin row gets a new 16-character id.
                String id = Uuid16.create().toString();
                newDynamicObject.set("id", id);
                newDynamicObject.set("delid", appId);
                newDynamicObject.set("delnumber", bizAppNum);
                newDynamicObject.set("operation",
                    String.format(ResManager.loadKDString("%s,将应用删除。", "DevportalUtil_68",
                        "bos-devportal-plugin", new Object[0]), operation));
                newDynamicObject.set("type", "app");
                // The operator is the current user id, converted to Long.
                newDynamicObject.set("operator", Long.valueOf(RequestContext.get().getUserId()));
                // Formatting then parsing gives a second-precision timestamp, dropping
                // milliseconds.
                newDynamicObject.set("createdate",
                    Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                // deldata holds the JSON object of all files, enough to rebuild the app's
                // metadata.
                newDynamicObject.set("deldata", obj);
            }
            return newDynamicObject;
        } catch (Exception e) {
            // Any failure is logged and rethrown as KDBizException with only the message.
            setInfoLog(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 生成表单的回收站数据
     */
    public static DynamicObject createRecycleBinFormData(String formId, String operation) {
        // Delegates to BizPageOperationUtil.
        return BizPageOperationUtil.createRecycleBinFormData(formId, operation);
    }

    /**
     * 生成脚本的回收站数据
     */
    public static DynamicObject createRecycleBinScriptData(String scriptId, String operation) {
        // Delegates to ScriptOperationUtil.
        return ScriptOperationUtil.createRecycleBinScriptData(scriptId, operation);
    }

    /**
     * 生成JSON文件，返回是否写入成功
     */
    public static boolean createJsonFile(String jsonString, String filePath, String fileName) {
        boolean flag = true;
        // Target is <filePath>/<fileName>.json.
        String fullPath = FileUtils.cleanString(filePath + File.separator + fileName + ".json");
        File file = new File(fullPath);
        // Missing parent folders are created before writing.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // 将格式化后的字符串写入文件
        jsonString = formatJson(jsonString);
        Path customZipPath = Paths.get(FileUtils.cleanString(checkFilePath(fullPath)));
        // Writes UTF-8, overwriting any existing file.
        try (OutputStream outputStream = Files.newOutputStream(customZipPath);
            OutputStreamWriter write = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            write.write(jsonString);
            write.flush();
        } catch (Exception e) {
            // Write failures return false instead of throwing.
            setErrorLog(e);
            flag = false;
        }
        return flag;
    }

    /**
     * 单位缩进字符串
     */
    private static String indent(int number) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < number; i++) {
            // Three spaces per level; level 2 gives six spaces.
            result.append("   ");
        }
        return result.toString();
    }

    /**
     * 按括号层级换行缩进JSON字符串
     */
    public static String formatJson(String json) {
        StringBuilder result = new StringBuilder();

        // number is the current nesting depth.
        int number = 0;
        char key = 0;

        int length = json.length();

        for (int i = 0; i < length; i++) {

            key = json.charAt(i);

            // An opening bracket goes on a new line when it directly follows a colon, then opens a
            // new indented line after itself.
            if (key == '[' || key == '{') {
                if ((i - 1 > 0) && (json.charAt(i - 1) == ':')) {
                    result.append('\n');
                    result.append(indent(number));
                }
                result.append(key);
                result.append('\n');
                number++;
                result.append(indent(number));
            } else if (key == ']' || key == '}') {
                result.append('\n');
                number--;
                result.append(indent(number));
                result.append(key);
                if ((i + 1 < length) && (json.charAt(i + 1) != ',')) {
                    result.append('\n');
                }
            } else {
                // Other characters are copied as they are; the scan does not track strings, so a
                // bracket inside a string value also changes the layout. Example: {"a":[1]} puts [
                // on its own line at depth 1 and 1 at depth 2.
                result.append(key);
            }
        }

        return result.toString();
    }

    /**
     * 获取业务应用侧 所有业务应用ID
     */
    public static List<String> getAllAppIds(String inheritPath, String bizAppId) {

        List<String> appIdList = new ArrayList<>();
        List<String> inheritList = Collections.emptyList();
        // Parts are not trimmed, so "a, b" keeps the space in " b".
        if (StringUtils.isNotBlank(inheritPath)) {
            String[] inheritPathArr = inheritPath.split(",");
            inheritList = Arrays.asList(inheritPathArr);
        }
        if (!inheritList.isEmpty()) {
            appIdList.addAll(inheritList);
        }
        // Example: path "a,b" and app c give [a, b, c]; a blank path gives [c].
        appIdList.add(bizAppId);
        return appIdList;
    }

    /**
     * 查询源实体的版本号
     *
     * @return 查询结果第一行第一列，无结果时返回defaultVal
     */
    public static String selectSourceVersion(String sql, kd.bos.dataentity.SqlParameter[] params, final String defaultVal) {
        // params here is the dataentity SqlParameter type, unlike the db SqlParameter used
        // elsewhere in this class.
        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return defaultVal;
            }
        });
    }

    /**
     * 批量执行sql
     */
    public static void insertDevVersion(List<String> sqlList) {
        List<SqlObject> list = new ArrayList<>();
        sqlList.forEach(sql -> {
            list.add(new SqlObject(sql, null));
        });
        // An empty list runs nothing.
        if (list.size() > 0) {
            try {
                for (SqlObject sqlObject : list) {
                    // Statements run one by one with no transaction opened here; the first failure
                    // skips the rest, and earlier statements stay executed.
                    DB.execute(DBRoute.meta, sqlObject.getSql(), null);
                }
            } catch (Exception e) {
                // The error message names insertAppVersion rather than the failing SQL text.
                setInfoLog(e.getMessage());
                throw new KDException(e, BosErrorCode.sQL,
                    new Object[] {String.format("Error:%s. sql:%s", e.getMessage(), "insertAppVersion")});
            }
        }
    }

    /**
     * 获取所选业务单元下的页面 用于自动配置元数据页面列表
     */
    public static JSONArray getSelectedUnitPages(String bizAppId, String bizUnitId, String deviceType,
        String bizPageModelType, String sortBizPageGroupType) {

        // For type "2" apps the ids include the inherit-path apps, so pages that a base app placed
        // in this unit are listed too.
        JSONArray appIds = DevportalUtil.getBizAppIds(bizAppId);
        QFilter unitRelFormFilter = new QFilter("bizunit", "=", bizUnitId);
        QFilter appRelFormFilter = new QFilter("bizapp", "in", appIds);
        QFilter[] unitRelFormFilters = new QFilter[] {unitRelFormFilter, appRelFormFilter};
        String unitrelformFields = "bizapp,bizunit,form";

        JSONArray pageArray = new JSONArray();
        try (
            DataSet unitRelFormDataSet =
                QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                    "bos_devportal_unitrelform", unitrelformFields, unitRelFormFilters, "form asc");) {
            // The relation dataset is closed when the try block ends, after the page list is fully
            // built.
            pageArray = DevportalUtil.pageListSQLCondition(bizAppId, bizUnitId, deviceType, bizPageModelType,
                sortBizPageGroupType, unitRelFormDataSet, appIds);
        }

        // When dev_form_lock is true, each page gets accountType "sys" and a locking value of LOCK
        // or NOTLOCK, decided by whether its number is in the locked set.
        Object devLock = DevportalVerify.getParameter("dev_form_lock");
        if (devLock != null && (Boolean)devLock) {
            Set<String> lockForm = DevVerifyServiceHelper.getAllLockForm();
            for (Object object : pageArray) {
                String number = (String)((JSONObject)object).get("number");
                ((JSONObject)object).put("accountType", "sys");
                if (lockForm.contains(number)) {
                    ((JSONObject)object).put("locking", LOCK);
                } else {
                    ((JSONObject)object).put("locking", NOTLOCK);
                }
            }
        }

        return pageArray;
    }

	/**
	 * 构造sql查询
	 * 
	 * @param bizAppId
	 *            应用ID
	 * @param bizUnitId
	 *            单元ID
	 * @param deviceType
	 *            界面类型
	 * @param bizPageModelType
	 *            界面模型
	 * @param sortBizPageGroupType
	 *            排序方式
	 * @param unitRelFormDataSet
	 *            业务单元与表单关系表
	 * @param appIds
	 *            应用id集合
	 */
	public static JSONArray pageListSQLCondition(String bizAppId, String bizUnitId, String deviceType, String bizPageModelType,
			String sortBizPageGroupType, DataSet unitRelFormDataSet, JSONArray appIds) {
		// Stays null when no model type is given, so then no device, model or app filter reaches
		// the form query.
		QFilter[] formMetaFilters = null;
		AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		List<AppFunctionPacketElement> appFunctionPacketList = appMetadata.getAppFunctionPackets();
		JSONArray jsonArray = new JSONArray();
		// The unit type sent to the client comes from the app's first function packet, not from
		// bizUnitId.
		if (appFunctionPacketList != null && appFunctionPacketList.size() > 0) {
			AppFunctionPacketElement unitObject = appFunctionPacketList.get(0);
			String unitType = unitObject.getType();
			// 界面类型查询器，如"web"或"phone"
			QFilter deviceMobFilter = null;
			// 界面模型查询器，如"Parameter"或"AllFormModel"
			QFilter pageModelFilter = null;
			QFilter pageModelFilter1 = null;
			QFilter pageModelFilter2 = null;
			QFilter pageModelFilter3 = null;
			QFilter pageModelFilter4 = null;
			QFilter pageModelFilter5 = null;
			QFilter appRelFormFilter = null;
			// 是否是电脑布局模型
			boolean pclayout = false;
			// web excludes model types starting with Mob, phone keeps only those.
			if ("web".equals(deviceType)) {
				deviceMobFilter = new QFilter("modeltype", "not like", "Mob%");
			} else if ("phone".equals(deviceType)) {
				deviceMobFilter = new QFilter("modeltype", "like", "Mob%");
			}
			// App filter on bizappid, covering the inherit-path apps as well.
			appRelFormFilter = new QFilter("bizappid", "in", appIds);
			if (StringUtils.isNotBlank(bizPageModelType)) {
				// Any type starting with Parameter matches every Parameter model by prefix.
				if (bizPageModelType.startsWith("Parameter")) {
					pageModelFilter = new QFilter("modeltype", "like", "Parameter%");
					formMetaFilters = new QFilter[] {deviceMobFilter, pageModelFilter, appRelFormFilter};
				} else if ("AllFormModel".equals(bizPageModelType)) {
					formMetaFilters = new QFilter[] {deviceMobFilter, appRelFormFilter};
				} else if ("OthersModel".equals(bizPageModelType)) {
					pageModelFilter = new QFilter("modeltype", "=", "WidgetFormModel");
					pageModelFilter1 = new QFilter("modeltype", "=", "UserGuideFormModel");
					pageModelFilter2 = new QFilter("modeltype", "=", "MobUserGuideFormModel");
					pageModelFilter3 = new QFilter("modeltype", "=", "BalanceModel");
					pageModelFilter4 = new QFilter("modeltype", "=", "QueryListModel");
					pageModelFilter5 = new QFilter("modeltype", "=", "LogBillFormModel");
					// The six model types are ORed into one filter.
					formMetaFilters = new QFilter[] {deviceMobFilter, appRelFormFilter,
							pageModelFilter.or(pageModelFilter1).or(pageModelFilter2).or(pageModelFilter3).or(pageModelFilter4).or(pageModelFilter5)};
				} else if ("PCLayoutModel".equals(bizPageModelType)) {
					// 电脑布局模型
					pageModelFilter = new QFilter("modeltype", "!=", "PrintModel");
					// PrintModel and QueryListModel are excluded; entity forms and mobile models
					// are removed row by row later.
					pageModelFilter1 = new QFilter("modeltype", "!=", "QueryListModel");
					formMetaFilters = new QFilter[] {deviceMobFilter, pageModelFilter, pageModelFilter1, appRelFormFilter};
					pclayout = true;
				} else {
					// Any other value is matched exactly against modeltype.
					pageModelFilter = new QFilter("modeltype", "=", bizPageModelType);
					formMetaFilters = new QFilter[] {deviceMobFilter, pageModelFilter, appRelFormFilter};
				}
			}
			String formMetaFields = "id,number,name,modeltype,version,basedatafield,type,parentid,"
					+ "createdate,modifydate,modifierid,masterid,isextended,isinherit,enabled";
			// Shortcuts are limited to the current user, so isCollection reflects only that user's
			// favourites.
			long userId = Long.parseLong(RequestContext.get().getUserId());
			QFilter shortcutFilter = new QFilter("user", "=", userId);
			QFilter[] shortcutFilters = {shortcutFilter};
			String shortcutFields = "bizapp,bizpage";
			// createdate and modifydate sort descending, other fields ascending, and a blank value
			// falls back to number ascending.
			String orderby = sortBizPageGroupType + " asc";
			if (StringUtils.isNotBlank(sortBizPageGroupType)) {
				if ("createdate".equals(sortBizPageGroupType) || "modifydate".equals(sortBizPageGroupType)) {
					orderby = sortBizPageGroupType + " desc";
				}
			} else {
				orderby = "number asc";
			}
			// Both datasets are closed once getPageListSQL has returned its array.
			try (DataSet formMetaDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", formMetaFields, formMetaFilters,
					"number asc");
					DataSet shortcutDataSet = QueryServiceHelper.queryDataSet("bos_devportal_shortcut", "bos_devportal_shortcut", shortcutFields,
					shortcutFilters, "bizpage asc");) {
				jsonArray = getPageListSQL(bizAppId, unitType, unitRelFormDataSet, formMetaDataSet, shortcutDataSet, orderby, pclayout);
			}
		}
		return jsonArray;
	}

	public static JSONArray getPageListSQL(String bizAppId, String unitType, DataSet unitRelFormDataSet, DataSet formMetaDataSet,
			DataSet shortcutDataSet, String orderby, boolean layout) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String appType = metadata.getDevType();
		Long industryId = metadata.getIndustryId();
		// An industry id of null or 0 counts as not an industry app.
		boolean isIndustry = industryId != null && industryId.longValue() != 0L;
		// The inner join keeps only relations whose form is in the filtered metadata; the left
		// join then adds bizpage from the user's shortcuts, null when the page is not a favourite.
		try (DataSet result = unitRelFormDataSet.join(formMetaDataSet, JoinType.INNER).on("form", "id")
				.select(new String[] {"bizunit", "form", "bizapp"},
						new String[] {"id", "number", "name", "modeltype", "version", "basedatafield", "type", "parentid", "createdate",
								"modifydate", "modifierid", "masterid", "isextended", "isinherit", "enabled"})
				.finish().join(shortcutDataSet, JoinType.LEFT).on("form", "bizpage")
				.select(new String[] {"id", "number", "name", "bizunit", "modeltype", "version", "basedatafield", "type", "parentid",
						"createdate", "modifydate", "modifierid", "masterid", "isextended", "isinherit", "enabled", "bizapp"},
						new String[] {"bizpage"})
				.finish().orderBy(new String[] {orderby})) {
			JSONArray pageArray = new JSONArray();
			Set<Long> userIds = new HashSet<>();
			Map<String, ILocaleString> nofoundformName = new HashMap<>(16);
			Iterator<Row> iter = result.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				String formId = row.getString("id");
				String basedatafield = row.getString("basedatafield");
				String modeltype = row.getString("modeltype");
				// 如果是电脑布局模型，跳过表单id与实体id相同的表单和移动端模型
				if ((layout && formId.equals(basedatafield)) || (layout && modeltype.startsWith("Mob"))) {
					continue;
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", formId);
				jsonObject.put("number", row.getString("number"));
				// Blank names are collected so they can be reloaded by id after the loop.
				if (StringUtils.isBlank(row.getString("name"))) {
					jsonObject.put("name", "");
					nofoundformName.put(formId, null);
				} else {
					jsonObject.put("name", row.getString("name"));
				}
				jsonObject.put("bizunitid", row.getString("bizunit"));
				if (modeltype.startsWith("Mob")) {
					jsonObject.put("ismobile", Boolean.TRUE);
				} else {
					jsonObject.put("ismobile", Boolean.FALSE);
				}
				jsonObject.put("version", row.getString("version"));
				Boolean enabled = row.getBoolean("enabled");
				jsonObject.put("enabled", enabled);
				// A new MetaDataUtil per row looks up parent numbers by id.
				MetaDataUtil metaDataUtil = new MetaDataUtil();
				String parentId = row.getString("parentid");
				jsonObject.put("parentid", parentId);
				if (StringUtils.isNotBlank(parentId)) {
					jsonObject.put("parentnumber", metaDataUtil.getNumberById(parentId));
				}
				String entityId = row.getString("basedatafield");
				jsonObject.put("entityid", entityId);
				// 如果表单id与数据实体id不同并且页面模型是基础资料模型或单据模型，页面类型改为电脑布局
				if ((!formId.equals(entityId))
						&& ("BillFormModel".equals(modeltype) || "BaseFormModel".equals(modeltype))) {
					// Bill or base forms whose id differs from their entity are shown as PCLayout.
					jsonObject.put("isLayout", Boolean.TRUE);
					jsonObject.put("modeltype", "PCLayout");
				} else {
					jsonObject.put("isLayout", Boolean.FALSE);
					jsonObject.put("modeltype", modeltype);
					// 如果是套打模型，父表单的id和编码从基础数据实体中取得
					if ("PrintModel".equals(modeltype) && (!formId.equals(entityId)) && StringUtils.isNotBlank(entityId)) {
						// For print templates bound to another entity, that entity becomes the
						// parent.
						jsonObject.put("parentnumber", metaDataUtil.getNumberById(entityId));
						jsonObject.put("parentid", entityId);
					}
				}
				boolean isextended = row.getBoolean("isextended");
				boolean isinherit = row.getBoolean("isinherit");
				jsonObject.put("isextended", isextended);
				jsonObject.put("isinherit", isinherit);
				String devType = row.getString("type");
				// A blank type counts as "0".
				if (StringUtils.isBlank(devType)) {
					devType = "0";
				}
				// For type "2" apps: own type "2" pages get devtype 2, own type "0" pages 3, and
				// pages of other apps 1, with tag 2 when they are type "2".
				if ("2".equals(appType)) {
					if ("2".equals(devType) && row.getString("bizapp").equals(bizAppId)) {
						jsonObject.put("devtype", "2");
					} else if ("0".equals(devType) && row.getString("bizapp").equals(bizAppId)) {
						jsonObject.put("devtype", "3");
					} else {
						jsonObject.put("devtype", "1");
						if ("2".equals(devType)) {
							jsonObject.put("tag", "2");
						}
					}
				} else {
					// Other apps pass the page's own type through.
					jsonObject.put("devtype", devType);
				}
				if (unitType != null) {
					jsonObject.put("unitType", unitType);
				}
				if (row.getDate("createdate") != null) {
					jsonObject.put("createdate", sdf.format(row.getDate("createdate")));
				}
				if (row.getDate("modifydate") != null) {
					jsonObject.put("modifydate", sdf.format(row.getDate("modifydate")));
				} else {
					// Without a modify date, the create date is shown, or nothing when that is
					// also missing.
					jsonObject.put("modifydate", jsonObject.get("createdate"));
				}
				boolean isCollection = false;
				// A non-null bizpage from the left join marks the page as a favourite.
				if (row.getString("bizapp") != null && row.getString("bizpage") != null) {
					isCollection = true;
				}
				jsonObject.put("isCollection", isCollection);// 设置是否收藏
				// 判断modifierid不为空，才加入
				String modifierid = row.getString("modifierid");
				// Only non-blank modifier ids are collected for the name lookup.
				if (StringUtils.isNotBlank(modifierid)) {
					userIds.add(Long.valueOf(modifierid));
					jsonObject.put("modifierid", modifierid);
				}
				jsonObject.put("masterid", row.getString("masterid"));

				// 设置页面编码所属环境，根据业务应用的编码所属环境判断
				String codeManageType = getCodeManageTypeByBizAppId(bizAppId);
				// The same value for every row, fetched again per row.
				jsonObject.put("codemanage", codeManageType);

				// 设置业务应用是否行业应用
				jsonObject.put("isindustry", isIndustry);

				pageArray.add(jsonObject);
			}
			// All modifier ids are resolved in one cached query.
			QFilter[] filters = {new QFilter("id", "in", userIds.toArray())};
			Map<Object, DynamicObject> userObjects = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name", filters);

			QFilter[] formIdFilter = {new QFilter("id", "in", nofoundformName.keySet().toArray())};
			// Forms with blank names are loaded again by id to get their localized names.
			DynamicObject[] formObjs = BusinessDataServiceHelper.load("bos_formmeta", "id,name", formIdFilter);
			for (DynamicObject formObj : formObjs) {
				nofoundformName.put(formObj.getPkValue().toString(), formObj.getLocaleString("name"));
			}
			for (int i = 0; i < pageArray.size(); i++) {
				JSONObject pageItem = pageArray.getJSONObject(i);
				String modifierid = pageItem.getString("modifierid");
				boolean hasFindUser = false;

				// A reloaded name replaces the blank one; ids not found stay "".
				ILocaleString name = nofoundformName.get(pageItem.getString("id"));
				if (name != null) {
					pageItem.put("name", name.toString());
				}

				// 判断modifierid不为空，才替换名称
				if (StringUtils.isNotBlank(modifierid)) {
					// Linear scan over the loaded users; the first id match sets modifiername.
					Iterator<Object> iterator = userObjects.keySet().iterator();
					while (iterator.hasNext()) {
						DynamicObject userObject = userObjects.get(iterator.next());
						if (modifierid.equals(userObject.getString("id"))) {
							pageItem.put("modifiername", userObject.getString("name"));
							pageItem.remove("modifierid");
							hasFindUser = true;
							break;
						}
					}
					// An unknown modifier id shows the localized administrator label.
					if (!hasFindUser) {
						pageItem.put("modifiername", ResManager.loadKDString("管理员", "DevportalUtil_69", "bos-devportal-plugin"));
						pageItem.remove("modifierid");
					}

				} else {
					// modifierid never reaches the client; it is removed on every path.
					pageItem.remove("modifierid");
				}
			}
			return pageArray;
		}
	}

	public static TreeNode buildNode(TreeNode pnode, List<TreeNode> childNode) {
		Map<String, TreeNode> leafNodeMap = new HashMap<String, TreeNode>();
		// Only the current leaves of pnode can receive children; a child whose parent is not a
		// leaf is ignored.
		getLeafNodes(leafNodeMap, pnode);
		for (int i = 0; i < childNode.size(); i++) {
			TreeNode cnode = childNode.get(i);
			String parentID = cnode.getParentid();
			// 只挂到已存在的叶子节点下，找不到父节点的子节点被忽略
			TreeNode parNode = leafNodeMap.get(parentID);
			if (parNode != null) {
				int seq = 0;
				if (parNode.getChildren() != null) {
					// New children are appended after any existing ones, in list order.
					seq = parNode.getChildren().size();
				}
				parNode.addChild(seq, cnode);
			}
		}
		// pnode is changed in place and returned.
		return pnode;
	}

	public static void getLeafNodes(Map<String, TreeNode> map, TreeNode node) {
		// 非叶子节点
		if (node.getChildren() != null) {
			Iterator<TreeNode> it = node.getChildren().iterator();
			while (it.hasNext()) {// 遍历孩子节点
				TreeNode childNode = it.next();
				getLeafNodes(map, childNode);
			}
		} else {// 是叶子节点，增加到map
			// Leaves are keyed by id; a repeated id keeps the last node visited.
			map.put(node.getId(), node);
		}
	}
	
	/**
	 * 过滤文件夹路径中的"../"
	 */
	public static String checkFilePath(String path){
		// Each "../" becomes "#", e.g. "a/../b" becomes "a/#b"; a null path throws.
		return path.replace("../","#");
	}
	
	/**
	 * 文件名去除特殊字符
	 */
	public static String filenameFilter(String str) {
		// Removes \ / : * ? " < > |, e.g. "a:b?.txt" becomes "ab.txt"; null is passed through.
		Pattern FilePattern = Pattern.compile("[\\\\/:*?\"<>|]");
		return str == null ? null : FilePattern.matcher(str).replaceAll("");
	}

	/**
	 * 当前环境是否开发环境
	 */
	public static boolean isDevelopEnv() {
		// Delegates to DevportalCommonUtil.
		return DevportalCommonUtil.isDevelopEnv();
	}
	
	/**
	 * 当前环境是否git管控方式
	 */
	public static boolean isGitManageType() {
		return DevportalCommonUtil.isGitManageType();
	}
	
	/**
	 * 内置git仓库地址
	 */
	public static String getGitCommonRemoteUrl() {
		return DevportalCommonUtil.getGitCommonRemoteUrl();
	}

	
	/**
	 * 判断git是否开启多人协作模式
	 */
	public static boolean isGitMultiParallel() {
		return DevportalCommonUtil.isGitMultiParallel();
	}

	/**
	 * 表单添加元数据日志
	 * @param formId  表单id
	 * @param formNumber  单据编码
	 * @param logId 日志id
	 */
	private static void writeLog(String formId,String formNumber,long logId) {
		try {
			MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
			// The fixed value 6 and the Form meta type value are passed unchanged to the log
			// service.
			logService.addMetaLog(formId, formNumber, 6, logId, MetaType.Form.getValue());
		} catch (Exception e) {
			// Logging failures never stop the page delete.
			setInfoLog(e.getMessage());
		}
	}
	
	/**
	 * 根据业务应用id获取创建人信息(userId)
	 */
	public static Long getUserByAppId(String bizAppId) {
		QFilter filter = new QFilter("id", "=", bizAppId);
		QFilter[] filters = {filter};
		String field = "creater";
		DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", field, filters);
		if (app != null) {
			DynamicObject user = (DynamicObject)app.get("creater");
			// Returns the creator's id, or null when the app or its creator is missing.
			return user == null ? null : (Long)user.get("id");
		}
		return null;
	}
	
	/**
	 * 根据表单id，判断表单是否属于继承生成且基准页面不是模板的普通页面
	 * @param formId 表单id
	 * @return true为继承类页面，false为非继承类页面
	 */
	public static boolean isInheritByFormId(String formId) {
		boolean flag = false;
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FId", Types.VARCHAR, formId);
		String sql = "select FTYPE, FPARENTID from T_META_ENTITYDESIGN Where FId = ?";
		// If several rows came back, the last one's values would be kept.
		Map<String, String> formMap = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws SQLException {
				Map<String, String> map = new HashMap<String, String>(2);
				while (rs.next()) {
					map.put("type", rs.getString("FTYPE"));
					map.put("parentId", rs.getString("FPARENTID"));
				}
				return map;
			}
		});
		String type = "";
		String parentId = "";
		String isTemplate = "";
		if (formMap != null && !formMap.isEmpty()) {
			type = formMap.get("type");
			parentId = formMap.get("parentId");
		}
		// The parent's FISTEMPLATE is read only when a parent id exists.
		if (StringUtils.isNotBlank(parentId)) {
			SqlParameter[] params1 = new SqlParameter[1];
			params1[0] = new SqlParameter(":FId", Types.VARCHAR, parentId);
			String sql1 = "select FISTEMPLATE from T_META_ENTITYDESIGN Where FId = ?";
			isTemplate = DB.query(DBRoute.meta, sql1, params1, new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet rs) throws SQLException {
					String template = "";
					while (rs.next()) {
						template = rs.getString("FISTEMPLATE");
					}
					return template;
				}
			});
		}
		// True only for a type "0" form with a parent whose FISTEMPLATE is "0"; a missing parent
		// row leaves isTemplate empty and gives false.
		if (("0".equals(type)) && StringUtils.isNotBlank(parentId) && ("0".equals(isTemplate))) {
			flag = true;
		}
		return flag;
	}
	
	public static void gotoDesigner(IFormView formView, String formId) {
		// 根据表单元数据id获取表单模型
		QFilter[] filters = new QFilter[]{new QFilter("id", "=", formId)};
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "modeltype",
				filters);
		// An unknown form keeps the empty model type and opens the old designer.
		String modelType = "";
		if (dynamicObject != null) {
			modelType = dynamicObject.getString("modeltype");
		}
		switch (modelType) {
		case "BaseFormModel":
		case "BillFormModel":
		case "DynamicFormModel":
			// 打开新版设计器
			gotoNewPageDesinger(formView, formId, "bos_devn_appdetail");
			break;
		default:
			// 打开旧版设计器
			gotoPageDesinger(formView, formId, "bos_devn_appdetail");
		}
	}

	private static void setErrorLog(Exception info) {
		// Logs the exception object at error level.
		logger.error(info);
	}
	
	private static void setInfoLog(String infoMes) {
		// Logs only the message text; no stack trace is kept.
		logger.info(infoMes);
	}

}
