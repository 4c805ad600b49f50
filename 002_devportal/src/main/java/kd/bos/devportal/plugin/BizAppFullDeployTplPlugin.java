/*
 * Drives a tabbed wizard that assembles a full deployment package for business applications, with
 * back and next button keys switching between the select, metadata, config, SQL upload, resource
 * upload and package-info tabs. State shared between requests lives in the page cache as strings:
 * the selected app ids as a JSON list, each selected app's tree node as JSON keyed by its id,
 * accumulated error text, and the JSON list of selected configuration nodes.
 * createConfLeftTreeNodes builds the configuration tree by asking one deploy service per exported
 * entity type to hang child nodes under each app node. It then records failures in the cache and
 * shows a single summary message. nextStepCheck reads the cached selection before the wizard
 * advances, and the add, delete and clear helpers keep cached values in step with the user's
 * choices.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBType;
import kd.bos.devportal.upgrade.factory.ConfDeployServiceFactory;
import kd.bos.devportal.upgrade.service.ConfDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Has no instance fields; every value that must survive between requests goes through the page
 * cache under the keys declared below.
 */
public class BizAppFullDeployTplPlugin extends AbstractFormPlugin {
    /**
     * Tab container whose active tab beforeStep, nextStep and changeToConfirm switch.
     */
    final static String TABPANEL = "tabpanel";
    // 选择步骤
    protected static final String KEY_ADDAPPMETA = "addappmeta";
    protected static final String KEY_ADDAPPLABEL = "addapplabel";
    protected static final String TREEVIEW_AP = "treeviewap";
    protected static final String BTN_ADDNODE = "btn_addnode";
    protected static final String BTN_DELNODE = "btn_delnode";
    protected static final String KEY_APPSEQBUTTON = "appseqbutton";
    protected static final String KEY_APPSEQINFO = "appseqinfo";
    protected static final String TREEVIEW_SELECT = "treeviewselect";
    protected static final String NEXT_STEP = "nextstep";
    // 元数据校对及配置
    protected static final String KEY_METACONFIRM = "metaconfirm";
    protected static final String KEY_CONF_LEFTTREE = "conftree";
    protected static final String KEY_CONFBTN_ADDNODE = "confbtn_addnode";
    protected static final String KEY_CONFBTN_DELNODE = "confbtn_delnode";
    protected static final String KEY_CONF_ISOVERRIDE = "isoverride";
    protected static final String KEY_CONF_RIGHTTREE = "conftreeselect";
    protected static final String KEY_BRFORECONF = "beforeconf";
    protected static final String KEY_NEXTCONF = "nextconf";
    protected static final String KEY_CONFCONFIRM = "confconfirm";
    // SQL上传及配置
    protected static final String SQLENTRYENTITY = "sqlentryentity";
    protected static final String KEY_SQLENTRY_SQLNAME = "sqlname";
    protected static final String KEY_SQLENTRY_SQLAPP = "sqlapp";
    protected static final String KEY_SQLENTRY_SQLFILETYPE = "sqlfiletype";
    protected static final String KEY_SQLENTRY_DBTYPE = "dbtype";
    protected static final String KEY_SQLENTRY_URLPATH = "urlpath";
    protected static final String BEFORE_STEP = "beforestep";
    // 资源上传
    protected static final String NEXT_SOURCE = "nextsource";
    protected static final String KEY_ATTACONFIRM = "attachmentconfirm";
    protected static final String KEY_ENTRY_RESOURCE = "sourceentryentity";
    protected static final String UPLOADSOURCE = "uploadsource";
    protected static final String KEY_RESOURCEENTRY_NAME = "sourcename";
    protected static final String KEY_RESOURCEENTRY_APPID = "resourceappid";
    protected static final String KEY_RESOURCEENTRY_TYPE = "resourcetype";
    protected static final String KEY_RESOURCEENTRY_URL = "sourceurl";
    protected static final String BEFORE_SQL = "beforesql";
    // 包信息
    protected static final String NEXT_INFO = "nextinfo";
    protected static final String KEY_SOURCECONFIRM = "sourceconfirm";
    protected static final String KEY_RESOURCETYPE_JAR = "jar";
    protected static final String KEY_RESOURCETYPE_STATIC = "static";
    protected static final String PATCHCHECKED = "patchchecked";
    protected static final String PKVERSION = "pkversion";
    protected static final String KEY_PKGDESC = "pacckdescription";
    protected static final String BEFORE_SOURCE = "beforesource";
    protected static final String KEY_INFOCONFIRM = "infoconfirm";
    // 缓存
    protected static final String LEFTAPPIDS = "leftappids";
    protected static final String APPIDSVALUE = "appidsvalue";
    protected static final String SELECTAPPIDS = "selectappids";
    protected static final String LEFTROOT = "leftroot";
    protected static final String KEY_CACHE_CONFSELECTAPPIDS = "confselectappids";
    protected static final String KEY_CACHE_CONFLEFTROOTNODE = "confleftroot";
    protected static final String KEY_CACHE_CONFRIGHTROOTNODE = "confrightroot";
    /**
     * Also the parent id of every app node that generateAppNode builds. The function-config app
     * nodes pass the same string literally, so both kinds of app node share one root id.
     */
    protected static final String KEY_CACHE_CONFROOTNODEID = "confrootnode";
    protected static final String KEY_CACHE_CONFLEFTTREESELECTNODES = "conflefttreeselectnodes";

