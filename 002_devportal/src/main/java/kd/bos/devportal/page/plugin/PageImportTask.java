/*
 * Runs as a scheduled background task that imports page metadata from zip archives in the temp
 * file cache into one application and business unit, then reports a result list back through
 * feedbackCustomdata. execute calls install, which walks every name/url pair in the urlarr JSON
 * array. For each archive it first screens the first entry, then deploys each dym or dymx entry
 * inside one transaction, and finally clears and rebuilds the form's runtime metadata. A failure
 * inside one archive is written into that archive's message and the loop moves on; only an
 * exception escaping install marks the whole task as failed.
 */
package kd.bos.devportal.page.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

public class PageImportTask extends AbstractTask {
    /**
     * Upper bound of 20 MiB (1024*1024*20 = 20,971,520 bytes) on one dym or dymx entry; it sizes
     * the read buffer, and an entry with more bytes than this aborts the archive's import.
     */
    private final long LIMITSIZ = 1024 * 1024 * 20;

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * Parameter key whose value is a JSON array string of objects, each mapping an archive name to
     * its temp-file cache url.
     */
    private static final String URLARR = "urlarr";
    /**
     * Key for the target application id, read from the task parameters and echoed into every
     * result message.
     */
    private static final String BIZAPPID = "bizappid";
    private static final String BIZUNITID = "bizunitid";

    private static final Log logger = LogFactory.getLog(PageImportTask.class);

