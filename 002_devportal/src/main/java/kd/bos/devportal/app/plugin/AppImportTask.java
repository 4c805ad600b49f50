/*
 * Installs application packages, which are zip files held in the temp file cache, as a scheduled
 * task, and reports a success flag plus per-item success, error and repeat lists through
 * feedbackCustomdata. execute either hands the URL array and cloud id to DeployUtil.install or, in
 * the legacy mode, runs executeBak, which wraps install. install opens each package, sorts every
 * entry into per-kind maps through getMetadataContent, and reads entry bytes with
 * getMetadataContext. It then deploys in a fixed order: data-model SQL (exeSql with readerSql),
 * card schemes, clouds, apps, pages with runtime rebuilds, scripts, workflows, schedules and BOTP
 * rules. Every step appends small single-entry maps to lists shared by reference inside the
 * returned JSON, so an early return still carries what was done so far.
 */
package kd.bos.devportal.app.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.param.ParameterReader;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.service.upgrade.DeployService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AppImportTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(AppImportTask.class);
    /**
     * Per-entry cap, in bytes, that getMetadataContext applies while reading an entry: 20 * 1024 *
     * 1024 = 20971520, so 20 MiB.
     */
    private final long LIMITSIZ = 20971520;
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String URLARR = "urlarr";
    private static final String BIZCLOUDID = "bizcloudid";
    /**
     * Path marker that routes a .sql entry to the schema-script map in getMetadataContent; exeSql
     * also drops its length plus one separator character from element text, so "dbschema/x.sql"
     * becomes "x.sql".
     */
    private static final String DBSCHEMA = "dbschema";
    /**
     * Path marker for pre-insert data scripts, used the same way as DBSCHEMA: "preinsdata/a.sql"
     * loses 10 + 1 = 11 characters and becomes "a.sql".
     */
    private static final String PREINSDATA = "preinsdata";
    // 安装结果key
    private static final String INSTALLMSG = "installmsg";

    /**
     * Entry point called by the scheduler with the request context and a parameter map that must
     * hold the "urlarr" JSON array text and the "bizcloudid" target cloud.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDBizException {

        // The system property defaults to "old", so the legacy executeBak path runs unless
        // "dev.appinstall.mode" is set to some other value.
        if (StringUtils.equals("old", System.getProperty("dev.appinstall.mode", "old"))) {
            executeBak(requestContext, param);
            return;
        }

        // Progress is reported as 50 before any work starts, so the caller sees the task picked up
        // even if it then fails.
        this.feedbackProgress(50,
                ResManager.loadKDString("应用导入已经进入任务执行环节", "AppImportTask_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), null);

        // The result starts out as success "true"; each failure branch below overwrites it with
        // "false" and an "error" text before sending it back.
        JSONObject result = new JSONObject();
        result.put("success", "true");

        String bizCloudId = (String) param.get("bizcloudid");
        String urlArrStr = (String) param.get("urlarr");

        String errMsg = ResManager.loadKDString("导入信息获取失败", "AppImportTask_2", BOS_DEVPORTAL_PLUGIN, new Object[0]);

        // Both parameters are required; a blank value in either one skips the install and reports
        // the generic "fetch failed" message without throwing.
        if (!StringUtils.isBlank(urlArrStr) && !StringUtils.isBlank(bizCloudId)) {
            // An array that parses to null or has no elements is treated the same way as missing
            // input.
            JSONArray urlArr = JSONArray.parseArray(urlArrStr);
            if (urlArr != null && !urlArr.isEmpty()) {
                try {
                    // All install work is delegated here; whatever keys the returned message holds
                    // are merged over the initial success flag.
                    JSONObject installMsg = DeployUtil.install(urlArr, bizCloudId);
                    result.putAll(installMsg);
                    this.feedbackCustomdata(result);
                } catch (Exception e) {
                    String errorMsg = String.format("%1$s。%2$s", errMsg,
                            ExceptionUtils.getExceptionStackTraceMessage(e));
                    logger.error(errorMsg);
                    result.put("success", "false");
                    result.put("error", errorMsg);
                    this.feedbackCustomdata(result);
                    throw new KDException(e, BosErrorCode.bOS, errMsg);
                }
            } else {
                logger.error(
                        String.format("%1$s。urlArr: %2$s, bizCloudId: %3$s", errMsg, urlArrStr, bizCloudId));
                result.put("success", "false");
                result.put("error", errMsg);
                this.feedbackCustomdata(result);
                return;
            }
        } else {
            logger.error(String.format("%1$s。urlArr: %2$s, bizCloudId: %3$s", errMsg, urlArrStr, bizCloudId));
            result.put("success", "false");
            result.put("error", errMsg);
            this.feedbackCustomdata(result);
        }
    }

    /**
     * Legacy path: runs install and turns its JSON message into the feedback map, with "oldMode"
     * set to "true". install catches most problems itself and records them as an "ERROR" entry
     * inside its error list, so success "true" here only means that install returned without
     * throwing.
     */
    private void executeBak(RequestContext requestContext, Map<String, Object> param) throws KDBizException {

        this.feedbackProgress(50,
                ResManager.loadKDString("应用导入已经进入任务执行环节", "AppImportTask_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), null);

        JSONObject installMsg = new JSONObject();

        try {
            // Only exceptions that escape install reach the catch below; they are reported with
            // both a formatted "ERROR" text and the raw exception message.
            JSONObject message = install(param);
            installMsg.putAll(message);
        } catch (Exception e) {
            HashMap<String, Object> result = new HashMap<String, Object>(2);
            String info = String.format(ResManager.loadKDString("应用导入失败: %s", "AppImportTask_3", BOS_DEVPORTAL_PLUGIN, new Object[0]), e.getMessage());
            installMsg.put("ERROR", info);
            result.putAll(installMsg);
            result.put("success", "false");
            result.put("error", e.getMessage());
            this.feedbackCustomdata(result);
            // Rethrowing after the feedback marks the scheduled task itself as failed.
            throw new KDException(e, BosErrorCode.bOS, ResManager.loadKDString("应用导入失败", "AppImportTask_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
        HashMap<String, Object> result = new HashMap<String, Object>(2);
        result.put("success", "true");
        result.putAll(installMsg);
        // Marks the result as produced by the legacy install path, which the consumer can use to
        // tell the two result layouts apart.
        result.put("oldMode", "true");
        this.feedbackCustomdata(result);
    }




    /**
     * Installs every package URL in the "urlarr" array into the "bizcloudid" cloud and returns a
     * message whose "installmsg" key maps "errorlist", "successlist" and, when present,
     * "repeatsqllist" to lists of single-entry maps, each keyed by an item name with a status text
     * as its value. Fatal conditions write "ERROR" into the shared errorMsgMap and return at once;
     * per-item deploy failures are recorded and processing goes on.
     */
    private JSONObject install(Map<String, Object> map) {
        String bizCloudId = (String) map.get("bizcloudid");
        JSONObject message = new JSONObject();
        // errorMsgMap is always the first element of errorList; fatal errors are written into it
        // rather than appended as new entries, so callers find them at a fixed place.
        List<Map<String, String>> errorList = new ArrayList<>();
        Map<String, String> errorMsgMap = new HashMap<>(16);
        errorList.add(errorMsgMap);

        List<Map<String, String>> successList = new ArrayList<>();
        List<Map<String, String>> repeatSqlList = new ArrayList<>();
        // installMsg is stored in the message before any work starts, and the lists are held by
        // reference, so every early return still exposes everything added up to that point.
        Map<String, List<Map<String, String>>> installMsg = new HashMap<String, List<Map<String, String>>>();
        installMsg.put("errorlist", errorList);
        installMsg.put("successlist", successList);
        message.put(INSTALLMSG, installMsg);

        String urlArrStr = (String) map.get("urlarr");
        if (!StringUtils.isBlank(urlArrStr) && !StringUtils.isBlank(bizCloudId)) {
            JSONArray urlArr = JSONArray.parseArray(urlArrStr);
            if (urlArr != null && urlArr.size() > 0) {
                // LinkedHashMap so that apps are deployed in the order they were matched against
                // the sequence lists below; it is shared across packages and cleared at the end of
                // each one.
                Map<String, String> appSequenceInfo = new LinkedHashMap<>();//按顺序安装的应用容器
                List<String> appSequenceList = new ArrayList<>();
                // Maps a page file name to the form id whose runtime metadata must be rebuilt
                // after the pages are deployed; cleared after each rebuild pass.
                Map<String, String> pageRebuildInfos = new HashMap<>();//发布业务单据后，需要重建运行期元数据的信息
                List<String> dataModelSequenceList = new ArrayList<>();
                // One id for the whole run; every app and form metadata log written by this
                // install carries it, so they can be grouped as a single import.
                long logId = DB.genGlobalLongId();
                // Each array element is a JSON object whose values are cache URLs of package zips;
                // its keys are only used to iterate over the values.
                for (int i = 0; i < urlArr.size(); i++) {

                    JSONObject urlObj = (JSONObject) urlArr.get(i);

                    Iterator it = urlObj.keySet().iterator();
                    List<String> dataModelList = new ArrayList<>();
                    List<String> notExist = new ArrayList<>();
                    while (it.hasNext()) {

                        Map<String, String> dbInfo = new HashMap<>();//数据库脚本
                        Map<String, String> preInfo = new HashMap<>();//预置数据脚本
                        Map<String, String> cloudInfo = new HashMap<>();//云
                        Map<String, String> appInfo = new HashMap<>();//应用容器
                        Map<String, String> pageInfo = new HashMap<>();//页面容器
                        Map<String, String> scriptInfo = new HashMap<>();//脚本
                        Map<String, String> wfInfo = new HashMap<>();//工作流
                        Map<String, String> botpInfo = new HashMap<>();//botp
                        Map<String, String> schduleInfos = new HashMap<>();//定时任务
                        List<Map<String, String>> appXMLList = new ArrayList<>();//数据模型对应的sql描述xml
                        Map<String,InputStream> pageSchemeInfo = new HashMap<>();//卡片配置方案

                        String urlName = (String) it.next();
                        String url = urlObj.getString(urlName);
                        logger.info("url=" + url);

                        // The package is opened twice: this first pass only checks that the stream
                        // is a readable zip with at least one entry, and the second pass below
                        // does the real read.
                        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        logger.info("cache=" + cache);
                        try (InputStream inputStream = cache.getInputStream(url)) {
                            try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                                ZipEntry zEntry = zipInputStream.getNextEntry();
                                // A zip with no entries, or a stream that is not a zip, aborts the
                                // whole import with the "fetch failed" error, even if earlier
                                // packages were already installed.
                                if (zEntry == null) {
                                    logger.warn(ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                    errorMsgMap.put("ERROR", ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                    return message;
                                }
                            }
                        } catch (NullPointerException nullPoint) {
                            String stack = ExceptionUtils.getExceptionStackTraceMessage(nullPoint);
                            logger.warn(ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]) + "." + stack);
                            errorMsgMap.put("ERROR", ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                            return message;
                        } catch (Exception redisExcetion) {
                            String stack = ExceptionUtils.getExceptionStackTraceMessage(redisExcetion);
                            logger.warn(ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]) + redisExcetion.getMessage() + "." + stack);
                            errorMsgMap.put("ERROR", ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                            return message;
                        }

                        // Collects the business app ids referenced by pages, scripts and BOTP
                        // rules in this package; after the apps are deployed, each id must exist
                        // or the import stops before the pages go in.
                        Set<String> sourceAppIds = new HashSet<>();
                        ZipEntry zipEntry = null;
                        // Passes the target cloud id into getMetadataContent and receives the app
                        // version back from the first .app entry; it starts with an empty version.
                        Map<String, String> appSource = new HashMap<>();
                        appSource.put("appversion", "");
                        appSource.put("bizcloudid", bizCloudId);
                        try (InputStream inStream = cache.getInputStream(url)) {
                            try (ZipInputStream zipIn = new ZipInputStream(inStream)) {
                                while ((zipEntry = zipIn.getNextEntry()) != null) {
                                    if (!zipEntry.isDirectory()) {
                                        String metaName = zipEntry.getName();
                                        // The package manifest is not installed; it is skipped
                                        // before any other name check.
                                        if ("kdpkgs.xml".equals(metaName)) {
                                            continue;
                                        }
                                        //安装包存在错误日志 presence of error log
                                        if ("errorInfo.txt".equals(metaName)) {
                                            String content = getMetadataContext(metaName, zipIn);
                                            Map<String, String> errorLog = new HashMap<>();
                                            String key = ResManager.loadKDString("安装包存在错误日志errorInfo.txt", "BizAppInstallPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                                            String value = String.format(ResManager.loadKDString("日志详情：%s", "AppImportTask_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), content);
                                            errorLog.put(key, value);
                                            errorList.add(errorLog);
                                        }
                                        // appInfo.xml lists app ids in install order as
                                        // /AppDataModel/AppSeq/@id; they are appended to
                                        // appSequenceList, which later decides the order in which
                                        // apps are deployed.
                                        if ("appInfo.xml".equals(metaName)) {
                                            String content = getMetadataContext(metaName, zipIn);
                                            Document document = SAXReaderUtil.parseText(content);
                                            List nodeList = document.selectNodes("/AppDataModel/AppSeq/@id");
                                            Iterator it1 = nodeList.iterator();
                                            while (it1.hasNext()) {
                                                Attribute attr = (Attribute) it1.next();
                                                String attrName = attr.getStringValue();
                                                appSequenceList.add(attrName);
                                            }
                                        }
                                        // Nested jar*.zip and res*.zip archives are not handled by
                                        // this task and are skipped entirely.
                                        if ((metaName.startsWith("jar")
                                                && metaName.endsWith(".zip"))
                                                || (metaName.startsWith("res")
                                                && metaName.endsWith(".zip"))) {
                                            continue;
                                        }
                                        // Backslash names become forward-slash names on platforms
                                        // that use them, so the prefix and suffix checks below and
                                        // the "/" splits used later see one form.
                                        metaName = metaName.replace(File.separator, "/");
                                        // A nested dm*.zip, for example "dm/gl.zip", is read fully
                                        // into memory, because ZipInputStream cannot be reopened
                                        // on one entry, and each inner file is then sorted by
                                        // getMetadataContent just like a top-level entry.
                                        if (metaName.endsWith(".zip") && metaName.startsWith("dm")) {
                                            //解压zip包
                                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                            try {
                                                int len = 0;
                                                byte[] buf = new byte[8192];
                                                while ((len = zipIn.read(buf, 0, buf.length)) != -1) {
                                                    bos.write(buf, 0, len);
                                                }
                                                byte[] ret = bos.toByteArray();
                                                try (ZipInputStream zipIn2 = new ZipInputStream(new ByteArrayInputStream(ret))) {
                                                    ZipEntry zEntry = null;
                                                    while ((zEntry = zipIn2.getNextEntry()) != null) {
                                                        if (!zEntry.isDirectory()) {
                                                            String appMetaName = zEntry.getName();
                                                            JSONObject contentMessage = getMetadataContent(appMetaName, appInfo, zipIn2, appSource,
                                                                    cloudInfo, pageInfo, sourceAppIds, scriptInfo, wfInfo, botpInfo, schduleInfos, dbInfo, preInfo, dataModelList, appXMLList,pageSchemeInfo);
                                                            // A non-empty reply from getMetadataContent only
                                                            // happens when an app's industry differs from the
                                                            // cloud's; it stops the whole import and returns
                                                            // that error.
                                                            if (!contentMessage.isEmpty()) {
                                                                message.putAll(contentMessage);
                                                                return message;
                                                            }
                                                        }
                                                    }
                                                }
                                            } finally {
                                                if (bos != null) {
                                                    try {
                                                        bos.close();
                                                    } catch (Exception e) {
                                                        logger.error(e.getMessage());
                                                    }
                                                }
                                            }
                                        } else {
                                            JSONObject contentMessage = getMetadataContent(metaName, appInfo, zipIn, appSource,
                                                    cloudInfo, pageInfo, sourceAppIds, scriptInfo, wfInfo, botpInfo, schduleInfos, dbInfo, preInfo, dataModelList, appXMLList,pageSchemeInfo);
                                            if (!contentMessage.isEmpty()) {
                                                message.putAll(contentMessage);
                                                return message;
                                            }
                                        }
                                    }
                                }

                                // Data-model SQL is handled only after all entries have been read,
                                // because the datamodel.xml descriptors, the per-app SQL xml files
                                // and the scripts themselves can come in any order in the zip.
                                if (dataModelList != null && dataModelList.size() > 0) {
                                    for (String dataModelXmlContent : dataModelList) {
                                        InputStream dminputStream = new ByteArrayInputStream(dataModelXmlContent.getBytes(StandardCharsets.UTF_8));//将xml文档转换为输入流
                                        SAXReader reader = SAXReaderUtil.getSAXReader();
                                        reader.setEncoding("utf-8");
                                        Document document = reader.read(dminputStream);
                                        // The root's name attribute is the cloud name, its ver
                                        // child is the version folder, and each child of app names
                                        // one app with its pkname and sub-path.
                                        String cloudName = document.getRootElement().attributeValue("name");
                                        String version = document.getRootElement().element("ver").getText();
                                        LinkedHashMap<String, String[]> sqlXmlMap = new LinkedHashMap<>();
                                        final List<Element> elements = document.getRootElement().element("app").elements();
                                        for (Element element : elements) {
                                            String name = element.attributeValue("name");
                                            dataModelSequenceList.add(name);
                                            // The label passed to the deploy service is
                                            // "cloud-app" if that fits in 10 characters, else just
                                            // the app name: cloud "fi" with app "gl" gives "fi-gl"
                                            // (5 characters), while "finance" with "ledger" gives
                                            // 14 characters and falls back to "ledger".
                                            String appname = cloudName + '-' + name;
                                            if (appname.length() > 10) {
                                                appname = name;
                                            }
                                            String pkname = element.attributeValue("pkname");
                                            String subPath = element.attributeValue("path");
                                            // Builds the expected entry path of the app's SQL
                                            // descriptor; with '/' as the separator, version
                                            // "1.0", path "fi" and name "gl" give
                                            // "datamodel/1.0/fi/gl.xml".
                                            String path = String.format("%s%s%s%s%s%s%s.xml", "datamodel", File.separatorChar, version, File.separatorChar, subPath, File.separatorChar, name);
                                            String[] pkArr = new String[2];
                                            pkArr[0] = pkname;
                                            pkArr[1] = path;
                                            sqlXmlMap.put(appname, pkArr);
                                        }
                                        SAXReader xmlReader = SAXReaderUtil.getSAXReader();
                                        xmlReader.setEncoding("utf-8");
                                        for (Map.Entry<String, String[]> entry : sqlXmlMap.entrySet()) {
                                            String appName = entry.getKey();
                                            String[] entryValue = entry.getValue();
                                            String pkname = entryValue[0];
                                            String appXmlPath = entryValue[1];
                                            // Paths are compared as File objects rather than as
                                            // strings, so both sides go through the platform's
                                            // pathname normalization before equals.
                                            File appXmlFile = new File(appXmlPath);
                                            if (appXMLList != null && appXMLList.size() > 0) {
                                                for (Map<String, String> appXmlMap : appXMLList) {
                                                    for (Map.Entry<String, String> appXMLEntry : appXmlMap.entrySet()) {
                                                        String key = appXMLEntry.getKey();
                                                        String value = appXMLEntry.getValue();
                                                        File keyFile = new File(key);
                                                        if (appXmlFile.equals(keyFile)) {
                                                            InputStream is = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));//将xml文档转换为输入流
                                                            Document xmlDoc = xmlReader.read(is);
                                                            // Each child element of the descriptor's root names
                                                            // one script; exeSql uses its text as a substring of
                                                            // the entry names in dbInfo and preInfo.
                                                            List<Element> sqlElements = xmlDoc.getRootElement().elements();
                                                            if (sqlElements != null && sqlElements.size() > 0) {
                                                                // Schema scripts run before pre-insert data for the
                                                                // same app so the tables exist first; exeSql removes
                                                                // each script it ran from its map, so a script
                                                                // matched by one app is not run again for a later
                                                                // app.
                                                                exeSql(sqlElements, dbInfo, version, appName, pkname, successList, errorList, repeatSqlList);
                                                                exeSql(sqlElements, preInfo, version, appName, pkname, successList, errorList, repeatSqlList);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Card-configuration schemes are inserted after all data-model SQL
                                // has run.
                                if(!pageSchemeInfo.isEmpty()){
                                    exePageScheme(pageSchemeInfo,successList,errorList);
                                }
                                // Cloud metadata is deployed before apps; a failing cloud is
                                // recorded and the others still run.
                                if (cloudInfo.size() > 0) {
                                    for (Map.Entry<String, String> cloudEntry : cloudInfo.entrySet()) {
                                        Map<String, String> successCloudInfo = new HashMap<>();
                                        Map<String, String> errorCloudInfo = new HashMap<>();
                                        String cloudName = cloudEntry.getKey();
                                        String cloudContent = cloudEntry.getValue();
                                        try {
                                            MetadataDao.deployCloud(cloudContent);
                                            successCloudInfo.put(cloudName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                            successList.add(successCloudInfo);
                                        } catch (Exception cloudException) {
                                            errorCloudInfo.put(cloudName, cloudException.getMessage());
                                            errorList.add(errorCloudInfo);
                                        }
                                    }
                                }
                                // App id to app file name for every .app deployed, used by the
                                // runtime rebuild after the pages are deployed.
                                Map<String, String> appRebuildInfos = new HashMap<>();
                                if (appInfo.size() > 0) {
                                    // Order comes from appInfo.xml first and from the data-model
                                    // app names second; an app key matches when the last "/"
                                    // segment starts with the sequence id, so id "gl" picks
                                    // "dm/fi/gl.app". Once anything matches, apps that match no id
                                    // are not deployed.
                                    if (!appSequenceList.isEmpty()) {
                                        for (String appSequenceNum : appSequenceList) {
                                            for (Map.Entry<String, String> appEntry : appInfo.entrySet()) {
                                                String appEntryKey = appEntry.getKey();
                                                String[] appNamePath = appEntryKey.split("/");
                                                String appName = appNamePath[appNamePath.length - 1];
                                                if (appName.startsWith(appSequenceNum)) {
                                                    appSequenceInfo.put(appEntryKey, appEntry.getValue());
                                                }
                                            }
                                        }
                                    } else if (!dataModelSequenceList.isEmpty()) {
                                        for (String appSequenceNum : dataModelSequenceList) {
                                            for (Map.Entry<String, String> appEntry : appInfo.entrySet()) {
                                                String appEntryKey = appEntry.getKey();
                                                String[] appNamePath = appEntryKey.split("/");
                                                String appName = appNamePath[appNamePath.length - 1];
                                                if (appName.startsWith(appSequenceNum)) {
                                                    appSequenceInfo.put(appEntryKey, appEntry.getValue());
                                                }
                                            }
                                        }
                                    }
                                    boolean appMetaError = false;
                                    // With nothing matched, all apps are deployed in the HashMap's
                                    // own order.
                                    if (appSequenceInfo.isEmpty()) {
                                        appSequenceInfo = appInfo;
                                    }
                                    for (Map.Entry<String, String> appEntry : appSequenceInfo.entrySet()) {
                                        Map<String, String> successAppInfo = new HashMap<>();
                                        Map<String, String> errorAppInfo = new HashMap<>();
                                        String appName = appEntry.getKey();
                                        String appContent = appEntry.getValue();
                                        boolean refAppExist = false;
                                        String refAppId = "";
                                        String logAppId = "";
                                        // Apps go into the requested cloud unless the ISV rule
                                        // below keeps the package's own cloud.
                                        String appCloudId = bizCloudId;
                                        try {
                                            // Only .app files are read for the app id, referenced
                                            // app and ISV; .appx files are deployed as they are.
                                            if (appName.endsWith(".app")) {
                                                DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
                                                serializer.setColloctionIgnorePKValue(true);
                                                DeployAppMetadata deployNew = (DeployAppMetadata) serializer.deserializeFromString(appContent, null);
                                                DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas().get(0);
                                                String bizAppId = deployNew.getId();
                                                logAppId = deployNew.getId();
                                                String designCloudId = designAppMeta.getBizCloudID();
                                                refAppId = designAppMeta.getRefAppId();
                                                if (StringUtils.isNotBlank(refAppId)) {
                                                    // The existence of the referenced app is checked
                                                    // before this app is deployed, and the outcome is
                                                    // reported after a successful deploy.
                                                    refAppExist = QueryServiceHelper.exists("bos_devportal_bizapp", refAppId);
                                                }
                                                int appNumIndex = appName.lastIndexOf((int) '/');
                                                String appNum = appName.substring(appNumIndex + 1, appName.length());
                                                appRebuildInfos.put(bizAppId, appNum);
                                                // An app exported by another developer keeps its
                                                // original cloud id if that cloud already exists
                                                // here; an app of the same ISV, or one whose cloud
                                                // is missing, goes into the requested cloud.
                                                if (designAppMeta.getIsv() != null) {
                                                    String exportAppIsv = designAppMeta.getIsv();
                                                    String importCountIsv = ISVService.getISVInfo().getId();
                                                    boolean cloudExist = QueryServiceHelper.exists("bos_devportal_bizcloud", designCloudId);
                                                    if (cloudExist) {
                                                        if (!exportAppIsv.equals(importCountIsv)) {//开发商不同时，沿用应用原有的云id
                                                            appCloudId = designCloudId;
                                                        }
                                                    }
                                                }
                                            }
                                            AppMetaServiceHelper.deployAppMetadata(appContent, appCloudId);
                                            if (StringUtils.isNotBlank(logAppId)) {
                                                writeAppLog(logAppId, logId);
                                            }
                                            // A missing referenced app does not undo the deploy:
                                            // the app is listed under errors with a "succeeded,
                                            // but" text and is left out of the success list, and
                                            // this does not set appMetaError.
                                            if (StringUtils.isNotBlank(refAppId) && !refAppExist) {
                                                String refAppMsg = String.format(ResManager.loadKDString("关联应用%s不存在", "AppImportTask_5", BOS_DEVPORTAL_PLUGIN, new Object[0]), refAppId);
                                                errorAppInfo.put(appName, String.format(ResManager.loadKDString("执行成功，但存在如下问题：%s", "AppImportTask_6", BOS_DEVPORTAL_PLUGIN, new Object[0]), refAppMsg));
                                                errorList.add(errorAppInfo);
                                                continue;
                                            }
                                            successAppInfo.put(appName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                            successList.add(successAppInfo);
                                        } catch (Exception appException) {
                                            // Any app failure stops the install once all apps have
                                            // been tried: pages, scripts, workflows, schedules,
                                            // BOTP and runtime rebuilds are skipped.
                                            appMetaError = true;
                                            errorAppInfo.put(appName, String.format(ResManager.loadKDString("执行失败：%s", "AppImportTask_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), appException.getMessage()));
                                            errorList.add(errorAppInfo);
                                        }
                                    }
                                    if (appMetaError) {
                                        installMsg.put("errorlist", errorList);
                                        if (successList.size() > 0) {
                                            installMsg.put("successlist", successList);
                                        }
                                        message.put(INSTALLMSG, installMsg);
                                        return message;
                                    }
                                }
                                // Runs after the apps are deployed, so an app installed from this
                                // same package satisfies the check; blank ids are ignored.
                                for (String bizAppId : sourceAppIds) {
                                    if (StringUtils.isNotBlank(bizAppId)) {
                                        boolean cloudExist = QueryServiceHelper.exists("bos_devportal_bizapp", bizAppId);//当前环境是否已存在该应用
                                        if (!cloudExist) {
                                            notExist.add(bizAppId);
                                        }
                                    }
                                }
                                // Missing apps abort the import, listing every missing id at once,
                                // for example "[id1, id2]".
                                if (notExist.size() > 0) {
                                    errorMsgMap.put("ERROR", String.format(ResManager.loadKDString("当前环境不存在id为%s的应用，请先安装该应用。", "AppImportTask_8", BOS_DEVPORTAL_PLUGIN, new Object[0]), notExist));
                                    return message;
                                }
                                notExist.clear();
                                if (pageInfo.size() > 0) {
                                    //发布页面元数据，并记录需要重建运行期元数据的页面
                                    List<String> formIdList = new ArrayList<>();
                                    for (Map.Entry<String, String> pageEntry : pageInfo.entrySet()) {
                                        Map<String, String> successPageInfo = new HashMap<>();
                                        Map<String, String> errorPageInfo = new HashMap<>();
                                        String pageName = pageEntry.getKey();
                                        String pageContent = pageEntry.getValue();
                                        try {
                                            // The page is deployed before its content is parsed;
                                            // only .dym files are then read for the form id, the
                                            // master id and the metadata log.
                                            MetadataDao.deployMetadata(pageContent, null, null);
                                            if (pageName.endsWith(".dym")) {
                                                DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                                                serializer.setColloctionIgnorePKValue(true);
                                                DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(pageContent, null);
                                                String masterId = deployNew.getMasterId();
                                                int appNumIndex = pageName.lastIndexOf((int) '/');
                                                String formId = deployNew.getId();
                                                if (StringUtils.isNotBlank(masterId)) {
                                                    formIdList.add(masterId);
                                                } else {
                                                    formIdList.add(formId);
                                                }
                                                String pageNum = pageName.substring(appNumIndex + 1, pageName.length());
                                                // Rebuild targets the master form when the page is
                                                // an extension with a master id, else the form
                                                // itself; the key is the file name after the last
                                                // "/".
                                                pageRebuildInfos.put(pageNum, StringUtils.isNotBlank(masterId) ? masterId : formId);
                                                writeLog(formId, null, pageContent, logId);
                                            }
                                            successPageInfo.put(pageName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                            successList.add(successPageInfo);
                                        } catch (Exception pageException) {
                                            errorPageInfo.put(pageName, String.format(ResManager.loadKDString("执行失败：%s", "AppImportTask_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), pageException.getMessage()));
                                            errorList.add(errorPageInfo);
                                        }
                                    }
                                    // Sub runtime metadata is cleared once for all collected ids
                                    // before any page is rebuilt.
                                    MetadataDao.clearSubRuntimeMeta(formIdList);

                                    for (Map.Entry<String, String> pageRebuildInfo : pageRebuildInfos.entrySet()) {
                                        Map<String, String> successRebuildPageInfo = new HashMap<>();
                                        Map<String, String> errorRebuildPageInfo = new HashMap<>();
                                        String pageNum = pageRebuildInfo.getKey();
                                        String masterId = pageRebuildInfo.getValue();
                                        try {
                                            MetadataDao.rebuildRuntimeMetaById(masterId);
                                            successRebuildPageInfo.put(pageNum, ResManager.loadKDString("重建运行期元数据成功。", "BizAppInstallPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                            successList.add(successRebuildPageInfo);
                                        } catch (Exception pageException) {
                                            errorRebuildPageInfo.put(pageNum, String.format(ResManager.loadKDString("重建运行期元数据失败：%s", "AppImportTask_9", BOS_DEVPORTAL_PLUGIN, new Object[0]), pageException.getMessage()));
                                            errorList.add(errorRebuildPageInfo);
                                        }
                                    }
                                    // pageRebuildInfos lives across packages, so it is emptied
                                    // here to keep the next package from rebuilding these pages
                                    // again.
                                    pageRebuildInfos.clear();
                                }
                                // App runtime metadata is rebuilt after the pages, and only when
                                // no app failed, since any failure already returned above.
                                if (appInfo.size() > 0) {
                                    //重建应用运行期元数据
                                    for (Map.Entry<String, String> appRebuildInfo : appRebuildInfos.entrySet()) {
                                        Map<String, String> successRebuildAppInfo = new HashMap<>();
                                        Map<String, String> errorRebuildAppInfo = new HashMap<>();
                                        String appId = appRebuildInfo.getKey();
                                        String appNum = appRebuildInfo.getValue();
                                        try {
                                            MetadataDao.rebuildRuntimeAppMetaById(appId);
                                            successRebuildAppInfo.put(appNum, ResManager.loadKDString("重建运行期元数据成功。", "BizAppInstallPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                            successList.add(successRebuildAppInfo);
                                        } catch (Exception appException) {
                                            errorRebuildAppInfo.put(appNum, String.format(ResManager.loadKDString("重建运行期元数据失败：%s", "AppImportTask_9", BOS_DEVPORTAL_PLUGIN, new Object[0]), appException.getMessage()));
                                            errorList.add(errorRebuildAppInfo);
                                        }
                                    }

                                }
                                if (scriptInfo.size() > 0) {
                                    for (Map.Entry<String, String> scriptEntry : scriptInfo.entrySet()) {
                                        Map<String, String> successScriptInfo = new HashMap<>();
                                        Map<String, String> errorScriptInfo = new HashMap<>();
                                        String scriptName = scriptEntry.getKey();
                                        String scriptContent = scriptEntry.getValue();
                                        try {
                                            MetadataDao.deployScript(scriptContent);
                                            successScriptInfo.put(scriptName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                            successList.add(successScriptInfo);
                                        } catch (Exception scriptException) {
                                            errorScriptInfo.put(scriptName, scriptException.getMessage());
                                            errorList.add(errorScriptInfo);
                                        }
                                    }
                                }
                                if (wfInfo.size() > 0) {
                                    for (Map.Entry<String, String> wfEntry : wfInfo.entrySet()) {
                                        Map<String, String> successWFInfo = new HashMap<>();
                                        Map<String, String> errorWFInfo = new HashMap<>();
                                        String wfName = wfEntry.getKey();
                                        String wfContent = wfEntry.getValue();
                                        try {
                                            WorkflowServiceHelper.deployModel(wfContent);
                                            successWFInfo.put(wfName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                            successList.add(successWFInfo);
                                        } catch (Exception wfException) {
                                            errorWFInfo.put(wfName, wfException.getMessage());
                                            errorList.add(errorWFInfo);
                                        }
                                    }
                                }
                                // Schedule data goes to the schedule deploy service with
                                // deployMode "appImport"; each file is deployed on its own, and
                                // failures are recorded per file.
                                if (schduleInfos.size() > 0) {
                                    for (Map.Entry<String, String> schEntry : schduleInfos.entrySet()) {
                                        Map<String, String> successSchInfo = new HashMap<>();
                                        Map<String, String> errorSchInfo = new HashMap<>();
                                        String fileName = schEntry.getKey();
                                        String fileContent = schEntry.getValue();
                                        try {
                                            IScheduleDeployService service = (IScheduleDeployService) ServiceFactory.getService("IScheduleDeployService");
                                            Map<String, Object> params = new HashMap<>(2);
                                            params.put("deployMode", "appImport");
                                            service.deployXml(params, fileContent);
                                            successSchInfo.put(fileName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                            successList.add(successSchInfo);
                                        } catch (Exception schException) {
                                            errorSchInfo.put(fileName, schException.getMessage());
                                            errorList.add(errorSchInfo);
                                        }
                                    }
                                }
                                // BOTP convert and write-back rules are deployed as ordinary
                                // metadata once the pages and apps they refer to are in place.
                                if (botpInfo.size() > 0) {
                                    for (Map.Entry<String, String> botpEntry : botpInfo.entrySet()) {
                                        Map<String, String> successBOTPInfo = new HashMap<>();
                                        Map<String, String> errorBOTPInfo = new HashMap<>();
                                        String botpName = botpEntry.getKey();
                                        String botpContent = botpEntry.getValue();
                                        try {
                                            MetadataDao.deployMetadata(botpContent, null, null);
                                            successBOTPInfo.put(botpName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                            successList.add(successBOTPInfo);
                                        } catch (Exception wfException) {
                                            errorBOTPInfo.put(botpName, wfException.getMessage());
                                            errorList.add(errorBOTPInfo);
                                        }
                                    }
                                }
                                // These collections are declared outside the per-URL loop;
                                // clearing them lets the next package start from its own sequence
                                // and data-model lists.
                                appSequenceInfo.clear();
                                appSequenceList.clear();
                                dataModelList.clear();
                                dataModelSequenceList.clear();
                            }
                        } catch (NullPointerException e) {
                            errorMsgMap.put("ERROR", ResManager.loadKDString("导入失败，存在值为空的对象。", "BizAppInstallPlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                            String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                            logger.warn("ERROR", ResManager.loadKDString("导入失败，存在值为空的对象。", "BizAppInstallPlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]) + "." + stack);
                            return message;
                        } catch (Exception e) {
                            errorMsgMap.put("ERROR", e.getMessage());
                            String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                            logger.warn("ERROR" + "." + stack);
                            return message;
                        }
                    }
                }
                // The lists are already inside installMsg by reference; these puts just set them
                // again, and the repeat list is only added when it has entries.
                if (errorList != null && errorList.size() > 0) {
                    installMsg.put("errorlist", errorList);
                }
                if (successList != null && successList.size() > 0) {
                    installMsg.put("successlist", successList);
                }
                if (repeatSqlList != null && repeatSqlList.size() > 0) {
                    installMsg.put("repeatsqllist", repeatSqlList);
                }

                // A run that produced no entries at all is reported as a wrongly shaped package,
                // with a hint that the unpacked layout should be dm/<app number>.zip.
                if(errorList.isEmpty() && successList.isEmpty() && repeatSqlList.isEmpty()){
                    errorMsgMap.put("ERROR", ResManager.loadKDString("请确认安装包格式。安装包解压后格式为：dm/应用编码.zip", "BizAppInstallPlugin_17",BOS_DEVPORTAL_PLUGIN, new Object[]{}));
                    return message;
                }
                if (installMsg != null && installMsg.size() > 0) {
                    message.put(INSTALLMSG, installMsg);
                }
            } else {
                // A URL array that parses to null or is empty gets the same package-format hint.
                errorMsgMap.put("ERROR", ResManager.loadKDString("请确认安装包格式。安装包解压后格式为：dm/应用编码.zip", "BizAppInstallPlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            }
        } else {
            logger.warn("ERROR", ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]) + "urlArr:" + urlArrStr + ",bizCloudId:" + bizCloudId);
            errorMsgMap.put("ERROR", ResManager.loadKDString("导入信息获取失败。", "BizAppInstallPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
        return message;
    }

    /**
     * Inserts each buffered card-configuration stream as pre-insert data and records one result
     * per scheme; try-with-resources closes each stream whether or not the insert works. The
     * contains checks skip a result map equal to one already in the list, so the same name with
     * the same status appears only once.
     */
    private void exePageScheme(Map<String, InputStream> pageSchemeInfo, List<Map<String, String>> successList, List<Map<String, String>> errorList) {
        PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();
        for (Map.Entry<String, InputStream> entry : pageSchemeInfo.entrySet()){
            String pageSchemeName = entry.getKey();
            Map<String, String> successInfo = new HashMap<>();
            Map<String, String> errorInfo = new HashMap<>();
            try (InputStream pageSchemeStream = entry.getValue()){
                preInsDataScriptWriter.insertPreInsData(pageSchemeStream);
                successInfo.put(pageSchemeName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                if(!successList.contains(successInfo)){
                    successList.add(successInfo);
                }
            } catch (Exception e) {
                errorInfo.put(pageSchemeName, e.getMessage());
                if (!errorList.contains(errorInfo)) {
                    errorList.add(errorInfo);
                }
            }
        }
    }

    /**
     * Reads the "ignoresql" public parameter from the cache each time it is called; a missing
     * value counts as false, so SQL entries are collected by default.
     */
    private boolean isIgnoreSql(){
        Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
        return map.get("ignoresql") != null && (Boolean) map.get("ignoresql");
    }

    /**
     * Sorts one zip entry by the end of its name and stores its text in the matching map, reading
     * the entry from the stream's current position. The first branch that matches wins and the
     * suffixes are tested without a dot, so branch order matters. It returns an empty object, or
     * one holding "ERROR" when an app's industry does not match the target cloud. Names that match
     * no branch are left unread.
     */
    private JSONObject getMetadataContent(final String metaName, final Map<String, String> appInfo, final ZipInputStream zipIn, final Map<String, String> appSource, final Map<String, String> cloudInfo, final Map<String, String> pageInfo, final Set<String> sourceAppIds, final Map<String, String> scriptInfo, final Map<String, String> wfInfo, final Map<String, String> botpInfo, final Map<String, String> scheduleInfo, final Map<String, String> dbInfo, final Map<String, String> preInfo, final List<String> dataModelList, final List<Map<String, String>> appXMLList, final Map<String,InputStream> pageSchemeInfo) throws IOException {
        JSONObject message = new JSONObject();
        // Both .app and .appx are stored for deployment, but only .app is parsed, for the version
        // and the industry check.
        if (metaName.endsWith("app") || metaName.endsWith("appx")) {
            String content = getMetadataContext(metaName, zipIn);
            appInfo.put(metaName, content);
            if (metaName.endsWith("app")) {
                DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                DeployAppMetadata deployNew = (DeployAppMetadata) serializer.deserializeFromString(content, null);
                DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas().get(0);
                appSource.put("appversion", DevportalUtil.getAppVerion(designAppMeta.getNumber()));
                String bizCloudId = appSource.get("bizcloudid");
                // The check only applies when both industry ids are non-zero and differ: app 100
                // with cloud 0 passes, and app 100 with cloud 200 returns the error.
                if (designAppMeta.getIndustryId() != null) {
                    long bizAppIndustry = designAppMeta.getIndustryId();
                    DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "industry");
                    long cloudIndustry = cloud.getLong("industry_id");
                    if (cloudIndustry != 0 && bizAppIndustry != 0 && bizAppIndustry != cloudIndustry) {
                        message.put("ERROR", ResManager.loadKDString("当前应用的行业与云的行业不一致。", "BizAppInstallPlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        return message;
                    }
                }
            }
        } else if (metaName.endsWith("cld") || metaName.endsWith("cldx")) {
            String content = getMetadataContext(metaName, zipIn);
            cloudInfo.put(metaName, content);
        } else if (metaName.endsWith("dym") || metaName.endsWith("dymx")) {
            String content = getMetadataContext(metaName, zipIn);
            pageInfo.put(metaName, content);
            // Only .dym pages add their business app id to sourceAppIds; .dymx files are stored
            // without being parsed.
            if (metaName.endsWith("dym")) {
                DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
                String bizAppId = deployNew.getBizappId();
                sourceAppIds.add(bizAppId);
            }

        } else if (metaName.endsWith("ks") || metaName.endsWith("ts")) {
            String content = getMetadataContext(metaName, zipIn);
            scriptInfo.put(metaName, content);
            DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployScript deployNew = (DeployScript) serializer.deserializeFromString(content, null);
            // A script file can hold several script records, and each one adds its own bizappid to
            // the set.
            List<DynamicObject> designDatas = deployNew.getScripts();
            for (DynamicObject dyn : designDatas) {
                String bizAppId = dyn.getString("bizappid");
                sourceAppIds.add(bizAppId);
            }
        } else if (metaName.endsWith("process")) {
            String content = getMetadataContext(metaName, zipIn);
            wfInfo.put(metaName, content);
        } else if (metaName.endsWith("schdata")) {
            String content = getMetadataContext(metaName, zipIn);
            scheduleInfo.put(metaName, content);
        } else if (metaName.endsWith("cr") || metaName.endsWith("crx")
                || metaName.endsWith("wb") || metaName.endsWith("wbx")) {
            String content = getMetadataContext(metaName, zipIn);
            botpInfo.put(metaName, content);
            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
            // Only the .cr and .wb forms add a business app id; .crx and .wbx are stored and
            // deployed without that check.
            if (metaName.endsWith("cr")) {
                DesignConvertRuleMeta designConvertRuleMeta = (DesignConvertRuleMeta) deployNew.getDesignMetas().get(0);
                String bizAppId = designConvertRuleMeta.getBizappId();
                sourceAppIds.add(bizAppId);
            } else if (metaName.endsWith("wb")) {
                DesignWriteBackRuleMeta designWriteBackRuleMeta = (DesignWriteBackRuleMeta) deployNew.getDesignMetas().get(0);
                String bizAppId = designWriteBackRuleMeta.getBizappId();
                sourceAppIds.add(bizAppId);
            }
        } else if (metaName.indexOf(DBSCHEMA) != -1 && metaName.endsWith("sql")) {
            if (!isIgnoreSql()) {
                String content = getMetadataContext(metaName, zipIn);
                dbInfo.put(metaName, content);
            }
        } else if (metaName.indexOf(PREINSDATA) != -1 && metaName.endsWith("sql")) {
            if (!isIgnoreSql()) {
                String content = getMetadataContext(metaName, zipIn);
                preInfo.put(metaName, content);
            }
        } else if (metaName.endsWith(".xml") && !metaName.contains("t_bas_cardconfig") && !metaName.equals("appInfo.xml")) {
            if (metaName.endsWith("datamodel.xml")) {
                String content = getMetadataContext(metaName, zipIn);
                dataModelList.add(content);
            } else {
                Map<String, String> appXmlMap = new HashMap<>();
                String content = getMetadataContext(metaName, zipIn);
                appXmlMap.put(metaName, content);
                appXMLList.add(appXmlMap);
            }
        } else if(metaName.contains("t_bas_cardconfig") && metaName.endsWith(".xml")){
            // The scheme name is everything from four characters after the first "xml" in the
            // path: "pre/xml/t_bas_cardconfig_x.xml" has "xml" at index 4, so the name is taken
            // from index 8 as "t_bas_cardconfig_x.xml".
            int xmlIndex = metaName.indexOf("xml");
            String pageSchemeName = metaName.substring(xmlIndex + 4,metaName.length());
            // The raw bytes are copied out now, because the zip stream moves to the next entry
            // before exePageScheme reads them.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len = 0;
            byte[] buf = new byte[8192];
            while ((len = zipIn.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, len);
            }
            byte[] ret = bos.toByteArray();
            InputStream pageSchemeStream = new ByteArrayInputStream(ret);
            pageSchemeInfo.put(pageSchemeName,pageSchemeStream);
        }
        return message;
    }

    /**
     * Reads the rest of the current zip entry and decodes it as UTF-8; the running total is
     * checked before each chunk is buffered, so an entry of exactly 20971520 bytes is accepted and
     * one byte more throws IOException naming the entry.
     */
    private String getMetadataContext(String metaName, ZipInputStream zipIn) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0;
        int len = 0;
        while ((len = zipIn.read(buf, 0, buf.length)) != -1) {
            total += len;
            if (total > LIMITSIZ) {
                throw new IOException("zip entry exceeds size limit: " + metaName);
            }
            bos.write(buf, 0, len);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    //读取sql文件,支持多行语句
    private List<String> readerSql(BufferedReader br, String seperator) throws IOException {
        List<String> sqlList = new ArrayList<>();
        String line = null;
        boolean isFirstLine = true;
        StringBuilder sb = new StringBuilder();
        boolean commentLine = false;
        while ((line = br.readLine()) != null) {
            if (line.length() > 0) {
                /*
                 * Check for BOM (Byte Order Mark) (only check the first line)
                 */
                if (isFirstLine && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                    isFirstLine = false;
                }
                // Always trim line for comment matching
                String temp = line.trim();
                if (commentLine) {
                    if (temp.endsWith("*/")) {
                        commentLine = false;
                    }
                    continue;
                }
                if (temp.startsWith("/*")) {
                    if (!temp.endsWith("*/")) {
                        commentLine = true;
                    }
                    continue;
                }
                // skip comments
                if (temp.startsWith("--")) {
                    continue;
                }

                // With the separator "GO", the line that ends with it is left out, since GO is a
                // batch marker and not SQL; with any other separator, such as ";", the closing
                // line is kept together with its separator, so "select 1;" is added as " select 1;
                // ".
                if ((!temp.endsWith(seperator) || !seperator.equals("GO")) && !Strings.isNullOrEmpty(temp)) {
                    // Pad with spaces so that consecutive lines are not glued together.
                    sb.append(' ').append(line).append(' ');
                }
                if (temp.endsWith(seperator)) {
                    String curSql = sb.toString();
                    // For card rows of the bos_card_qing type, the JSON between the first "'{" and
                    // the last "}'" is passed to the qing service, and its reply is written back
                    // in place of the JSON, leaving the quotes where they were.
                    if (curSql.contains("INSERT INTO t_bas_cardconfig") && curSql.contains("'bos_card_qing'")) {
                        int startIndex = curSql.indexOf("'{");
                        int endIndex = curSql.lastIndexOf("}'");
                        String configJsonStr = curSql.substring(startIndex + 1, endIndex + 1);
                        Object result = DispatchServiceHelper.invokeBOSService("qing", "QingService", "switchHomepageCardPathToId", new Object[]{configJsonStr});
                        String resultStr = (String) result;
                        sb.replace(startIndex + 1, endIndex + 1, resultStr);
                    }
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                }
            }
        }
        return sqlList;
    }

    /**
     * Runs the scripts that one app's SQL descriptor lists against the entries in sqlInfo, either
     * schema or pre-insert data, through the DeployService. It sorts each outcome into the
     * success, error or repeat list, then removes the scripts it ran from sqlInfo.
     */
    private void exeSql(List<Element> sqlElements, Map<String, String> sqlInfo, String version, String appName,
                        String pkname, List<Map<String, String>> successList,
                        List<Map<String, String>> errorList, List<Map<String, String>> repeatSqlList) throws IOException {
        List<String> executedSqlList = new ArrayList<>();
        for (Element element : sqlElements) {
            String type = element.attributeValue("Type");
            // A missing Separator attribute means ";", and a missing ErrorLevel is sent as an
            // empty string.
            String seperator = element.attributeValue("Separator");
            if (seperator == null) {
                seperator = ";";
            }
            String errorLevel = element.attributeValue("ErrorLevel");
            if (errorLevel == null) {
                errorLevel = "";
            }
            String dbKey = element.attributeValue("dbkey");
            String plugin = element.attributeValue("Plugin");
            String sql = element.getText();
            for (Map.Entry<String, String> entry : sqlInfo.entrySet()) {
                String sqlName = entry.getKey();
                // The element text is matched as a substring of the entry name, so one element can
                // pick up several scripts, and each of them is deployed.
                if (sqlName.contains(sql)) {
                    executedSqlList.add(sqlName);
                    Map<String, String> successData = new HashMap<>();
                    Map<String, String> errorData = new HashMap<>();
                    Map<String, String> repeatData = new HashMap<>();
                    String sqlContext = sqlInfo.get(sqlName);
                    Map<String, Object> params = new HashMap<>();
                    params.put("type", type);
                    params.put("dbkey", dbKey);
                    params.put("el", errorLevel);
                    sql = element.getText();
                    // Drops the "dbschema/" or "preinsdata/" prefix, both followed by one
                    // separator character, so the service gets the script name relative to its
                    // folder.
                    if (sql.contains("dbschema")) {
                        sql = sql.substring(DBSCHEMA.length() + 1);
                    } else if (sqlName.contains("preinsdata")) {
                        sql = sql.substring(PREINSDATA.length() + 1);
                    }
                    params.put("ksqlname", sql);
                    params.put("version", version);
                    params.put("appname", appName);
                    params.put("pkname", pkname);
                    if (StringUtils.isNotBlank(plugin)) {
                        params.put("plugin", plugin);
                    }
                    List<String> sqlList = Collections.emptyList();
                    Map<String, Object> exexMap = new HashMap<>();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(sqlContext.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))) {
                        sqlList = readerSql(br, seperator);
                        DeployService deployService = (DeployService) ServiceFactory.getService(DeployService.class);
                        exexMap = deployService.deploySql(params, sqlList);
                        // A missing "success" key unboxes null and throws; the catch below then
                        // records the error, using the result map serialized to JSON if the
                        // service returned one, or the exception message otherwise.
                        if ((Boolean) exexMap.get("success")) {
                            String errorInfo = (String) exexMap.get("errorinfo");
                            String checkInfo = (String) exexMap.get("checkinfo");
                            if (StringUtils.isBlank(errorInfo) && StringUtils.isBlank(checkInfo)) {
                                successData.put(sqlName, ResManager.loadKDString("执行成功。", "BizAppInstallPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                if (!successList.contains(successData)) {
                                    successList.add(successData);
                                }
                            } else if (StringUtils.isNotBlank(checkInfo)) {
                                String info = ResManager.loadKDString("已被执行过", "BizAppInstallPlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                                if (checkInfo.contains(info)) {
                                    repeatData.put(sqlName, String.format(ResManager.loadKDString("重复执行。%s", "AppImportTask_10", BOS_DEVPORTAL_PLUGIN, new Object[0]), checkInfo));
                                    if (!repeatSqlList.contains(repeatData)) {
                                        repeatSqlList.add(repeatData);
                                    }
                                } else {
                                    successData.put(sqlName, String.format(ResManager.loadKDString("执行成功。%s", "AppImportTask_11", BOS_DEVPORTAL_PLUGIN, new Object[0]), checkInfo));
                                    if (!successList.contains(successData)) {
                                        successList.add(successData);
                                    }
                                }
                            }
                        } else {
                            String resString = JSON.toJSONString(exexMap);
                            errorData.put(sqlName, String.format(ResManager.loadKDString("执行失败：%s", "AppImportTask_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), resString));
                            if (!errorList.contains(errorData)) {
                                errorList.add(errorData);
                            }
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                        String errorInfo = "";
                        if (exexMap == null || exexMap.isEmpty()) {
                            errorInfo = ex.getMessage();
                        } else {
                            errorInfo = JSON.toJSONString(exexMap);
                        }
                        errorData.put(sqlName, String.format(ResManager.loadKDString("执行失败：%s", "AppImportTask_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), errorInfo));
                        if (!errorList.contains(errorData)) {
                            errorList.add(errorData);
                        }

                    }

                }
            }
        }
        // Scripts are removed only after the loop, because removing them during the entrySet
        // iteration would break it; removal also keeps a later app's descriptor from running them
        // a second time.
        if (sqlInfo != null && sqlInfo.size() > 0) {
            for (Iterator<String> executedSqlIter = executedSqlList.iterator(); executedSqlIter.hasNext(); ) {
                String executedSql = executedSqlIter.next();
                sqlInfo.remove(executedSql);
            }
        }
    }

    /**
     * Writes an app-import metadata log for one deployed form under the run's shared logId; a
     * blank form id writes nothing, and any failure is only logged so the page deploy is not
     * affected.
     */
    private void writeLog(String formId, String formNumber, String content, long logId) {

        try {
            if (StringUtils.isBlank(formId)) {
                logger.info("从应用导入元数据ID为空，退出.");
                return;
            }
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, content, MetaLogType.AppImport.getValue(), logId, MetaType.Form.getValue());
        } catch (Exception e) {
            logger.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Writes the app-level import log under the same logId as the form logs; failures are logged
     * at info level and never stop the install.
     */
    private static void writeAppLog(String appId, long logId){
        try{
            MetadataLogService logService = (MetadataLogService)ServiceFactory.getService(MetadataLogService.class);
            logService.addAppMetaLog(appId, MetaLogType.AppImport.getValue(), logId, MetaType.App.getValue());
        } catch (Exception e){
            logger.info(e.getMessage());
        }
    }
}
