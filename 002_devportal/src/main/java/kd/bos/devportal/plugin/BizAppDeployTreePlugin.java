/*
 * Drives a multi-tab wizard that packages business apps for deployment. getLeftTreeNodes builds a
 * left tree of each app's cloud, app, page, script and custom-control metadata. addNode copies the
 * checked nodes into a right tree through getRightNodesList, which caches one subtree per app
 * under that app's id and keeps the id list under "selectappids". Upload dialogs add rows to the
 * SQL and resource grids. confirmToExport writes everything into a per-request folder under
 * LOCALPATH, zips and hashes each app package, publishes the bundle as a temporary download URL,
 * then clears the cache keys and deletes the folder. The export helpers record SQL file info per
 * app in selectAppFileInfoMap, which confirmToExport later reads to write each app XML.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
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
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.DBVersion;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.isv.ISVService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.devportal.DesignAppMetaL;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ControlSchemaServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Builds the left tree of the deployment page. Each app gets a root node, and below it one node
 * per category returned by AppPackageUtil.getFirNodes, filled according to the category number.
 *
 * Plugin for the deploy wizard. It handles the buttons and the three dialog callbacks, and keeps
 * its state in the page cache as JSON strings.
 *
 * Form plugin that builds the deployment package from the selected apps, configs, SQL and resource
 * rows, hands it out as a temporary download URL, and then removes the working files.
 *
 * Plugin that builds a business app's deploy files and exports the preset data picked in the right
 * tree for each confirmed app. All metadata lookups go through appMetaServiceHelper.
 */
@SuppressWarnings({"unchecked", "cast", "rawtypes"})
public class BizAppDeployTreePlugin extends BizAppFullDeployTplPlugin implements TreeNodeClickListener, UploadListener {