    protected static final String SELECT_APP_PATH = "selectapppath";
    /**
     * Page-cache key for the error log text that addValToPageCache appends to rather than
     * replaces.
     */
    protected static final String DETAILERRORINFO = "detailerrorinfo";
    // 配置节点对应节点的类型
    protected static final String DATAMODEL = "datamodel";
    protected static final String MAIN = "main";
    protected static final String METADATA = "metadata";
    protected static final String DBSCHEMA = "dbschema";
    protected static final String PREINSDATA = "preinsdata";
    // 元数据配置类型
    protected static final List<String> EXPORTEDENTITYDATAUNDERAPP = Arrays.asList("portal_scheme", "bos_coderule", "perm_permitem", "sch_schedule", "bos_billtype");
    protected static final List<String> EXPORTEDENTITYDATA = Collections.singletonList("portal_scheme_group");

    //bizapppage相关
    protected static final String BIZAPPID = "bizappid";

    /**
     * Fills the database-type combo. The list is sized DBType count plus one because KSQL always
     * comes first, followed by every DBType constant. For a constant named abc, the upper-cased
     * ABC is both caption and value.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 初始化数据库列表
        ComboEdit dataBaseCombo = getView().getControl(KEY_SQLENTRY_DBTYPE);
        DBType[] dbTypeArr = DBType.values();
        List<ComboItem> dataBaseComboList = new ArrayList<>(dbTypeArr.length + 1);
        dataBaseComboList.add(new ComboItem(new LocaleString("KSQL"), "KSQL"));
        for (DBType dbType : dbTypeArr) {
            String dbName = dbType.name();
            dataBaseComboList.add(new ComboItem(new LocaleString(dbName.toUpperCase()), dbName.toUpperCase()));
        }

        dataBaseCombo.setComboItems(dataBaseComboList);
    }

    /**
     * 根据业务应用生成节点树
     *
     * @param appIds 业务应用集合
     * @return 构造好的节点树
     */
    protected List<TreeNode> createConfLeftTreeNodes(List<String> appIds) {
        StringBuilder detailErrorMsg = new StringBuilder();
        StringBuilder errItemBuilder = new StringBuilder();
        StringBuilder detailErrorLogInfo = new StringBuilder();
        // 构造子列表
        List<TreeNode> confLeftTreeNodeList = new ArrayList<>(appIds.size());
        for (String bizAppId : appIds) {
            // Reset per app so each app's message lists only the items that failed for that app;
            // detailErrorLogInfo is not reset and gathers messages across all apps.
            errItemBuilder.setLength(0);
            // 业务应用相关信息
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            TreeNode bizAppNode = generateAppNode(appMeta);
            // 构造业务应用工作台
            ConfDeployService service = ConfDeployServiceFactory.getService("PortalSchemaDataDeployService");
            Map<String, Object> portalSchemaRetMap = service.createTreeNodes(bizAppId, EXPORTEDENTITYDATAUNDERAPP.get(0), bizAppNode);
            if (!Boolean.parseBoolean(portalSchemaRetMap.get("success").toString())) {
                errItemBuilder.append(ResManager.loadKDString("应用工作台", "BizAppFullDeployTplPlugin_0", "bos-devportal-plugin", new Object[0])).append(", ");
                detailErrorLogInfo.append(portalSchemaRetMap.get("message")).append(System.lineSeparator());
            }
            // 构造业务应用编码规则
            service = ConfDeployServiceFactory.getService("CodeRuleDataDeployService");
            Map<String, Object> codeRuleRetMap = service.createTreeNodes(bizAppId, EXPORTEDENTITYDATAUNDERAPP.get(1), bizAppNode);
            if (!Boolean.parseBoolean(codeRuleRetMap.get("success").toString())) {
                errItemBuilder.append(ResManager.loadKDString("编码规则", "BizAppFullDeployTplPlugin_1", "bos-devportal-plugin", new Object[0])).append(", ");
                detailErrorLogInfo.append(codeRuleRetMap.get("message")).append(System.lineSeparator());
            }
            // 构造业务应用权限项
            service = ConfDeployServiceFactory.getService("PermItemDataDeployService");
            Map<String, Object> permItemRetMap = service.createTreeNodes(bizAppId, EXPORTEDENTITYDATAUNDERAPP.get(2), bizAppNode);
            if (!Boolean.parseBoolean(permItemRetMap.get("success").toString())) {
                errItemBuilder.append(ResManager.loadKDString("权限项", "BizAppFullDeployTplPlugin_2", "bos-devportal-plugin", new Object[0])).append(", ");
                detailErrorLogInfo.append(permItemRetMap.get("message")).append(System.lineSeparator());
            }
            // 构造业务应用定时任务
            service = ConfDeployServiceFactory.getService("ScheduleDataDeployService");
            Map<String, Object> scheduleRetMap = service.createTreeNodes(bizAppId, EXPORTEDENTITYDATAUNDERAPP.get(3), bizAppNode);
            if (!Boolean.parseBoolean(scheduleRetMap.get("success").toString())) {
                errItemBuilder.append(ResManager.loadKDString("后台调度任务", "BizAppFullDeployTplPlugin_3", "bos-devportal-plugin", new Object[0])).append(", ");
                detailErrorLogInfo.append(scheduleRetMap.get("message")).append(System.lineSeparator());
            }
            // 构造业务应用单据类型
            service = ConfDeployServiceFactory.getService("BillTypeDataDeployService");
            Map<String, Object> billTypeRetMap = service.createTreeNodes(bizAppId, EXPORTEDENTITYDATAUNDERAPP.get(4), bizAppNode);
            if (!Boolean.parseBoolean(billTypeRetMap.get("success").toString())) {
                errItemBuilder.append(ResManager.loadKDString("单据类型", "BizAppFullDeployTplPlugin_4", "bos-devportal-plugin", new Object[0])).append(", ");
                detailErrorLogInfo.append(billTypeRetMap.get("message")).append(System.lineSeparator());
            }

            // 只保留有子节点的应用节点
            List<TreeNode> subTreeNodes = bizAppNode.getChildren();
            if (subTreeNodes != null && !subTreeNodes.isEmpty()) {
                confLeftTreeNodeList.add(bizAppNode);
            }
            // 如果有错误信息，则记录下来
            if (StringUtils.isNotBlank(errItemBuilder)) {
                // Removes only the last comma of the trailing ", ", so "A, B, " becomes "A, B "
                // before it is formatted into the message.
                errItemBuilder.deleteCharAt(errItemBuilder.lastIndexOf(","));
                detailErrorMsg.append(String.format(ResManager.loadKDString("%1$s 加载【%2$s】时出现错误，详情请查阅日志。", "BizAppFullDeployTplPlugin_5", "bos-devportal-plugin", new Object[0]), bizAppNode.getText(), errItemBuilder)).append(System.lineSeparator());
            }
        }
        // 构造功能配置
        List<TreeNode> funcAppNodeList = new ArrayList<>();
        QFilter itemFilter = new QFilter("number", "in", new ArrayList<>());
        DynamicObjectCollection entityColl = ORM.create().query("bos_entitymeta", "id, number, name, bizapp", itemFilter.toArray());
        // For each entity meta row, the entity's own table is queried for records whose number
        // starts with the current ISV id. Only entities that have such records add nodes.
        for (DynamicObject entity : entityColl) {
            // 判断该实体下有没有相应产品的数据
            ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
            // With an ISV id of abc the pattern is abc%, so a record numbered abc01 matches and
            // one numbered xabc01 does not.
            QFilter dataFilter = new QFilter("number", "like", isvInfo.getId() + "%");
            DynamicObjectCollection dataColl = ORM.create().query(entity.getString("number"), dataFilter.toArray());
            // 检查是否已有同应用节点
            String appId = entity.getString("bizapp");
            if (dataColl != null && !dataColl.isEmpty()) {
                boolean newFuncAppNode = true;
                TreeNode appNode = new TreeNode();
                // Groups entities by their bizapp id, compared case-insensitively, so entities of
                // the same app share one app node rather than each creating a new one.
                for (TreeNode funcNode : funcAppNodeList) {
                    if (StringUtils.equalsIgnoreCase(appId, funcNode.getId())) {
                        appNode = funcNode;
                        newFuncAppNode = false;
                        break;
                    }
                }
                if (newFuncAppNode) {
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
                    // The node id is the app id itself, which is what the lookup loop above
                    // matches on.
                    appNode = new TreeNode("confrootnode", appId, appMetadata.getName().getLocaleValue());
                    funcAppNodeList.add(appNode);
                }
                // The child id is built as appId#entityNumber by geneConfNode, with the app id as
                // parent.
                TreeNode funcNode = geneConfNode(appId, entity.getString("number"), entity.getLocaleString("name").getLocaleValue());
                appNode.addChild(funcNode);
                AppPackageUtil.createDataNode(dataColl, funcNode);
            }
        }


        // Resulting order is business app nodes in the order of appIds, then function app nodes in
        // the order their first entity was met.
        if (!funcAppNodeList.isEmpty()) confLeftTreeNodeList.addAll(funcAppNodeList);
        if (StringUtils.isNotBlank(detailErrorLogInfo)) {
            // Goes through addValToPageCache, so repeated builds append to any error text already
            // cached instead of overwriting it.
            addValToPageCache(DETAILERRORINFO, detailErrorLogInfo.toString());
        }
        if (StringUtils.isNotBlank(detailErrorMsg)) {
            // One message covers every app that had failures, with one line per app.
            getView().showMessage(ResManager.loadKDString("应用元数据不完整。", "BizAppFullDeployTplPlugin_6", "bos-devportal-plugin", new Object[0]),
                    detailErrorMsg.toString(), MessageTypes.Default);
        }
        return confLeftTreeNodeList;
    }

