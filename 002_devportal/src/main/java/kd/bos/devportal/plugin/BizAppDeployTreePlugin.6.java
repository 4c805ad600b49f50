package kd.bos.devportal.plugin;
import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ControlSchemaServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.util.FileUtils;

import org.apache.commons.codec.digest.DigestUtils;

public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {

    private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private Map<String, Map<String, List<Map<String, String>>>> selectAppFileInfoMap = new HashMap<String, Map<String, List<Map<String, String>>>>();


    private void saveTempAttPermInfo(String url) {
        // The flag may arrive as a String or a Boolean. When it is absent or false, nothing is
        // cached.
        Object checkSign = this.getView().getFormShowParameter().getCustomParam("checkTempAttUrlPerm");
        if (checkSign == null)
            return;
        boolean check = false;
        if (checkSign instanceof String) {
            check = Boolean.parseBoolean((String) checkSign);
        } else {
            // Any value other than a String or a Boolean reaches this cast and throws
            // ClassCastException.
            check = (Boolean) checkSign;
        }
        if (!check)
            return;
        String entityNum = (String) this.getView().getFormShowParameter().getCustomParam("attDownloadRight_entityNum");
        String appid = (String) this.getView().getFormShowParameter().getCustomParam("attDownloadRight_appId");
        String tempFileId = UrlUtil.getParam(url, "id");
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        Map<String, Object> refEntitiyMap = new HashMap<String, Object>(2);
        refEntitiyMap.put("entityNum", entityNum);
        refEntitiyMap.put("appId", appid);
        // The entity number and app id are kept under "TempFileCheckId:" plus the url's "id"
        // parameter for 60 * 120 = 7200 seconds, which is two hours.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 60 * 120);
    }

    @Deprecated
    public void zipDMFile(String appPackageName) {
        // "zippath" in the page cache serves both as the folder being zipped and as the root of
        // the dm output folder.
        String zipPath = this.getPageCache().get("zippath");
        JSONArray files = new JSONArray();
        File file = new File(zipPath);
        if (file.exists()) {
            files.add(zipPath);
        }

        File dmFile = new File(zipPath + File.separator + "dm");
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }

        String zipFilePath = zipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void zipDMFile(String sourcePath, String appPackageName, String dmFileExpPath) {

        // The source is zipped only if it exists. Otherwise the zip is created with no entries.
        JSONArray files = new JSONArray();
        File file = new File(sourcePath);
        if (file.exists()) {
            files.add(sourcePath);
        }

        File dmFile = new File(String.format("%1$s%2$s%3$s", dmFileExpPath, File.separator, "dm"));
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }

        // For example, dmFileExpPath "/exp" and package "app" give "/exp/dm/app.zip" on a system
        // whose separator is "/".
        String zipFilePath = dmFileExpPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 导出自定义方案的sql文件
     */
    public void exportCustomSchemaSql(String schemaId) {
        String appPath = this.getPageCache().get("selectapppath");
        String insertSql = ControlSchemaServiceHelper.getInsertSql(schemaId);
        String prePath = appPath + File.separator + "preinsdata";
        String schemaFilePath = prePath + File.separator + schemaId + ".sql";
        File preFile = new File(prePath);
        if (!preFile.exists()) {
            preFile.mkdirs();
        }

        File schemaFile = new File(schemaFilePath);
        // An existing sql file for this schemaId is never overwritten, so the first export for
        // that schemaId is the one that stays.
        if (!schemaFile.exists()) {
            Path customZipPath = Paths.get(DevportalUtil.checkFilePath(schemaFilePath));
            // The insert sql is written as UTF-8 whatever the platform default charset is.
            try (OutputStreamWriter outputSteramWriter = new OutputStreamWriter(Files.newOutputStream(customZipPath), UTF8)) {
                outputSteramWriter.write(insertSql);
            } catch (IOException ex) {
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Deprecated
    public void exportSource(Object objectFile) {
        String appPath = this.getPageCache().get("selectapppath");
        String fileName = "";
        List<String> dataList = Collections.emptyList();
        // For any other object type no lines are written.
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }

        String filePath = appPath + File.separator + "preinsdata" + File.separator + fileName + ".sql";
        File file = new File(filePath);
        File coderuleAboveFile = file.getParentFile();
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }

        // An existing file is kept as is. Write errors are logged and not rethrown.
        if (!file.exists()) {
            try {
                boolean fileCreate = file.createNewFile();
                if (fileCreate) {
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath));
                    try (OutputStream outputStream = Files.newOutputStream(customZipPath)) {
                        try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, UTF8)) {
                            for (String data : dataList) {
                                writer.write(data + System.lineSeparator());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        }
    }


    /**
     * 将错误信息写入日志文件，已存在的文件先删除
     */
    public void createLogInfo(String detailErrorInfo, String packagePath) {

        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        checkPackagePath = FileUtils.cleanString(checkPackagePath);
        File packageFile = new File(FileUtils.cleanString(packagePath));
        OutputStream fos = null;
        try {
            // The old file is deleted first so that createNewFile can return true. If creation
            // still fails, nothing is written and no error is raised.
            if (packageFile.exists()) {
                boolean packageDelete = packageFile.delete();
                logger.info(packageFile + "delete:" + packageDelete);
            }
            boolean packageCreate = packageFile.createNewFile();
            if (packageCreate) {
                Path customZipPath = Paths.get(checkPackagePath);
                fos = Files.newOutputStream(customZipPath);
                fos.write(detailErrorInfo.getBytes(UTF8));
            }
        } catch (IOException ex) {
            AppUtils.addLog("bos_devportal_bizapp", "createLogInfo", ex.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex0) {
                    AppUtils.addLog("bos_devportal_bizapp", "createLogInfo", ex0.getMessage());
                }
            }
        }
    }

    /**
     * 计算文件的md5和sha256摘要
     */
    private Map<String, String> encodeFile(Path filePath) {
        Map<String, String> encodeMap = new HashMap<>(2);
        String md5Val = "";
        String shaVal = "";
        try (InputStream inputStream = Files.newInputStream(filePath);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 only at end of stream, so the whole file is buffered in memory
            // before both digests are taken.
            while ((len = inputStream.read(buffer)) > -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();
            md5Val = DigestUtils.md5Hex(byteArrayOutputStream.toByteArray());
            shaVal = DigestUtils.sha256Hex(byteArrayOutputStream.toByteArray());
        } catch (Exception ex0) {
            AppUtils.addLog("bos_devportal_bizapp", "io", ex0.getMessage());
        }
        // Both keys are always present. If reading fails, the error is only logged and both values
        // stay empty.
        encodeMap.put("md5", md5Val);
        encodeMap.put("sha256", shaVal);
        return encodeMap;
    }

}
