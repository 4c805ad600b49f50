/*
 * Implements the bill type deploy service, which lists bill types as tree nodes for selection and
 * writes selected ones to SQL files. createTreeNodes queries bill types for the app's ID list and
 * hangs a category node under the parent, with one child per bill type. exportDeployDatas fetches
 * export files by ID and writes each through exportSource into a preinsdata folder. It then
 * returns the file names as JSON. Both methods report through a map holding success and, on
 * failure, message.
 */
package kd.bos.devportal.upgrade.service.impl;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.upgrade.service.BillTypeDataDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * <pre>
 * 单据类型部署服务实现类
 *
 */
public class BillTypeDataDeployServiceImpl extends BillTypeDataDeployService {

    /**
     * Resource project name passed to every localized string lookup in this class.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final Log logger = LogFactory.getLog(BillTypeDataDeployServiceImpl.class);

    @Override
    public Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum, @NotNull TreeNode parentNode) {
        // Success starts true and becomes false only if the bill type query throws.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String inheritPath = appMeta.getInheritPath();
        // The query covers every ID built from the app's inherit path together with its own ID,
        // not just appId.
        List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, appId);
        //根据业务领域ID查询单据类型信息
        List<Map<String, Object>> billTypeList = null;
        try {
            billTypeList = BillTypeServiceHelper.getBillTypesByAppId(appIdList);
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("%1$s 加载【单据类型】时出现错误，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错，详情如下: %2$s", "BillTypeDataDeployServiceImpl_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), parentNode.getText(), ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(errMsg);
            resultMap.put("success", false);
            resultMap.put("message", errMsg);
        }

        // If nothing is found, no category node is added and the tree is left unchanged while
        // success stays true.
        if (billTypeList != null && !billTypeList.isEmpty()) {
            // The category node takes entityNum as its ID; its children take each bill type's ID.
            TreeNode billTypeNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum, ResManager.loadKDString("单据类型", "BillTypeDataDeployServiceImpl_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parentNode.addChild(billTypeNode);
            createBillTypeDataNode(billTypeList, billTypeNode);
        }
        return resultMap;
    }

    private void createBillTypeDataNode(List<Map<String, Object>> billTypeList, TreeNode parentNode) {
        for (Map<String, Object> billType : billTypeList) {
            // Every map needs non-null id and name entries, since toString is called on both.
            TreeNode dataNode = AppPackageUtil.geneConfNode(parentNode.getId(), billType.get("id").toString(), billType.get("name").toString());
            parentNode.addChild(dataNode);
        }
    }

    @Override
    public Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName, @NotNull String exportPath, Object... params) {

        //导出选中的单据类型
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("success", true);
        List<BillTypeFile> billtypeExportFileList = BillTypeServiceHelper.exportBillTypeByIds(dataIdList);
        List<String> billtypeSqlList = new ArrayList<>();
        // isEmpty is called directly, so the helper must return a list, not null.
        if (!billtypeExportFileList.isEmpty()) {
            //保存.sql文件到本地
            for (BillTypeFile billtypeFile : billtypeExportFileList) {
                // The recorded name gets the same .sql suffix that exportSource adds when building
                // the path.
                billtypeSqlList.add(String.format("%s.sql", billtypeFile.getFileName()));
                try {
                    exportSource(billtypeFile, exportPath);
                } catch (RuntimeException e) {
                    resultMap.put("success", false);
                    resultMap.put("message", e.getMessage());
                    return resultMap;
                }
            }
            // Set only for a non-empty export; an empty result leaves just success true.
            resultMap.put("sqlfilename", SerializationUtils.toJsonString(billtypeSqlList));
        }
        return resultMap;
    }

    /**
     * Accepts a code rule file or a bill type file. Any other object gives an empty name and no
     * content, which yields a file named ".sql".
     */
    public void exportSource(Object objectFile, String appPath) {
        String fileName = "";
        List<String> dataList = Collections.emptyList();

        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        // For example, appPath "/proj" and file name "bt1" give "/proj/preinsdata/bt1.sql" with a
        // "/" separator.
        String filePath = appPath + File.separator + "preinsdata" + File.separator + fileName + ".sql";
        File file = new File(filePath);
        File coderuleAboveFile = file.getParentFile();
        // Creates missing parent folders so that createNewFile can succeed.
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }
        // An existing file is left untouched and nothing is written, so a repeated export keeps
        // the first content.
        if (!file.exists()) {
            try {
                // 创建文件
                boolean fileCreate = file.createNewFile();
                // Content is written only when this call created the file.
                if (fileCreate) {
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath));
                    try (OutputStream outputStream = Files.newOutputStream(customZipPath);
                         OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                        for (String data : dataList) {
                            // Written as UTF-8, with the platform line separator after every line.
                            writer.write(data + System.lineSeparator());
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                // The exception is wrapped unchecked so that exportDeployDatas can catch it as a
                // RuntimeException and report failure.
                throw new RuntimeException(ex);
            }
        }
    }
}