    // 业务应用树节点
    private TreeNode generateAppNode(AppMetadata appMeta) {
        String industryName = "";
        if (StringUtils.isNotBlank(appMeta.getIndustryId())) {
            long bizappIndustryId = appMeta.getIndustryId();
            DynamicObject industryObject = BusinessDataServiceHelper.loadSingleFromCache(bizappIndustryId, "bos_devp_industry", "name");
            if (StringUtils.isNotBlank(industryObject)) {
                industryName = BusinessDataServiceHelper.loadSingleFromCache(bizappIndustryId, "bos_devp_industry").getLocaleString("name")
                        .getLocaleValue();
            }
        }
        String appNodeText = String.format(ResManager.loadKDString("【%s】功能配置", "BizAppFullDeployTplPlugin_7", "bos-devportal-plugin", new Object[0]), appMeta.getName().getLocaleValue());
        if (StringUtils.isNotBlank(industryName)) {
            appNodeText = String.format(ResManager.loadKDString("【%1$s（%2$s）功能配置】", "BizAppFullDeployTplPlugin_8", "bos-devportal-plugin", new Object[0]), appMeta.getName().getLocaleValue(), industryName);
        }
        return new TreeNode(KEY_CACHE_CONFROOTNODEID, appMeta.getId(), appNodeText);
    }