    /**
     * Reports progress 50 first. It then sends a map with success "true" plus installMsg holding
     * the message list, or success "false" with the exception text if install throws.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDBizException {
        feedbackProgress(50, ResManager.loadKDString("页面导入已经进入任务执行环节",
                "PageImportTask_0", BOS_DEVPORTAL_PLUGIN), null);
        JSONObject installMsg = new JSONObject();
        try {
            List<JSONObject> message = this.install(map);
            installMsg.put("installMsg", message);
        } catch (Exception e) {
            // installMsg is still empty here because its put runs only after install returns, so
            // the failure map carries just success and error.
            Map<String, Object> result = new HashMap<>(2);
            result.putAll(installMsg);
            result.put("success", "false");
            result.put("error", e.getMessage());
            feedbackCustomdata(result);
            return;
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", "true");
        result.putAll(installMsg);
        feedbackCustomdata(result);
    }

    /**
     * Returns one message object per name/url pair, in input order; a missing or empty urlarr
     * returns the empty list without touching the cache.
     */
    private List<JSONObject> install(Map<String, Object> map) {
        JSONArray urlArr = JSONArray.parseArray((String) map.get(URLARR));
        List<JSONObject> messageList = new ArrayList<>(10);
        String bizunitId = (String) map.get(BIZUNITID);
        String bizAppId = (String) map.get(BIZAPPID);

        String oldUnitId;
        String formId;
        String number = "";
        String pageNum;
        TXHandle tx;
        TempFileCache cache;
        JSONObject message;
        String url;
        String curRebuildFormId;
        ZipEntry zipEntry;
        // One log id for the whole run, so every metadata log entry written by writeLog during
        // this task shares the same file id.
        long logId = DB.genGlobalLongId();

        if (urlArr == null || urlArr.size() <= 0) {
            return messageList;
        }
        for (int i = 0; i < urlArr.size(); i++) {
            JSONObject urlArrJsonObj = (JSONObject) urlArr.get(i);
            // Each key is an archive name used in messages and its value is the cache url; every
            // key adds exactly one message to the list, whether it succeeds or fails.
            for (String next : urlArrJsonObj.keySet()) {
                message = new JSONObject();
                message.put(BIZAPPID, bizAppId);
                message.put(BIZUNITID, bizunitId);
                url = urlArrJsonObj.getString(next);
                logger.info("url=" + url);
                // Per-archive values are reset here so the previous archive's form id, old unit
                // and rebuild target do not reach this archive's message or rebuild.
                formId = null;
                oldUnitId = null;
                curRebuildFormId = "";
                pageNum = "";
                cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                logger.info("cache=" + cache);
                // This first pass inspects only the first zip entry, rejecting empty archives and
                // app packages before any transaction is opened. A zip stream cannot rewind, so
                // the deploy pass opens a second stream from the same url.
                try (InputStream finputStream = cache.getInputStream(url);
                     ZipInputStream fzipIn = new ZipInputStream(finputStream)) {
                    zipEntry = fzipIn.getNextEntry();
                    if (null == zipEntry) {
                        logger.warn("ERROR", String.format("zipName：%1$s；urlArr：%2$s", next, urlArr));
                        message.put("ERROR", String.format(ResManager.loadKDString("【%s】导入信息获取失败。",
                                "PageImportTask_1", BOS_DEVPORTAL_PLUGIN), next));
                        messageList.add(message);
                        continue;
                    }
                    // Only the first entry's name is tested: a first entry "dmabc.zip" is rejected
                    // as an app package, while "dmabc.dym", or a "kdpkgs.xml" placed later, is
                    // not.
                    String metaName = zipEntry.getName();
                    // 如果是应用压缩包(带kdpkg文件或所有的单据元数据里直接带有应用运行时元数据)，则直接提示压缩包错误，不能导入压缩包
                    if ("kdpkgs.xml".equals(metaName) || "appInfo.xml".equals(metaName)
                            || (metaName.endsWith(".zip") && metaName.startsWith("dm"))) {
                        message.put("ERROR", String.format(ResManager.loadKDString("请勿安装应用【%s】。",
                                "PageImportTask_2", BOS_DEVPORTAL_PLUGIN), next));
                        messageList.add(message);
                        continue;
                    }
                } catch (IOException e) {
                    // Cache read errors and zip header errors both end this archive with a
                    // retrieval error message and continue with the next key.
                    logger.warn("ERROR", "redisException：" + e.getMessage());
                    message.put("ERROR", String.format(ResManager.loadKDString("【%s】导入信息获取失败。",
                            "PageImportTask_3", BOS_DEVPORTAL_PLUGIN), next));
                    messageList.add(message);
                    continue;
                } catch (Exception e) {
                    message.put("ERROR", String.format(ResManager.loadKDString("【%s】导入信息获取失败。",
                            "PageImportTask_3", BOS_DEVPORTAL_PLUGIN), next));
                    messageList.add(message);
                    continue;
                }

                // One required transaction per archive, so all entries deployed from this archive
                // share it; each catch below marks rollback and the finally block closes the
                // handle.
                tx = TX.required("mdl_BizImportPagePlugin_asynInstall");
                try (InputStream finputStream = cache.getInputStream(url);
                     ZipInputStream fzipIn = new ZipInputStream(finputStream)) {
                    while ((zipEntry = fzipIn.getNextEntry()) != null) {
                        // Directory entries carry no content and are skipped.
                        if (zipEntry.isDirectory()) {
                            continue;
                        }
                        String metaName = zipEntry.getName();
                        // Separators are normalised to '/' before the name is logged and its
                        // suffix tested.
                        metaName = metaName.replace(File.separator, "/");
                        logger.info("metaName=" + metaName);
                        int len = 0;
                        // Only names ending in dym or dymx are read and deployed; every other
                        // entry is passed over without reading its bytes.
                        if (metaName.endsWith("dym") || metaName.endsWith("dymx")) {
                            byte[] buf = new byte[(int) LIMITSIZ];
                            int i1;
                            // Reads one byte at a time into the fixed buffer; an entry of exactly
                            // LIMITSIZ bytes fits, but one more byte finds len equal to buf.length
                            // and throws.
                            while ((i1 = fzipIn.read()) != -1) {
                                if (len >= buf.length) {
                                    throw new KDBizException(ResManager.loadKDString("请上传正确的页面文件。",
                                            "BizImportPagePlugin_16", BOS_DEVPORTAL_PLUGIN));
                                }
                                buf[len] = (byte) i1;
                                len += 1;
                            }
                            // The same UTF-8 text goes to the deserializer, to deployMetadata and
                            // to the metadata log.
                            String content = new String(buf, 0, len, StandardCharsets.UTF_8);
                            String metaISV = "";
                            // Only dym entries are deserialized and checked. A dymx entry is
                            // deployed and logged with the formId and pageNum left by an earlier
                            // dym in this archive, or null and empty if none came first.
                            if (metaName.endsWith("dym")) {
                                DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                                serializer.setColloctionIgnorePKValue(true);
                                DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
                                // Only the first design meta is read, for its ISV, page number and
                                // dev type.
                                DesignMeta meta = (DesignMeta) deployNew.getDesignMetas().get(0);
                                metaISV = meta.getIsv();
                                pageNum = meta.getNumber();
                                formId = deployNew.getId();
                                QFilter qFilter = new QFilter("form", "=", formId);
                                // If the form is already linked to a business unit, that unit id
                                // is kept and returned as oldunitid. requireNonNull turns a
                                // missing row into a NullPointerException, handled by the first
                                // catch below.
                                if (QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[]{qFilter})) {
                                    // 原业务单元ID
                                    oldUnitId = Objects.requireNonNull(BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform",
                                            "bizunit", new QFilter[]{qFilter})).getString("bizUnit");
                                }
                                String metaType = meta.getDevType();
                                // Dev type "2" makes the rebuild target the master form id instead
                                // of this form's own id.
                                if ("2".equals(metaType)) {
                                    String masterId = deployNew.getMasterId();
                                    curRebuildFormId = masterId;
                                } else {
                                    curRebuildFormId = formId;
                                }

                                // 页面导入需要比对开发商标识，只允许将自己开发的页面导入自己的开发商应用
                                if (StringUtils.isBlank(metaISV)) {
                                    throw new KDException(new ErrorCode("devp_isv", String.format(
                                            ResManager.loadKDString("当前导入页面\"%s\"的开发商标识为空，请检查。", "PageImportTask_4",
                                                    BOS_DEVPORTAL_PLUGIN), pageNum)));
                                }

                                // 获取当前应用开发商标识
                                String appIsv = AppUtils.getIsvByAppId(bizAppId);
                                // appIsv is the receiver of equals, so a null ISV for the app
                                // raises NullPointerException and is reported through the generic
                                // form-failed message.
                                if (!appIsv.equals(metaISV)) {
                                    throw new KDException(new ErrorCode("devp_isv", String.format(
                                            ResManager.loadKDString("当前导入页面\"%1$s\"的开发商标识为\"%2$s\"，与当前应用的开发商标识\"%3$s\"不一致，无法导入。", "PageImportTask_5",
                                                    BOS_DEVPORTAL_PLUGIN), pageNum, metaISV, appIsv)),
                                            ResManager.loadKDString("部署页面不属于当前开发商。", "BizImportPagePlugin_10",
                                                    BOS_DEVPORTAL_PLUGIN));
                                }
                            }
                            // 保存元数据到数据库
                            MetadataDao.deployMetadata(content, bizunitId, bizAppId);
                            // 记录元数据保存元数据日志
                            writeLog(formId, pageNum, content, logId);
                        }
                    }
                } catch (NullPointerException e) {
                    // Caught ahead of the general handler; it reports only the form name,
                    // preferring number when not blank and otherwise curRebuildFormId.
                    tx.markRollback();
                    if (StringUtils.isNotBlank(number)) {
                        message.put("ERROR", String.format(ResManager.loadKDString("表单\"%s\"导入失败。",
                                "PageImportTask_6", BOS_DEVPORTAL_PLUGIN), number));
                    } else {
                        message.put("ERROR", String.format(ResManager.loadKDString("表单\"%s\"导入失败。",
                                "PageImportTask_6", BOS_DEVPORTAL_PLUGIN), curRebuildFormId));
                    }
                } catch (KDException e) {
                    // KDException covers the ISV checks above; its message is appended after the
                    // form-failed prefix.
                    tx.markRollback();
                    String retInfo = "";
                    if (StringUtils.isNotBlank(number)) {
                        retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：",
                                "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), number);
                    } else {
                        retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：",
                                "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), curRebuildFormId);
                    }
                    message.put("ERROR", retInfo + e.getMessage());
                } catch (OrmException e) {
                    // Treated as an unreadable page file: the user sees a generic message and the
                    // detail goes only to the log.
                    tx.markRollback();
                    String retInfo = ResManager.loadKDString("请上传正确的页面文件。",
                            "BizImportPagePlugin_16", BOS_DEVPORTAL_PLUGIN);
                    logger.error("页面元数据反序列化出错" + e.getMessage());
                    message.put("ERROR", retInfo);
                } catch (Exception e) {
                    tx.markRollback();
                    String retInfo = "";
                    // A SQLException is reported as a page number that already exists in the
                    // system, wrapped around the form-failed prefix.
                    if (e instanceof SQLException) {
                        if (StringUtils.isNotBlank(number)) {
                            retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：",
                                    "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), number);
                        } else {
                            retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：",
                                    "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), curRebuildFormId);
                        }
                        message.put("ERROR", String.format(ResManager.loadKDString("%s系统中已经存在相同“页面编码”的表单。",
                                "PageImportTask_8", BOS_DEVPORTAL_PLUGIN), retInfo));
                    } else {
                        if (StringUtils.isNotBlank(number)) {
                            retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：",
                                    "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), number);
                        } else {
                            retInfo = String.format(ResManager.loadKDString("表单\"%s\"导入失败。原因为：",
                                    "PageImportTask_7", BOS_DEVPORTAL_PLUGIN), curRebuildFormId);
                        }
                        message.put("ERROR", retInfo + e.getMessage());
                    }
                } finally {
                    // The handle is closed on every path; a rollback mark set by any catch above
                    // decides its outcome.
                    tx.close();
                }

                // Runs even when the deploy step set an ERROR, clearing sub-runtime metadata and
                // rebuilding runtime metadata for curRebuildFormId, which is empty if no dym entry
                // was reached. SUCCESS is added only when no ERROR exists; a failure here adds
                // RUNTIMEERROR, so one message can hold both ERROR and RUNTIMEERROR.
                try {
                    List<String> formIdList = new ArrayList<>();
                    formIdList.add(curRebuildFormId);
                    MetadataDao.clearSubRuntimeMeta(formIdList);
                    // number is fetched before the rebuild, so the runtime-failure text below can
                    // name the form even when the rebuild itself throws.
                    number = MetadataDao.getNumberById(curRebuildFormId);
                    MetadataDao.rebuildRuntimeMetaById(curRebuildFormId);
                    if (StringUtils.isBlank(message.getString("ERROR"))) {
                        message.put("SUCCESS",
                                ResManager.loadKDString("导入成功。",
                                        "BizImportPagePlugin_1", BOS_DEVPORTAL_PLUGIN));
                    }
                } catch (Exception runtimeException) {
                    String retInfo = "";
                    if (StringUtils.isNotBlank(number)) {
                        retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：%2$s",
                                "PageImportTask_9", BOS_DEVPORTAL_PLUGIN), number, runtimeException.getMessage());
                    } else {
                        retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：%2$s",
                                "PageImportTask_9", BOS_DEVPORTAL_PLUGIN),
                                curRebuildFormId, runtimeException.getMessage());
                    }
                    message.put("RUNTIMEERROR", retInfo);
                }
                // The ids are put again together with the resulting page id, page number and
                // previous unit id, so the caller can match each message to its form.
                message.put(BIZAPPID, bizAppId);
                message.put(BIZUNITID, bizunitId);
                //导入后的页面Id
                message.put("bizpageid", formId);
                //导入后的页面编码
                message.put("bizpagenumber", number);
                // 原业务单元ID
                message.put("oldunitid", oldUnitId);
                messageList.add(message);
            }
        }
        return messageList;
    }

    // 记录保存元数据日志
    private void writeLog(String formId, String formNumber, String content, long fileId) {
        // Any failure is logged with its stack trace and swallowed, so a logging problem never
        // fails or rolls back the page import.
        try {
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, content, MetaLogType.PageImport.getValue(),
                    fileId, MetaType.Form.getValue());
         } catch (Exception e) {
            logger.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