    private static final Log logger = LogFactory.getLog(BizAppDeployTreePlugin.class);
    private static final String SOURCE_NAME = "name";
    private static final String SOURCE_ID = "id";
    private static final String SOURCE_NUMBER = "number";
    private static final String APP_NUM = "appnum";
    private static final String PAGE_ID = "pagemeta#firmenu";
    private static final String PAGE_NUM = "pagenum";
    private static final String SCRIPT_ID = "scriptmeta#firmenu";
    private static final String SCRIPT_NUM = "scriptnum";
    private static final String BILLTYPE_NUM = "billtypenum";
    private static final String CODERULE_NUM = "coderulenum";
    private static final String CLOUD_NUM = "cloudnum";
    private static final String SCHEMA_NUM = "schemanum";
    private static final String WORKBENCH_ID = "workbench#firmenu";
    private static final String WORKBENCH_NUM = "workbenchnum";
    private static final String URL_NAME = "urlname";
    private static final String URL = "url";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    private static final String PARENTID = "parentid";
    private static final String SECPAGE = "#secpage";
    private static final String SECSCRIPT = "#secscript";
    private static final String PAGE = "_page";
    private static final String SCRIPT = "_script";
    private static final String DATAMODEL = "datamodel";
    private static final String PREINSDATA = "preinsdata";
    private static final String SUCCESS_MSG = "success";
    private static final String ROOTNODE = "rootnode";
    private static final String BOS_DEVP_INDUSTRY = "bos_devp_industry";
    private static final String BIZAPP = "bizapp";
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final String MODELCONSTANT = "#module#";
    private static final String SCHEMASECCONSTANT = "#schemasec#";
    private static final String SELECTTREENODES = "selecttreenodes";
    private static final String SCHEMAARRAY = "schemaarray";
    private static final String RESOURCE = "resource";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String ZIP_PATH = "zippath";
    private static final String KEY_MD5 = "md5";
    private static final String KEY_SHA256 = "sha256";
    // Public constant holding the same vendor literal that the ISV checks in this class compare
    // against as a plain string.
    public static final String ORITENENTISV = "kingdee";
    /**
     * 安装包下载本地路径
     */
    /** 临时目录路径 */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "KINGDEEDOWNLOAD";
    /**
     * Calls go straight to the static AppMetaServiceHelper.
     */
    // Default implementation backed by AppMetaServiceHelper
    /**
     * Routing the static lookup through an instance field lets another implementation replace it.
     */
    // Wraps the static AppMetaServiceHelper lookup in an instance field so every app metadata load
    // in this class passes through one point.
    private IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
        // Passes the call straight to the static helper. Every wrapper field below follows this
        // pattern, so lookups in this class run through instance methods instead of static calls.
        @Override
        public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
            return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
        }
    };
    // One-to-one delegates to BusinessDataServiceHelper. They serve the industry, cloud, form-meta
    // and script lookups used while building both trees and the cloud lookup in the deprecated
    // confirm flow.
    private IBusinessDataServiceHelper businessDataServiceHelper = new IBusinessDataServiceHelper() {
        @Override
        public DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
            return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectProperties);
        }

        @Override
        public DynamicObject loadSingleFromCache(Object pk, String entityName) {
            return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
        }

        @Override
        public Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
            return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
        }

        @Override
        public Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
            return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters, orderBy);
        }

        @Override
        public DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
            return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
        }
    };
    // Existence checks let a page or script category be skipped when the app has no rows, and let
    // a form export be skipped when its form record is gone.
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
    // exportBillTypeByIds is called from the deprecated confirm flow for node ids ending in "bt";
    // each result is written as a .sql file by exportSource.
    private IBillTypeServiceHelper billTypeServiceHelper = new IBillTypeServiceHelper() {
        @Override
        public List<Map<String, Object>> getBillTypesByAppId(List<String> appIds) {
            return BillTypeServiceHelper.getBillTypesByAppId(appIds);
        }

        @Override
        public List<BillTypeFile> exportBillTypeByIds(List<String> billTypeIds) {
            return BillTypeServiceHelper.exportBillTypeByIds(billTypeIds);
        }
    };
    // exportCodeRuleByCoderuleID is called from the deprecated confirm flow for node ids ending in
    // "cr"; each result is written as a .sql file by exportSource.
    private ICodeRuleServiceHelper codeRuleServiceHelper = new ICodeRuleServiceHelper() {
        @Override
        public List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds) {
            return CodeRuleServiceHelper.getAllCodeRuleByAppId(appIds);
        }

        @Override
        public List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> coderuleIDList) {
            return CodeRuleServiceHelper.exportCodeRuleByCoderuleID(coderuleIDList);
        }
    };
    // getAppVerion supplies the version folder name that sits between "datamodel" and "main" in
    // the export layout.
    private IDevportalUtil devportalUtil = new IDevportalUtil() {
        @Override
        public String getAppVerion(String appNum) {
            return DevportalUtil.getAppVerion(appNum);
        }

        @Override
        public void expCloudMetadata(String cloudId, String exportPath, String sourceType) {
            DevportalUtil.expCloudMetadata(cloudId, exportPath, sourceType);
        }

        @Override
        public void expAppMetadata(String bizAppId, String exportPath, String sourceType) {
            DevportalUtil.expAppMetadata(bizAppId, exportPath, sourceType);
        }

        @Override
        public JSONObject expFormMetadata(String formId, String exportPath, String sourceType) {
            return DevportalUtil.expFormMetadata(formId, exportPath, sourceType);
        }

        @Override
        public void expScriptMeta(String scriptId, String exportPath) {
            DevportalUtil.expScriptMeta(scriptId, exportPath);
        }
    };
    // Used only by the deprecated confirm flow. The current flow calls the static AppPackageUtil
    // overloads directly.
    private IAppPackageUtil appPackageUtil = new IAppPackageUtil() {
        @Override
        public void createDataModelXML(String bizAppId, String selectAppNum, String bizCloudNum, String appVersion, String zipPath) {
            AppPackageUtil.createDataModelXML(bizAppId, selectAppNum, bizCloudNum, appVersion, zipPath);
        }

        @Override
        public void createAppXML(String bizAppId, String bizAppNum, String appPath, JSONArray dbschemaArr, JSONArray preinsdataArr, List<String> sqlNameList, boolean hasXmlFlag) {
            AppPackageUtil.createAppXML(bizAppId, bizAppNum, appPath, dbschemaArr, preinsdataArr, sqlNameList, hasXmlFlag);
        }

        @Override
        public void exportCustomResource(String sourceUrl, String schemaPath, String zipPath, String schemaId) throws IOException {
            AppPackageUtil.exportCustomResource(sourceUrl, schemaPath, zipPath, schemaId);
        }
    };
    // Builds the list form that addAppMeta reconfigures into the app picker.
    private IShowFormHelper showFormHelper = new IShowFormHelper() {

        @Override
        public ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
            return ShowFormHelper.createShowListForm(formId, isMultiSelect);
        }
    };

    /** 已选应用id -> 功能应用文件名 -> SQL脚本信息 */
    private Map<String, Map<String, List<Map<String, String>>>> selectAppFileInfoMap = new HashMap<String, Map<String, List<Map<String, String>>>>();

    // Both trees send node clicks to this plugin. Every button key registered here is routed
    // through click(), and the two toolbars are routed through itemClick().
    @Override
    public void registerListener(EventObject e) {
        TreeView tree = this.getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(this);
        TreeView selectTree = this.getView().getControl("treeviewselect");
        selectTree.addTreeNodeClickListener(this);
        this.addClickListeners("addappmeta", "addapplabel", "appseqbutton", "appseqinfo", "btn_addnode", "btn_delnode", "nextstep", "metaconfirm",
                "beforestep", "nextsource", "attachmentconfirm", "beforesql", "nextinfo", "sourceconfirm", "beforesource", "infoconfirm");
        this.addItemClickListeners("sqltoolbarap", "sourcetoolbarap");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The entry app arrives as the custom parameter "bizappid". It seeds "leftappids", the
        // list that later upload dialogs and addAppMeta read.
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        List<String> leftAppIds = new ArrayList<>();
        leftAppIds.add(bizAppId);
        this.getPageCache().put("leftappids", SerializationUtils.toJsonString(leftAppIds));
        // 渲染树节点
        TreeNode leftRoot = this.renderNewTreeRoot("left");
        // The root is cached before any children are added, so the stored JSON is a childless
        // root. The add-app callback deserializes it and attaches fresh nodes for every listed
        // app, which rebuilds the whole left tree.
        this.getPageCache().put("leftroot", SerializationUtils.toJsonString(leftRoot));
        List<String> appIds = new ArrayList<>();
        appIds.add(bizAppId);
        List<TreeNode> nodeList = this.getLeftTreeNodes(appIds);
        TreeView leftTree = this.getView().getControl("treeviewap");
        leftRoot.addChildren(nodeList);
        leftTree.addNode(leftRoot);

        // The right tree starts with its root only; nodes arrive later through addNode.
        TreeNode rightRoot = this.renderNewTreeRoot("right");
        TreeView rightTree = this.getView().getControl("treeviewselect");
        rightTree.addNode(rightRoot);
        // Sets a default localized package name, which the user can edit.
        this.getModel().setValue("packagename", ResManager.loadKDString("金蝶云苍穹(二开)", "AppPackageUtil_8", BOS_DEVPORTAL_PLUGIN));
        this.setPKVersion();

    }

    private void setPKVersion() {
        // Derives the suggested package version from the database version and the stored product
        // version. With database "6.2.x" and product "5.1.007", the first parts differ, so the
        // result is "6.2.001". With product "6.1.007", only the second part is replaced, giving
        // "6.2.007". Both strings need at least two dot-separated parts, and the product version
        // needs three.
        String DBversion = DBVersion.getVer();
        // Cached so that checkPkVer can reuse it. checkPkVer calls DBVersion.getVer() again when
        // this key is blank.
        this.getView().getPageCache().put("dbVersion", DBversion);
        String[] DBversionInfo = DBversion.split("\\.");
        String firVersion = DBversionInfo[0];
        String thrVersion = DBversionInfo[1];
        TextEdit edit = this.getControl("pkversion");
        // The caption shows the first database version part as a format hint.
        edit.setCaption(new LocaleString(String.format(ResManager.loadKDString("安装包产品版本号（参考格式%s.0.001）", "BizAppDeployTreePlugin_42", BOS_DEVPORTAL_PLUGIN), firVersion)));
        String productVersion = AppPackageUtil.getDevPorductVersion();
        String[] oldVersion = productVersion.split("\\.");
        if (!firVersion.equals(oldVersion[0])) {
            oldVersion[0] = firVersion;
            oldVersion[1] = thrVersion;
            oldVersion[2] = "001";
        } else if (firVersion.equals(oldVersion[0])) {//发布云默认读取当前云苍穹版本号
            if (!thrVersion.equals(oldVersion[1])) {
                oldVersion[1] = thrVersion;
            }
        }
        // Joining keeps any parts after the third unchanged.
        String newVersion = String.join(".", oldVersion);
        this.getModel().setValue("pkversion", newVersion);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The version field can be edited only while "patchchecked" is on; checkPkVer validates it
        // only for patch packages.
        String propertyName = e.getProperty().getName();
        if ("patchchecked".equals(propertyName)) {
            boolean patchFlag = (boolean) this.getModel().getValue("patchchecked");
            if (patchFlag) {
                this.getView().setEnable(Boolean.TRUE, "pkversion");
            } else {
                this.getView().setEnable(Boolean.FALSE, "pkversion");

            }
        }

    }

    /**
     * 初始化根节点
     */
    private TreeNode renderNewTreeRoot(String type) {
        // Both trees use the root id "rootnode" with an empty parent. App nodes point at it as
        // their parent, and deleteNode strips this id so the root is never deleted. Any type other
        // than "left" or "right" gets empty text.
        String name = ResManager.loadKDString("应用元数据", "BizAppDeployTreePlugin_5", BOS_DEVPORTAL_PLUGIN);
        String text = "";
        if ("left".equals(type)) {
            text = name;
        } else if ("right".equals(type)) {
            text = String.format(ResManager.loadKDString("已选%s", "BizAppDeployTreePlugin_6", BOS_DEVPORTAL_PLUGIN), name);
        }
        TreeNode root = new TreeNode("", ROOTNODE, text);
        root.setIsOpened(true);
        return root;
    }

    /**
     * 获取业务应用元数据对应的左侧树节点
     * @param appIds 业务应用ID列表
     */
    private List<TreeNode> getLeftTreeNodes(List<String> appIds) {
        // For each app, adds an app node under "rootnode" and then one category node for each
        // entry from AppPackageUtil.getFirNodes, chosen by its "number". Leaf ids carry suffixes
        // ("#cld", "#app", "#menu", "#fp", "_page", "_script", "schemasec") that getRightNodesList
        // and the export methods use to route each node. Failures are collected in two builders: a
        // short text shown once in a message, and a detailed text cached for errorInfo.txt.
        List<TreeNode> treeNodeList = new ArrayList<>(appIds.size());
        StringBuilder detailErrorMsg = new StringBuilder();
        StringBuilder detailErrorLogInfo = new StringBuilder();

        for(String bizAppId : appIds){
            // Loads design-time metadata (runtime false). Every later label and child list for
            // this app comes from this object.
            AppMetadata appMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String industryName="";
            if(StringUtils.isNotBlank(appMeta.getIndustryId())){
                // The industry name only decorates the node labels. The first load checks that the
                // record exists; the second load reads the full record for its localized name.
                long bizappIndustryId=appMeta.getIndustryId();
                DynamicObject industryObject=businessDataServiceHelper.loadSingleFromCache(bizappIndustryId,"bos_devp_industry","name");
                if(StringUtils.isNotBlank(industryObject)) {
                    industryName = businessDataServiceHelper.loadSingleFromCache(bizappIndustryId, "bos_devp_industry").getLocaleString("name").getLocaleValue();
                }
            }
            // Each entry provides "name", "id" and "number". The entries are read again for every
            // app, so each app gets its own set of category nodes.
            JSONArray firNodesArr = AppPackageUtil.getFirNodes();
            String firNodeText = String.format(ResManager.loadKDString("【%s】元数据",
                    "BizAppDeployTreePlugin_7", "bos-devportal-plugin"),
                    appMeta.getName().getLocaleValue());
            if(StringUtils.isNotBlank(industryName)){
                firNodeText = String.format(ResManager.loadKDString("【%1$s(%2$s)】元数据",
                        "BizAppDeployTreePlugin_8", "bos-devportal-plugin"),
                        appMeta.getName().getLocaleValue(),industryName);
            }
            TreeNode appNode = new TreeNode("rootnode", bizAppId,
                    firNodeText);
            treeNodeList.add(appNode);

            for (Object firNodeObj : firNodesArr) {
                JSONObject firNode = (JSONObject) firNodeObj;
                String firNodeName = firNode.getString("name");
                // The category id joins the entry id with the app id. An entry id
                // "pagemeta#firmenu" with app "A1" gives "pagemeta#firmenu#A1", and
                // getRightNodesList recovers "A1" as index 2 of a split on "#".
                String firNodeId = firNode.getString("id") + "#" + bizAppId;
                String firNumber = firNode.getString("number");

                // 【Cloud元数据】
                if ("cloudnum".equals(firNumber)) {
                    // The cloud record is loaded by the app's cloud id, and the cloud node id
                    // becomes "<appId>#<cloudId>#cld".
                    String bizCloudId = appMeta.getBizCloudID();
                    DynamicObject cloudObject = businessDataServiceHelper.loadSingleFromCache( bizCloudId,"bos_devportal_bizcloud", "baseapp,name");
                    String cloudName = cloudObject.getLocaleString("name").getLocaleValue();
                    TreeNode cloudFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(cloudFirMenu);

                    String cloudNodeId = bizAppId + "#" + bizCloudId + "#cld";
                    TreeNode cloudSecMenu = new TreeNode(firNodeId, cloudNodeId, cloudName);
                    cloudFirMenu.addChild(cloudSecMenu);
                }

                // 【应用元数据】
                if ("appnum".equals(firNumber)) {
                    TreeNode appFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(appFirMenu);

                    // An extension app is offered only as a whole, as one "<appId>#app" node.
                    // Other apps list their menus and function packets one by one, so they can be
                    // exported selectively.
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
                            // Menu ids look like "A1#app_menu#M9#menu". Splitting on "#" gives
                            // "M9" at index 2, which metaConfirmToExport collects as a menu id to
                            // keep.
                            String menuId = String.format("%1$s#%2$s#menu",
                                    menuNodeId, menu.getId());
                            String menuName = menu.getName().getLocaleValue();
                            menus.add(new TreeNode(menuNodeId, menuId, menuName));
                        }
                        // Overwritten for each app, so after the loop this key holds the menu
                        // count of the last non-extension app processed. The "fpSize" key below
                        // follows the same rule.
                        getPageCache().put("menuSize", String.valueOf(menus.size()));
                        appMenu.addChildren(menus);

                        String fpNodeId = bizAppId + "#app_fp";
                        String fpText = ResManager.loadKDString("功能分组",
                                "BizAppDeployTreePlugin_41", "bos-devportal-plugin");
                        TreeNode appFunctionPacket = new TreeNode(firNodeId, fpNodeId, fpText);
                        List<AppFunctionPacketElement> appFunctionPackets = appMeta.getAppFunctionPackets();
                        List<TreeNode> functionPackets = new ArrayList<>(appFunctionPackets.size());
                        for (AppFunctionPacketElement fp : appFunctionPackets) {
                            // Function packet ids follow the menu pattern. "A1#app_fp#F3#fp"
                            // yields "F3" at split index 2.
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
                    // The page category exists only if relation rows link forms to this app. The
                    // continue skips just this category, and the loop moves on to the next
                    // firNodes entry.
                    QFilter appFilter = new QFilter("bizapp", "=", bizAppId);
                    QFilter[] pageFilters = new QFilter[]{appFilter};
                    boolean pageExist = queryServiceHelper.exists("bos_devportal_unitrelform", pageFilters);
                    if (!pageExist){//当前应用的页面不存在
                        continue;
                    }

                    TreeNode pageFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    appNode.addChild(pageFirMenu);
                    List<String> formIds = new ArrayList<>();
                    List<String> formAndUnitIds = new ArrayList<>();
                    // Each relation row pairs a form with a business unit. The pair is joined with
                    // "≌" (for example "F7≌U1") so that it can be matched against the form
                    // metadata loaded next.
                    Map<Object, DynamicObject> unitreForms = businessDataServiceHelper.loadFromCache("bos_devportal_unitrelform", "bizunit,form", pageFilters);
                    unitreForms.forEach((unitreKey, unitreVal)->{
                        String formId = unitreVal.getString("form");
                        String bizUnitId = unitreVal.getString("bizunit");
                        formIds.add(formId);
                        String formAndUnitID = formId +"≌"+ bizUnitId ;
                        formAndUnitIds.add(formAndUnitID);
                    });
                    // All forms are fetched in one "in" query instead of one lookup per form.
                    QFilter[] metaFilters  = new QFilter[] {new QFilter("id", "in", formIds)};
                    Map<Object, DynamicObject> fromMetaResult = businessDataServiceHelper.loadFromCache( "bos_formmeta","id,name,number", metaFilters);
                    List<String> formInfos = new ArrayList<>();
                    // Joins the form metadata to the relation pairs on form id. Each match becomes
                    // "unit≌form≌name≌number", which the packet loop below splits back by
                    // position.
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
                    // Forms are grouped under the app's function packets. A packet's group node is
                    // created only when its first matching form appears, so packets without forms
                    // get no node, and forms whose unit matches no packet are left out.
                    List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                    for (AppFunctionPacketElement functionElement : functionElements) {
                        String nodeId = functionElement.getId();
                        String text = (String) functionElement.getName().getDefaultItem();
                        boolean unitFlag = true;
                        TreeNode pageSecMenu = new TreeNode();
                        for (String formInfo : formInfos) {
                            String bizUnitId = formInfo.split("≌")[0];
                            String bizFormId = formInfo.split("≌")[1];
                            String bizFormName = formInfo.split("≌")[2];
                            String bizFormNum = formInfo.split("≌")[3];
                            // When the cached name is missing (it reads as the text "null"), the
                            // form metadata is read directly instead.
                            if (bizFormName == null || bizFormName.equals("null")) {//直接查表，比如被删除了  无法走缓存
                                AbstractMetadata abstractMetadata = MetadataDao.readMeta(bizFormId, MetaCategory.Form);
                                if (abstractMetadata instanceof FormMetadata) {
                                    FormMetadata metadata = (FormMetadata) abstractMetadata;
                                    bizFormName = metadata.getName().getLocaleValue();
                                }
                            }
                            if (bizUnitId.equals(nodeId)) {
                                if (unitFlag) {
                                    // The group id is "<unitId>#secpage" and the leaf id is
                                    // "<appId>#<formId>_page". Export splits "A1#F7_page" on "#"
                                    // to get "F7_page" and strips "_page" to get "F7".
                                    pageSecMenu = new TreeNode(firNodeId, nodeId + "#secpage", text);
                                    pageFirMenu.addChild(pageSecMenu);
                                    unitFlag = false;
                                }
                                String pageNodeParentId = nodeId + "#secpage";
                                String pageNodeId = bizFormId + "_page";
                                TreeNode pageThiMenu = new TreeNode(pageNodeParentId, bizAppId + "#" + pageNodeId, bizFormName
                                        + "-" + bizFormNum);
                                pageSecMenu.addChild(pageThiMenu);
                            }
                        }
                    }
                }
                // 【脚本元数据】
                if ("scriptnum".equals(firNumber)) {//如果业务应用中没有脚本  则跳过这个循环
                    // Scripts are linked by "bizappid". With no scripts, the category is skipped
                    // the same way as pages.
                    QFilter appFilter = new QFilter("bizappid", "=", bizAppId);
                    QFilter[] scriptFiltersExist = new QFilter[]{appFilter};
                    boolean scriptExist = queryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);
                    if (!scriptExist){//当前应用的脚本不存在
                        continue;
                    }

                    String scriptFields = "id, txt_scriptnumber, txt_scriptname, bizunitid";
                    String scriptOrderBy = "txt_scriptnumber";
                    // Ordered by script number, so leaves appear in that order inside each group.
                    Map<Object, DynamicObject> scriptInfos = businessDataServiceHelper.loadFromCache("ide_pluginscript", scriptFields, scriptFiltersExist, scriptOrderBy);
                    TreeNode scriptFirMenu = new TreeNode(bizAppId,  firNodeId, firNodeName);
                    appNode.addChild(scriptFirMenu);
                    List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                    // Maps packet id to its default-language name, so group labels can be looked
                    // up by a script's unit id.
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
                    // Three cases per script. The first script of a unit creates that unit's group
                    // node, or skips the script when the unit is not a packet; the unit id is
                    // recorded either way. Later scripts of a recorded unit are attached to the
                    // existing group, and are dropped when no group was made. Scripts with a blank
                    // unit go into one shared "no group" node.
                    for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
                        DynamicObject scriptInfo = entry.getValue();
                        String nodeID = scriptInfo.getString("bizunitid");
                        if (StringUtils.isNotBlank(nodeID)  && !unitIds.contains(nodeID)) {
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
                            // Finds the group node created for this unit by the first case. The
                            // lookup returns null when that unit was skipped.
                            TreeNode treeNode = scriptFirMenu.getTreeNode(scriptNodeParentId, 2);
                            // 分组不存在时未创建分组节点，跳过该脚本
                            if (treeNode != null) {
                                treeNode.addChild( new TreeNode(scriptNodeParentId, bizAppId + "#" + scriptNodeId,
                                        bizScriptName + "-" + bizScriptNum));
                            }
                        }else if (StringUtils.isBlank(nodeID)) {
                            if (noUnit) {
                                // Created once on the first script without a unit. Its leaves
                                // record "noUnitId#secscript" as their parent, the prefix that
                                // chooseNode looks for when it rebuilds the right tree.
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
                    // Attached after the loop, so the "no group" node always comes after the
                    // grouped scripts.
                    if (noUnitNode != null) {
                        scriptFirMenu.addChild(noUnitNode);
                    }

                }
                // 【自定义控件方案】
                if ("schemanum".equals(firNumber)) {
                    // The empty default means a failed lookup leaves the category out, while the
                    // error texts are still recorded.
                    List<Map<String, Object>> customSource = Collections.emptyList();
                    try {
                        customSource = BizAppServiceHelp.getCustomerCtlResourcesByAppId(bizAppId);

                    } catch (Exception exception) {
                        // The first error text starts the message. Each later one is preceded by a
                        // full-width semicolon, and the detailed log gets one line per failure.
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
                    if (customSource != null && customSource.size() > 0) {
                        boolean flag = true;
                        // Only schemas whose isvId equals the current ISV are listed. Entries with
                        // the built-in vendor literal, and entries without file info, are skipped.
                        String countISV = ISVService.getISVInfo().getId();
                        TreeNode customSourceFirMenu = new TreeNode();
                        Map<String, String> customInfoMap = new HashMap<>();
                        for (Map<String, Object> customMap : customSource) {
                            List<Map<String, Object>> attInfoFromFileServer = (List<Map<String, Object>>) customMap.get("fileInfo");
                            if (attInfoFromFileServer == null || attInfoFromFileServer.size() <= 0) {
                                continue;
                            }
                            String isvId = (String) customMap.get("isvId");
                            if("kingdee".equals(isvId)){
                                continue;
                            } else if (countISV.equals(isvId)){
                                // The category node is created lazily on the first schema that
                                // qualifies, so an app with no qualifying schema gets no category.
                                if (flag) {
                                    customSourceFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                                    appNode.addChild(customSourceFirMenu);
                                    flag = false;
                                }
                                String schemaName = (String) customMap.get("schemaName");
                                String schemaId = (String) customMap.get("schemaId");
                                String moduleId = (String) customMap.get("moduleId");//控件下的领域标识
                                // A schema without a module id records a message and breaks out of
                                // the loop. The remaining schemas are not checked, but schemas
                                // already collected still get nodes below.
                                if(!StringUtils.isEmpty(moduleId)){
                                    // 将moduleId和attInfoFromFileServer的信息存储
                                    String custom = JSON.toJSONString(attInfoFromFileServer, true);
                                    String schemaValue = custom+"#module#"+moduleId;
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
                            // The label ends in "-<schemaId>". getRightNodesList takes the text
                            // after "-" as the schema id and records it in "schemaarray".
                            String schemaNodeText = schemaName + "-" + schemaId;
                            TreeNode secMenu = new TreeNode(firNodeId,  schemaNodeId,  schemaNodeText);
                            customSourceFirMenu.addChild(secMenu);
                        }
                    }
                }
            }
        }
        if (StringUtils.isNotBlank(detailErrorLogInfo)) {
            // The detailed text is cached under "detailerrorinfo". Both export flows write that
            // key to errorInfo.txt inside the package.
            addValToPageCache("detailerrorinfo", detailErrorLogInfo.toString());
        }
        if (StringUtils.isNotBlank(detailErrorMsg)) {
            // Shown once for all apps, after the loop, and only when something failed.
            getView().showMessage(ResManager.loadKDString("应用元数据不完整。",
                    "BizAppDeployTreePlugin_21", "bos-devportal-plugin"), detailErrorMsg.toString(), MessageTypes.Default);
        }
        return treeNodeList;
    }

	@Override
	public void click(EventObject evt) {
		// Keys are lower-cased before matching, and "bizappid" is always the entry app, whichever
		// tree is being edited.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
		switch(key) {
			case "btn_addnode":
				this.addNode(bizAppId);
				break;
			case "btn_delnode":
				this.deleteNode(bizAppId);
				break;
			case "nextstep":
			case "nextsource":
			case "nextinfo":
				this.nextstep(key);
				break;
			case "beforestep":
			case "beforesql":
			case "beforesource":
				this.beforestep(key);
				break;
			// Both confirm groups lead to the same inherited changeToConfirm; only "infoconfirm"
			// starts the export.
			case "metaconfirm":
				this.changeToConfirm();
				break;
			case "attachmentconfirm":
			case "sourceconfirm":
				this.changeToConfirm();
				break;
			case "infoconfirm":
				this.confirmToExport(bizAppId);
				break;
			case "addappmeta":
			case "addapplabel":
				this.addAppMeta();
				break;
			case "appseqbutton":
			case "appseqinfo":
				this.appSequenceConfirm();
				break;
			default:
		}

	}

	private void appSequenceConfirm() {

		// The sequence dialog needs the app ids already chosen through addNode. Its result comes
		// back as "appsequencecallback", which replaces "selectappids" and stores app numbers in
		// "appsequenceinfo".
		String selectAppIds = this.getPageCache().get("selectappids");
		if (StringUtils.isBlank(selectAppIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。", "BizAppDeployTreePlugin_36", "bos-devportal-plugin", new Object[0]));
			return;
		}

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_installseq");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("selectappids", selectAppIds);
		CloseCallBack callBack = new CloseCallBack(this, "appsequencecallback");
		parameter.setCloseCallBack(callBack);
		getView().showForm(parameter);
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		// Handles three dialogs. "addappcallback" extends the left and config trees with picked
		// apps. "uploadcallback" appends uploaded file rows to the SQL or resource grid.
		// "appsequencecallback" stores the chosen install order.
		if ("addappcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
			ListSelectedRowCollection rt = (ListSelectedRowCollection) evt.getReturnData();
			if (StringUtils.isNotBlank(rt)) {
				Object[] primaryKeyValues = rt.getPrimaryKeyValues();
				// "appidsvalue" holds every app added so far. It is seeded with the entry app the
				// first time, together with the entry app's inheritance path.
				String appIdsValue = (String) this.getPageCache().get("appidsvalue");
				List<String> appIdsList = new ArrayList<>();
				Map<String, List<String>> extAppIdMap = new HashMap<>();
				if (StringUtils.isNotBlank(appIdsValue)) {
					appIdsList = (List<String>) SerializationUtils.fromJsonString(appIdsValue, List.class);
				}

				if (appIdsList.isEmpty()) {
					String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
					appIdsList.add(bizAppId);
					AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId);
					String inheritAppIds = appMetadata.getInheritPath();
					if (StringUtils.isNotBlank(inheritAppIds)) {
						// The inheritance path is a comma-separated list of app ids.
						extAppIdMap.put(bizAppId, Arrays.asList(inheritAppIds.split(",")));
					}
				}

				String sourceISV = ISVService.getISVInfo().getId();
				StringBuilder appNames = new StringBuilder();

				for(Object primaryKeyValue : primaryKeyValues) {
					String addAppId = (String)primaryKeyValue;
					AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(addAppId);
					String appName = appMetadata.getAppElement().getName().getLocaleValue();
					String appISV = appMetadata.getIsv();
					String inheritAppIds = appMetadata.getInheritPath();
					if (StringUtils.isNotBlank(inheritAppIds)) {
						extAppIdMap.put(addAppId, Arrays.asList(inheritAppIds.split(",")));
					}
					if (!appIdsList.contains(addAppId)) {
						// A picked app is accepted only when its ISV equals the current ISV and is
						// not the built-in vendor literal; any other picked app is named in the
						// notification at the end. Accepted ids also go into "leftappids", which
						// upload dialogs use.
						if (sourceISV.equals(appISV) && !"kingdee".equalsIgnoreCase(appISV)) {
							appIdsList.add(addAppId);
							String leftAppIds = (String) this.getPageCache().get("leftappids");
							List<String> leftAppList = (List<String>) SerializationUtils.fromJsonString(leftAppIds, List.class);
							if (!leftAppList.contains(addAppId)) {
								leftAppList.add(addAppId);
								this.getPageCache().put("leftappids", SerializationUtils.toJsonString(leftAppList));
							}
						} else if (StringUtils.isBlank(appNames)) {
							appNames.append('【');
							appNames.append(appName);
							appNames.append('】');
						} else {
							appNames.append(" , ");
							appNames.append('【');
							appNames.append(appName);
							appNames.append('】');
						}
					}
				}

				// Cached before the inheritance pruning below, so the cache keeps every accepted
				// app, while the config tree is built only from the pruned list.
				appIdsValue = SerializationUtils.toJsonString(appIdsList);
				this.getPageCache().put("appidsvalue", appIdsValue);
				List<TreeNode> nodeList = this.getLeftTreeNodes(appIdsList);
				// The cached root has no children, so attaching nodes for the full list and
				// updating the node replaces the old left tree instead of duplicating it.
				TreeNode leftRoot = (TreeNode)SerializationUtils.fromJsonString((String)this.getPageCache().get("leftroot"), TreeNode.class);
				leftRoot.addChildren(nodeList);
				TreeView leftTree = (TreeView)this.getView().getControl("treeviewap");
				leftTree.addNode(leftRoot);
				leftTree.updateNode(leftRoot);

				// drop apps whose inherited app is also in the list
				Iterator<String> iterator = appIdsList.iterator();

				while(iterator.hasNext()) {
					String appId = iterator.next();
					List<String> inheritAppIds = extAppIdMap.get(appId);
					if (inheritAppIds != null && !inheritAppIds.isEmpty()) {
						Iterator<String> inheritIterator = inheritAppIds.iterator();

						while(inheritIterator.hasNext()) {
							String inheritAppId = inheritIterator.next();
							if (appIdsList.contains(appId) && appIdsList.contains(inheritAppId)) {
								iterator.remove();
								break;
							}
						}
					}
				}

				// The config root is rebuilt from the cached id, parent and text only, which
				// discards its previous children before the new list is attached and cached again.
				List<TreeNode> confLeftTreeNodeList = this.createConfLeftTreeNodes(appIdsList);
				TreeNode confLeftRootNodeCache = (TreeNode)SerializationUtils.fromJsonString((String)this.getPageCache().get("confleftroot"), TreeNode.class);
				TreeNode confLeftRootNode = new TreeNode(confLeftRootNodeCache.getParentid(), confLeftRootNodeCache.getId(), confLeftRootNodeCache.getText());
				confLeftRootNode.setIsOpened(true);
				confLeftRootNode.addChildren(confLeftTreeNodeList);
				this.getPageCache().put("confleftroot", SerializationUtils.toJsonString(confLeftRootNode));
				TreeView confLeftTreeView = (TreeView)this.getView().getControl("conftree");
				confLeftTreeView.addNode(confLeftRootNode);
				confLeftTreeView.updateNode(confLeftRootNode);
				if (StringUtils.isNotBlank(appNames)) {
					String notification = String.format(ResManager.loadKDString("不允许导出非本开发商下的应用：%s", "BizAppDeployTreePlugin_22", "bos-devportal-plugin", new Object[0]), appNames);
					this.getView().showTipNotification(notification);
				}
			}
		} else if ("uploadcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
			// The upload dialog returns "urlinfo" as an array of name-to-URL objects, plus the
			// owning app, the source type and the database type.
			Map<String, Object> returnInfo = (Map)evt.getReturnData();
			JSONArray urlArr = (JSONArray)returnInfo.get("urlinfo");
			String belongAppId = (String)returnInfo.get("belongappid");
			String sourceType = (String)returnInfo.get("sourcetype");
			String dataBase = (String)returnInfo.get("database");
			String belongAppName = this.appMetaServiceHelper.loadAppMetadataFromCacheById(belongAppId, false).getName().getLocaleValue();
			// The "dbschema" and "preinsdata" types fill the SQL grid, "static" and "jar" fill the
			// resource grid, and any other type adds nothing.
			if (!StringUtils.equalsIgnoreCase("dbschema", sourceType) && !StringUtils.equalsIgnoreCase("preinsdata", sourceType)) {
				if (StringUtils.equalsIgnoreCase("static", sourceType) || StringUtils.equalsIgnoreCase("jar", sourceType)) {
					int sourceRowCount = this.getModel().getEntryRowCount("sourceentryentity");
					// New rows are appended after the existing ones. With 2 rows present and 3
					// URLs returned, values land in rows 2, 3 and 4, because the index is i plus
					// the old count.
					this.getModel().batchCreateNewEntryRow("sourceentryentity", urlArr.size());

					for(int i = 0; i < urlArr.size(); ++i) {
						JSONObject urlInfo = (JSONObject)urlArr.get(i);
						int limit = i + sourceRowCount;
						urlInfo.forEach((urlName, url) -> {
							this.getModel().setValue("sourcename", urlName, limit);
							this.getModel().setValue("resourceappid", belongAppId, limit);
							this.getModel().setValue("resourcetype", sourceType, limit);
							this.getModel().setValue("sourceurl", url, limit);
							this.getModel().setValue("sourceapp", belongAppName, limit);
							this.getModel().setValue("sourcetype", sourceType, limit);
							this.getModel().setValue("sourceappid", belongAppId, limit);
						});
					}
				}
			} else {
				int sqlRowCount = this.getModel().getEntryRowCount("sqlentryentity");
				this.getModel().batchCreateNewEntryRow("sqlentryentity", urlArr.size());

				for(int i = 0; i < urlArr.size(); ++i) {
					JSONObject urlInfo = (JSONObject)urlArr.get(i);
					int limit = i + sqlRowCount;
					urlInfo.forEach((urlName, url) -> {
						this.getModel().setValue("sqlname", urlName, limit);
						this.getModel().setValue("sqlapp", belongAppId, limit);
						this.getModel().setValue("sqlfiletype", sourceType, limit);
						this.getModel().setValue("dbtype", dataBase, limit);
						this.getModel().setValue("urlpath", url, limit);
						this.getModel().setValue("sqlappname", belongAppName, limit);
						this.getModel().setValue("sqltype", sourceType, limit);
						this.getModel().setValue("sqlappid", belongAppId, limit);
						this.getModel().setValue("databasetype", dataBase, limit);
					});
				}
			}
		} else if ("appsequencecallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
			Map<String, String> returnInfo = (Map<String, String>) evt.getReturnData();
			// The order of the returned map's entries becomes the order of both cached lists.
			List<String> appIdList = new ArrayList<>(returnInfo.size());
			List<String> appNumList = new ArrayList<>(returnInfo.size());
			for (Map.Entry<String, String> entry : returnInfo.entrySet()) {
				String bizAppId = entry.getKey();
				String bizAppNmber = entry.getValue();
				appIdList.add(bizAppId);
				appNumList.add(bizAppNmber);
			}
			this.getPageCache().put("selectappids", SerializationUtils.toJsonString(appIdList));
			this.getPageCache().put("appsequenceinfo", SerializationUtils.toJsonString(appNumList));
		}

	}

	public void itemClick(ItemClickEvent e) {
		String key = e.getItemKey();
		// Each toolbar item opens the same upload dialog with a different source type, and the
		// type comes back in the upload callback.
		switch (key) {
			case "uploaddbsql":
				this.upLoadResourceMethod("dbschema");
				break;
			case "uploadpresql":
				this.upLoadResourceMethod("preinsdata");
				break;
			case "uploadsource":
				this.upLoadResourceMethod("static");
				break;
			case "uploadjar":
				this.upLoadResourceMethod("jar");
		}

	}

	private void upLoadResourceMethod(String sourceType) {
		// The dialog offers only the apps listed in the left tree, read from "leftappids".
		String leftAppIds = (String) this.getPageCache().get("leftappids");
		if (StringUtils.isBlank(leftAppIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先在【配置元数据】环节选中要导出的应用信息", "BizAppDeployTreePlugin_27", "bos-devportal-plugin", new Object[0]));
		} else {
			List<String> leftAppList = (List<String>) SerializationUtils.fromJsonString(leftAppIds, List.class);
			String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("bos_devp_uploadinfo_inh");
			parameter.setCustomParam("uploadsourcetype", sourceType);
			parameter.setCustomParam("selectappids", leftAppList);
			parameter.setCustomParam("bizappid", bizAppId);
			parameter.setCloseCallBack(new CloseCallBack(this, "uploadcallback"));
			this.getView().showForm(parameter);
		}
	}

	private void addAppMeta() {
		// The picker excludes apps already in the left tree and offers only apps whose ISV is the
		// current one and not the built-in vendor literal. Multi-select results return as
		// "addappcallback".
		ListShowParameter listShowParameter = this.showFormHelper.createShowListForm("bos_devportal_app_layout", false);
		listShowParameter.setCaption(ResManager.loadKDString("应用选择", "BizAppDeployTreePlugin_28", "bos-devportal-plugin", new Object[0]));
		listShowParameter.setFormId("bos_devp_apptreelistf7");
		listShowParameter.setCustomParam("runtime", Boolean.FALSE);
		Set<String> selectAppIds = new HashSet();
		String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
		selectAppIds.add(bizAppId);
		String selectAppIdsCache = (String)this.getPageCache().get("leftappids");
		if (StringUtils.isNotBlank(selectAppIdsCache)) {
			selectAppIds.addAll((Collection)SerializationUtils.fromJsonString(selectAppIdsCache, List.class));
		}

		QFilter filter = new QFilter("id", "not in", selectAppIds);
		List<QFilter> filterList = new ArrayList();
		String sourceISV = ISVService.getISVInfo().getId();
		QFilter isvFilter = new QFilter("isv", "=", sourceISV);
		QFilter kingdeeIsvFilter = new QFilter("isv", "!=", "kingdee");
		isvFilter.and(kingdeeIsvFilter);
		filterList.add(isvFilter);
		filterList.add(filter);
		ListFilterParameter listFilterParameter = new ListFilterParameter(filterList, null);
		listShowParameter.setListFilterParameter(listFilterParameter);
		listShowParameter.setMultiSelect(true);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "addappcallback"));
		this.getView().showForm(listShowParameter);
	}

	public void beforestep(String key) {
		// Each "back" key activates the previous tab of the wizard, and nextstep does the same in
		// the other direction.
		Tab tab = (Tab)this.getView().getControl("tabpanel");
		if ("beforestep".equals(key)) {
			tab.activeTab("metatab");
		} else if ("beforesql".equals(key)) {
			tab.activeTab("uploadtab");
		} else if ("beforesource".equals(key)) {
			tab.activeTab("sourceupload");
		}

	}

	public void nextstep(String key) {
		Tab tab = (Tab)this.getView().getControl("tabpanel");
		if ("nextstep".equals(key)) {
			tab.activeTab("uploadtab");
		} else if ("nextsource".equals(key)) {
			tab.activeTab("sourceupload");
		} else if ("nextinfo".equals(key)) {
			tab.activeTab("packageinfo");
		}

	}

	private void deleteNode(String bizAppId) {
		// Works on the checked ids of the right tree. Selected node maps are removed from
		// "selecttreenodes" so a later addNode does not bring them back. Each selected app's
		// cached subtree loses the checked ids, and an app whose own node is checked is dropped
		// from "selectappids" together with its cache entry.
		TreeView tree = (TreeView)this.getView().getControl("treeviewap");
		TreeView selectTree = (TreeView)this.getView().getControl("treeviewselect");
		List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
		List<Map<String, Object>> selectRightNodes = selectTree.getTreeState().getSelectedNodes();
		if (ids.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要移除的元数据。", "BizAppDeployTreePlugin_29", "bos-devportal-plugin", new Object[0]));
			return;
		}

		String selectTreeNodes = (String)this.getPageCache().get("selecttreenodes");
		if (StringUtils.isNotBlank(selectTreeNodes)) {
			List<Map<String, Object>> selectTreeNodeList = (List)SerializationUtils.fromJsonString(selectTreeNodes, List.class);
			selectRightNodes.forEach((map) -> {
				// List.remove uses map equality, so only maps identical to the cached entries are
				// removed.
				selectTreeNodeList.remove(map);
			});
			String selectTreeNodesValue = SerializationUtils.toJsonString(selectTreeNodeList);
			this.getPageCache().put("selecttreenodes", selectTreeNodesValue);
		}

		String selectAppIds = (String)this.getPageCache().get("selectappids");
		List<String> selectAppList = new ArrayList();
		if (StringUtils.isNotBlank(selectAppIds)) {
			selectAppList = (List)SerializationUtils.fromJsonString(selectAppIds, List.class);
		}

		if (StringUtils.isNotBlank(ids)) {
			ListIterator<String> listIterator = selectAppList.listIterator();

			while(listIterator.hasNext()) {
				String selectAppId = (String)listIterator.next();
				String selectAppNode = (String)this.getPageCache().get(selectAppId);
				if (StringUtils.isNotBlank(selectAppNode)) {
					TreeNode selectAppTreeNode = (TreeNode)SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
					Iterator<String> idIterator = ids.iterator();

					while(idIterator.hasNext()) {
						String selectTreeNodeId = idIterator.next();
						selectAppTreeNode.deleteChildNode(selectTreeNodeId);
					}

					this.getPageCache().put(selectAppId, SerializationUtils.toJsonString(selectAppTreeNode));
					if (ids.contains(selectAppId)) {
						listIterator.remove();
						this.getPageCache().remove(selectAppId);
					}
				}
			}
		}

		this.getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppList));
		// "rootnode" is taken out of the ids so the right root survives and is only unchecked; the
		// same ids are then unchecked in the left tree.
		ids.remove("rootnode");
		selectTree.deleteNodes(ids);
		selectTree.uncheckNode("rootnode");
		tree.uncheckNodes(ids);
	}

	private void addNode(String bizAppId) {

		TreeView righttree = (TreeView) getView().getControl("treeviewselect");
		TreeView lefttree = (TreeView) getView().getControl("treeviewap");
		List<String> leftSelectIds = lefttree.getTreeState().getCheckedNodeIds();
		if (leftSelectIds.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择需要制作的元数据。", "BizAppDeployTreePlugin_30", "bos-devportal-plugin", new Object[0]));
			return;
		}
		int leftAppSize = 0;
		// Counts checked menu and function-packet leaves. Only those trigger the overwrite
		// warning.
		for (String leftNode : leftSelectIds) {
			if (!leftNode.endsWith("#menu") && !leftNode.endsWith("#fp")) {
				continue;
			}
			leftAppSize++;
		}
		// The "isFirst" cache key makes the warning appear once per page, on the first add that
		// includes a menu or packet.
		boolean isFirst = getPageCache().get("isFirst") == null;
		if (isFirst && leftAppSize > 0) {
			getPageCache().put("isFirst", "false");
			getView().showTipNotification(ResManager.loadKDString("请注意，导出应用（包括菜单与分组）会在导入或发布后完全覆盖到对应环境中。", "BizAppDeployTreePlugin_43", "bos-devportal-plugin", new Object[0]));
		}
		// Rebuilds every selected app's right-side subtree from all selections made so far, not
		// just the current one.
		List<TreeNode> deployappList = this.getRightNodesList();
		if (deployappList.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择需要制作的数据。", "BizAppDeployTreePlugin_31", "bos-devportal-plugin", new Object[0]));
			return;
		}
		righttree.addNodes(deployappList);
		righttree.updateNodes(deployappList);
		// With exactly one checked node, the right tree reveals it. A parent node is shown and
		// expanded itself, while a leaf shows and expands its parent.
		if (leftSelectIds.size() == 1) {
			List<Map<String, Object>> selectNodes = lefttree.getTreeState().getSelectedNodes();
			Map<String, Object> selectNodeInfo = selectNodes.get(0);
			String nodeId = (String) selectNodeInfo.get("id");
			String parentNodeId = (String) selectNodeInfo.get("parentid");
			boolean isParent = (Boolean) selectNodeInfo.get("isParent");
			if (isParent) {
				righttree.showNode(nodeId);
				righttree.expand(nodeId);
			} else {
				righttree.showNode(parentNodeId);
				righttree.expand(parentNodeId);
			}
		}
	}

	private List<TreeNode> getRightNodesList() {
		// Merges the left tree's selected nodes into the cached "selecttreenodes" without
		// duplicates (map equality), so selections add up across clicks. Each cached node is
		// sorted into a bucket by id suffix, the owning app ids are collected, and one subtree per
		// app is built. Each subtree is cached under its app id, and the id list goes to
		// "selectappids".
		List<Map<String, Object>> cloudMenu = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> appMenu = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> pageMenu = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> scriptMenu = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> schemaMenu = new ArrayList<Map<String, Object>>();
		TreeView lefttree = (TreeView) getView().getControl("treeviewap");
		List<Map<String, Object>> selectNodes = lefttree.getTreeState().getSelectedNodes();
		String selectNodesCache = getPageCache().get("selecttreenodes");
		List<Map<String, Object>> selectNodeCacheList = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotBlank(selectNodesCache)) {
			selectNodeCacheList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(selectNodesCache, List.class);
			for (Map<String, Object> selectNode : selectNodes) {
				if (selectNodeCacheList.contains(selectNode)) {
					continue;
				}
				selectNodeCacheList.add(selectNode);
			}
		} else {
			for (Map<String, Object> selectNode : selectNodes) {
				selectNodeCacheList.add(selectNode);
			}
		}
		String selectTreeNodesValue = SerializationUtils.toJsonString(selectNodeCacheList);
		getPageCache().put("selecttreenodes", selectTreeNodesValue);
		List<String> selectAppIdList = new ArrayList<String>();
		for (Map<String, Object> selectNodeMap : selectNodeCacheList) {
			String bizId = (String) selectNodeMap.get("id");
			String bizParent = (String) selectNodeMap.get("parentid");
			// The tests run in this order, so an id is placed by the first suffix that matches.
			if (bizId.endsWith("#cld")) {
				AppPackageUtil.pushSourceToCollection(cloudMenu, selectNodeMap, bizParent, selectAppIdList, 2);
			} else if (bizId.endsWith("#app")) {
				AppPackageUtil.pushSourceToCollection(appMenu, selectNodeMap, bizId, selectAppIdList, 0);
			} else if (bizId.endsWith("_page")) {
				AppPackageUtil.pushSourceToCollection(pageMenu, selectNodeMap, bizId, selectAppIdList, 0);
			} else if (bizId.endsWith("_script")) {
				AppPackageUtil.pushSourceToCollection(scriptMenu, selectNodeMap, bizId, selectAppIdList, 0);
			} else if (bizId.indexOf("schemasec") != -1) {
				AppPackageUtil.pushSourceToCollection(schemaMenu, selectNodeMap, bizParent, selectAppIdList, 2);
			} else if (bizId.endsWith("#menu")) {
				AppPackageUtil.pushSourceToCollection(appMenu, selectNodeMap, bizParent, selectAppIdList, 0);
			} else if (bizId.endsWith("#fp")) {
				AppPackageUtil.pushSourceToCollection(appMenu, selectNodeMap, bizParent, selectAppIdList, 0);
			}
			JSONArray firNodesArr = AppPackageUtil.getFirNodes();
			for (Object firNodeObj : firNodesArr) {
				JSONObject firNode = (JSONObject) firNodeObj;
				String firNodeId = firNode.getString("id");
				// Category ids contain a firNodes id. For "pagemeta#firmenu#A1", index 2 of the
				// split on "#" is the app id "A1".
				if (!bizId.contains(firNodeId)) {
					continue;
				}
				String bizAppId = bizId.split("#")[2];
				if (selectAppIdList.contains(bizAppId)) {
					continue;
				}
				selectAppIdList.add(bizAppId);
			}
			// Group nodes are tied to an app through their parent. A group whose parent is
			// "pagemeta#firmenu#A1" contributes "A1".
			if (!(bizId.endsWith("#secpage") || bizId.endsWith("#secscript") || bizId.startsWith("workbench#sysmenu") || bizId.startsWith("workbench#permenu"))) {
				continue;
			}
			String bizAppId = bizParent.split("#")[2];
			if (selectAppIdList.contains(bizAppId)) {
				continue;
			}
			selectAppIdList.add(bizAppId);
		}
		List<TreeNode> addNodeList = new ArrayList<TreeNode>(selectAppIdList.size());
		Map<String, String> treeNodeMap = new LinkedHashMap<String, String>();
		JSONArray schemaArray = new JSONArray();
		for (String bizAppId : selectAppIdList) {
			AppMetadata appMeta = this.appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
			// Apps whose metadata can no longer be loaded are skipped and get no subtree.
			if (appMeta == null) {
				continue;
			}
			String industryName = "";
			if (StringUtils.isNotBlank(appMeta.getIndustryId())) {
				long bizappIndustryId = appMeta.getIndustryId();
				DynamicObject industryObject = this.businessDataServiceHelper.loadSingleFromCache(Long.valueOf(bizappIndustryId), "bos_devp_industry", "name");
				if (StringUtils.isNotBlank(industryObject)) {
					industryName = this.businessDataServiceHelper.loadSingleFromCache(Long.valueOf(bizappIndustryId), "bos_devp_industry").getLocaleString("name")
							.getLocaleValue();
				}
			}
			String firNodeText = String.format(ResManager.loadKDString("【%s】已选元数据", "BizAppDeployTreePlugin_32", "bos-devportal-plugin", new Object[0]), appMeta.getName().getLocaleValue());
			if (StringUtils.isNotBlank(industryName)) {

				firNodeText = String.format(ResManager.loadKDString("【%1$s(%2$s)】已选元数据", "BizAppDeployTreePlugin_33", "bos-devportal-plugin", new Object[0]), appMeta.getName().getLocaleValue(),
						industryName);
			}
			TreeNode appNode = new TreeNode("rootnode", bizAppId, firNodeText);
			addNodeList.add(appNode);
			// Cloud entries belong to this app when their parent id contains the app id as a
			// substring.
			cloudMenu.forEach(cloudInfo -> {
				String cloudParentID = (String) cloudInfo.get("parentid");
				if (cloudParentID.indexOf(bizAppId) != -1) {
					String cloudNodeId = (String) cloudInfo.get("id");
					String cloudName = (String) cloudInfo.get("text");
					TreeNode cloudFirMenu = new TreeNode(bizAppId, cloudParentID, ResManager.loadKDString("业务云", "BizAppDeployTreePlugin_3", "bos-devportal-plugin", new Object[0]));
					appNode.addChild(cloudFirMenu);
					TreeNode cloudSecMenu = new TreeNode(cloudParentID, cloudNodeId, cloudName);
					cloudFirMenu.addChild(cloudSecMenu);
				}
			});
			// Menu and packet entries are split by suffix into two child groups. An extension
			// app's "#app" entry matches neither suffix, so it only causes the app info node to be
			// created.
			if (!appMenu.isEmpty()) {
				String appFirId = bizAppId + "#app";
				TreeNode appFirMenu = new TreeNode(bizAppId, appFirId, ResManager.loadKDString("应用信息(包括菜单、功能分组)", "BizAppDeployTreePlugin_0", "bos-devportal-plugin", new Object[0]));
				appNode.addChild(appFirMenu);
				List<TreeNode> menus = new ArrayList<TreeNode>();
				List<TreeNode> functionPackets = new ArrayList<TreeNode>();
				for (Map<String, Object> appInfo : appMenu) {
					String appParentID = (String) appInfo.get("parentid");
					String appId = (String) appInfo.get("id");
					if (appId.endsWith("#menu")) {
						String appName = (String) appInfo.get("text");
						menus.add(new TreeNode(appParentID, appId, appName));
						continue;
					}
					if (!appId.endsWith("#fp")) {
						continue;
					}
					String appName = (String) appInfo.get("text");
					functionPackets.add(new TreeNode(appParentID, appId, appName));
				}
				if (!menus.isEmpty()) {
					String menuNodeId = bizAppId + "#app_menu";
					String menuText = ResManager.loadKDString("菜单", "BizAppDeployTreePlugin_40", "bos-devportal-plugin", new Object[0]);
					TreeNode appMenus = new TreeNode(appFirId, menuNodeId, menuText);
					appMenus.addChildren(menus);
					appFirMenu.addChild(appMenus);
				}
				if (!functionPackets.isEmpty()) {
					String fpNodeId = bizAppId + "#app_fp";
					String fpText = ResManager.loadKDString("功能分组", "BizAppDeployTreePlugin_41", "bos-devportal-plugin", new Object[0]);
					TreeNode appFunctionPackets = new TreeNode(appFirId, fpNodeId, fpText);
					appFunctionPackets.addChildren(functionPackets);
					appFirMenu.addChild(appFunctionPackets);
				}
			}
			if (!pageMenu.isEmpty()) {
				// Rebuilds the same category id used in the left tree, so ids stay consistent
				// between the two trees.
				String pageNodeId = "pagemeta#firmenu#" + bizAppId;
				chooseNode(pageMenu, bizAppId, appNode,
						ResManager.loadKDString("页面", "BizAppDeployTreePlugin_1", "bos-devportal-plugin", new Object[0]),
						pageNodeId, "#secpage");
			}
			if (!scriptMenu.isEmpty()) {
				String scriptNodeId = "scriptmeta#firmenu#" + bizAppId;
				chooseNode(scriptMenu, bizAppId, appNode,
						ResManager.loadKDString("脚本", "BizAppDeployTreePlugin_2", "bos-devportal-plugin", new Object[0]),
						scriptNodeId, "#secscript");
			}
			if (schemaMenu != null && schemaMenu.size() > 0) {
				TreeNode firNode = new TreeNode();
				boolean schemaFlag = true;
				for (Map<String, Object> schemaInfo : schemaMenu) {
					String secParentId = (String) schemaInfo.get("parentid");
					if (secParentId.indexOf(bizAppId) == -1) {
						continue;
					}
					if (schemaFlag) {
						firNode = new TreeNode(bizAppId, secParentId,
								ResManager.loadKDString("自定义控件方案", "BizAppDeployTreePlugin_35", "bos-devportal-plugin", new Object[0]));
						appNode.addChild(firNode);
						schemaFlag = false;
					}
					String secId = (String) schemaInfo.get("id");
					String secText = (String) schemaInfo.get("text");
					// The schema id is the text after "-", so "Orders-S1" gives "S1". The shared
					// array is cached again as "schemaarray" after each addition.
					String schemaId = secText.split("-")[1];
					schemaArray.add(schemaId);
					getPageCache().put("schemaarray", schemaArray.toString());
					TreeNode secNode = new TreeNode(secParentId, secId, secText);
					firNode.addChild(secNode);
				}
			}
			List<TreeNode> appChildNodes = appNode.getChildren();
			// getChildren is null when nothing was attached. Such an app is dropped from the
			// returned nodes and is not cached.
			if (appChildNodes == null) {
				addNodeList.remove(appNode);
			} else {
				treeNodeMap.put(bizAppId, SerializationUtils.toJsonString(appNode));
			}
		}
		getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppIdList));
		if (!treeNodeMap.isEmpty()) {
			// Each app's subtree JSON is stored under its own app id. deleteNode and
			// metaConfirmToExport read it back from those keys.
			getPageCache().put(treeNodeMap);
		}
		return addNodeList;
	}

	private void chooseNode(final List<Map<String, Object>> tirMenu, final String bizAppId, final TreeNode appNode, final String firMenuName, final String firMenuId,
							final String secNum) {
		// Collects distinct group ids from leaves whose id contains the app id. The unit id is the
		// part before secNum, so "U1#secpage" gives "U1" and "noUnitId#secscript" gives
		// "noUnitId". Each unit matching a function packet of a type other than "1" becomes a
		// group named after the packet. Leaves are attached when their parent is that group and
		// their id before the first "#" equals the app id. The category node is created once, on
		// the first group.
		List<String> tirParentIds = new ArrayList<String>();
		for (int i = 0; i < tirMenu.size(); ++i) {
			Map<String, Object> tirMap = tirMenu.get(i);
			String sourceId = (String) tirMap.get("id");
			String tirParentId = (String) tirMap.get("parentid");
			if (tirParentIds.contains(tirParentId) || sourceId.indexOf(bizAppId) == -1) {
				continue;
			}
			tirParentIds.add(tirParentId);
		}
		boolean sourceFlag = true;
		TreeNode firMetaMenu = new TreeNode();
		AppMetadata appMeta = this.appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		List<AppFunctionPacketElement> functionPacketElements = appMeta.getAppFunctionPackets();
		for (String sectId : tirParentIds) {
			String unitId = sectId.substring(0, sectId.indexOf(secNum));
			for (AppFunctionPacketElement functionElement : functionPacketElements) {
				String funcType = functionElement.getType();
				if ("1".equals(funcType)) {
					continue;
				}
				String functionId = functionElement.getId();
				if (!unitId.equals(functionId)) {
					continue;
				}
				if (sourceFlag) {
					firMetaMenu = new TreeNode(bizAppId, firMenuId, firMenuName);
					appNode.addChild(firMetaMenu);
					sourceFlag = false;
				}
				String bizUnitName = functionElement.getName().getLocaleValue();
				TreeNode secMetaMenu = new TreeNode(firMenuId, sectId, bizUnitName);
				firMetaMenu.addChild(secMetaMenu);
				tirMenu.forEach(thiMenuInfo -> {
					String tirId = (String) thiMenuInfo.get("id");
					String tirParentId1 = (String) thiMenuInfo.get("parentid");
					String tirText = (String) thiMenuInfo.get("text");
					String sourceAppId = tirId.split("#")[0];
					if (sectId.equals(tirParentId1) && sourceAppId.equals(bizAppId)) {
						TreeNode thiMetaMenu = new TreeNode(tirParentId1, tirId, tirText);
						secMetaMenu.addChild(thiMetaMenu);
					}
				});
			}
			// Scripts without a unit are collected under a localized "no group" node, using the
			// same leaf matching as packet groups.
			if (unitId.equals("noUnitId")) {
				if (sourceFlag) {
					firMetaMenu = new TreeNode(bizAppId, firMenuId, firMenuName);
					appNode.addChild(firMetaMenu);
					sourceFlag = false;
				}
				TreeNode secMetaMenu = new TreeNode(firMenuId, sectId, ResManager.loadKDString("无分组", "BizAppDeployTreePlugin_44", "bos-devportal-plugin", new Object[0]));
				firMetaMenu.addChild(secMetaMenu);
				tirMenu.forEach(thiMenuInfo -> {
					String tirId = (String) thiMenuInfo.get("id");
					String tirParentId1 = (String) thiMenuInfo.get("parentid");
					String sourceAppId = tirId.split("#")[0];
					if (sectId.equals(tirParentId1) && sourceAppId.equals(bizAppId)) {
						String tirText = (String) thiMenuInfo.get("text");
						TreeNode thiMetaMenu = new TreeNode(tirParentId1, tirId, tirText);
						secMetaMenu.addChild(thiMetaMenu);
					}
				});
			}
		}
	}

    /**
     * 导出信息
     */
    @Deprecated
    private void confirm(String defaultAppId) {
        // 获取选中的应用id集合
        String selectAppIds = getPageCache().get("selectappids");
        // Older single-pass export. It validates the selection and the patch version, exports each
        // selected app into a folder under the per-request zip path, zips and hashes each package,
        // adds jar, static and custom-control resources, writes kdpkgs or appInfo XML, and
        // publishes the bundle. It clears the cache keys and deletes the working folder in the
        // finally block.
        if (StringUtils.isBlank(selectAppIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。",
                    "BizAppDeployTreePlugin_36", "bos-devportal-plugin", new Object[0]));
            return;
        }
        List<String> selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
        if (selectAppList == null || selectAppList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的元数据。",
                    "BizAppDeployTreePlugin_36", "bos-devportal-plugin", new Object[0]));
            return;
        }
        boolean patchChecked = (Boolean) this.getModel().getValue("patchchecked");
        if (patchChecked) {
            String DBversion = DBVersion.getVer();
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
            // The pattern is built from the database version. With "6.2.x" it becomes
            // "[6]\.[2]\.[0-9]{1,5}", which accepts "6.2.001" and rejects "6.3.001".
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
            String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
            String defaultDMPath = LOCALPATH + File.separator + defaultAppPackageName;
            // Hashing the request trace id gives each request its own folder under
            // "<LOCALPATH>/<cloud>-<app>-dm".
            String traceIdHash = Hashing.sha256().hashString(
                    RequestContext.get().getTraceId(), Charsets.UTF_8).toString();
            String defaultZipPath = defaultDMPath + File.separator + traceIdHash;
            // Cached because the one-argument zipDMFile reads the zip root from this key.
            getPageCache().put("zippath", defaultZipPath);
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
            String detailErrorInfo = getPageCache().get("detailerrorinfo");
            for (String selectAppId : selectAppList) {
                JSONArray dbschemaMsg = new JSONArray();
                JSONArray preinsdataMsg = new JSONArray();
                AppPackageUtil.putSqlIntoApp(sqlRowCount, selectAppId, dbschemaMsg, preinsdataMsg, this.getModel());
                List<String> pageIds = new ArrayList<>();
                List<String> scriptIds = new ArrayList<>();
                boolean appFlag = false;
                boolean cloudFlag = false;
                List<String> btIdList = new ArrayList<>();
                List<String> crIdList = new ArrayList<>();
                List<Long> wkBenchList = new ArrayList<>();
                List<String> treeNodeList = new ArrayList<String>();
                String selectAppNode = getPageCache().get(selectAppId);
                if (StringUtils.isNotBlank(selectAppNode)) {
                    TreeNode selectAppTreeNode = SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
                    AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
                }
                // Leaf ids are routed by suffix. "A1#F7_page" yields form "F7", ids ending "cr" or
                // "bt" yield the text before "#cr" or "#bt", and ids ending "bench" yield a
                // numeric id before the first "#".
                for (String id : treeNodeList) {
                    if (id.endsWith("_page")) {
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
                        customSchemaList.add(id);
                    } else if (id.endsWith("bench")) {
                        String wkBenchId = id.split("#")[0];
                        wkBenchList.add(Long.valueOf(wkBenchId));
                    }
                }
                AppMetadata selectAppMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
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
                // exportSource and exportCustomSchemaSql read the target folder from this key, so
                // it has to be set before they run and is removed after the app XML is written.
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
                    // The cached schema list is read in full for every selected app here.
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
                    appPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
                    appPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList,
                            hasXmlFlag);
                    getPageCache().remove("selectapppath");
                    List<String> fileList = new ArrayList<String>();
                    String datamodelPath = defaultZipPath + File.separator + "datamodel";
                    List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                    StringBuilder appRelPathBuilder = new StringBuilder();
                    // Lists every file under "datamodel" by its path relative to that folder, one
                    // per line, leaving out filelist.txt itself. A file
                    // ".../datamodel/1.0/main/pay/x.app" is listed as its part after "datamodel".
                    appSourceList.forEach(appSource -> {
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
                    String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
                    Path zipPath = Paths.get(FileUtils.cleanString(DevportalUtil.checkFilePath(dmPath)));
                    // Both digests are taken from the finished dm zip and stored under the package
                    // name for kdpkgs.
                    Map<String, String> encodeMap = encodeFile(zipPath);
                    String dmMD5Val = encodeMap.get("md5");
                    appMD5Map.put(appPackageName, dmMD5Val);
                    String dmSHAVal = encodeMap.get("sha256");
                    appSHAMap.put(appPackageName, dmSHAVal);
                    // The app folder is deleted after zipping, so the next app's package does not
                    // include it.
                    if (selectAppFile.exists()) {
                        AppUtils.deleteKd(selectAppFile);
                    }
                } catch (Exception e) {
                    this.getView().showErrorNotification(e.getMessage());
                    return;
                }
            }
            InputStream zipInput = null;
            try {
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
                    String appNum = AppMetaServiceHelper.loadAppMetadataFromCacheById(sourceAppId, false).getNumber();
                    String jarMD5Val = jarEncodeMap.get("md5");
                    // Jar MD5 entries are stored as "<appNumber>-<md5>", while SHA-256 entries
                    // stay bare.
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
                        // Splitting a schema node id on "#schemasec#" gives schema id, ISV, module
                        // id and file-info JSON, in that order. Each file is exported into
                        // "schemasource/<id>/webapp/isv/<isv>/<module>/<id>".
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
                    String checkFilePath = FileUtils.cleanString(defaultZipPath + File.separator + "resource" + File.separator + "custom");
                    File resourceFile = new File(checkFilePath);
                    if (!resourceFile.exists()) {
                        resourceFile.mkdirs();
                    }
                    String customResourcePath = FileUtils.cleanString(defaultZipPath + File.separator + "schemasource");
                    File customResourceFile = new File(customResourcePath);
                    if (customResourceFile.exists()) {
                        customFiles.add(customResourcePath);
                    }
                }
                List<String> customStaticList = new ArrayList<>(schema.size());
                Map<String, String> customMD5Map = new HashMap<>(schema.size());
                Map<String, String> customSHAMap = new HashMap<>(schema.size());
                for (String schemaId : schema) {
                    String customZip = FileUtils.cleanString(defaultZipPath + File.separator + "resource" + File.separator + "custom" + File.separator + schemaId + ".zip");
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(customZip));
                    // Each schema gets its own "resource/custom/<id>.zip", built from the shared
                    // schemasource folder and the schema id.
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
                DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
                String downloadPath = FileUtils.cleanString(defaultZipPath + File.separator + defaultAppPackageName + ".zip");
                String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));
                Path dowloadFilePath = Paths.get(filePath);
                File downloadFile = new File(downloadPath);
                if (downloadFile.exists()) {
                    try (InputStream input = Files.newInputStream(dowloadFilePath)) {
                        byte[] b = new byte[input.available()];
                        int len = input.read(b);
                        BigDecimal zipBigDecimal = new BigDecimal(len);
                        BigDecimal kbBigDecimal = new BigDecimal(1024);
                        // Dividing by 1024 always terminates, because 1024 is a power of two, so
                        // divide() without a scale never fails here. setScale(1, 4) rounds
                        // half-up, so 2560 bytes logs "2.5kb".
                        BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
                        logger.info(String.valueOf("安装包zip文件大小为：" + kb.setScale(1, 4) + "kb"));
                    } catch (Exception e) {
                        AppUtils.addLog("bos_devportal_bizapp", "io", e.getMessage());
                    }
                }
                zipInput = Files.newInputStream(dowloadFilePath);
                String zipName = defaultCloudNum + "-" + defaultAppNum;
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String dataFormat = sdf.format(date);
                // The download name is "<cloud>-<app>-<yyyyMMddHHmmss>.zip", and the returned URL
                // is opened in the browser.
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
                // Runs on success and failure alike. It clears the wizard keys and deletes the
                // per-request folder; the parent package folder is removed only when no other
                // request folders remain in it.
                getPageCache().remove("schemaarray");
                getPageCache().remove("selecttreenodes");
                getPageCache().remove("leftroot");
                getPageCache().remove("detailerrorinfo");
                getPageCache().remove("appidsvalue");
                getPageCache().remove("selectappids");
                getPageCache().remove("zippath");
                try {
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
        // Reached only when no branch above returned early. The parent form receives "success" and
        // this form closes.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }


    private void saveTempAttPermInfo(String url) {
        // Records download permission only when the custom parameter "checkTempAttUrlPerm" is
        // true, given either as a Boolean or as a string parsed by Boolean.parseBoolean. The
        // entity number and app id are stored as JSON under "TempFileCheckId:<id>" in the
        // distributed cache, where id is the URL's "id" parameter, with a timeout of 60 × 120 =
        // 7200.
        Object checkSign = this.getView().getFormShowParameter().getCustomParam("checkTempAttUrlPerm");
        if (checkSign == null)
            return;
        boolean check = false;
        if (checkSign instanceof String) {
            check = Boolean.parseBoolean((String) checkSign);
        } else {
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
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 60 * 120);
    }

    @Deprecated
    public void zipDMFile(String appPackageName) {
        // Zips the whole folder named by the "zippath" cache key into "<zippath>/dm/<name>.zip".
        // The dm folder sits inside the folder being zipped, and IO failures are rethrown
        // unchecked.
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

        // A missing source folder leaves the file list empty. The target "<dmFileExpPath>/dm" is
        // created when needed, and IO failures are rethrown unchecked.
        JSONArray files = new JSONArray();
        File file = new File(sourcePath);
        if (file.exists()) {
            files.add(sourcePath);
        }

        File dmFile = new File(String.format("%1$s%2$s%3$s", dmFileExpPath, File.separator, "dm"));
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }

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
        // Writes the schema's insert SQL to "<selectapppath>/preinsdata/<schemaId>.sql" in UTF-8,
        // only when that file does not exist yet. The caller must have cached "selectapppath"
        // first.
        String appPath = this.getPageCache().get("selectapppath");
        String insertSql = ControlSchemaServiceHelper.getInsertSql(schemaId);
        String prePath = appPath + File.separator + "preinsdata";
        String schemaFilePath = prePath + File.separator + schemaId + ".sql";
        File preFile = new File(prePath);
        if (!preFile.exists()) {
            preFile.mkdirs();
        }

        File schemaFile = new File(schemaFilePath);
        if (!schemaFile.exists()) {
            Path customZipPath = Paths.get(DevportalUtil.checkFilePath(schemaFilePath));
            try (OutputStreamWriter outputSteramWriter = new OutputStreamWriter(Files.newOutputStream(customZipPath), UTF8)) {
                outputSteramWriter.write(insertSql);
            } catch (IOException ex) {
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Deprecated
    public void exportSource(Object objectFile) {
        // Only CoderuleFile and BillTypeFile carry content. Any other object gives an empty file
        // name and no lines. Each line is written with a line separator, an existing file is left
        // as it is, and failures are only logged.
        String appPath = this.getPageCache().get("selectapppath");
        String fileName = "";
        List<String> dataList = Collections.emptyList();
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

        // Deleting before recreating replaces the whole content. The method writes filelist.txt
        // and errorInfo.txt alike, and IO failures are only logged.
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        checkPackagePath = FileUtils.cleanString(checkPackagePath);
        File packageFile = new File(FileUtils.cleanString(packagePath));
        OutputStream fos = null;
        try {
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
        // Reads the whole file into memory and derives both digests from the same bytes. On any
        // failure, both values stay empty strings and the failure is logged.
        Map<String, String> encodeMap = new HashMap<>(2);
        String md5Val = "";
        String shaVal = "";
        try (InputStream inputStream = Files.newInputStream(filePath);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) > -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();
            md5Val = DigestUtils.md5Hex(byteArrayOutputStream.toByteArray());
            shaVal = DigestUtils.sha256Hex(byteArrayOutputStream.toByteArray());
        } catch (Exception ex0) {
            AppUtils.addLog("bos_devportal_bizapp", "io", ex0.getMessage());
        }
        encodeMap.put("md5", md5Val);
        encodeMap.put("sha256", shaVal);
        return encodeMap;
    }

	
	// Current export flow. It validates the patch version, then exports tree metadata, config
	// data, SQL rows and resource rows into the per-request folder. Next it zips and hashes one dm
	// package per involved app, writes kdpkgs.xml for patch packages or appInfo.xml otherwise,
	// zips the bundle and opens its temporary URL. The finally block clears the wizard cache keys
	// and deletes the working folder.
	@SuppressWarnings("unchecked")
	private void confirmToExport(String defaultAppId) {
		// 是否为补丁安装包
		boolean patchChecked = (Boolean) getModel().getValue("patchchecked");
		if (!checkPkVer(patchChecked)) {
			return;
		}
		List<String> appNumberList = new ArrayList<>();
		AppMetadata defaultAppMeta = this.appMetaServiceHelper.loadAppMetadataFromCacheById(defaultAppId, false);
		// 服务器dm目录下存放的压缩包名称：云编码-默认应用编码-dm.zip
		String defaultAppNum = defaultAppMeta.getNumber().toLowerCase();
		DynamicObject defaultCloudObject = BizCloudServiceHelp.getBizCloudByAppID(defaultAppId);
		String defaultCloudNum = defaultCloudObject.getString("number").toLowerCase();
		// Cloud "HR" with app "Pay" gives "hr-pay-dm". The same name is the bundle name and the
		// name of the parent folder under LOCALPATH.
		final String defaultAppPackageName = String.format("%1$s-%2$s-dm", defaultCloudNum, defaultAppNum);
		
		// 输出目录
		String defaultZipPath = this.getZipPath(defaultAppId);
		// 已选应用id Set
		Set<String> allSelectAppIdSet = new HashSet<>();
		// 获取所有选中应用
		List<String> selectAppList = getSelectAppIds("selectappids");
		if (selectAppList != null && !selectAppList.isEmpty()) {
			// A metadata export failure stops the whole export. Config, SQL and resource failures
			// below only mark their own result and add to "detailerrorinfo".
			Map<String, Object> resultMap = metaConfirmToExport(selectAppList, defaultZipPath);
			if (!Boolean.parseBoolean(resultMap.get("success").toString())) {
				getView().showErrorNotification(resultMap.get("message").toString());
				return;
			}
			allSelectAppIdSet.addAll(selectAppList);
		}
		
		Map<String, Boolean> hasXmlMap = null;
		List<String> confSelectAppList = getSelectAppIds("confselectappids");
		if (confSelectAppList != null && !confSelectAppList.isEmpty()) {
			Map<String, Object> resultMap = confConfirmToExport(confSelectAppList, defaultZipPath);
			allSelectAppIdSet.addAll(confSelectAppList);

			Object hasXmlFlagObj = resultMap.get("hasxmlflag");
			if (hasXmlFlagObj != null) {
				hasXmlMap = (Map<String, Boolean>) hasXmlFlagObj;
			}
		}
		
		// SQL包
		DynamicObjectCollection sqlEntryColl = (DynamicObjectCollection) getModel().getEntryEntity("sqlentryentity");
		if (sqlEntryColl != null && !sqlEntryColl.isEmpty()) {
			Map<String, Object> resultMap = sqlConfirmToExport(sqlEntryColl, defaultZipPath);
			if (Boolean.parseBoolean(resultMap.get("success").toString())) {
				// SQL apps are added only when every SQL row succeeded.
				allSelectAppIdSet.addAll((Set<String>) resultMap.get("sqlapp"));
			}
		}
		
		// 资源包
		Map<String, Map<String, String>> md5Map = new HashMap<>();
		Map<String, Map<String, String>> shaMap = new HashMap<>();
		
		DynamicObjectCollection resourceEntryColl = (DynamicObjectCollection) getModel().getEntryEntity("sourceentryentity");
		Set<String> jarAppNumSet = null;
		if (resourceEntryColl != null && !resourceEntryColl.isEmpty()) {
			Map<String, Object> resultMap = resourceConfirmToExport(resourceEntryColl, defaultZipPath, md5Map, shaMap);
			if (Boolean.parseBoolean(resultMap.get("success").toString())) {
				jarAppNumSet = (Set<String>) resultMap.get("jarappnum");
			}
		}
		
		// Export needs at least one involved app or one resource row.
		if (allSelectAppIdSet.isEmpty() && resourceEntryColl.isEmpty()) {
			getView().showErrorNotification(ResManager.loadKDString("请至少选择一项进行导出。", "BizAppDeployTreePlugin_4", "bos-devportal-plugin", new Object[0]));
			return;
		}
		
		List<String> appZipNames = new ArrayList<>();
		Map<String, String> appMD5Map = new HashMap<>();
		Map<String, String> appSHAMap = new HashMap<>();
		// The dm digest maps are registered before the loop fills them, so kdpkgs sees the dm, jar
		// and static entries in the same two maps.
		md5Map.put("dm", appMD5Map);
		shaMap.put("dm", appSHAMap);

		// One dm package per app. The HashSet decides the order of packages in appZipNames, not
		// the selection order.
		for (String selectAppId : allSelectAppIdSet) {
			try {
				AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
				String selectAppNum = selectAppMeta.getNumber().toLowerCase();
				String selectAppVersion = devportalUtil.getAppVerion(selectAppNum);
				appNumberList.add(selectAppNum);
				// 创建单页面应用文件夹
				String deployDataExpPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
				// 创建datamodel文件夹
				String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);
				// 创建安装包文件夹
				String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);
				
				File deployDataExpFile;
				try {
					deployDataExpFile = new File(deployDataExpPath).getCanonicalFile();
					if (!deployDataExpFile.exists()) {
						deployDataExpFile.mkdirs();
					}
				}catch (IOException e) {
					String errMsg = String.format(ResManager.loadKDString("安装包创建失败。失败原因：%s", "BizAppDeployTreePlugin_9", "bos-devportal-plugin", new Object[0]), e.getMessage());
					logger.error(errMsg);
					getView().showErrorNotification(errMsg);
					return;
				}
				
				logger.info(String.format("已选应用(%1$s)成功创建文件夹: %2$s", selectAppNum, deployDataExpPath));
				
				// A selected app with no entry here gets no app xml and an empty file name set.
				Map<String, List<Map<String, String>>> funcAppMap = selectAppFileInfoMap.get(selectAppId);
				// The keys are function-app folder names recorded by updateFileDirInfo during the
				// exports above. Each key gets an app XML with its SQL script list, and the flag
				// from the config export decides whether XML data is present.
				Set<String> funcAppFileNameSet = funcAppMap == null ? Collections.emptySet() : funcAppMap.keySet();
				if (!funcAppFileNameSet.isEmpty()) {
					for (Map.Entry<String, List<Map<String, String>>> entry : funcAppMap.entrySet()) {
						List<Map<String, String>> sqlScriptList = entry.getValue();
						boolean hasXmlFlag = hasXmlMap != null && hasXmlMap.get(selectAppId) != null
								&& hasXmlMap.get(selectAppId).booleanValue();
						AppPackageUtil.createAppXML(entry.getKey(), sqlScriptList, mainPath, hasXmlFlag);
					}
				}
				// 单页面安装包路径中创建datamodel文件
				AppPackageUtil.createDataModelXML(selectAppId, funcAppFileNameSet, datamodelPath);
				DynamicObject selectCloudObject = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);
				String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
				String appPackageName = String.format("%1$s-%2$s-dm", selectCloudNum, selectAppNum);
				appZipNames.add(appPackageName);
				
				List<String> fileList = new ArrayList<>();
				List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
				StringBuilder appRelPathBuilder = new StringBuilder();
				appSourceList.forEach(appSource -> {
					int datamodelIndex = appSource.indexOf("datamodel");
					String appRelPath = appSource.substring(datamodelIndex + "datamodel".length());
					if (!appRelPath.endsWith("filelist" + ".txt")) {
						appRelPathBuilder.append(appRelPath);
						appRelPathBuilder.append(System.lineSeparator());
					}
				});
				String appInfoPath = String.format("%1$s%2$s%3$s", datamodelPath, File.separator, "filelist" + ".txt");
				createLogInfo(appRelPathBuilder.toString(), appInfoPath);
				
				// 把文件夹打包为appPackageName.zip,并删除文件夹
				zipDMFile(deployDataExpPath, appPackageName, defaultZipPath);
				String dmPath = String.format("%1$s%2$s%3$s%4$s%5$s.zip", defaultZipPath, File.separator, "dm", File.separator, appPackageName);
				getEncodeVal(null, dmPath, appMD5Map, appSHAMap);
				// The unzipped app folder is deleted so only the dm zip stays for the final
				// bundle.
				if (deployDataExpFile.exists()) {
					AppUtils.deleteKd(deployDataExpFile);
				}
			} catch (Exception e) {
				getView().showErrorNotification(ExceptionUtils.getExceptionStackTraceMessage(e));
				return;
			}
		}

		String detailErrorInfo = getPageCache().get("detailerrorinfo");
		InputStream zipInput = null;
		try {
			if (patchChecked) {
				// 版本号
				String pkVersion = (String) getModel().getValue("pkversion");
				// 安装包描述
				Object localeValueObj = getModel().getValue("pacckdescription");
				// A missing description becomes an empty string; otherwise the current locale's
				// value is used.
				String pkgDesc = (localeValueObj == null) ? "" : ((OrmLocaleValue) localeValueObj).getLocaleValue();
				// 创建kdpkgs.xml文件
				AppPackageUtil.createKdpkgsXML(defaultAppId, pkVersion, pkgDesc, appZipNames, jarAppNumSet, defaultZipPath, md5Map, shaMap);
			}else {
				String appSequenceInfo = getPageCache().get("appsequenceinfo");
				if(StringUtils.isNotBlank(appSequenceInfo)) {
					// When the install-order dialog was used, its app numbers replace the ones
					// collected in the loop for appInfo.xml.
					appNumberList = SerializationUtils.fromJsonString(appSequenceInfo, List.class);
				}
				// 存在应用包，则安装包根目录下创建appInfo.xml文件
				if (appNumberList != null && appNumberList.size() > 0) {
					String packagePath = defaultZipPath + File.separator + "appInfo.xml";
					AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
				}
			}
			if (StringUtils.isNotBlank(detailErrorInfo)) {
				String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
				createLogInfo(detailErrorInfo, packagePath);
			}
			
			DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
			String downloadPath = FileUtils.cleanString(defaultZipPath + File.separator + defaultAppPackageName + ".zip");
			String filePath = FileUtils.cleanString(DevportalUtil.checkFilePath(downloadPath));
			Path dowloadFilePath = Paths.get(filePath);
			File downloadFile = new File(downloadPath);
			if (downloadFile.exists()) {
				try(InputStream input = Files.newInputStream(dowloadFilePath)) {
					byte[] b = new byte[input.available()];
					int len = input.read(b);
					BigDecimal zipBigDecimal = new BigDecimal(len);
					BigDecimal kbBigDecimal = new BigDecimal(1024);
					BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
					// Logs the bundle size in KB, rounded half-up to one decimal place.
					logger.info(String.format("安装包zip文件大小为：%s", kb.setScale(1, BigDecimal.ROUND_HALF_UP) + "kb"));
				}catch (Exception exception) {
					AppUtils.addLog("bos_devportal_bizapp", "io", exception.getMessage());
				}
			}
			zipInput = Files.newInputStream(dowloadFilePath);
			String zipName = defaultCloudNum + "-" + defaultAppNum;
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String dataFormat = sdf.format(date);
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-" + dataFormat + ".zip", zipInput, 5 * 1000);
			logger.info(url);
			this.saveTempAttPermInfo(url);
			getView().openUrl(url);
		} catch (IOException e) {
			getView().showErrorNotification(e.getMessage());
			return;
		} finally {
			// 清除页面缓存中的值
			clearValInPageCache("schemaarray", "selecttreenodes", "leftroot", "detailerrorinfo", "appidsvalue",
					"selectappids", "confselectappids", "confleftroot", "confrightroot", "confrootnode", "conflefttreeselectnodes");
			try {
				if (zipInput != null) {
					zipInput.close();
				}
				String filePath = FileUtils.cleanString(defaultZipPath);
				File zipFile = new File(filePath).getCanonicalFile();
				if (zipFile.exists()) {
					AppUtils.deleteKd(zipFile);
					String appNumberStr = BizAppDeployTreePlugin.LOCALPATH+File.separator+defaultAppPackageName;
					File appNumberPath = new File(FileUtils.cleanString(appNumberStr));
					// The shared package folder is removed only when no other request's folder
					// remains inside it.
					if (appNumberPath.listFiles().length == 0) {
						boolean deleteFlag = appNumberPath.delete();
						logger.info(appNumberPath + "delete:" + deleteFlag);
					}
				}
			} catch (Exception ioExp) {
				AppUtils.addLog("bos_devportal_bizapp", "io", ioExp.getMessage());
			}
		}
		getView().returnDataToParent("success");
		getView().close();
	}

	private boolean checkPkVer(boolean patchChecked) {
		// Non-patch packages always pass. Patch packages need a version matching the database
		// version, using the version cached by setPKVersion or a fresh DBVersion.getVer() when
		// that is blank. A blank or non-matching version shows a tip and returns false.
		boolean checkFlag = true;
		// 补丁安装包校验
		if (patchChecked) {
			String dbVersion = (String) getView().getPageCache().get("dbVersion");
			if(StringUtils.isBlank(dbVersion)) {
				dbVersion = DBVersion.getVer();
			}
			String[] DBversionInfo = dbVersion.split("\\.");
			String FirVersion = DBversionInfo[0];
    		String thiVersion = DBversionInfo[1];
    		// 补丁版本号
			String pkVersion = (String) getModel().getValue("pkversion");
    		// 版本号必填
    		if(StringUtils.isNotBlank(pkVersion)) {
    			boolean versionFlag = pkVersion.matches("[" + FirVersion + "]\\.[" + thiVersion + "]\\.[0-9]{1,5}");
    			if(!versionFlag) {
    				getView().showTipNotification(ResManager.loadKDString("请确保版本号前两位与当前苍穹版本号前两位保持一致。", "BizAppDeployTreePlugin_37", "bos-devportal-plugin", new Object[0]));
    				checkFlag = false;
    			}
    		}else {
    			getView().showTipNotification(ResManager.loadKDString("以补丁方式制作的安装包必须填写版本号。", "BizAppDeployTreePlugin_38", "bos-devportal-plugin", new Object[0]));
    			checkFlag = false;
    		}
		}
		return checkFlag;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> metaConfirmToExport(List<String> selectAppList, String defaultZipPath) {
		// For each selected app, reads the cached right-tree subtree and sorts its node ids into
		// forms, scripts, the cloud flag, the app flag and kept menu or packet ids. It then
		// exports them into "<main>/<appNum>". The first exception marks the result failed with
		// its message and stops processing of the remaining apps.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);

		for (String selectAppId : selectAppList) {
			List<String> pageIds = new ArrayList<>();
			List<String> scriptIds = new ArrayList<>();
			List<String> appMetadataIds = new ArrayList<>();
			boolean appFlag = false;
			boolean cloudFlag = false;
			List<String> treeNodeList = new ArrayList<>();

			String selectAppNode = (String) getPageCache().get(selectAppId);
			if (StringUtils.isNotBlank(selectAppNode)) {
				TreeNode selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
				AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
			}

			for (String id : treeNodeList) {
				if (id.endsWith("_page")) {
					String pageSource = id.split("#")[1];
					String pageId = pageSource.substring(0, pageSource.indexOf("_page"));
					pageIds.add(pageId);
				} else if (id.endsWith("_script")) {
					String scriptSource = id.split("#")[1];
					String scriptId = scriptSource.substring(0, scriptSource.indexOf("_script"));
					scriptIds.add(scriptId);
				} else if (id.endsWith("#cld")) {
					cloudFlag = true;
				} else if (id.endsWith("#menu") || id.endsWith("#fp")) {
					appFlag = true;
					String appSource;
					// Menu and packet ids normally keep split index 2, the element id. Ids
					// containing "#hpce" keep parts 2 and 3 joined by "#".
					if (id.contains("#hpce")) {
						appSource = String.join("#", id.split("#")[2], id.split("#")[3]);
					} else {
						appSource = id.split("#")[2];
					}
					appMetadataIds.add(appSource);

				} else if (id.endsWith("#app")) {
					appFlag = true;
				}
			}

			AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
			String selectAppNum = selectAppMeta.getNumber().toLowerCase();
			String selectAppVersion = DevportalUtil.getAppVerion(selectAppNum);

			DynamicObject selectCldObj = BizCloudServiceHelp.getBizCloudByAppID(selectAppId);
			String selectCloudId = selectCldObj.getPkValue().toString();

			// 创建安装包文件夹
			String mainPath = getMainPath(defaultZipPath, selectAppVersion, selectAppNum);
			String appPath = FileUtils.cleanString(String.format("%1$s%2$s%3$s", mainPath, File.separator, selectAppNum));
			try {
				File appFile = new File(appPath).getCanonicalFile();
				if (!appFile.exists()) {
					appFile.mkdirs();
				}
				// Registers the app with an empty SQL list, so confirmToExport writes an app XML
				// for it even when no SQL is attached.
				updateFileDirInfo(selectAppId, selectAppNum, new ArrayList<>());

				// 导出选中云
				if (cloudFlag) {
					DevportalUtil.expCloudMetadata(selectCloudId, appPath, "EXPORT_CLOUD");
				}
				// 导出选中应用或者选中功能节点
				if (appFlag) {
					List<DeployFile> list = getAppDeployFile(selectAppId, appMetadataIds, selectAppMeta);

					// The first file is the .app file. The later files are .appx locale files:
					// zh_CN is always written, and other locales are written only when the app's
					// ISV is not the built-in vendor literal.
					if (list.size() > 0) {
						String appIsv = AppMetaServiceHelper.getIsvByAppId(selectAppId);
						String dymMeta = list.get(0).getFileContent();
						String dymFileName = list.get(0).getFileName();
						saveMetaFile(dymMeta, dymFileName, appPath);

						for (int i = 1; i < list.size(); i++) {
							String dymLangFileName = list.get(i).getFileName();
							String dymLangMeta = list.get(i).getFileContent();
							// 保存多语言file文件
							if(dymLangFileName.endsWith("zh_CN.appx")) {
								saveMetaFile(dymLangMeta, dymLangFileName, appPath);
							}else {
								if(!"kingdee".equals(appIsv)) {
									saveMetaFile(dymLangMeta, dymLangFileName, appPath);
								}
							}
						}
					}
				}

				// 导出选中表单
				if (!pageIds.isEmpty()) {
					for (String pageId : pageIds) {
						if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
							DevportalUtil.expFormMetadata(pageId, appPath, "EXPORT_PAGE");
						}
					}
				}

				// 导出选中脚本
				if (!scriptIds.isEmpty()) {
					for (String scriptId : scriptIds) {
						DevportalUtil.expScriptMeta(scriptId, appPath);
					}
				}

				// 导出选中控制策略
				JSONArray schemaArray = JSONArray.parseArray((String) getPageCache().get("schemaarray"));
				if (schemaArray != null && !schemaArray.isEmpty()) {
					// exportCustomSchemaSql reads its target folder from this key, so it is set
					// around the loop and removed afterwards.
					getPageCache().put("selectapppath", appPath);
					for (Object scheamIdObj : schemaArray) {

						String schemaId = (String) scheamIdObj;
						// The cached schema list covers every app, so only schemas whose node id
						// appears in this app's subtree are exported here.
						if (treeNodeList.stream().noneMatch(nodeId -> nodeId.startsWith(schemaId + "#schemasec#"))) {
							continue;
						}
						String schemaSqlName = String.format("%s.sql", schemaId);

						exportCustomSchemaSql(schemaId);
						MainEntityType type = MetadataServiceHelper.getDataEntityType("ide_controlschema");
						List<Map<String, String>> sqlList = new ArrayList<>();
						// Schema SQL is recorded as preinsdata KSQL on the database route of the
						// control-schema entity.
						sqlList.add(getSqlInfo(schemaSqlName, "preinsdata", "KSQL", type.getDBRouteKey()));
						updateFileDirInfo(selectAppId, selectAppNum, sqlList);
					}
					getPageCache().remove("selectapppath");
				}
			} catch (Exception e) {
				resultMap.put("success", false);
				resultMap.put("message", e.getMessage());
				return resultMap;
			}
		}
		return resultMap;
	}

    /**
     * 获取业务应用的部署文件（.app及各语言的.appx）
     * */
    private List<DeployFile> getAppDeployFile(String bizAppId, List<String> appMetadataIds, AppMetadata selectAppMeta){
        // Reads the design record of the app, replaces its data XML with a serialization that
        // keeps only the chosen menus and packets, loads its locale rows and turns them into
        // deploy files.
        DesignAppMeta designMeta = (DesignAppMeta) BusinessDataReader.read(bizAppId,
                OrmUtils.getDataEntityType(DesignAppMeta.class), false);

        serializeMetadata(designMeta, selectAppMeta, appMetadataIds);

        List<Object> designAppMetaLs = getAppLocale(OrmUtils.getDataEntityType(DesignAppMetaL.class), bizAppId);

        return getAppDeployFile(designMeta, designAppMetaLs);
    }

    private void serializeMetadata(AbstractDesignMeta designMeta, AppMetadata appMetadata, List<String> appMetadataIds) {
        // Extension apps keep their data XML as read, because the left tree offers them only as a
        // whole.
        if(isExtApp(appMetadata)){
            return;
        }
        //提取菜单业务应用
        List<AppMenuElement> appMenus = appMetadata.getAppMenus();

        // Keeps only menus whose ids were collected from the selected nodes. With no menu
        // selected, the list ends up empty.
        Iterator<AppMenuElement> menuIterator = appMenus.iterator();
        while(menuIterator.hasNext()){
            AppMenuElement menu = menuIterator.next();
            if (!appMetadataIds.contains(menu.getId())){
                menuIterator.remove();
            }
        }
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
        // When the app has a parent, the parent's metadata is passed to the serializer together
        // with the app.
        if (StringUtils.isNotBlank(appMetadata.getParentId())) {
            parent = appMetaServiceHelper.loadAppMetadataFromCacheById(appMetadata.getParentId(), false);
        }
        /*
         * 提取数据
         */
        String fileContent = serializer.serializeToString(appMetadata, parent);
        designMeta.setDataXml(fileContent);
    }

    private boolean isExtApp(AppMetadata appMetadata) {
        // 非基础开发类型且主应用不是自身时，视为扩展应用
        return !"0".equals(appMetadata.getDevType())
                && !StringUtils.isBlank(appMetadata.getMasterId())
                && !StringUtils.equals(appMetadata.getMasterId(), appMetadata.getId());
    }

    private static List<Object> getAppLocale(final IDataEntityType designerMetaType, String id) {
        // 获取多语数据
        String tableName = designerMetaType.getAlias();
        // Queries the locale table named by the entity type's alias. The parameter type 12 is
        // java.sql.Types.VARCHAR. Every simple property is filled from the column of the same
        // alias, using getString for string properties and getObject otherwise.
        String sql = String.format("select FPKID,FID,FLOCALEID,FNAME,FDESCRIPTION,FDATA from %s where FId=? ", tableName);
        SqlParameter[] params = new SqlParameter[] { new SqlParameter(":FId", 12, id) };
        ResultSetHandler<List<Object>> action = new ResultSetHandler<List<Object>>() {

            @Override
            public List<Object> handle(ResultSet rs) throws Exception {
                List<Object> objs = new ArrayList<>(10);
                while (rs.next()) {
                    Object obj = designerMetaType.createInstance();
                    for (ISimpleProperty property : designerMetaType.getProperties().getSimpleProperties(true)) {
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
        // A null design record gives an empty list. Otherwise the first file is "<number>.app",
        // followed by one "<number>.<locale>.appx" per locale row. The master id is taken from the
        // record only for dev type "2"; otherwise the app's own id is used.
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
            DesignMetaL fmL = (DesignMetaL) fm;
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
        // Creates the parent folder of the path returned by AppUtils.getMetaXmlPath and writes the
        // content as UTF-8. IO failures are logged and rethrown as KDBizException.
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
        // For each confirmed config app, reads its right-tree subtree from "conf#<appId>",
        // collects ids per exported entity from the leaf node ids, and runs the matching deploy
        // service for each entity with selected ids. Failures are added to "detailerrorinfo" and
        // merged into the result, and processing continues with the next entity.
        resultMap.put("success", true);
        for (String confSelectAppId : confSelectAppList) {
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
                    // A leaf id holds its entity number between "#" marks. The data id is the part
                    // after "#<entity>#", and portal schema ids take one more "#" split, keeping
                    // index 1.
                    if (nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(0))) {
                        String[] idArr = nodeId.split(String.format("#%s#", EXPORTEDENTITYDATAUNDERAPP.get(0)));
                        String portalSchemaId = idArr[1].split("#")[1];
                        portalSchemaIdList.add(portalSchemaId);
                    } else if (nodeId.contains(EXPORTEDENTITYDATAUNDERAPP.get(1))) {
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
            // The single parameter is replaced with the override checkbox value only for the
            // schedule entity, and the array is shared across all entities of one app.
            Object[] paramArr = new Object[] { 3 };
            String entityName = null;
            for (String entityNum : allFuncEntityNumList) {

                // 设置导出文件名
                expFileName = String.format("%1$s_%2$s_%3$s.sql", entityNum, confSelectAppNum, System.currentTimeMillis());
                // Each entity picks its service, its id list and its target folder. Schedules go
                // to a "metadata" subfolder, permission items to "preinsdata", and the other
                // entities to the app folder itself.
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
                    // An entity runs only when its service exists and at least one of its ids was
                    // selected.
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
                    // Reset so that an entity matching no branch cannot reuse the previous
                    // entity's service.
                    confDeployService = null;
                }

            }
        }
        return resultMap;
    }

    // Collects leaf ids depth-first. A node that is not marked as a leaf but has no children also
    // counts as a leaf.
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
        // Separators are normalized to "/" before the folder is created. After a successful
        // export, entities other than schedules record their SQL file names. The first entity in
        // the list also reports its XML flag under the app id, and SQL is not recorded when that
        // flag is true. A failed export copies the service's message. The app is always registered
        // in updateFileDirInfo, with an empty list when nothing was recorded.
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
        if (StringUtils.equalsIgnoreCase(entityNum, "")) {
        }
        if (sqlList == null) {
            sqlList = new ArrayList<>();
        }
        // 根据应用ID获取应用编码，更新文件目录信息
        AppMetadata appMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
        String appFileName = appMeta.getNumber();
        updateFileDirInfo(selectAppId, appFileName, sqlList);
        return resultMap;
    }

	private List<Map<String, String>> recordSqlFileInfo(String entityNum, List<String> sqlFileList) {

		// Each file becomes a preinsdata KSQL entry on the entity's database route. A null or
		// empty input returns null, which expDeployDatas replaces with an empty list.
		List<Map<String, String>> sqlList = null;

		if (sqlFileList != null && !sqlFileList.isEmpty()) {
			sqlList = new ArrayList<>(sqlFileList.size());
			for (String expSqlName : sqlFileList) {
				MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNum);
				sqlList.add(getSqlInfo(expSqlName, "preinsdata", "KSQL", type.getDBRouteKey()));
			}
		}
		return sqlList;
	}

	private void updateFileDirInfo(String selectAppId, String funcAppFileName, List<Map<String, String>> sqlList) {

		// Two levels: selected app id, then function-app folder name, then SQL entries. The first
		// list for a folder is stored as given, and later lists for the same folder are appended
		// to it.
		Map<String, List<Map<String, String>>> funcAppInfoMap = selectAppFileInfoMap.get(selectAppId);
		if (funcAppInfoMap == null) {
			funcAppInfoMap = new HashMap<>();
			funcAppInfoMap.put(funcAppFileName, sqlList);
			selectAppFileInfoMap.put(selectAppId, funcAppInfoMap);
		} else {
			List<Map<String, String>> sqlScriptlist = funcAppInfoMap.get(funcAppFileName);
			if (sqlScriptlist == null) {
				funcAppInfoMap.put(funcAppFileName, sqlList);
			} else {
				sqlScriptlist.addAll(sqlList);
			}
		}
	}

	private void updateResultMap(Map<String, Object> resultMap, boolean newSucVal, Object newErrMsg) {

		// Once success is false it stays false. Messages are joined with a line separator, so old
		// "a" plus new "b" gives "a", a newline, then "b". With no old message, the new one is
		// stored as it is, even when it is null.
		boolean oldSuccess = Boolean.parseBoolean(resultMap.get("success").toString());
		Object oldErrMsgObj = resultMap.get("message");

		if (oldSuccess) {
			oldSuccess = newSucVal;
		}

		newErrMsg = oldErrMsgObj == null ? newErrMsg
				: StringUtils.join(new Object[]{oldErrMsgObj, System.lineSeparator(), newErrMsg});

		resultMap.put("success", oldSuccess);
		resultMap.put("message", newErrMsg);
	}

	private void updateResultMap(Map<String, Object> resultMap, Object newHasXmlMap) {

		// Merges the per-app XML flags into the map already in the result, creating that map when
		// there is none.
		Object oldHasXmlObj = resultMap.get("hasxmlflag");
		Map<String, Boolean> oldHasXmlMap;

		if (oldHasXmlObj != null) {
			oldHasXmlMap = (Map) oldHasXmlObj;
		} else {
			oldHasXmlMap = new HashMap<>();
		}

		if (newHasXmlMap != null) {
			oldHasXmlMap.putAll((Map) newHasXmlMap);
		}

		resultMap.put("hasxmlflag", oldHasXmlMap);
	}

	private Map<String, Object> sqlConfirmToExport(DynamicObjectCollection sqlEntryColl, String defaultZipPath) {

		// Each SQL row is downloaded into "<main>/<appNum>/<sqlFileType>". A failure marks the
		// result and adds detail, but the row is still registered in updateFileDirInfo. The
		// returned "sqlapp" set holds every row's app id.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);

		Set<String> sqlAppSet = new HashSet<>();

		for (DynamicObject entry : sqlEntryColl) {
			String sqlFileName = entry.getString("sqlname");
			DynamicObject sqlAppObj = entry.getDynamicObject("sqlapp");
			String sqlAppId = sqlAppObj.getPkValue().toString();
			sqlAppSet.add(sqlAppId);
			String sqlFileType = entry.getString("sqlfiletype");
			String dbType = entry.getString("dbtype");
			String url = entry.getString("urlpath");

			AppMetadata sqlAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(sqlAppId, false);

			String sqlAppNum = sqlAppMeta.getNumber();
			String dbRouteKey = sqlAppMeta.getAppElement().getDbRoute();

			String sqlAppVersion = DevportalUtil.getAppVerion(sqlAppNum);
			String mainPath = getMainPath(defaultZipPath, sqlAppVersion, sqlAppNum);

			String sqlExpPath = FileUtils.cleanString(
					String.format("%1$s%2$s%3$s%4$s%5$s", mainPath, File.separator, sqlAppNum, File.separator, sqlFileType));

			sqlExpPath = sqlExpPath.replace(File.separator, "/");

			logger.info(String.format(
					"开始在应用(%1$s)下导出sql文件(%2$s), 路径: %3$s",
					sqlAppNum, sqlFileName, sqlExpPath));

			try {

				File sqlExpFile = new File(sqlExpPath).getCanonicalFile();

				if (!sqlExpFile.exists()) {
					sqlExpFile.mkdirs();
				}

				AppPackageUtil.expSql(url, sqlExpPath, sqlFileName);

			} catch (Exception e) {
				String errMsg = String.format(
						ResManager.loadKDString(
								"应用【%1$s】导出文件【%2$s】时出现错误", "BizAppDeployTreePlugin_24",
								"bos-devportal-plugin", new Object[]{}),
						sqlAppMeta.getName().getLocaleValue(), sqlFileName);

				addValToPageCache("detailerrorinfo",
						String.format(
								ResManager.loadKDString(
										"%1$s，详情如下: %2$s", "BizAppDeployTreePlugin_23",
										"bos-devportal-plugin", new Object[]{}),
								errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
				updateResultMap(resultMap, false, errMsg);

				logger.error(errMsg);
			}

			List<Map<String, String>> sqlList = new ArrayList<>();

			sqlList.add(getSqlInfo(sqlFileName, sqlFileType, dbType, dbRouteKey));

			updateFileDirInfo(sqlAppId, sqlAppNum, sqlList);
		}

		resultMap.put("sqlapp", sqlAppSet);

		return resultMap;
	}

	private Map<String, Object> resourceConfirmToExport(
			DynamicObjectCollection resourceEntryColl, String defaultZipPath,
			Map<String, Map<String, String>> md5Map, Map<String, Map<String, String>> shaMap) {

		// The four digest maps are registered in md5Map and shaMap before they are filled, so the
		// caller's maps see every entry. Jar rows also add their app number to "jarappnum", the
		// set later passed to createKdpkgsXML.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", true);

		Map<String, String> jarMD5Map = new HashMap<>();
		Map<String, String> jarSHAMap = new HashMap<>();
		Map<String, String> staticSourceMD5Map = new HashMap<>();
		Map<String, String> staticSourceSHAMap = new HashMap<>();

		md5Map.put("jar", jarMD5Map);
		md5Map.put("staticResource", staticSourceMD5Map);
		shaMap.put("jar", jarSHAMap);
		shaMap.put("staticResource", staticSourceSHAMap);

		Set<String> jarAppNumSet = new HashSet<>();

		for (DynamicObject entry : resourceEntryColl) {
			String resourceFileName = entry.getString("sourcename");
			DynamicObject resourceAppObj = entry.getDynamicObject("resourceappid");
			String resourceAppId = resourceAppObj.getPkValue().toString();

			String resourceType = entry.getString("resourcetype");

			if (StringUtils.equalsIgnoreCase("jar", resourceType)) {
				jarAppNumSet.add(resourceAppObj.getString("number"));
			}

			String resourceUrl = entry.getString("sourceurl");

			try {

				expRepource(resourceFileName, resourceUrl,
						resourceAppId, resourceType, defaultZipPath,
						jarMD5Map, jarSHAMap, staticSourceMD5Map, staticSourceSHAMap);

			} catch (Exception e) {
				String appName = resourceAppObj.getLocaleString("name").getLocaleValue();

				String errMsg = String.format(
						ResManager.loadKDString(
								"应用【%1$s】导出【%2$s】数据时出现错误", "BizAppDeployTreePlugin_20",
								"bos-devportal-plugin", new Object[]{}),
						appName, resourceFileName);

				//展示异常详情
				addValToPageCache("detailerrorinfo",
						String.format(
								ResManager.loadKDString(
										"%1$s，详情如下: %2$s", "BizAppDeployTreePlugin_23",
										"bos-devportal-plugin", new Object[]{}),
								errMsg, ExceptionUtils.getExceptionStackTraceMessage(e)));
				updateResultMap(resultMap, false, errMsg);

				logger.error(errMsg);
			}
		}

		resultMap.put("jarappnum", jarAppNumSet);

		return resultMap;
	}

	private void expRepource(
			String resourceName, String resourceUrl, String resourceAppId,
			String resourceType, String expRootPath,
			Map<String, String> jarMD5Map, Map<String, String> jarSHAMap,
			Map<String, String> staticSourceMD5Map, Map<String, String> staticSourceSHAMap) {

		// Jars go to "jar" and static files go to "resource/uploadsource". For any other type the
		// path and both maps stay null, so getEncodeVal returns without hashing.
		String relativePath = null;
		Map<String, String> resourceMD5Map = null;
		Map<String, String> resourceSHAMap = null;

		if (StringUtils.equalsIgnoreCase("jar", resourceType)) {
			relativePath = resourceType;
			resourceMD5Map = jarMD5Map;
			resourceSHAMap = jarSHAMap;
		} else if (StringUtils.equalsIgnoreCase("static", resourceType)) {
			relativePath = String.format("%1$s%2$s%3$s",
					"resource", File.separator,
					"uploadsource");
			resourceMD5Map = staticSourceMD5Map;
			resourceSHAMap = staticSourceSHAMap;
		}

		//导出jar/静态资源
		AppPackageUtil.exportJarOrStaticSource(expRootPath, resourceName, resourceUrl, relativePath);

		String resourceFullPathStr = String.format("%1$s%2$s%3$s%4$s%5$s",
				expRootPath, File.separator, relativePath, File.separator, resourceName);

		//获取文件对应的摘要值
		getEncodeVal(resourceAppId, resourceFullPathStr, resourceMD5Map, resourceSHAMap);
	}

	/**
	 * The MD5 value gets the lowercase app number as a prefix when the file lies directly in a
	 * "jar" folder; for example app "HR" with digest "ab12" gives "hr-ab12". SHA-256 values are
	 * never prefixed.
	 */
	private void getEncodeVal(
			String appId, String fileFullPathStr,
			Map<String, String> fileMD5Map, Map<String, String> fileSHAMap) {

		// Both maps are required. The key is the last path segment after separators are normalized
		// to "/", so two files with the same name overwrite each other's entry.
		if (fileMD5Map == null || fileSHAMap == null) {
			return;
		}

		fileFullPathStr = FileUtils.cleanString(fileFullPathStr);

		Path fileFullPath = Paths.get(fileFullPathStr);

		Map<String, String> fileEncodeMap = encodeFile(fileFullPath);

		String md5Val = fileEncodeMap.get("md5");
		String shaVal = fileEncodeMap.get("sha256");

		if (fileFullPath.getParent() != null && StringUtils.equalsIgnoreCase("jar", String.valueOf(fileFullPath.getParent().getFileName()))) {
			String appNum = AppMetaServiceHelper.loadAppMetadataFromCacheById(
					appId, false).getNumber().toLowerCase();
			md5Val = String.format("%1$s%2$s%3$s", appNum, "-", md5Val);
		}
		fileFullPathStr = fileFullPathStr.replace(File.separator, "/");
		String fileName = fileFullPathStr.substring(fileFullPathStr.lastIndexOf("/") + 1);

		fileMD5Map.put(fileName, md5Val);
		fileSHAMap.put(fileName, shaVal);
	}

	private Map<String, String> getSqlInfo(String sqlFileName, String sqlFileType, String dbType, String dbroute) {

		// Builds one SQL entry with the keys "sqlfilename", "sqlfiletype", "dbtype" and "dbroute".
		Map<String, String> sqlMap = new HashMap<>();
		sqlMap.put("sqlfilename", sqlFileName);
		sqlMap.put("sqlfiletype", sqlFileType);
		sqlMap.put("dbtype", dbType);
		sqlMap.put("dbroute", dbroute);

		return sqlMap;
	}

	private String getappPackageName(String appId) {

		// Both numbers are lower-cased, so cloud "HR" and app "Pay" give "hr-pay-dm".
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
		//appnumber转成小写
		String appNum = appMeta.getNumber().toLowerCase();

		DynamicObject cldObj = BizCloudServiceHelp.getBizCloudByAppID(appId);
		//cloudnumber转成小写
		String cloudNum = cldObj.getString("number").toLowerCase();

		return String.format("%1$s-%2$s-dm", cloudNum, appNum);
	}

	private String getDMPath(String appId) {

		// The package folder "<LOCALPATH>/<cloud>-<app>-dm" is shared by every export of the same
		// app.
		String appPackageName = getappPackageName(appId);
		return FileUtils.cleanString(String.format("%1$s%2$s%3$s",
				LOCALPATH, File.separator, appPackageName));
	}

	private String getZipPath(String appId) {

		// Each request gets its own subfolder named by the SHA-256 hex of its trace id, so exports
		// from different requests for the same app use different folders.
		String dmPath = getDMPath(appId);
		//按当前请求的traceId区分包含zip的路径
		String traceIdHash = Hashing.sha256()
				.hashString(RequestContext.get().getTraceId(), StandardCharsets.UTF_8).toString();

		return FileUtils.cleanString(String.format("%1$s%2$s%3$s",
				dmPath, File.separator, traceIdHash));
	}

	private String getDeployDataExportPath(String defaultZipPath, String selectAppNum) {

		// A blank path falls back to the zip path of the entry app named by "bizappid".
		if (StringUtils.isBlank(defaultZipPath)) {
			//未传入路径时按当前应用生成默认路径
			String defaultAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
			defaultZipPath = getZipPath(defaultAppId);
		}

		return FileUtils.cleanString(String.format("%1$s%2$s%3$s",
				defaultZipPath, File.separator, selectAppNum));
	}

	private String getDataModelPath(String defaultZipPath, String selectAppNum) {

		String exportPath = getDeployDataExportPath(defaultZipPath, selectAppNum);
		return FileUtils.cleanString(String.format("%1$s%2$s%3$s",
				exportPath, File.separator, "datamodel"));
	}

	private String getMainPath(String defaultZipPath, String appVer, String selectAppNum) {

		// Zip path Z, app "pay" and version "1.0" give "Z/pay/datamodel/1.0/main".
		String datamodelPath = getDataModelPath(defaultZipPath, selectAppNum);

		return FileUtils.cleanString(String.format("%1$s%2$s%3$s%4$s%5$s",
				datamodelPath, File.separator, appVer, File.separator, "main"));
	}

    // These interfaces mirror the static helper signatures that the wrapper fields delegate to.
    interface IDevportalUtil {
        String getAppVerion(String appNum);

        void expCloudMetadata(String cloudId, String exportPath, String sourceType);

        void expAppMetadata(String bizAppId, String exportPath, String sourceType);

        JSONObject expFormMetadata(String formId, String exportPath, String sourceType);

        void expScriptMeta(String scriptId, String exportPath);
    }

    interface IAppPackageUtil {
        void createDataModelXML(String bizAppId, String selectAppNum, String bizCloudNum, String appVersion, String zipPath);

        void createAppXML(String bizAppId, String bizAppNum, String appPath, JSONArray dbschemaArr, JSONArray preinsdataArr, List<String> sqlNameList, boolean hasXmlFlag);

        void exportCustomResource(String sourceUrl, String schemaPath, String zipPath, String schemaId) throws IOException;
    }

    interface ICodeRuleServiceHelper {
        List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds);

        List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> coderuleIDList);
    }

    interface IBillTypeServiceHelper {
        List<Map<String, Object>> getBillTypesByAppId(List<String> appIds);

        List<BillTypeFile> exportBillTypeByIds(List<String> billTypeIds);
    }

    interface IQueryServiceHelper {
        boolean exists(String entityName, QFilter[] qFilters);

        boolean exists(String entityName, Object pkId);
    }

    interface IBusinessDataServiceHelper {
        DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties);

        DynamicObject loadSingleFromCache(Object pk, String entityName);

        Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters);

        Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy);

        DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy);
    }

    interface IAppMetaServiceHelper {
        AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime);
    }

    interface IShowFormHelper {
        ListShowParameter createShowListForm(String formId, boolean isMultiSelect);
    }


}