    // 自定义配置树节点
    private TreeNode geneConfNode(String parentId, String dataId, String nodeText) {
        // For parent app1 and data bos_x this gives id app1#bos_x under parent app1; nextStepCheck
        // later splits such ids on '#'.
        String nodeId = String.format("%1$s#%2$s", parentId, dataId);
        return new TreeNode(parentId, nodeId, nodeText);
    }

    /**
     * Back buttons: beforeconf goes to metatab, beforestep to config, beforesql to uploadtab and
     * beforesource to sourceupload. Any other key leaves the active tab unchanged.
     */
    protected void beforeStep(String key) {
        Tab tab = (Tab) this.getView().getControl(TABPANEL);
        if (KEY_BRFORECONF.equals(key)) {
            tab.activeTab("metatab");
        } else if (BEFORE_STEP.equals(key)) {
            tab.activeTab("config");
        } else if (BEFORE_SQL.equals(key)) {
            tab.activeTab("uploadtab");
        } else if (BEFORE_SOURCE.equals(key)) {
            tab.activeTab("sourceupload");
        }
    }

    /**
     * Next buttons move config, uploadtab, sourceupload and then packageinfo into view. An
     * unrecognised key does nothing.
     */
    protected void nextStep(String key) {
        Tab tab = (Tab) this.getView().getControl(TABPANEL);
        if (NEXT_STEP.equals(key)) {
            tab.activeTab("config");
        } else if (KEY_NEXTCONF.equals(key)) {
            tab.activeTab("uploadtab");
        } else if (NEXT_SOURCE.equals(key)) {
            tab.activeTab("sourceupload");
        } else if (NEXT_INFO.equals(key)) {
            tab.activeTab("packageinfo");
        }
    }

