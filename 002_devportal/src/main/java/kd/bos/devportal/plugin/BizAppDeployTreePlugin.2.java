package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * Builds the left tree of the deployment page. Each app gets a root node, and below it one node
 * per category returned by AppPackageUtil.getFirNodes, filled according to the category number.
 */
public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener,
        UploadListener {

    private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);

    /**
     * Calls go straight to the static AppMetaServiceHelper.
     */
    private IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
        @Override
        public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
            return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
        }
    };

    /**
     * Calls go straight to the static QueryServiceHelper.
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
     * 获取业务应用元数据对应的左侧树节点
     * @param appIds 业务应用ID列表
     */
    private List<TreeNode> getLeftTreeNodes(List<String> appIds) {
        // The list holds only one root node per app, and the whole subtree hangs below each root.
        // Error messages from all apps are collected and reported once after the loop.
        List<TreeNode> treeNodeList = new ArrayList<>(appIds.size());
        StringBuilder detailErrorMsg = new StringBuilder();
        StringBuilder detailErrorLogInfo = new StringBuilder();

        for(String bizAppId : appIds){
            AppMetadata appMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String industryName="";
            if(StringUtils.isNotBlank(appMeta.getIndustryId())){
                long bizappIndustryId=appMeta.getIndustryId();
                DynamicObject industryObject=businessDataServiceHelper.loadSingleFromCache(bizappIndustryId,"bos_devp_industry","name");
                if(StringUtils.isNotBlank(industryObject)) {
                    industryName = businessDataServiceHelper.loadSingleFromCache(bizappIndustryId, "bos_devp_industry").getLocaleString("name").getLocaleValue();
                }
            }
            JSONArray firNodesArr = AppPackageUtil.getFirNodes();
            String firNodeText = String.format(ResManager.loadKDString("【%s】元数据",
                    "BizAppDeployTreePlugin_7", "bos-devportal-plugin"),
                    appMeta.getName().getLocaleValue());
            // When an industry name was found, the root text uses the variant that shows it next
            // to the app name.
            if(StringUtils.isNotBlank(industryName)){
                firNodeText = String.format(ResManager.loadKDString("【%1$s(%2$s)】元数据",
                        "BizAppDeployTreePlugin_8", "bos-devportal-plugin"),
                        appMeta.getName().getLocaleValue(),industryName);
            }
            // Each app gets its own root node, whose parent id is "rootnode" and whose id is the
            // app id. Category nodes use the app id as their parent.
            TreeNode appNode = new TreeNode("rootnode", bizAppId,
                    firNodeText);
            treeNodeList.add(appNode);

            for (Object firNodeObj : firNodesArr) {
                JSONObject firNode = (JSONObject) firNodeObj;
                String firNodeName = firNode.getString("name");
                // The category id carries the app id so that the same category stays unique across
                // several apps. For example, "pg" under app "A1" becomes "pg#A1".
                String firNodeId = firNode.getString("id") + "#" + bizAppId;
                String firNumber = firNode.getString("number");

                // 【Cloud元数据】
                if ("cloudnum".equals(firNumber)) {
                    String bizCloudId = appMeta.getBizCloudID();
                    DynamicObject cloudObject = businessDataServiceHelper.loadSingleFromCache( bizCloudId,"bos_devportal_bizcloud", "baseapp,name");
                    String cloudName = cloudObject.getLocaleString("name").getLocaleValue();
                    TreeNode cloudFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(cloudFirMenu);

                    // For example, app "A1" in cloud "C9" gives the node id "A1#C9#cld".
                    String cloudNodeId = bizAppId + "#" + bizCloudId + "#cld";
                    TreeNode cloudSecMenu = new TreeNode(firNodeId, cloudNodeId, cloudName);
                    cloudFirMenu.addChild(cloudSecMenu);
                }

                // 【应用元数据】
                if ("appnum".equals(firNumber)) {
                    TreeNode appFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(appFirMenu);

                    // An extension app gets a single node for the app itself. Otherwise the
                    // category holds a "菜单" node and a "功能分组" node, each listing the app's
                    // elements.
                    if (isExtApp(appMeta)) {
                        String appName =  appMeta.getName().toString();
                        String bizAppNodeId = bizAppId + "#app";
                        String appNodeText=appName;
                        if(StringUtils.isNotBlank(industryName)){
                           appNodeText = appName + "（" + industryName + "）";
                        }
                        TreeNode appSecMenu = new TreeNode(firNodeId, bizAppNodeId, appNodeText);
                        appFirMenu.addChild(appSecMenu);
                    } else {
                        String menuNodeId = bizAppId + "#app_menu";
                        String menuText = ResManager.loadKDString("菜单",
                                "BizAppDeployTreePlugin_40", "bos-devportal-plugin");
                        TreeNode appMenu = new TreeNode(firNodeId, menuNodeId, menuText);
                        List<AppMenuElement> appMenus = appMeta.getAppMenus();
                        List<TreeNode> menus = new ArrayList<>(appMenus.size());
                        for (AppMenuElement menu : appMenus) {
                            // For example, menu "M5" gives "A1#app_menu#M5#menu". The
                            // function-packet ids below follow the same pattern with "#fp".
                            String menuId = String.format("%1$s#%2$s#menu",
                                    menuNodeId, menu.getId());
                            String menuName = menu.getName().getLocaleValue();
                            menus.add(new TreeNode(menuNodeId, menuId, menuName));
                        }
                        // The page cache holds a single menuSize. With several non-extension apps,
                        // the count from the last one processed remains. The same applies to
                        // fpSize below.
                        getPageCache().put("menuSize", String.valueOf(menus.size()));
                        appMenu.addChildren(menus);

                        String fpNodeId = bizAppId + "#app_fp";
                        String fpText = ResManager.loadKDString("功能分组",
                                "BizAppDeployTreePlugin_41", "bos-devportal-plugin");
                        TreeNode appFunctionPacket = new TreeNode(firNodeId, fpNodeId, fpText);
                        List<AppFunctionPacketElement> appFunctionPackets = appMeta.getAppFunctionPackets();
                        List<TreeNode> functionPackets = new ArrayList<>(appFunctionPackets.size());
                        for (AppFunctionPacketElement fp : appFunctionPackets) {
                            String fpId = String.format("%1$s#%2$s#fp",
                                    fpNodeId, fp.getId());
                            String fpName = fp.getName().getLocaleValue();
                            functionPackets.add(new TreeNode(fpNodeId, fpId, fpName));
                        }
                        getPageCache().put("fpSize", String.valueOf(functionPackets.size()));

                        appFunctionPacket.addChildren(functionPackets);
                        appFirMenu.addChild(appMenu);
                        appFirMenu.addChild(appFunctionPacket);
                    }
                }

                // 【页面元数据】
                if ("pagenum".equals(firNumber)) {//如果业务应用中没有页面，则跳过这个循环
                    QFilter appFilter = new QFilter("bizapp", "=", bizAppId);
                    QFilter[] pageFilters = new QFilter[]{appFilter};
                    boolean pageExist = queryServiceHelper.exists("bos_devportal_unitrelform", pageFilters);
                    // The continue skips only this category for the current app. No category node
                    // is added when the app has no page relations.
                    if (!pageExist){//当前应用的页面不存在
                        continue;
                    }

                    TreeNode pageFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(pageFirMenu);
                    List<String> formIds = new ArrayList<>();
                    List<String> formAndUnitIds = new ArrayList<>();
                    Map<Object, DynamicObject> unitreForms = businessDataServiceHelper.loadFromCache("bos_devportal_unitrelform", "bizunit,form", pageFilters);
                    unitreForms.forEach((unitreKey, unitreVal)->{
                        String formId = unitreVal.getString("form");
                        String bizUnitId = unitreVal.getString("bizunit");
                        formIds.add(formId);
                        // The pair is stored as form id and unit id joined by "≌" and split again
                        // below. It is kept only if the split gives exactly two parts.
                        String formAndUnitID = formId +"≌"+ bizUnitId ;
                        formAndUnitIds.add(formAndUnitID);
                    });
                    QFilter[] metaFilters  = new QFilter[] {new QFilter("id", "in", formIds)};
                    Map<Object, DynamicObject> fromMetaResult = businessDataServiceHelper.loadFromCache( "bos_formmeta","id,name,number", metaFilters);
                    List<String> formInfos = new ArrayList<>();
                    // This is a nested match. One entry is produced for each (form, unit) pair
                    // whose form id came back from bos_formmeta, so a form used by two units
                    // yields two entries. Forms missing from bos_formmeta yield none.
                    fromMetaResult.forEach((metaKey, metaValue)->{
                        formAndUnitIds.forEach(form->{
                            String[] formAndUnitInfo = form.split("≌");
                            if(formAndUnitInfo.length == 2) {
                                String formId = formAndUnitInfo[0];
                                if(formId.equals(metaKey)){
                                    String unitId = formAndUnitInfo[1];
                                    String formName = metaValue.getLocaleString("name").toString();
                                    String formNum = metaValue.getString("number");
                                    String formInfo = unitId + "≌" + formId + "≌" + formName + "≌" + formNum;
                                    formInfos.add(formInfo);
                                }
                            }
                        });
                    });
                    List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                    for (AppFunctionPacketElement functionElement : functionElements) {
                        String nodeId = functionElement.getId();
                        // Group text is taken from the name's default item rather than from the
                        // current locale value.
                        String text = (String) functionElement.getName().getDefaultItem();
                        boolean unitFlag = true;
                        TreeNode pageSecMenu = new TreeNode();
                        for (String formInfo : formInfos) {
                            String bizUnitId = formInfo.split("≌")[0];
                            String bizFormId = formInfo.split("≌")[1];
                            String bizFormName = formInfo.split("≌")[2];
                            String bizFormNum = formInfo.split("≌")[3];
                            // A null form name was turned into the literal text "null" by the
                            // concatenation that built formInfo, so that text is checked here as
                            // well. In that case the name is read from the stored form metadata
                            // instead of the cache.
                            if (bizFormName == null || bizFormName.equals("null")) {//直接查表，比如被删除了  无法走缓存
                                AbstractMetadata abstractMetadata = MetadataDao.readMeta(bizFormId, MetaCategory.Form);
                                if (abstractMetadata instanceof FormMetadata) {
                                    FormMetadata metadata = (FormMetadata) abstractMetadata;
                                    bizFormName = metadata.getName().getLocaleValue();
                                }
                            }
                            if (bizUnitId.equals(nodeId)) {
                                // Each function-packet group node is created lazily when its first
                                // matching form is found, so groups without forms never appear.
                                // Groups follow the order of the app's function packets.
                                if (unitFlag) {
                                    pageSecMenu = new TreeNode(firNodeId, nodeId + "#secpage", text);
                                    pageFirMenu.addChild(pageSecMenu);
                                    unitFlag = false;
                                }
                                String pageNodeParentId = nodeId + "#secpage";
                                String pageNodeId = bizFormId + "_page";
                                // Page leaf ids are prefixed with the app id. For example, form
                                // "F7" in app "A1" gives "A1#F7_page".
                                TreeNode pageThiMenu = new TreeNode(pageNodeParentId, bizAppId + "#" + pageNodeId, bizFormName
                                        + "-" + bizFormNum);
                                pageSecMenu.addChild(pageThiMenu);
                            }
                        }
                    }
                }
                // 【脚本元数据】
                if ("scriptnum".equals(firNumber)) {//如果业务应用中没有脚本  则跳过这个循环
                    QFilter appFilter = new QFilter("bizappid", "=", bizAppId);
                    QFilter[] scriptFiltersExist = new QFilter[]{appFilter};
                    boolean scriptExist = queryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);
                    // Apps without scripts get no script category node. The loop moves on to the
                    // next category.
                    if (!scriptExist){//当前应用的脚本不存在
                        continue;
                    }

                    String scriptFields = "id, txt_scriptnumber, txt_scriptname, bizunitid";
                    String scriptOrderBy = "txt_scriptnumber";
                    Map<Object, DynamicObject> scriptInfos = businessDataServiceHelper.loadFromCache("ide_pluginscript", scriptFields, scriptFiltersExist, scriptOrderBy);
                    TreeNode scriptFirMenu = new TreeNode(bizAppId,  firNodeId, firNodeName);
                    appNode.addChild(scriptFirMenu);
                    List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                    Map<String, String> functionElementMap = new HashMap<>(functionElements.size());
                    for (AppFunctionPacketElement functionElement : functionElements) {
                        String nodeID = functionElement.getId();
                        String text = (String) functionElement.getName().getDefaultItem();
                        functionElementMap.put(nodeID, text);
                    }
                    boolean noUnit = true;
                    TreeNode noUnitNode = null;
                    //判断bizunitid节点是否已经存在
                    List<String> unitIds = new ArrayList<>();
                    for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
                        DynamicObject scriptInfo = entry.getValue();
                        String nodeID = scriptInfo.getString("bizunitid");
                        if (StringUtils.isNotBlank(nodeID)  && !unitIds.contains(nodeID)) {
                            // The unit id is recorded before its group text is checked. If a unit
                            // is not among the app's function packets, its first script is dropped
                            // by the continue below. Its later scripts reach the next branch, find
                            // no group node and are dropped too.
                            unitIds.add(nodeID);
                            String text = functionElementMap.get(nodeID);
                            if (StringUtils.isBlank(text)) {
                                continue;
                            }
                            TreeNode scriptSecMenu = new TreeNode(firNodeId, nodeID + "#secscript", text);
                            scriptFirMenu.addChild(scriptSecMenu);
                            String bizScriptId = scriptInfo.getString("id");
                            String bizScriptName = scriptInfo.getString("txt_scriptname");
                            String bizScriptNum = scriptInfo.getString("txt_scriptnumber");
                            String scriptNodeParentId = nodeID + "#secscript";
                            String scriptNodeId = bizScriptId + "_script";
                            TreeNode scriptThiMenu = new TreeNode(scriptNodeParentId, bizAppId + "#" + scriptNodeId,
                                    bizScriptName + "-" + bizScriptNum);
                            scriptSecMenu.addChild(scriptThiMenu);
                        }else if(StringUtils.isNotBlank(nodeID) && unitIds.contains(nodeID)){
                            String bizScriptId = scriptInfo.getString("id");
                            String bizScriptName = scriptInfo.getString("txt_scriptname");
                            String bizScriptNum = scriptInfo.getString("txt_scriptnumber");
                            String scriptNodeParentId = nodeID + "#secscript";
                            String scriptNodeId = bizScriptId + "_script";
                            // Later scripts of an already recorded unit are attached to that
                            // unit's existing group node, found by its id below the script
                            // category.
                            TreeNode treeNode = scriptFirMenu.getTreeNode(scriptNodeParentId, 2);
                            // 分组不存在时未创建分组节点，跳过该脚本
                            if (treeNode != null) {
                                treeNode.addChild( new TreeNode(scriptNodeParentId, bizAppId + "#" + scriptNodeId,
                                        bizScriptName + "-" + bizScriptNum));
                            }
                        }else if (StringUtils.isBlank(nodeID)) {
                            // The "无分组" node is created on the first script that has no unit. It
                            // is attached only after the loop, so it always ends up as the last
                            // child of the script category.
                            if (noUnit) {
                                noUnitNode = new TreeNode(firNodeId,  "noUnitNode#secscript", ResManager.loadKDString("无分组",
                                        "BizAppDeployTreePlugin_44", "bos-devportal-plugin"));
                                noUnit = false;
                            }
                            if(noUnitNode != null){
                                String bizScriptId = scriptInfo.getString("id");
                                String bizScriptName = scriptInfo.getString("txt_scriptname");
                                String bizScriptNum = scriptInfo.getString("txt_scriptnumber");
                                String scriptNodeId = bizScriptId + "_script";
                                TreeNode scriptThiMenu = new TreeNode("noUnitId#secscript", bizAppId + "#" + scriptNodeId,
                                        bizScriptName + "-" + bizScriptNum);
                                noUnitNode.addChild(scriptThiMenu);
                            }
                        }
                    }
                    if (noUnitNode != null) {
                        scriptFirMenu.addChild(noUnitNode);
                    }

                }
                // 【自定义控件方案】
                if ("schemanum".equals(firNumber)) {
                    // An empty default means that a failure in the call below leaves this category
                    // without a node instead of aborting the tree.
                    List<Map<String, Object>> customSource = Collections.emptyList();
                    try {
                        customSource = BizAppServiceHelp.getCustomerCtlResourcesByAppId(bizAppId);

                    } catch (Exception exception) {
                        // Messages are joined with '；'. Only the first one is written without a
                        // leading separator.
                        if (StringUtils.isNotBlank(detailErrorMsg)) {
                            detailErrorMsg.append(ResManager.loadKDString("；自定义控件方案获取失败，失败原因：获取自定义控件方案信息接口【BizAppServiceHelp.getCustomerCtlResourcesByAppId】出错",
                                    "BizAppDeployTreePlugin_14", "bos-devportal-plugin"));
                        } else {
                            detailErrorMsg
                                    .append(ResManager.loadKDString("自定义控件方案获取失败，失败原因：应用自定义控件方案信息接口【BizAppServiceHelp.getCustomerCtlResourcesByAppId】出错",
                                    "BizAppDeployTreePlugin_15", "bos-devportal-plugin"));
                        }
                        String tempInfo = String.format(ResManager.loadKDString("自定义控件方案获取失败，失败原因：获取自定义控件方案信息接口【BizAppServiceHelp.getCustomerCtlResourcesByAppId】出错，错误详情：%s",
                                "BizAppDeployTreePlugin_16", "bos-devportal-plugin"), exception.getMessage());
                        detailErrorLogInfo.append(tempInfo).append(System.lineSeparator());
                        logger.error("BizAppServiceHelp.getCustomerCtlResourcesByAppId出错，错误原因：" + exception.getMessage());
                    }
                    // The category node is created only when at least one schema belongs to the
                    // current ISV and has file info. The flag makes sure it is added once.
                    if (customSource != null && customSource.size() > 0) {
                        boolean flag = true;
                        String countISV = ISVService.getISVInfo().getId();
                        TreeNode customSourceFirMenu = new TreeNode();
                        Map<String, String> customInfoMap = new HashMap<>();
                        for (Map<String, Object> customMap : customSource) {
                            List<Map<String, Object>> attInfoFromFileServer = (List<Map<String, Object>>) customMap.get("fileInfo");
                            if (attInfoFromFileServer == null || attInfoFromFileServer.size() <= 0) {
                                continue;
                            }
                            String isvId = (String) customMap.get("isvId");
                            // Schemas whose isvId is "kingdee" are skipped, and so are those of
                            // any ISV other than the current one.
                            if("kingdee".equals(isvId)){
                                continue;
                            } else if (countISV.equals(isvId)){
                                if (flag) {
                                    customSourceFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                                    appNode.addChild(customSourceFirMenu);
                                    flag = false;
                                }
                                String schemaName = (String) customMap.get("schemaName");
                                String schemaId = (String) customMap.get("schemaId");
                                String moduleId = (String) customMap.get("moduleId");//控件下的领域标识
                                if(!StringUtils.isEmpty(moduleId)){
                                    // 将moduleId和attInfoFromFileServer的信息存储
                                    String custom = JSON.toJSONString(attInfoFromFileServer, true);
                                    // The attachment JSON and the module id are packed into one
                                    // value separated by "#module#". The loop below splits them
                                    // apart again. For example, "[...]#module#m1" gives "[...]"
                                    // and "m1".
                                    String schemaValue = custom+"#module#"+moduleId;
                                    // Schemas with the same name and id share a key, so the later
                                    // one overwrites the earlier.
                                    String schemaKey = schemaName+ "#" + schemaId;
                                    customInfoMap.put(schemaKey, schemaValue);
                                } else {
                                    String customMsg = String.format(ResManager.loadKDString("自定义控件【%s】的领域标识不存在，请确认是否需要升级自定义控件。",
                                            "BizAppDeployTreePlugin_17", "bos-devportal-plugin"), schemaName);
                                    if (StringUtils.isNotBlank(detailErrorMsg)) {
                                        detailErrorMsg.append('；');
                                        detailErrorMsg.append(customMsg);
                                    } else {
                                        detailErrorMsg.append(customMsg);
                                    }
                                    detailErrorLogInfo.append(customMsg).append(System.lineSeparator());
                                    // The first schema of the current ISV that lacks a module id
                                    // ends the scan. Schemas after it in customSource get no node,
                                    // although entries collected earlier are still shown.
                                    break;
                                }
                            }
                        }
                        for (Map.Entry<String, String> entry : customInfoMap.entrySet()) {
                            String schemaInfo = entry.getKey();
                            String schemaName = schemaInfo.split("#")[0];
                            String schemaId = schemaInfo.split("#")[1];
                            String entryValue = entry.getValue();
                            String custom = entryValue.split("#module#")[0];
                            String moduleId = entryValue.split("#module#")[1];
                            // 节点id：方案id#schemasec#ISV#schemasec#领域标识#schemasec#附件信息
                            String schemaNodeId = schemaId + "#schemasec#" + countISV + "#schemasec#" + moduleId
                                    + "#schemasec#" + custom;
                            String schemaNodeText = schemaName + "-" + schemaId;
                            TreeNode secMenu = new TreeNode(firNodeId,  schemaNodeId,  schemaNodeText);
                            customSourceFirMenu.addChild(secMenu);
                        }
                    }
                }
            }
        }
        // The detailed error text is stored in the page cache only when at least one error
        // occurred.
        if (StringUtils.isNotBlank(detailErrorLogInfo)) {
            addValToPageCache("detailerrorinfo", detailErrorLogInfo.toString());
        }
        // A single message is shown for all apps together, and only when a user-facing error was
        // collected.
        if (StringUtils.isNotBlank(detailErrorMsg)) {
            getView().showMessage(ResManager.loadKDString("应用元数据不完整。",
                    "BizAppDeployTreePlugin_21", "bos-devportal-plugin"), detailErrorMsg.toString(), MessageTypes.Default);
        }
        return treeNodeList;
    }

}
