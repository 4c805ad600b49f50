package kd.bos.devportal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileUtils;

/** 开发者平台 通用工具类
 */
public class DevportalUtil {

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

    private static final String MC_SERVER_URL = "mc.server.url";
    /**
     * 空提交的类型
     **/
    public static final String EMPTY_COMMIT = "EMPTY COMMIT";

    public static final String ERROR = "ERROR";

    public static final String RUNTIMEERROR = "RUNTIMEERROR";

    /**
     * This is read once when the class loads, so later changes to the system property are not
     * seen.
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

    private static final int LOCK = 2;

    private static final int NOTLOCK = 1;

    public static String NOPERMISSIONTIP = "当前开发商没有该资源权限。";

    /**
     * One shared instance serves every caller of this class.
     */
    private static IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();

    private DevportalUtil() {
        // Throwing here also blocks creation through reflection, since the class holds only static
        // members.
        throw new IllegalStateException("DevportalUtil cannot be instantiated");
    }

    /**
     * 获取当前开发商无资源权限的提示
     *
     * @return 提示内容
     */
    public static String getNoPermissionTip() {
        // This returns the localized text for the current language. NOPERMISSIONTIP holds only the
        // fixed Chinese text.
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
        JSONObject data = new JSONObject();
        // isShow is sent as the string "true", not a boolean.
        data.put("isShow", "true");
        data.put("tipinfo", tip);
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

        // On success the returned object is always empty. Any failure is logged and rethrown as
        // KDBizException carrying only the original message.
        JSONObject checkInMsg = new JSONObject();
        try {
            // 根据表单id查询到所有的表单后台文件
            List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
            if (list != null && list.size() > 0) {
                // The model type is read from the first file only, and it decides for all packs
                // whether every language is exported.
                String modelType = list.get(0).getModelType();
                String pageIsv = BusinessDataServiceHelper.loadSingleFromCache(formId,
                        "bos_formmeta", "isv").getString("isv");
                // 1.默认第一个是表单元数据
                String dymMeta = list.get(0).getFileContent();
                String dymFileName = list.get(0).getFileName();
                saveMetaFile(dymMeta, dymFileName, defaultRootPath);
                // 2.其余都是国际化语言包
                for (int i = 1; i < list.size(); i++) {
                    String dymLangFileName = list.get(i).getFileName();
                    String dymLangMeta = list.get(i).getFileContent();
                    // 2.1导出zh_CN
                    if (dymLangFileName.endsWith("zh_CN.dymx")) {
                        saveMetaFile(dymLangMeta, dymLangFileName, defaultRootPath);
                    } else if ((EXPORT_PAGE.equals(sourceType) && !"kingdee".equals(pageIsv))
                            || StringUtils.equals(PRINTMODEL, modelType)) {
                        // 2.2非金蝶页面或套打模板，则导出所有国际化语言包
                        saveMetaFile(dymLangMeta, dymLangFileName, defaultRootPath);
                    }
                }
            }

            return checkInMsg;
        } catch (Exception e) {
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

        JSONObject checkInMsg = new JSONObject();
        try {
            // 加载分开发商表单元数据文件
            List<DeployFile> list = MetadataDao.getFormDeployFile(formId, bizAppId, unit);
            // A null or empty file list writes nothing and still returns an empty object.
            if (list != null && list.size() > 0) {
                String modelType = list.get(0).getModelType();
                String pageIsv = BusinessDataServiceHelper.loadSingleFromCache(formId,
                        "bos_formmeta", "isv").getString("isv");
                // 1.默认第一个是表单元数据
                String dymMeta = list.get(0).getFileContent();
                String dymFileName = list.get(0).getFileName();
                saveMetaFile(dymMeta, dymFileName, defaultRootPath);
                // 2.其余都是国际化语言包
                for (int i = 1; i < list.size(); i++) {
                    String dymLangFileName = list.get(i).getFileName();
                    String dymLangMeta = list.get(i).getFileContent();
                    // 2.1导出zh_CN
                    if (dymLangFileName.endsWith("zh_CN.dymx")) {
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
        List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[]{scriptId});
        // Only the first deploy file is used. An empty list throws here, before the try, so no
        // error notification is shown for it.
        DeployFile df = deployFileList.get(0);
        String jsFileName = df.getFileName();
        String content = df.getFileContent();
        // The script text is encoded as UTF-8. The stream is closed once the temp cache has stored
        // it.
        try (InputStream ins = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(jsFileName, ins, 5000);
            formView.openUrl(url);
            // The form is recognised by searching its toString text for these ids. In the script
            // IDE pages the view stays open and a float tip is shown. Any other page gets
            // "EXPORT_SUCCESS" returned to its parent and is closed.
            if (formView.toString().contains("bos_devp_script_ide")
                    || formView.toString().contains("ide_register_ts_plugin")) {
                showFloatTip(formView, ResManager.loadKDString("导出成功，默认导出路径为C:\\Users\\用户名\\Downloads",
                        "DevportalUtil_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
                formView.returnDataToParent("EXPORT_SUCCESS");
                formView.close();
            }
        } catch (Exception e) {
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
        // The name is lowercased only for the local file path. The content is written unchanged as
        // UTF-8.
        String jsFileName = df.getFileName().toLowerCase();

        // 下载到 具体路径
        path = checkFilePath(path);
        String jsFileFullPath = AppUtils.getMetaXmlPath(jsFileName, path);
        File jsFile = new File(FileUtils.cleanString(jsFileFullPath));
        File jsFileAbovePath = jsFile.getParentFile();
        // The result of mkdirs is not checked. If the directory cannot be made, opening the file
        // below fails with IOException, which is rethrown as KDBizException.
        if (!jsFileAbovePath.exists()) {
            jsFileAbovePath.mkdirs();
        }
        Path customZipPath = Paths.get(FileUtils.cleanString(jsFileFullPath));

        // Files.newOutputStream with no options creates the file or truncates an existing one, so
        // an earlier export at the same path is overwritten.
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
        // abovePath[0] is everything in fullPath before the first occurrence of the file name,
        // which is the parent directory path. split takes the name as a regular expression, so a
        // dot in the name matches any character.
        File fileAbovePath = new File(FileUtils.cleanString(abovePath[0]));
        // If the parent directory cannot be created, the write below fails and is reported as
        // KDBizException.
        if (!fileAbovePath.exists()) {
            fileAbovePath.mkdirs();
        }
        Path customZipPath = Paths.get(checkFilePath(FileUtils.cleanString(fullPath)));

        // An existing file at this path is truncated and replaced.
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
        // Only shortcut rows whose bizpage equals a single space are taken, so rows with any other
        // bizpage value are left out. Duplicate app ids are kept as returned.
        QFilter q3 = new QFilter(DevportalUtil.BIZPAGE, "=", " ");
        QFilter[] filters = new QFilter[]{q1, q3};
        DynamicObjectCollection querys = QueryServiceHelper
                .query(BOS_DEVPORTAL_SHORTCUT, BIZAPP, filters);
        List<String> collectedAppIds = new ArrayList<>(querys.size());
        for (int i = 0; i < querys.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) querys.get(i);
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
        QFilter q = new QFilter(fieldKey, "=", fieldValue);
        QFilter[] filters = new QFilter[]{q};
        // count(id) aggregates to a single row, so queryOne reads the total for the matching rows.
        String selectFields = "count(id) as countNumber";
        DynamicObject dyo = QueryServiceHelper.queryOne(formId, selectFields, filters);
        // The count comes back as a string, not a number.
        String countNmuber = dyo.getString("countNumber");
        return countNmuber;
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
        // Same check as getParallelInheritCountByIsv with the type fixed to "2".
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
        QFilter q = new QFilter(fieldKey, "=", fieldValue);
        q.and(new QFilter("type", "=", dimensionType));

        String currentIsv = ISVService.getISVInfo().getId();
        QFilter qIsv = new QFilter("isv", "=", currentIsv);
        // 金蝶开发商可以看到isv空的数据和金蝶
        if ("kingdee".equalsIgnoreCase(currentIsv)) {
            QFilter qIsvNull = new QFilter("isv", "is null", Boolean.TRUE);
            qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
            qIsv = qIsv.or(qIsvNull);
        }
        QFilter[] filters = new QFilter[]{q, qIsv};

        // The result is the string "1" or "0", not a real count. exists stops at the first match
        // instead of counting rows.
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
        // Entries are gathered in a fixed order: kdpkgs.xml, errorInfo.txt, appInfo.xml, each
        // dm/<name>.zip, jar, resource/custom, resource/uploadsource. Any path that does not exist
        // is skipped without notice, so a missing app zip just leaves it out of the package.
        JSONArray files = new JSONArray();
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
        for (String zipName : zipNames) {
            String zipAppPath = FileUtils.cleanString(zipPath + File.separator + "dm" + File.separator + zipName
                    + ".zip");
            File zipAppFile = new File(zipAppPath);
            if (zipAppFile.exists()) {
                files.add(zipAppPath);
            }
        }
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
        String zipFilePath = FileUtils.cleanString(zipPath + File.separator + defaultAppPackageName + ".zip");
        Path customZipPath = Paths.get(zipFilePath);

        // The package is written inside zipPath itself and overwrites an archive of the same name.
        // Unlike the other overload, the IOException is rethrown without being logged.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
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
        // Only the metadata directory and the given files are packed. A missing metadata directory
        // is skipped, and a null or empty fileList adds nothing.
        JSONArray files = new JSONArray();
        localPath = checkFilePath(localPath);
        String metadataPath = FileUtils.cleanString(localPath + File.separator + "metadata");
        File metadataFile = new File(metadataPath);
        if (metadataFile.exists()) {
            files.add(metadataPath);
        }
        if (fileList != null && fileList.size() > 0) {
            for (File file : fileList) {
                // A file whose canonical path cannot be resolved is logged and left out, and the
                // archive is still built from the rest.
                try {
                    files.add(file.getCanonicalPath());
                } catch (IOException e) {
                    setErrorLog(e);
                }
            }
        }
        String zipFilePath = FileUtils.cleanString(localPath + File.separator + zipName + ".zip");
        Path customZipPath = Paths.get(zipFilePath);

        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            zipFile(files, out, "");
        } catch (IOException e) {
            setErrorLog(e);
            throw new KDBizException(e.getMessage());
        }
    }

}