    /**
     * Returns true when no apps are selected. For each selected app, it collects the ids of the
     * app's cached tree node and its descendants. Every page id taken from a "#secpage" node must
     * appear among the ids taken from the "#fp" nodes of the same app; otherwise it shows an error
     * and returns false.
     */
    protected boolean nextStepCheck() {
        // 获取缓存中已选择的业务应用节点
        List<String> selectAppList = getSelectAppIds(SELECTAPPIDS);
        if (selectAppList == null || selectAppList.isEmpty()) {
            return true;
        } else {
            for (String selectAppId : selectAppList) {
                // Fresh lists per app, so one app's pages cannot be satisfied by another app's
                // function-group nodes.
                List<String> treeNodeList = new ArrayList<>();
                List<String> pageNodeIds = new ArrayList<>();
                List<String> fpNodeIds = new ArrayList<>();
                // 从缓存中获取业务应用节点
                String selectAppNode = this.getPageCache().get(selectAppId);
                // An app with no cached node contributes no ids and so passes the check.
                if (StringUtils.isNotBlank(selectAppNode)) {
                    TreeNode selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
                    AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
                    // 拆分页面节点，获取主键id
                    for (String treeNode : treeNodeList) {
                        if (treeNode.endsWith("#secpage")) {
                            // Page ids use the part before the first '#'. For example, p1#secpage
                            // gives p1.
                            String nodeId = treeNode.split("#")[0];
                            pageNodeIds.add(nodeId);
                        } else if (treeNode.endsWith("#fp")) {
                            // Function-group ids use the third part, so a#b#p1#fp gives p1 and
                            // satisfies the page above. An id ending in #fp with fewer than three
                            // parts would throw ArrayIndexOutOfBoundsException here.
                            String nodeId = treeNode.split("#")[2];
                            fpNodeIds.add(nodeId);
                        }
                    }
                }
                // 验证节点内容是否匹配
                boolean isContained = true;
                for (String id : pageNodeIds) {
                    if (!fpNodeIds.contains(id)) {
                        isContained = false;
                        break;
                    }
                }
                if (!isContained) {
                    getView().showErrorNotification(ResManager.loadKDString("勾选中的页面对应的功能分组未被勾选，请确认。", "BizAppFullDeployTplPlugin_9", "bos-devportal-plugin", new Object[0]));
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns null when the key is absent or blank, otherwise the deserialized JSON list. The cast
     * is unchecked, so elements are whatever the JSON parser produced.
     */
    protected List<String> getSelectAppIds(String cacheKey) {
        List<String> selectAppList = null;
        String selectAppIds = this.getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(selectAppIds)) {
            selectAppList = (List<String>) SerializationUtils.fromJsonString(selectAppIds, List.class);
        }
        return selectAppList;
    }

    /**
     * Jumps straight to the package-info tab, skipping every tab in between.
     */
    protected void changeToConfirm() {
        Tab tab = (Tab) this.getView().getControl(TABPANEL);
        tab.activeTab("packageinfo");
    }

    /**
     * Only DETAILERRORINFO and KEY_CACHE_CONFLEFTTREESELECTNODES change the cached value. If
     * content is already cached, the result is the merged value; if not, the value passed in is
     * stored and returned. For any other key the cached content is written back unchanged, and the
     * method returns null when something was cached and the value otherwise.
     */
    protected Object addValToPageCache(String cacheKey, Object value) {
        Object newVal = null;
        String content = this.getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(content)) {
            switch (cacheKey) {
                case DETAILERRORINFO:
                    // Existing "e1" plus line separator and new value "e2" become "e1", separator,
                    // "e2", separator.
                    content = StringUtils.join(new String[]{content, value.toString(), System.lineSeparator()});
                    newVal = content;
                    break;
                case KEY_CACHE_CONFLEFTTREESELECTNODES:
                    List<Map<String, Object>> confLeftTreeSelectNodeList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(content, List.class);
                    List<Map<String, Object>> confSelectNodes = (List<Map<String, Object>>) value;
                    for (Map<String, Object> selectNodeMap : confSelectNodes) {
                        // contains compares maps with Map.equals, so a node map equal in every
                        // entry to one already cached is not added twice.
                        if (!confLeftTreeSelectNodeList.contains(selectNodeMap)) {
                            confLeftTreeSelectNodeList.add(selectNodeMap);
                        }
                    }
                    content = SerializationUtils.toJsonString(confLeftTreeSelectNodeList);
                    // Returns the merged list as deserialized objects, while the cache holds its
                    // JSON form.
                    newVal = confLeftTreeSelectNodeList;
                    break;
            }
        } else {
            switch (cacheKey) {
                case DETAILERRORINFO:
                    content = StringUtils.join(new String[]{value.toString(), System.lineSeparator()});
                    break;
                case KEY_CACHE_CONFLEFTTREESELECTNODES:
                    content = SerializationUtils.toJsonString(value);
                    break;
            }
            newVal = value;
        }
        this.getPageCache().put(cacheKey, content);
        return newVal;
    }

    /**
     * Only KEY_CACHE_CONFLEFTTREESELECTNODES is handled. Each given map is removed by equality,
     * the remainder is stored back as JSON, and the remaining list is returned. For any other key,
     * or when nothing is cached, the content is written back as read and null is returned.
     */
    protected Object delValInPageCache(String cacheKey, Object value) {
        Object newVal = null;
        String content = this.getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(content)) {
            switch (cacheKey) {
                case KEY_CACHE_CONFLEFTTREESELECTNODES:
                    List<Map<String, Object>> confLeftTreeSelectNodeList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(content, List.class);
                    List<Map<String, Object>> confSelectNodes = (List<Map<String, Object>>) value;
                    for (Map<String, Object> selectNodeMap : confSelectNodes) {
                        // List.remove drops only the first equal map. Because addValToPageCache
                        // never stores duplicates, that is enough to remove the node.
                        confLeftTreeSelectNodeList.remove(selectNodeMap);
                    }
                    content = SerializationUtils.toJsonString(confLeftTreeSelectNodeList);
                    newVal = confLeftTreeSelectNodeList;
                    break;
            }
        }
        this.getPageCache().put(cacheKey, content);
        return newVal;
    }

    /**
     * Removes each listed key from the page cache; called with no keys it does nothing.
     */
    protected void clearValInPageCache(String... cacheKeys) {
        for (String cacheKey : cacheKeys) {
            this.getPageCache().remove(cacheKey);
        }
    }
}
