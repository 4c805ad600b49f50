/*
 * Implements the code rule deploy service: it lists code rules as tree nodes and writes selected
 * ones to SQL files. createTreeNodes queries code rules for the app's ID list, logs how many were
 * found, and adds a category node with one child per rule. exportDeployDatas fetches export files
 * by code rule ID, writes each through exportSource under preinsdata, and returns the file names
 * as JSON. Results go back in a map with success, plus message on failure and sqlfilename on
 * success.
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

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.upgrade.service.CodeRuleDataDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * <pre>
 * 编码规则部署服务实现类
 *
 */
public class CodeRuleDataDeployServiceImpl extends CodeRuleDataDeployService {

    /**
     * Resource project name used by every localized string lookup here.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final Log logger = LogFactory.getLog(CodeRuleDataDeployServiceImpl.class);

    @Override
    public Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum, @NotNull TreeNode parentNode) {
        Map<String, Object> resultMap = new HashMap<>();
        // Success stays true unless the code rule query throws.
        resultMap.put("success", true);
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String inheritPath = appMeta.getInheritPath();
        // IDs built from the app's inherit path and its own ID are queried together.
        List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, appId);
        List<CodeRuleInfo> codeRuleList = null;
        try {
            codeRuleList = CodeRuleServiceHelper.getAllCodeRuleByAppId(appIdList);
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("%1$s 加载【编码规则】时出现错误，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错，详情如下: %2$s", "CodeRuleDataDeployServiceImpl_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), parentNode.getText(), ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(errMsg);
            resultMap.put("success", false);
            resultMap.put("message", errMsg);
        }

        // An empty or null result adds nothing, not even the category node, while success remains
        // true.
        if (codeRuleList != null && !codeRuleList.isEmpty()) {
            // Logs the count, for example "... 12 ..." when twelve rules are found.
            logger.info(String.format("共查询到 %s 条编码规则", codeRuleList.size()));
            // The category node's ID is entityNum; its child nodes use each rule's ID and name.
            TreeNode codeRuleNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum, ResManager.loadKDString("编码规则", "CodeRuleDataDeployServiceImpl_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parentNode.addChild(codeRuleNode);
            createCodeRuleDataNode(codeRuleList, codeRuleNode);
        }
        return resultMap;
    }

    private void createCodeRuleDataNode(List<CodeRuleInfo> codeRuleList, TreeNode parentNode) {
        for (CodeRuleInfo codeRule : codeRuleList) {
            // Each rule becomes a direct child of the category node, in the order the helper
            // returned them.
            TreeNode dataNode = AppPackageUtil.geneConfNode(parentNode.getId(), codeRule.getId(), codeRule.getName());
            parentNode.addChild(dataNode);
        }
    }

    @Override
    public Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName, @NotNull String exportPath, Object... params) {

        //导出选中的编码规则
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("success", true);
        // The export order follows the helper's returned list, which need not match dataIdList
        // order.
        List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper.exportCodeRuleByCoderuleID(dataIdList);
        List<String> coderuleSqlList = new ArrayList<>();
        // Unlike the bill type export, a null list is tolerated and treated as empty.
        if (coderuleFileList != null && !coderuleFileList.isEmpty()) {
            //保存.sql文件到本地
            for (CoderuleFile coderuleFile : coderuleFileList) {
                // The name is recorded with the same .sql suffix that exportSource appends to the
                // path.
                coderuleSqlList.add(String.format("%s.sql", coderuleFile.getFileName()));
                try {
                    exportSource(coderuleFile, exportPath);
                } catch (RuntimeException e) {
                    // The loop stops at the first failure. Earlier files remain written, and the
                    // message carries the full stack trace text rather than only the exception
                    // message.
                    resultMap.put("success", false);
                    resultMap.put("message", ExceptionUtils.getExceptionStackTraceMessage(e));
                    return resultMap;
                }
            }
            // Present only when at least one export file came back; otherwise the map holds only
            // success true.
            resultMap.put("sqlfilename", SerializationUtils.toJsonString(coderuleSqlList));
        }

        return resultMap;
    }

    /**
     * <pre>
     * 根据导出的数据生成文件到导出路径
     *
     * @param objectFile
     * @param appPath
     */
    public void exportSource(Object objectFile, String appPath) {
        // An object that is neither file type keeps these defaults, giving an empty ".sql" file
        // under preinsdata.
        String fileName = "";
        List<String> dataList = Collections.emptyList();

        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        // For example, appPath "/proj" and name "cr1" give "/proj/preinsdata/cr1.sql" with a "/"
        // separator.
        String filePath = appPath + File.separator + "preinsdata" + File.separator + fileName + ".sql";
        File file = new File(filePath);
        File coderuleAboveFile = file.getParentFile();
        // Creates the preinsdata folder and any missing parents before the file is created.
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }
        // If the file already exists, nothing is written and the earlier content stays.
        if (!file.exists()) {
            try {
                // 创建文件
                boolean fileCreate = file.createNewFile();
                // Writing happens only if this call actually created the file.
                if (fileCreate) {
                    // The path is passed through checkFilePath before the stream is opened.
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath));
                    try (OutputStream outputStream = Files.newOutputStream(customZipPath);
                         OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                        // 将内容写入文件
                        for (String data : dataList) {
                            // Lines are encoded as UTF-8, each followed by the platform line
                            // separator.
                            writer.write(data + System.lineSeparator());
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                // Wrapped unchecked so that the caller's RuntimeException handler turns the
                // failure into a success false result.
                throw new RuntimeException(ex);
            }
        }
    }
}
