package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.DBVersion;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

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
    public static final String ORITENENTISV = "kingdee";
    /**
     * Resolved once when the class loads, from the JVM temp directory at that moment.
     */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "KINGDEEDOWNLOAD";
    /**
     * Every helper field below is an anonymous class that forwards each call unchanged to the
     * static helper of the same name. The fields are not final, so another implementation can be
     * assigned in their place.
     */
    private IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
        @Override
        public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
            return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
        }
    };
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
    private IShowFormHelper showFormHelper = new IShowFormHelper() {

        @Override
        public ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
            return ShowFormHelper.createShowListForm(formId, isMultiSelect);
        }
    };

    @Override
    public void registerListener(EventObject e) {
        // Both trees report clicks to this same plugin, so click handling has to tell them apart
        // by the tree or node.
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
        // The app id comes from the custom parameter passed when the form was opened. It is not
        // checked for null before being cached and used to build the tree.
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        List<String> leftAppIds = new ArrayList<>();
        leftAppIds.add(bizAppId);
        // The left-side app id list is cached as JSON so later requests on this page can rebuild
        // it.
        this.getPageCache().put("leftappids", SerializationUtils.toJsonString(leftAppIds));
        // 渲染树节点
        TreeNode leftRoot = this.renderNewTreeRoot("left");
        // The root is serialized before its children are added below, so the cached copy holds
        // only the bare root node.
        this.getPageCache().put("leftroot", SerializationUtils.toJsonString(leftRoot));
        List<String> appIds = new ArrayList<>();
        appIds.add(bizAppId);
        // This is a separate list with the same single id, so the cached list and the list used
        // for building nodes stay independent.
        List<TreeNode> nodeList = this.getLeftTreeNodes(appIds);
        TreeView leftTree = this.getView().getControl("treeviewap");
        leftRoot.addChildren(nodeList);
        leftTree.addNode(leftRoot);

        TreeNode rightRoot = this.renderNewTreeRoot("right");
        TreeView rightTree = this.getView().getControl("treeviewselect");
        // The right tree starts with only its root; nothing is preselected.
        rightTree.addNode(rightRoot);
        // Sets the default package name from a localized resource.
        this.getModel().setValue("packagename", ResManager.loadKDString("金蝶云苍穹(二开)", "AppPackageUtil_8", BOS_DEVPORTAL_PLUGIN));
        // Runs after the trees are built, so the version field is filled last on a new form.
        this.setPKVersion();

    }

    /**
     * Derives the default package version from the database version and the stored product
     * version. The database version must have at least two dot-separated parts and the product
     * version at least three, or the array reads below fail. If the first parts differ, the first
     * two are taken from the database version and the third restarts at 001. If they match, only
     * the second part follows the database version and the third is kept. For example, database
     * 7.3.x with stored 6.2.015 gives 7.3.001, and with stored 7.1.015 gives 7.3.015. Any parts
     * past the third are kept unchanged.
     */
    private void setPKVersion() {
        String DBversion = DBVersion.getVer();
        // The raw database version is cached on the page so later steps can read it without
        // calling DBVersion again.
        this.getView().getPageCache().put("dbVersion", DBversion);
        String[] DBversionInfo = DBversion.split("\\.");
        String firVersion = DBversionInfo[0];
        String thrVersion = DBversionInfo[1];
        TextEdit edit = this.getControl("pkversion");
        // The caption's format hint only shows the first part of the database version; the rest of
        // the hint is fixed text.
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
        // Joining with "." gives back the same number of parts the product version had.
        String newVersion = String.join(".", oldVersion);
        this.getModel().setValue("pkversion", newVersion);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("patchchecked".equals(propertyName)) {
            // The unboxing cast assumes the checkbox value is never null.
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
        String name = ResManager.loadKDString("应用元数据", "BizAppDeployTreePlugin_5", BOS_DEVPORTAL_PLUGIN);
        String text = "";
        if ("left".equals(type)) {
            text = name;
        } else if ("right".equals(type)) {
            text = String.format(ResManager.loadKDString("已选%s", "BizAppDeployTreePlugin_6", BOS_DEVPORTAL_PLUGIN), name);
        }
        TreeNode root = new TreeNode("", ROOTNODE, text);
        // The root is created expanded so its children show at once.
        root.setIsOpened(true);
        return root;
    }

    /**
     * The nested interfaces below mirror only the static helper methods this plugin calls, with
     * the same parameters and return types. They are package-private.
     */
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
