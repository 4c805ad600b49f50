package kd.bos.devportal.plugin;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.DBVersion;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.FileUtils;

public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {

    private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);
    /**
     * 安装包下载本地路径
     */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "KINGDEEDOWNLOAD";

    /**
     * Routing the static lookup through an instance field lets another implementation replace it.
     */
    private IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
        @Override
        public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
            return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
        }
    };

    /**
     * Both overloads forward to QueryServiceHelper unchanged, one taking filters and one taking a
     * primary key.
     */
    private IQueryServiceHelper queryServiceHelper = new IQueryServiceHelper() {
        @Override
        public boolean exists(String entityName, QFilter[] qFilters) {
            return QueryServiceHelper.exists(entityName, qFilters);
        }

        @Override
        public boolean exists(String entityName, Object pkId) {
            return QueryServiceHelper.exists(entityName, pkId);
        }
    };

    /**
     * 导出信息
     */
    @Deprecated
    private void confirm(String defaultAppId) {
        // 获取选中的应用id集合
        String selectAppIds = getPageCache().get("selectappids");
        if (StringUtils.isBlank(selectAppIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。",
                    "BizAppDeployTreePlugin_36", "bos-devportal-plugin", new Object[0]));
            return;
        }
        // The selection is stored in the page cache as a JSON list of app ids, and both a blank
        // string and an empty list stop the export.
        List<String> selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
        if (selectAppList == null || selectAppList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。",
                    "BizAppDeployTreePlugin_36", "bos-devportal-plugin", new Object[0]));
            return;
        }
        // The field value is unboxed, so it must hold a Boolean.
        boolean patchChecked = (Boolean) this.getModel().getValue("patchchecked");
        if (patchChecked) {
            String DBversion = DBVersion.getVer();
            // The database version must have at least two dot-separated parts, because index 0 and
            // index 1 are read without a length check.
            String[] DBversionInfo = DBversion.split("\\.");
            String FirVersion = DBversionInfo[0];
            String thiVersion = DBversionInfo[1];
            String pkVersion = (String) this.getModel().getValue("pkversion");
            if (!StringUtils.isNotBlank(pkVersion)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("以补丁方式制作的安装包必须填写版本号。",
                                "BizAppDeployTreePlugin_38", "bos-devportal-plugin", new Object[0]));
                return;
            }
            // Each version part sits inside a bracket, so each bracket matches exactly one
            // character. With a database version of 4.0.x the pattern is [4]\.[0]\.[0-9]{1,5}, so
            // "4.0.123" passes and "4.1.1" or "4.0.123456" fail.
            boolean versionFlag = pkVersion.matches("[" + FirVersion + "]\\.[" + thiVersion + "]\\.[0-9]{1,5}");
            if (!versionFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("请确保版本号前两位与当前苍穹版本号前两位保持一致。",
                        "BizAppDeployTreePlugin_37", "bos-devportal-plugin", new Object[0]));
                return;
            }
        }
        List<String> appNumberList = new ArrayList<>();
        if (selectAppList != null && selectAppList.size() > 0) {
            AppMetadata defaultAppMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(defaultAppId, false);
            String defaultAppNum = defaultAppMeta.getNumber().toLowerCase();
            String defaultCloudId = defaultAppMeta.getBizCloudID();
            String defaultAppVersion = devportalUtil.getAppVerion(defaultAppNum);
            DynamicObject defaultCloudObject = businessDataServiceHelper.loadSingleFromCache(defaultCloudId, "bos_devportal_bizcloud", "number,baseapp");
            String defaultCloudNum = defaultCloudObject.getString("number").toLowerCase();
            // Package names are lower-cased "<cloud>-<app>-dm". For example, cloud "ABC" and app
            // "Xyz" give "abc-xyz-dm" under the temp download folder.
            String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
            String defaultDMPath = LOCALPATH + File.separator + defaultAppPackageName;
            // Hashing the trace id gives each request its own 64-character hex folder under the
            // shared <cloud>-<app>-dm folder. Two exports of the same default app therefore do not
            // write into each other's files.
            String traceIdHash = Hashing.sha256().hashString(
                    RequestContext.get().getTraceId(), Charsets.UTF_8).toString();
            String defaultZipPath = defaultDMPath + File.separator + traceIdHash;
            // The package root is kept in the page cache for the duration of the export and
            // removed in the cleanup block.
            getPageCache().put("zippath", defaultZipPath);
            // Layout: <root>/datamodel/<default app version>/main. Every selected app goes into a
            // subfolder named by its lower-cased number, using the default app's version.
            String defaultAppPath = FileUtils.cleanString(defaultZipPath + File.separator + "datamodel" + File.separator + defaultAppVersion + File.separator + "main");
            try {
                File defaultAppFile = new File(defaultAppPath).getCanonicalFile();
                defaultAppFile.mkdirs();
            } catch (Exception e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("安装包创建失败。失败原因%s",
                        "BizAppDeployTreePlugin_39", "bos-devportal-plugin", new Object[0]), e.getMessage()));
                return;
            }
            List<String> appZipNames = new ArrayList<String>();
            Map<String, String> appMD5Map = new HashMap<String, String>();
            Map<String, String> appSHAMap = new HashMap<String, String>();
            int sqlRowCount = this.getModel().getEntryRowCount("sqlentryentity");
            List<String> customSchemaList = new ArrayList<String>();
            // The error details are read once here. They are written to errorInfo.txt at the
            // package root, and the key is removed in the cleanup block.
            String detailErrorInfo = getPageCache().get("detailerrorinfo");
            for (String selectAppId : selectAppList) {
                JSONArray dbschemaMsg = new JSONArray();
                JSONArray preinsdataMsg = new JSONArray();
                // This fills the schema and preset-data arrays for this app from the SQL entry
                // rows.
                AppPackageUtil.putSqlIntoApp(sqlRowCount, selectAppId, dbschemaMsg, preinsdataMsg, this.getModel());
                List<String> pageIds = new ArrayList<>();
                List<String> scriptIds = new ArrayList<>();
                boolean appFlag = false;
                boolean cloudFlag = false;
                List<String> btIdList = new ArrayList<>();
                List<String> crIdList = new ArrayList<>();
                List<Long> wkBenchList = new ArrayList<>();
                List<String> treeNodeList = new ArrayList<String>();
                // Each app's tree is cached as JSON under the app id. Without it, no node ids are
                // collected for that app.
                String selectAppNode = getPageCache().get(selectAppId);
                if (StringUtils.isNotBlank(selectAppNode)) {
                    TreeNode selectAppTreeNode = SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
                    AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
                }
                // The id suffix decides the kind, and the branch order matters. "cr", "bt" and
                // "bench" are matched without a '#', and "schemasec" is matched anywhere in the
                // id, so the earlier suffix checks take precedence.
                for (String id : treeNodeList) {
                    if (id.endsWith("_page")) {
                        // Page and script ids must contain a '#'. For example, "x#abc_page" yields
                        // the page id "abc".
                        String pageSource = id.split("#")[1];
                        String pageId = pageSource.substring(0, pageSource.indexOf("_page"));
                        pageIds.add(pageId);
                    } else if (id.endsWith("_script")) {
                        String scriptSource = id.split("#")[1];
                        String scriptId = scriptSource.substring(0, scriptSource.indexOf("_script"));
                        scriptIds.add(scriptId);
                    } else if (id.endsWith("#cld")) {
                        cloudFlag = true;
                    } else if (id.endsWith("#app")) {
                        appFlag = true;
                    } else if (id.endsWith("cr")) {
                        crIdList.add(id.split("#cr")[0]);
                    } else if (id.endsWith("bt")) {
                        btIdList.add(id.split("#bt")[0]);
                    } else if (id.contains("schemasec")) {
                        // The full node id is kept, and the list is shared by all selected apps.
                        // It is processed once after the loop.
                        customSchemaList.add(id);
                    } else if (id.endsWith("bench")) {
                        // For example, "456#bench" yields 456. A non-numeric prefix throws
                        // NumberFormatException here, outside the per-app try block.
                        String wkBenchId = id.split("#")[0];
                        wkBenchList.add(Long.valueOf(wkBenchId));
                    }
                }
                AppMetadata selectAppMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
                // An app with no loadable metadata is skipped. Its SQL arrays were already built
                // but are not used.
                if (selectAppMeta == null) {
                    continue;
                }
                String selectAppNum = selectAppMeta.getNumber().toLowerCase();
                appNumberList.add(selectAppNum);
                String selectCloudId = selectAppMeta.getBizCloudID();
                DynamicObject selectCloudObject = businessDataServiceHelper.loadSingleFromCache(selectCloudId, "bos_devportal_bizcloud", "number");
                String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
                String selectAppPath = FileUtils.cleanString(defaultAppPath + File.separator
                        + selectAppNum);
                // This key is present only while this app's files are being written, and it is
                // removed after the XML files are created.
                getPageCache().put("selectapppath", selectAppPath);
                String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";
                try {
                    File selectAppFile = new File(selectAppPath).getCanonicalFile();
                    if (!selectAppFile.exists()) {
                        selectAppFile.mkdirs();
                    }
                    if (cloudFlag) {
                        devportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
                    }
                    if (appFlag) {
                        devportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
                    }
                    if (!pageIds.isEmpty()) {
                        for (String pageId : pageIds) {
                            // Page ids with no record in bos_formmeta are skipped without notice.
                            if (queryServiceHelper.exists("bos_formmeta", pageId)) {
                                devportalUtil.expFormMetadata(pageId, selectAppPath, "EXPORT_PAGE");
                            }
                        }
                    }
                    if (!scriptIds.isEmpty()) {
                        for (String scriptId : scriptIds) {
                            devportalUtil.expScriptMeta(scriptId, selectAppPath);
                        }
                    }
                    if (dbschemaMsg != null && dbschemaMsg.size() > 0) {
                        for (int i = 0; i < dbschemaMsg.size(); i++) {
                            JSONObject urlObj = (JSONObject) dbschemaMsg.get(i);
                            String urlName = urlObj.getString("urlname");
                            String url = urlObj.getString("url");
                            AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, "dbschema");
                        }
                    }
                    if (preinsdataMsg != null && preinsdataMsg.size() > 0) {
                        for (int i = 0; i < preinsdataMsg.size(); i++) {
                            JSONObject urlObj = (JSONObject) preinsdataMsg.get(i);
                            String urlName = urlObj.getString("urlname");
                            String url = urlObj.getString("url");
                            AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, "preinsdata");
                        }
                    }
                    List<String> sqlNameList = new ArrayList<>();
                    if (!crIdList.isEmpty()) {
                        List<CoderuleFile> coderuleFileList = codeRuleServiceHelper.exportCodeRuleByCoderuleID(crIdList);
                        if (!coderuleFileList.isEmpty()) {
                            for (CoderuleFile coderuleFile : coderuleFileList) {
                                sqlNameList.add(coderuleFile.getFileName() + ".sql");
                                exportSource(coderuleFile);
                            }
                        }
                    }
                    if (!btIdList.isEmpty()) {
                        List<BillTypeFile> billtypeExportFileList = billTypeServiceHelper.exportBillTypeByIds(btIdList);
                        if (!billtypeExportFileList.isEmpty()) {
                            for (BillTypeFile billtypeFile : billtypeExportFileList) {
                                sqlNameList.add(billtypeFile.getFileName() + ".sql");
                                exportSource(billtypeFile);
                            }
                        }
                    }
                    // The same cached schema list is read and exported on every app iteration.
                    JSONArray schemaArray = JSONArray.parseArray(getPageCache().get("schemaarray"));
                    if (schemaArray != null && schemaArray.size() > 0) {
                        for (Object scheamIdObj : schemaArray) {
                            String schemaId = (String) scheamIdObj;
                            sqlNameList.add(schemaId + ".sql");
                            exportCustomSchemaSql(schemaId);
                        }
                    }
                    boolean hasXmlFlag = false;
                    if (!wkBenchList.isEmpty()) {
                        hasXmlFlag = AppPackageUtil.exportPageScheme(wkBenchList, selectAppPath, sqlNameList);
                    }
                    // These XML files read sqlNameList and the exported files, so every export
                    // above must finish first. The data model XML goes to the package root, and
                    // the app XML goes to the app folder.
                    appPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
                    appPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList,
                            hasXmlFlag);
                    getPageCache().remove("selectapppath");
                    List<String> fileList = new ArrayList<String>();
                    String datamodelPath = defaultZipPath + File.separator + "datamodel";
                    List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                    StringBuilder appRelPathBuilder = new StringBuilder();
                    appSourceList.forEach(appSource -> {
                        // Paths are made relative from the first "datamodel" in the absolute path.
                        // For example, ".../<hash>/datamodel/1.0/main/xyz/app.xml" becomes
                        // "/1.0/main/xyz/app.xml". filelist.txt is skipped so it never lists
                        // itself.
                        int datamodelIndex = appSource.indexOf("datamodel");
                        String appRelPath = appSource.substring(datamodelIndex + "datamodel".length());
                        if (!appRelPath.endsWith("filelist.txt")) {
                            appRelPathBuilder.append(appRelPath);
                            appRelPathBuilder.append(System.lineSeparator());
                        }
                    });
                    String appInfoPath = datamodelPath + File.separator + "filelist.txt";
                    createLogInfo(appRelPathBuilder.toString(), appInfoPath);
                    zipDMFile(appPackageName); // zip dm文件夹
                    appZipNames.add(appPackageName);
                    // The per-app archive is read back from dm/<package>.zip under the package
                    // root. Its MD5 and SHA-256 are kept per package name for the manifest.
                    String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
                    Path zipPath = Paths.get(FileUtils.cleanString(DevportalUtil.checkFilePath(dmPath)));
                    Map<String, String> encodeMap = encodeFile(zipPath);
                    String dmMD5Val = encodeMap.get("md5");
                    appMD5Map.put(appPackageName, dmMD5Val);
                    String dmSHAVal = encodeMap.get("sha256");
                    appSHAMap.put(appPackageName, dmSHAVal);
                    // The app folder is deleted after zipping, so the next app's recursive listing
                    // of datamodel and its filelist.txt do not include this app's files again.
                    if (selectAppFile.exists()) {
                        AppUtils.deleteKd(selectAppFile);
                    }
                } catch (Exception e) {
                    // Any failure for one app ends the whole export. The return happens before the
                    // cleanup block further down, so the cached keys and the working folder
                    // remain.
                    this.getView().showErrorNotification(e.getMessage());
                    return;
                }
            }
            InputStream zipInput = null;
            try {
                // Jar MD5 entries are stored as "<source app number>-<md5>", for example
                // "xyz-<md5>".
                Map<String, String> jarMD5Map = new HashMap<String, String>(16);
                Map<String, String> jarSHAMap = new HashMap<String, String>(16);
                JSONArray jarMsg = new JSONArray();
                JSONArray staticSourceMsg = new JSONArray();
                AppPackageUtil.getJarAndStaticResource(jarMsg, staticSourceMsg, this.getModel());
                for (int i = 0; i < jarMsg.size(); i++) {
                    JSONObject urlObj = (JSONObject) jarMsg.get(i);
                    String urlName = urlObj.getString("urlname");
                    String url = urlObj.getString("url");
                    String sourceAppId = urlObj.getString("sourceappid");
                    AppPackageUtil.exportJarOrStaticSource(defaultZipPath, urlName, url, "jar");
                    String jarStr = defaultZipPath + File.separator + "jar" + File.separator + urlName;
                    String checkJarStr = FileUtils.cleanString(DevportalUtil.checkFilePath(jarStr));
                    Path jarPath = Paths.get(checkJarStr);
                    Map<String, String> jarEncodeMap = encodeFile(jarPath);
                    // The source app id of every jar must resolve to loaded metadata, because
                    // getNumber is called on the result directly.
                    String appNum = AppMetaServiceHelper.loadAppMetadataFromCacheById(sourceAppId, false).getNumber();
                    String jarMD5Val = jarEncodeMap.get("md5");
                    String jarValue = appNum + "-" + jarMD5Val;
                    jarMD5Map.put(urlName, jarValue);
                    String jarSHAVal = jarEncodeMap.get("sha256");
                    jarSHAMap.put(urlName, jarSHAVal);
                }
                Map<String, String> staticSourceMD5Map = new HashMap<String, String>();
                Map<String, String> staticSourceSHAMap = new HashMap<String, String>();
                if (staticSourceMsg != null && staticSourceMsg.size() > 0) {
                    for (int i = 0; i < staticSourceMsg.size(); i++) {
                        JSONObject urlObj = (JSONObject) staticSourceMsg.get(i);
                        String urlName = urlObj.getString("urlname");
                        String url = urlObj.getString("url");
                        AppPackageUtil.exportJarOrStaticSource(defaultZipPath, urlName, url, "resource"
                                + File.separator + "uploadsource");
                        String staticStr = defaultZipPath + File.separator + "resource" + File.separator + "uploadsource" + File.separator + urlName;
                        String checkStaticStr = FileUtils.cleanString(DevportalUtil.checkFilePath(staticStr));
                        Path staticPath = Paths.get(checkStaticStr);
                        Map<String, String> staticEncodeMap = encodeFile(staticPath);
                        String staticMD5Val = staticEncodeMap.get("md5");
                        staticSourceMD5Map.put(urlName, staticMD5Val);
                        String staticSHAVal = staticEncodeMap.get("sha256");
                        staticSourceSHAMap.put(urlName, staticSHAVal);
                    }
                }
                List<String> schema = new ArrayList<>();
                if (customSchemaList != null && customSchemaList.size() > 0) {
                    for (String customSchema : customSchemaList) {
                        // Entries have four parts joined by "#schemasec#": schema id, ISV id,
                        // module id, and a JSON list of maps, each holding a "url".
                        String[] customSchemaInfos = customSchema.split("#schemasec#");
                        String schemaId = customSchemaInfos[0];
                        String isvId = customSchemaInfos[1];
                        String moduleId = customSchemaInfos[2];
                        schema.add(schemaId);
                        String sourceInfo = customSchemaInfos[3];
                        List<Map<String, Object>> customSourceList = SerializationUtils.fromJsonString(sourceInfo, List.class);
                        for (int j = 0; j < customSourceList.size(); j++) {
                            Map<String, Object> customSource = customSourceList.get(j);
                            String sourceUrl = (String) customSource.get("url");
                            String schemaPath = defaultZipPath + File.separator + "schemasource" + File.separator + schemaId + File.separator + "webapp" + File.separator + "isv" +
                                    File.separator + isvId + File.separator + moduleId + File.separator + schemaId;
                            AppPackageUtil.exportCustomResource(sourceUrl, schemaPath, defaultZipPath, schemaId);
                        }
                    }
                }
                JSONArray customFiles = new JSONArray();
                if (!schema.isEmpty()) {
                    // Files.newOutputStream does not create parent folders, so resource/custom
                    // must exist before the schema zips are written.
                    String checkFilePath = FileUtils.cleanString(defaultZipPath + File.separator + "resource" + File.separator + "custom");
                    File resourceFile = new File(checkFilePath);
                    if (!resourceFile.exists()) {
                        resourceFile.mkdirs();
                    }
                    String customResourcePath = FileUtils.cleanString(defaultZipPath + File.separator + "schemasource");
                    File customResourceFile = new File(customResourcePath);
                    if (customResourceFile.exists()) {
                        // Every schema zip is built from this one schemasource root, with the
                        // schema id passed along.
                        customFiles.add(customResourcePath);
                    }
                }
                List<String> customStaticList = new ArrayList<>(schema.size());
                Map<String, String> customMD5Map = new HashMap<>(schema.size());
                Map<String, String> customSHAMap = new HashMap<>(schema.size());
                for (String schemaId : schema) {
                    String customZip = FileUtils.cleanString(defaultZipPath + File.separator + "resource" + File.separator + "custom" + File.separator + schemaId + ".zip");
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(customZip));
                    // The zip stream is closed by try-with-resources before hashing, so the
                    // digests cover the finished archive.
                    try (ZipOutputStream customZipOut = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
                        DevportalUtil.zipFile(customFiles, customZipOut, schemaId);
                        customStaticList.add(schemaId + ".zip");
                    }
                    Map<String, String> customEncodeMap = encodeFile(customZipPath);
                    String customMD5Val = customEncodeMap.get("md5");
                    String schemaKey = schemaId + ".zip";
                    customMD5Map.put(schemaKey, customMD5Val);
                    String customSHAVal = customEncodeMap.get("sha256");
                    customSHAMap.put(schemaKey, customSHAVal);
                }
                if (!customMD5Map.isEmpty()) {
                    getPageCache().put(customMD5Map);
                }
                // Patch packages get the kdpkgs manifest with hashes, and custom static zips
                // appear only in the SHA-256 map. Other packages get appInfo.xml instead.
                if (patchChecked) {
                    Control descriptionControl = this.getControl("pacckdescription");
                    Control nameControl = this.getControl("packagename");
                    Map<String, Map<String, String>> md5Vals = new HashMap<>(16);
                    md5Vals.put("dm", appMD5Map);
                    md5Vals.put("jar", jarMD5Map);
                    md5Vals.put("staticResource", staticSourceMD5Map);
                    Map<String, Map<String, String>> shaVals = new HashMap<>(16);
                    shaVals.put("dm", appSHAMap);
                    shaVals.put("jar", jarSHAMap);
                    shaVals.put("staticResource", staticSourceSHAMap);
                    shaVals.put("customstatic", customSHAMap);
                    AppPackageUtil.createKdpkgsXML(appZipNames, md5Vals, shaVals, defaultZipPath, customStaticList, this.getView(), getPageCache(), this.getModel(),
                            descriptionControl, nameControl);
                } else {
                    String appSequenceInfo = getPageCache().get("appsequenceinfo");
                    if (StringUtils.isNotBlank(appSequenceInfo)) {
                        // A cached application sequence replaces the order in which the apps were
                        // exported.
                        appNumberList = SerializationUtils.fromJsonString(appSequenceInfo, List.class);
                    }
                    if (appNumberList != null && appNumberList.size() > 0) {
                        String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                        AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
                    }
                }
                if (StringUtils.isNotBlank(detailErrorInfo)) {
                    String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
                    createLogInfo(detailErrorInfo, packagePath);
                }
                // The per-app dm archives are packed into <default package name>.zip at the
                // package root, and that file is offered for download.
                DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
                String downloadPath = FileUtils.cleanString(defaultZipPath + File.separator + defaultAppPackageName + ".zip");
                String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));
                Path dowloadFilePath = Paths.get(filePath);
                File downloadFile = new File(downloadPath);
                if (downloadFile.exists()) {
                    try (InputStream input = Files.newInputStream(dowloadFilePath)) {
                        // The buffer is sized from available() and filled by a single read, and
                        // the byte count is logged in KB. For example, 2560 bytes logs 2.5kb, and
                        // an empty file gives a zero-length buffer, so read returns 0.
                        byte[] b = new byte[input.available()];
                        int len = input.read(b);
                        BigDecimal zipBigDecimal = new BigDecimal(len);
                        BigDecimal kbBigDecimal = new BigDecimal(1024);
                        // Dividing by 1024 always terminates, so BigDecimal.divide without a scale
                        // cannot throw here. setScale(1, 4) rounds half up to one decimal.
                        BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
                        logger.info(String.valueOf("安装包zip文件大小为：" + kb.setScale(1, 4) + "kb"));
                    } catch (Exception e) {
                        // A failure while measuring the size is only logged, and the download
                        // still proceeds.
                        AppUtils.addLog("bos_devportal_bizapp", "io", e.getMessage());
                    }
                }
                zipInput = Files.newInputStream(dowloadFilePath);
                // The download name is "<cloud>-<app>-yyyyMMddHHmmss.zip".
                String zipName = defaultCloudNum + "-" + defaultAppNum;
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String dataFormat = sdf.format(date);
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-" + dataFormat + ".zip", zipInput, 5000);
                logger.info(url);
                saveTempAttPermInfo(url);
                this.getView().openUrl(url);
            } catch (FileNotFoundException e) {
                this.getView().showErrorNotification(e.getMessage());
                return;
            } catch (IOException e) {
                this.getView().showErrorNotification(e.getMessage());
                return;
            } finally {
                getPageCache().remove("schemaarray");
                getPageCache().remove("selecttreenodes");
                getPageCache().remove("leftroot");
                getPageCache().remove("detailerrorinfo");
                getPageCache().remove("appidsvalue");
                getPageCache().remove("selectappids");
                getPageCache().remove("zippath");
                try {
                    // The stream is closed before the working folder is deleted, because on some
                    // platforms an open file cannot be deleted.
                    if (zipInput != null) {
                        zipInput.close();
                    }
                    String filePath = FileUtils.cleanString(defaultZipPath);
                    File zipFile = new File(filePath).getCanonicalFile();
                    if (zipFile.exists()) {
                        AppUtils.deleteKd(zipFile);
                        // 删除appNumber文件夹
                        String appNumberStr = LOCALPATH + File.separator + defaultAppPackageName;
                        File appNumberPath = new File(FileUtils.cleanString(appNumberStr));
                        // The shared <cloud>-<app>-dm folder is removed only when it is empty, so
                        // hash folders of other exports in progress stay.
                        if (appNumberPath.listFiles().length == 0) {
                            boolean deleteFlag = appNumberPath.delete();
                            logger.info(appNumberPath + "delete:" + deleteFlag);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.addLog("bos_devportal_bizapp", "io", e.getMessage());
                }
            }
        }
        // This point is reached only when every step returned normally. The parent receives
        // "success" and the form closes.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

}
