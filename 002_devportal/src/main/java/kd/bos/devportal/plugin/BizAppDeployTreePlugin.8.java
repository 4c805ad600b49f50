package kd.bos.devportal.plugin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.upgrade.factory.ConfDeployServiceFactory;
import kd.bos.devportal.upgrade.service.ConfDeployService;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.devportal.DesignAppMetaL;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;

/**
 * Plugin that builds a business app's deploy files and exports the preset data picked in the right
 * tree for each confirmed app. All metadata lookups go through appMetaServiceHelper.
 */
@SuppressWarnings({"unchecked", "cast", "rawtypes"})
public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {

    private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);

    // Wraps the static AppMetaServiceHelper lookup in an instance field so every app metadata load
    // in this class passes through one point.
    private IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
        @Override
        public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime){
            return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
        }
    };

    /**
     * 获取业务应用的部署文件（.app及各语言的.appx）
     * */
    private List<DeployFile> getAppDeployFile(String bizAppId, List<String> appMetadataIds, AppMetadata selectAppMeta){
        DesignAppMeta designMeta = (DesignAppMeta) BusinessDataReader.read(bizAppId,
                OrmUtils.getDataEntityType(DesignAppMeta.class), false);

        // Runs before the deploy files are built, because it overwrites designMeta's data xml with
        // the filtered app metadata. It also trims the menus and function packets of selectAppMeta
        // itself.
        serializeMetadata(designMeta, selectAppMeta, appMetadataIds);

        List<Object> designAppMetaLs = getAppLocale(OrmUtils.getDataEntityType(DesignAppMetaL.class), bizAppId);

        return getAppDeployFile(designMeta, designAppMetaLs);
    }

    // Keeps only the menus and function packets whose ids are in appMetadataIds, then serializes
    // the result into designMeta's data xml. The passed AppMetadata is changed in place. An empty
    // id list removes every menu and packet. Extension apps return early and keep their stored
    // xml.
    private void serializeMetadata(AbstractDesignMeta designMeta, AppMetadata appMetadata, List<String> appMetadataIds) {
        if(isExtApp(appMetadata)){
            return;
        }
        //提取菜单业务应用
        List<AppMenuElement> appMenus = appMetadata.getAppMenus();

        // Removal goes through the iterator so the list can shrink during traversal without a
        // ConcurrentModificationException.
        Iterator<AppMenuElement> menuIterator = appMenus.iterator();
        while(menuIterator.hasNext()){
            AppMenuElement menu = menuIterator.next();
            if (!appMetadataIds.contains(menu.getId())){
                menuIterator.remove();
            }
        }
        // Setting the list back keeps the result correct whether or not the getter hands out a
        // copy.
        appMetadata.setAppMenus(appMenus);

        //提取功能包业务应用
        List<AppFunctionPacketElement> appFunctionPackets = appMetadata.getAppFunctionPackets();

        Iterator<AppFunctionPacketElement> fpIterator = appFunctionPackets.iterator();
        while(fpIterator.hasNext()){
            AppFunctionPacketElement fp = fpIterator.next();
            if(! appMetadataIds.contains(fp.getId())){
                fpIterator.remove();
            }
        }
        appMetadata.setAppFunctionPackets(appFunctionPackets);

        DcxmlSerializer serializer = new DcxmlSerializer(new DeployMetadataBinder());
        serializer.setIndent(true);
        serializer.setNewlines(true);
        //获取父元数据
        AppMetadata parent = null;
        // Without a parent id, the serializer receives null as the parent.
        if (StringUtils.isNotBlank(appMetadata.getParentId())) {
            parent = appMetaServiceHelper.loadAppMetadataFromCacheById(appMetadata.getParentId(), false);
        }
        /*
         * 提取数据
         */
        String fileContent = serializer.serializeToString(appMetadata, parent);
        designMeta.setDataXml(fileContent);
    }

    // An app counts as an extension when devType is not "0", masterId is not blank, and masterId
    // differs from its own id. For example, devType "2", masterId "A" and id "B" gives true. A
    // blank masterId, or a masterId equal to the id, gives false.
    private boolean isExtApp(AppMetadata appMetadata) {
        // 非基础开发类型且主应用不是自身时，视为扩展应用
        return !"0".equals(appMetadata.getDevType())
                && !StringUtils.isBlank(appMetadata.getMasterId())
                && !StringUtils.equals(appMetadata.getMasterId(), appMetadata.getId());
    }

    // Loads every locale row whose FID matches id from the table named by the type's alias, one
    // instance per row, with each column mapped by property alias. No rows gives an empty list.
    // Only the id is bound as a parameter; 12 is java.sql.Types.VARCHAR.
    private static List<Object> getAppLocale(final IDataEntityType designerMetaType, String id) {
        // 获取多语数据
        String tableName = designerMetaType.getAlias();
        String sql = String.format("select FPKID,FID,FLOCALEID,FNAME,FDESCRIPTION,FDATA from %s where FId=? ", tableName);
        SqlParameter[] params = new SqlParameter[] { new SqlParameter(":FId", 12, id) };
        ResultSetHandler<List<Object>> action = new ResultSetHandler<List<Object>>() {

            @Override
            public List<Object> handle(ResultSet rs) throws Exception {
                List<Object> objs = new ArrayList<>(10);
                while (rs.next()) {
                    Object obj = designerMetaType.createInstance();
                    for (ISimpleProperty property : designerMetaType.getProperties().getSimpleProperties(true)) {
                        // String properties are read with getString; all others take whatever
                        // object the driver returns.
                        if (property.getPropertyType() == String.class) {
                            property.setValue(obj, rs.getString(property.getAlias()));
                        } else {
                            property.setValue(obj, rs.getObject(property.getAlias()));
                        }
                    }
                    objs.add(obj);
                }
                return objs;
            }

        };
        return DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * 从业务应用的设计器元数据中获取部署文件
     */
    private static List<DeployFile> getAppDeployFile(DesignAppMeta designMeta, List<Object> designAppMetaLs) {
        if (designMeta == null) {
            return new ArrayList<>(0);
        }
        // 生成.app元数据
        String id = designMeta.getId();
        List<DeployFile> files = new ArrayList<>(10);
        DeployAppMetadata deploy = new DeployAppMetadata();
        deploy.setMultilanguage(false);
        deploy.getDesignMetas().add(designMeta);
        String masterId;
        // For devType "2" the stored master id is used; otherwise the app is its own master. Every
        // .appx reuses the same master id.
        if ("2".equals(designMeta.getDevType())) {
            masterId = designMeta.getMasterId();
        } else {
            masterId = id;
        }

        deploy.setMasterId(masterId);
        deploy.setId(id);
        deploy.setVersion(designMeta.getVersion());
        files.add(deploy.toDeployFile(designMeta.getNumber().toLowerCase() + ".app"));

        // 生成appx元数据
        Map<String, AbstractDesignMeta> designEntityMetaLMap = new HashMap<>();
        for (Object fm : designAppMetaLs) {
            // Each locale element must be a DesignMetaL, or this cast throws ClassCastException.
            DesignMetaL fmL = (DesignMetaL) fm;
            // A fresh deploy object per locale, so each .appx holds only its own locale's
            // metadata.
            deploy = new DeployAppMetadata();
            deploy.setMasterId(masterId);
            deploy.setId(id);
            deploy.setVersion(designMeta.getVersion());
            deploy.getDesignMetas().add(fmL);
            AbstractDesignMeta emL = designEntityMetaLMap.get(fmL.getId() + "." + fmL.getLocaleId());
            if (emL != null) {
                deploy.getDesignMetas().add(emL);
            }
            files.add(deploy
                    .toDeployFile(designMeta.getNumber().toLowerCase() + "." + fmL.getLocaleId() + ".appx"));
        }

        return files;
    }

    /**
     * 保存dymMeta元数据抽取文件
     */
    private static void saveMetaFile(String dymMeta, String dymFileName, String exportPath) {
        String fullPath = AppUtils.getMetaXmlPath(dymFileName, exportPath);
        String[] abovePath = fullPath.split(dymFileName);
        File fileAbovePath = new File(FileUtils.cleanString(abovePath[0]));
        if (!fileAbovePath.exists()) {
            // 目录不存在，则创建
            fileAbovePath.mkdirs();
        }
        String dymDataPath = fullPath;
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(FileUtils.cleanString(dymDataPath)));

        // 写出元数据文件
        try (OutputStreamWriter writer = new OutputStreamWriter(
                Files.newOutputStream(customZipPath), StandardCharsets.UTF_8)) {
            writer.write(dymMeta);
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 导出已确认的租户预制（界面）应用下所选节点对应的功能实体数据
     * */
    private Map<String, Object> confConfirmToExport(List<String> confSelectAppList, String defaultZipPath) {
        // 拼装返回结果，标识是否抽取成功
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);
        for (String confSelectAppId : confSelectAppList) {
            // The id lists are recreated per app so ids never carry over from one app to the next.
            List<String> portalSchemaIdList = new ArrayList<>();
            List<String> codeRuleIdList = new ArrayList<>();
            List<String> permItemIdList = new ArrayList<>();
            List<String> scheduleIdList = new ArrayList<>();
            List<String> billTypeIdList = new ArrayList<>();
            List<String> portalSchGrpIdList = new ArrayList<>();
            // 根据租户预制（界面）应用从缓存中获取选中节点信息
            String confRightTreeAppNodeStr = getPageCache().get(String.format("conf#%s", confSelectAppId));
            if (StringUtils.isNotBlank(confRightTreeAppNodeStr)) {
                TreeNode confRightTreeAppNode = SerializationUtils.fromJsonString(confRightTreeAppNodeStr,
                        TreeNode.class);
                // 获取应用节点下的所有末级子节点
                List<String> confRightTreeNodeIdList = getAllLeafNodes(confRightTreeAppNode);
                for (String nodeId : confRightTreeNodeIdList) {
                    // The else-if order matters: a node id is assigned only to the first entity
                    // number it contains. The homepage scheme group check is separate, so the same
                    // node can also land there.
                    if (nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(0))) {
                        String[] idArr = nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(0)));
                        // For the portal schema, the id is the second "#" part after the marker.
                        // For "app#<num>#grp#sch", idArr[1] is "grp#sch" and the id is "sch".
                        String portalSchemaId = idArr[1].split("#")[1];
                        portalSchemaIdList.add(portalSchemaId);
                    } else if (nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(1))) {
                        // The other types take everything after "#<num>#", so "app#<num>#123"
                        // yields "123".
                        codeRuleIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(1)))[1]);
                    } else if (nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(2))) {
                        permItemIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(2)))[1]);
                    } else if (nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(3))) {
                        scheduleIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(3)))[1]);
                    } else if (nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(4))) {
                        billTypeIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(4)))[1]);
                    }
                    // 收集首页方案分组id
                    if (nodeId.contains(EXPORTEDENTITYDATA.get(0))){
                        portalSchGrpIdList.add(nodeId.split(String.format("#%s#", EXPORTEDENTITYDATA.get(0)))[1]);
                    }

                }
            }
            // 导出租户预制（界面）应用下功能实体的数据
            AppMetadata confSelectAppMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(confSelectAppId, false);
            String confSelectAppNum = confSelectAppMeta.getNumber().toLowerCase();
            String confSelectAppVersion = devportalUtil.getAppVerion(confSelectAppNum);
            String mainPath = getMainPath(defaultZipPath, confSelectAppVersion, confSelectAppNum);
            // 文件导出基础路径
            String funcAppPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", mainPath, File.separator, confSelectAppNum));

            List<String> allFuncEntityNumList = new ArrayList<>();
            allFuncEntityNumList.addAll(EXPORTEDENTITYDATAUNDERAPP);
            allFuncEntityNumList.addAll(EXPORTEDENTITYDATA);
            ConfDeployService confDeployService = null;
            List<String> dataIdList = null;
            String expFileName = null;
            String exportPath = null;
            // Created once per app. After the schedule entity replaces the value with the override
            // checkbox, entities later in the list receive that boolean instead of 3.
            Object[] paramArr = new Object[] { 3 };
            String entityName = null;
            for (String entityNum : allFuncEntityNumList) {

                // 设置导出文件名
                expFileName = String.format("%1$s_%2$s_%3$s.sql", entityNum, confSelectAppNum, System.currentTimeMillis());
                if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(0))) {
                    confDeployService = ConfDeployServiceFactory.getService("PortalSchemaDataDeployService");
                    dataIdList = portalSchemaIdList;
                    exportPath = funcAppPath;
                    entityName = ResManager.loadKDString("应用工作台", "BizAppDeployTreePlugin_10", "bos-devportal-plugin", new Object[0]);
                } else if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(1))) {
                    confDeployService = ConfDeployServiceFactory.getService("CodeRuleDataDeployService");
                    dataIdList = codeRuleIdList;
                    exportPath = funcAppPath;
                    entityName = ResManager.loadKDString("编码规则", "BizAppDeployTreePlugin_11", "bos-devportal-plugin", new Object[0]);
                } else if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(2))) {
                    confDeployService = ConfDeployServiceFactory.getService("PermItemDataDeployService");
                    dataIdList = permItemIdList;
                    // 导出目录：应用导出路径+/preinsdata
                    exportPath = FileUtils
                            .cleanString(String.format("%1$s%2$s%3$s", funcAppPath, File.separator, "preinsdata"));
                    entityName = ResManager.loadKDString("权限项", "BizAppDeployTreePlugin_12", "bos-devportal-plugin", new Object[0]);
                } else if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(3))) {
                    confDeployService = ConfDeployServiceFactory.getService("ScheduleDataDeployService");
                    dataIdList = scheduleIdList;
                    // 导出目录：应用导出路径+/metadata
                    exportPath = FileUtils
                            .cleanString(String.format("%1$s%2$s%3$s", funcAppPath, File.separator, "metadata"));
                    // 是否覆盖由界面勾选框决定
                    paramArr[0] = Boolean.parseBoolean(getModel().getValue("isoverride").toString());
                    entityName = ResManager.loadKDString("后台调度任务", "BizAppDeployTreePlugin_13", "bos-devportal-plugin", new Object[0]);
                } else if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(4))) {
                    confDeployService = ConfDeployServiceFactory.getService("BillTypeDataDeployService");
                    dataIdList = billTypeIdList;
                    exportPath = funcAppPath;
                    entityName = ResManager.loadKDString("单据类型", "BizAppDeployTreePlugin_18", "bos-devportal-plugin", new Object[0]);
                }
                // 首页方案分组的导出逻辑
                if (StringUtils.equalsIgnoreCase(entityNum, "")) {
                    confDeployService = ConfDeployServiceFactory.getService("PortalScheGrpDataDeployService");
                    dataIdList = portalSchGrpIdList;
                    exportPath = FileUtils
                            .cleanString(String.format("%1$s%2$s%3$s", funcAppPath, File.separator, "preinsdata"));
                    entityName = ResManager.loadKDString("首页方案用户组分组", "BizAppDeployTreePlugin_19", "bos-devportal-plugin", new Object[0]);
                }

                try {
                    // Nothing is exported for an entity with no resolved service or no selected
                    // ids.
                    if (confDeployService != null && dataIdList != null && !dataIdList.isEmpty()) {
                        Map<String, Object> retMap = this.expDeployDatas(confDeployService, confSelectAppId, entityNum, dataIdList, expFileName, exportPath, paramArr);
                        updateResultMap(resultMap, Boolean.parseBoolean(retMap.get("success").toString()), retMap.get("message"));
                        // 【hasxmlflag】为map，key=应用id，value=是否含xml文件
                        updateResultMap(resultMap, retMap.get("hasxmlflag"));
                    }
                } catch (Exception e) {
                    String confSelectAppName = confSelectAppMeta.getName().getLocaleValue();
                    String errMsg = String.format(
                            ResManager.loadKDString("应用【%1$s】导出【%2$s】数据时出现错误", "BizAppDeployTreePlugin_20", "bos-devportal-plugin", new Object[0]), confSelectAppName,
                            entityName);
                    this.addValToPageCache("detailerrorinfo", String.format(
                            ResManager.loadKDString("%1$s，详情如下: %2$s", "BizAppDeployTreePlugin_23", "bos-devportal-plugin", new Object[0]), errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    updateResultMap(resultMap, false, errMsg);
                    logger.error(errMsg);
                } finally {
                    // Cleared so an entity number matched by no branch cannot reuse the previous
                    // entity's service.
                    confDeployService = null;
                }

            }
        }
        return resultMap;
    }

    // Collects leaf ids depth-first in child order. A non-leaf node with no children is also
    // returned as a leaf.
    private List<String> getAllLeafNodes(TreeNode treeNode) {
        List<String> leafNodeList = new ArrayList<>();
        String treeNodeId = treeNode.getId();
        boolean isLeaf = treeNode.isLeaf();
        if (isLeaf) {
            leafNodeList.add(treeNodeId);
        } else {
            List<TreeNode> childTreeNodeList = treeNode.getChildren();
            if (childTreeNodeList == null || childTreeNodeList.isEmpty()) {
                // 非叶子节点但没有子节点时，也视为末级节点
                leafNodeList.add(treeNodeId);
            } else {
                for (TreeNode childTreeNode : childTreeNodeList) {
                    leafNodeList.addAll(getAllLeafNodes(childTreeNode));
                }
            }
        }
        return leafNodeList;
    }

    /**
     * 导出功能实体数据到指定目录，并更新文件目录信息
     * */
    private Map<String, Object> expDeployDatas(ConfDeployService service, String selectAppId, String entityNum, List<String> dataIdList,
            String expFileName, String exportPath, Object... params) throws IOException {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", true);

        // 依次执行：创建文件导出目录—>导出对应实体数据
        exportPath = exportPath.replace(File.separator, "/");
        File exportFile = (new File(exportPath)).getCanonicalFile();
        if (!exportFile.exists()) {
            exportFile.mkdirs();
        }
        logger.info(String.format("成功创建文件导出目录:%s", exportPath));
        Map<String, Object> retMap = service.exportDeployDatas(entityNum, dataIdList, expFileName, exportPath, params);
        List<Map<String, String>> sqlList = null;
        if (Boolean.parseBoolean(retMap.get("success").toString())) {
            // 后台调度任务不记录sql文件信息
            if (!StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(3))) {
                String expSqlFileListStr = retMap.get("sqlfilename").toString();
                if (StringUtils.isNotBlank(expSqlFileListStr)) {
                    // 获取所有sql文件名称
                    List<String> expSqlFileNameList = SerializationUtils.fromJsonString(expSqlFileListStr, List.class);
                    boolean hasXmlFlag = false;
                    // Only the portal schema export reports hasxmlflag. It is wrapped in a map
                    // keyed by app id so the caller can merge flags across apps.
                    if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATAUNDERAPP.get(0))) {
                        hasXmlFlag = Boolean.parseBoolean(retMap.get("hasxmlflag").toString());
                        // 【hasxmlflag】为map，key=应用id，value=是否含xml文件
                        Map<String, Boolean> hasXmlMap = new HashMap<>();
                        hasXmlMap.put(selectAppId, hasXmlFlag);
                        resultMap.put("hasxmlflag", hasXmlMap);
                    }
                    // 含xml文件时不记录sql文件信息
                    if (!hasXmlFlag) {
                        sqlList = recordSqlFileInfo(entityNum, expSqlFileNameList);
                    }
                }
            }
        } else {
            resultMap.put("success", false);
            resultMap.put("message",retMap.get("massage"));
            logger.error(retMap.get("massage").toString());
        }
        if (StringUtils.equalsIgnoreCase(entityNum, EXPORTEDENTITYDATA.get(0))) {
        }
        // Ensures updateFileDirInfo always receives a list.
        if (sqlList == null) {
            sqlList = new ArrayList<>();
        }
        // 根据应用ID获取应用编码，更新文件目录信息
        AppMetadata appMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
        // The app number is passed as stored, not lowercased as in the export paths.
        String appFileName = appMeta.getNumber();
        updateFileDirInfo(selectAppId, appFileName, sqlList);
        return resultMap;
    }
}
