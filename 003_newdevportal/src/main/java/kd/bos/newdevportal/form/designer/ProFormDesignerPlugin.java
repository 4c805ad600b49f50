/*
 * Runs the server side of the layout designer: it loads designer metadata for the layout id in the
 * page cache and sends the form view to the client designer control, plus list and optional mobile
 * views for bill and base models. Tool pages open inside that control. A tab-to-page-id JSON map
 * and the focused tab id live in the page cache. Each tool page is reached through its
 * IDesignerSubPagePlugin and sent switch, merge, reload or close events that can cancel. Saving
 * checks environment, developer and versions, merges the open tool pages, then saves, logs and
 * pushes the layout to the repository.
 */
package kd.bos.newdevportal.form.designer;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ExchangeRateGroupCreateUIElemntListener;
import kd.bos.designer.ISubDesginer;
import kd.bos.designer.MetaIsvCheck;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.designer.property.MobBillDesignerPlugin;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.DesignerCallListener;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.ProFormDesigner;
import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.isv.IsvParamCache;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.newdevportal.designer.AbstractFormDesignerTabPlugin;
import kd.bos.newdevportal.designer.DesignerTabCloseEvent;
import kd.bos.newdevportal.designer.DesignerTabEvent;
import kd.bos.newdevportal.designer.DesignerTabReLoadEvent;
import kd.bos.newdevportal.designer.DesignerTabRefreshEvent;
import kd.bos.newdevportal.designer.IDesignerSubPagePlugin;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;
import kd.bos.newdevportal.entity.AbstractEntityDesignerSubPagePlugin;
import kd.bos.newdevportal.formula.FormulaValiate;
import kd.bos.newdevportal.gpt.GPTAssistFormUtil;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.newdevportal.util.ImageUtil;
import kd.bos.newdevportal.util.RuleDesignMetaHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 设计器
 */
public class ProFormDesignerPlugin extends AbstractFormDesignerPlugin
    implements TabSelectListener, ShortCutKeyListener, DesignerBarListener, DesignerCallListener {

    private static Log log = LogFactory.getLog(ProFormDesignerPlugin.class);

    /**
     * Resource project name passed to most ResManager.loadKDString calls in this class to look up
     * localized messages.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * Key under which openSubDesignerStatic stores the item id and meta type that
     * commitSubDesignerData later reads back, so it can write list or mobile data onto the root
     * form item.
     */
    private static final String DESIGNER_PARAMS = "designerparams";

    /**
     * Launch parameter name and page cache key for the app the layout belongs to.
     */
    private static final String BIZ_APPID = "bizappid";

    /**
     * Page cache key for the form key known at load or last save; analyseSaveResult compares the
     * saved key with it to spot a changed form key.
     */
    private static final String OPEN_FORM_ID = "openformid";

    private static final String GET_USER_THEME = "getUserTheme";

    public static final String NUMBER = "number";

    private static final String PREVIEW = "preview";

    private static final String EXPORT = "export";

    private static final String LIST_PREVIEW = "listpreview";

    private static final String PUBLISH = "publish";

    private static final String SAVE = "save";

    private static final String BTN_PC = "btnpc";

    private static final String BTN_MOBILE = "btnmobile";

    private static final String BTN_PC_LIST = "btnpclist";

    private static final String BTN_MOBILE_LIST = "btnmobilelist";

    private static final String BTN_XML = "btnxml";

    private static final String BTN_USER = "btnuser";

    private static final String LIST_META = "ListMeta";

    private static final String MOB_META = "MobMeta";

    private static final String MOB_LIST_META = "MobListMeta";

    private static final String PROFORM_DESIGNER = "proformdesigner";

    private static final String SUB_FORM_DESIGNER = "subformdesigner";

    private static final String TAB_DESIGNERS = "tabdesigners";

    /**
     * Key under which sub-designer views carry their designer name, and under which the page cache
     * marks the list designer as current.
     */
    private static final String DESIGNER = "designer";

    /**
     * Key used both in the loaded designer metadata and in the page cache; the value cached at
     * load is compared with the database value before saving.
     */
    private static String mergeVersion = "mergeVersion";

    /**
     * Custom parameter name under which every preview show parameter carries the designer's
     * current preview language.
     */
    private static String showFormLangParam = "formConfigShowLang";

    /**
     * Control key of the designer; static so the static helpers such as sendRuleDesignMetaStatic
     * can address the control without a plugin instance.
     */
    private static String designerKey = PROFORM_DESIGNER;

    private static String CACHEKEY_OLDFORMNUM = "cache_oldformnum";

    private static final String META_TYPE_FORM_META = "formmeta";

    private static final String META_TYPE_ENTITY_META = "entitymeta";

    /**
     * Client call action ids handled in doCall, paired with the client methods it answers with.
     */
    private static final String CALL_ACTION_PARSE_RISE_EVENT_TYPES = "parseRiseEventTypes";

    private static final String CALL_ACTION_SET_RISE_EVENT_TYPES = "setRiseEventTypes";

    private static final String CALL_ACTION_PARSE_RISE_EVENT_VALUES = "parseRiseEventValues";

    private static final String CALL_ACTION_SET_RISE_EVENT_VALUES = "setRiseEventValues";

    /**
     * All eight low bits set; parseRiseEventValues starts from this value and subtracts the value
     * of each event type that is unsupported or unchecked.
     */
    private static final int ALL_RAISE_EVENT_TYPE = 255;

    private static final String CALL_ACTION_SHOW_FUNCTION_SETTING = "showFunctionSetting";

    private static final String CALL_ACTION_SHOW_CUSTOM_RULE_SERVICE_SETTING =
        "showCustomRuleServiceSetting";

    private static final String SET_CUSTOM_RULE_ACTION = "setCustomRuleAction";

    private static final String VALIDATE_FORMULA = "validateFormula";

    /**
     * Name of both the client local-storage entry requested by getGitSessionId and the client
     * callback that returns it.
     */
    private static final String GITMSG = "gitmsg";

    /**
     * Page cache key recording the language of the last successful save.
     */
    private static final String CACHE_KEY_LASTESTSAVELANGUAGE = "lastestSaveLang";

    /**
     * Page cache key holding the whole designer content as JSON, keyed by menu id (formmeta,
     * listmeta, mobmeta, moblistmeta); read back by the language switch and by the script
     * registration callback.
     */
    public static final String CACHE_KEY_ALLMETADATA = "cache_all_metadata";

    /**
     * Entity that relates a form to an app and a function unit; queried when opening mobile
     * designers and written after a GPT-created save.
     */
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";

    /**
     * Help page per model type or per the special key layout; initDesignerBar falls back to a
     * default page when a key has no entry.
     */
    private static Map<String, String> helpLinkMap = new HashMap(16);

    /**
     * Model types that keep the entity metadata from the designer content when saving; other types
     * have it replaced with the stored database version.
     */
    private static List<String> pageTypes =
        Arrays.asList("UserGuideFormModel", "CardModel", "DynamicFormModel", "WidgetFormModel", "MobileFormModel");

	static {
        // Card and widget models share one help page; bill and base models on the PC form tab use
        // the layout entry instead of their own model type.
        helpLinkMap.put("DynamicFormModel",
            "https://help.example/knowledge/specialDetail/218022218066869248?category=218032348736931584&id=220592874055396608&productLineId=29&channel_level=");
        helpLinkMap.put("CardModel",
            "https://help.example/knowledge/specialDetail/218022218066869248?category=218032348736931584&id=239045360118020352&productLineId=29&channel_level=");
        helpLinkMap.put("WidgetFormModel",
            "https://help.example/knowledge/specialDetail/218022218066869248?category=218032348736931584&id=239045360118020352&productLineId=29&channel_level=");
        helpLinkMap.put("layout",
            "https://help.example/knowledge/specialDetail/248759291325464320?category=260506205959998208&id=260497199866183168&productLineId=29&channel_level=");
    }

    /**
     * Menu tree built once per plugin instance by getAllMenuNode and reused by each
     * buildMenuOptions call.
     */
    private TreeNode allMenuNode;

    /**
     * Key of the designer control that most control lookups and client method calls in this class
     * go through.
     */
    protected String getDesignerKey() {
        return designerKey;
    }

    /**
     * Copies the id and number launch parameters into the page cache so later requests and helpers
     * read them from there; a missing parameter leaves any earlier cache entry as it is.
     */
    public void initialize() {
        super.initialize();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String id = (String)showParameter.getCustomParam("id");
        if (id != null) {
            this.getPageCache().put("id", id);
        }
        String number = (String)showParameter.getCustomParam("number");
        if (number != null) {
            this.getPageCache().put("number", number);
        }

    }

    public void registerListener(EventObject e) {
        ProFormDesigner designer = (ProFormDesigner)this.getView().getControl(getDesignerKey());
        designer.addCreateUIElemntListener(new NameCombineCreateUIElemntListener(this.getView()));
        designer.addBarListener(this);
        designer.addCallListener(this);
        // The page cache still holds the menu id from the previous request, so when the list
        // designer was active the list element listener and a list designer plugin for property
        // buttons are registered in place of the base registration.
        if (getPageCache() != null && "listmeta".equals(getPageCache().get("metaMenuId"))) {
            designer.addCreateUIElemntListener(new ListCreateUIElemntListener(this.getView()));
            AbstractFormDesignerPlugin listPlugin = getListDesignerPlugin();
            listPlugin.setView(this.getView());
            designer.addPropertyButtonClickListener(listPlugin);
        } else {
            super.registerListener(e);
        }

        this.addClickListeners(new String[] {SAVE, PREVIEW, EXPORT, PUBLISH, BTN_PC, BTN_MOBILE,
            BTN_PC_LIST, BTN_MOBILE_LIST, BTN_XML, BTN_USER});
        designer.addShortCutKeyListener(this);
        // Exchange rate group elements get their own creation listener in both designer modes.
        designer.addCreateUIElemntListener(new ExchangeRateGroupCreateUIElemntListener());
    }

    private AbstractFormDesignerPlugin getListDesignerPlugin() {
        return new BillListCDWDesignerPlugin();
    }

    private boolean isInValidIsv() {
        // Flags the ISV parameter before reading the developer info. A KDException means no valid
        // developer is registered, so the flag is cleared, Save is disabled and the exception text
        // is shown in a localized message. Returns true only in that failure case.
        try {
            IsvParamCache.setIsvParam(true);
            ISVService.getISVInfo().getId();
        } catch (KDException kde) {
            log.error(kde);
            IsvParamCache.remove();
            this.getView().setEnable(Boolean.FALSE, new String[] {SAVE});
            this.getView()
                .showErrorNotification(String.format(
                    ResManager
                        .loadKDString("%s，请重新导入开发商资质文件。", "MainPlugin_13", "bos-devportal-plugin", new Object[0]),
                    kde.getMessage()));
            return true;
        }
        return false;
    }

    public void afterCreateNewData(EventObject evt) {
        // Save stays hidden in a production environment or without a valid developer; during
        // deployment only a message is shown and the page stays usable.
        if (EnvTypeHelper.isProductEnv() || isInValidIsv()) {
            this.getView().setVisible(false, new String[] {SAVE});
        }
        if (EnvTypeHelper.isDeploying()) {
            String msg =
                ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "ProFormDesignerPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
            this.getView().showMessage(msg);
        }
        
        setFocusDesignerTabId("");
        // Keys are copied to an array first because closeTabView and removeDesignerTabPage remove
        // entries from the same map; base info tabs survive so their slide pages can be reloaded
        // later.
        Set<String> openedBarItems = this.getDesignerTabPage().keySet();
        String[] tabIds = openedBarItems.toArray(new String[openedBarItems.size()]);
        for (String tabId : tabIds) {
            if (!isBaseInfoTab(tabId)) {
                closeTabView(tabId);
                removeDesignerTabPage(tabId);
            }
        }
    }

    private boolean isBaseInfoTab(String tabId) {
        // Base info tabs are keyed as baseinfo_ followed by the menu id, for example
        // baseinfo_formmeta.
        return StringUtils.startsWith(tabId, "baseinfo_");
    }

    /**
     * Instance form of openSubDesignerStatic bound to this plugin's view.
     */
    public Map<String, Object> openSubDesigner(Map<String, Object> content, String subDesignerName) {
        return openSubDesignerStatic(this.getView(), content, subDesignerName);
    }

    public static Map<String, Object> openSubDesignerStatic(IFormView view, Map<String, Object> content,
        String subDesignerName) {
        // Expects content to hold formmeta and entitymeta maps; the first item of the formmeta
        // Items is taken as the root form element, and its property named after subDesignerName
        // holds the stored sub-layout.
        Map<String, Object> formMeta = (Map<String, Object>)content.get("formmeta");
        Map<String, Object> entityMeta = (Map<String, Object>)content.get("entitymeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>)formMeta.get("Items");
        Map<String, Object> formAp = items.get(0);
        String itemId = (String)formAp.get("Id");
        Map<String, Object> param = new HashMap<String, Object>(2);
        param.put("value", formAp.get(subDesignerName));
        param.put("language", content.get("language"));
        Object modelType = formMeta.get("ModelType");
        FormTemplateFactory.createTemplate(modelType.toString());
        // The mobile form designer gets both the form items and the entity items as context, in
        // that order; list designers (ListMeta and MobListMeta) receive only the entity items.
        if (MOB_META.equals(subDesignerName)) {
            List<Object> context = new ArrayList<Object>(2);
            items = (List<Map<String, Object>>)formMeta.get("Items");
            context.add(items);
            context.add(entityMeta.get("Items"));
            param.put("context", context);
        } else {
            param.put("context", entityMeta.get("Items"));
        }
        Map<String, Object> tMap;
        // MobMeta is loaded by the mobile bill designer plugin; any other name, MobListMeta
        // included, goes through the list designer plugin.
        if (MOB_META.equals(subDesignerName)) {
            MobBillDesignerPlugin plugin = new MobBillDesignerPlugin();
            plugin.setView(view);
            tMap = plugin.loadData(null, param.get("context"), subDesignerName, param.get("value"),
                (String)param.get("language"));
        } else {
            BillListCDWDesignerPlugin plugin = new BillListCDWDesignerPlugin();
            plugin.setView(view);
            tMap = plugin.loadData(null, param.get("context"), subDesignerName, param.get("value"),
                (String)param.get("language"));
        }
        // The returned view gets designerparams and the designer name so commitSubDesignerData can
        // later find which plugin to call and which root item to write into.
        Map<String, Object> params = new HashMap<String, Object>(3);
        params.put("itemId", itemId);
        params.put("metaType", "formmeta");
        tMap.put("designerparams", params);
        tMap.put(DESIGNER, subDesignerName);
        return tMap;
    }

    private void initDesignerBar(String modelType, Map<String, Object> doc, List<Object> menuOps) {
        Map<String, Object> properties = new HashMap<String, Object>(3);
        List<Map<String, String>> selectOptions = new ArrayList<Map<String, String>>(2);
        String helpLinkKey = modelType;
        // Device defaults from the model type prefix (Mob means mobile) unless the document
        // carries an explicit isPC flag; switchMetaMenu passes an empty map, so the prefix rule
        // applies there.
        boolean isPC = !modelType.startsWith("Mob");
        if (doc.containsKey("isPC")) {
            isPC = (boolean)doc.get("isPC");
        }
        if (isPC) {
            Map<String, String> map = new HashMap<String, String>(2);
            map.put("id", BTN_PC);
            map.put("value", ResManager.loadKDString("表单", "ProFormDesignerPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            selectOptions.add(map);
            // Only bill and base models get a PC list option, and they also switch the help page
            // to the layout entry. For example BillFormModel on PC yields btnpc and btnpclist,
            // while a model starting with Mob yields btnmobile and btnmobilelist.
            if (StringUtils.equalsIgnoreCase("BillFormModel", modelType)
                || StringUtils.equalsIgnoreCase("BaseFormModel", modelType)) {
                Map<String, String> map1 = new HashMap<String, String>(2);
                map1.put("id", BTN_PC_LIST);
                map1.put("value",
                    ResManager.loadKDString("列表", "ProFormDesignerPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                selectOptions.add(map1);
                helpLinkKey = "layout";
            }
        } else {
            Map<String, String> map = new HashMap<String, String>(2);
            map.put("id", BTN_MOBILE);
            map.put("value", ResManager.loadKDString("移动表单", "ProFormDesignerPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            selectOptions.add(map);
            Map<String, String> map1 = new HashMap<String, String>(2);
            map1.put("id", BTN_MOBILE_LIST);
            map1.put("value", ResManager.loadKDString("移动列表", "ProFormDesignerPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            selectOptions.add(map1);
        }
        properties.put("selectOptions", selectOptions);
        // The selected option is always btnpc, whatever options were built above.
        properties.put("selectValue", BTN_PC);
        properties.put("menuOptions", menuOps);
        properties.put("guideProcessValue", 10);
        // The channel label is URL-encoded with the single-argument URLEncoder, which uses the
        // platform default charset, and appended to the help page address; license mode type 1
        // picks a different label.
        String chanelLevel = URLEncoder.encode(ResManager.loadKDString("金蝶云苍穹|苍穹社区版|开发服务云|开发平台（New）|设计器",
            "ProFormDesignerPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        ILicenseService licenseService = (ILicenseService)ServiceFactory.getService(ILicenseService.class);
        int productType = licenseService.getModeType();
        if (productType == 1) {
            chanelLevel = URLEncoder.encode(ResManager.loadKDString("金蝶云苍穹|星空旗舰版|开发服务云|开发平台（New）|设计器",
                "ProFormDesignerPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
        String helpLink =
            "https://help.example/knowledge/specialDetail/218022218066869248?category=218032348736931584&id=220592874055396608&productLineId=29&channel_level=";
        // Use the per-model help page when one is registered; otherwise keep the default page.
        if (helpLinkMap.get(helpLinkKey) != null) {
            helpLink = helpLinkMap.get(helpLinkKey);
        }
        properties.put("helpLink", helpLink + chanelLevel);
        ProFormDesigner designer = (ProFormDesigner)this.getView().getControl("proformdesigner");
        designer.setProFormDesignerBar(properties);
    }

    /**
     * Builds the menu tree lazily. Top-level order is mainpage, operation, pluginmanage (child
     * plugins), permcontrol, batchedit and rulesetting_new (child businessrules_new);
     * buildMenuOptions flattens it in that order.
     */
    private TreeNode getAllMenuNode() {
        if (allMenuNode != null) {
            return allMenuNode;
        }
        TreeNode root = new TreeNode("", "root", "root");
        TreeNode mainPageNode = new TreeNode("", "mainpage",
            ResManager.loadKDString("页面设计", "ProFormDesignerPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        TreeNode clientRuleNode = new TreeNode("", "rulesetting_new",
            ResManager.loadKDString("页面规则", "ProFormDesignerPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        TreeNode bizRuleNode = new TreeNode("", "businessrules_new",
            ResManager.loadKDString("业务规则", "ProFormDesignerPlugin_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        clientRuleNode.addChild(bizRuleNode);
        TreeNode bizOpNode = new TreeNode("", "operation",
            ResManager.loadKDString("业务操作", "ProFormDesignerPlugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        TreeNode pluginNode = new TreeNode("", "pluginmanage",
            ResManager.loadKDString("插件管理", "ProFormDesignerPlugin_11", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        TreeNode opPluginNode = new TreeNode("", "plugins",
            ResManager.loadKDString("操作插件", "ProFormDesignerPlugin_12", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        pluginNode.addChild(opPluginNode);

        TreeNode permNode = new TreeNode("", "permcontrol",
            ResManager.loadKDString("权限控制", "ProFormDesignerPlugin_13", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        TreeNode batchEditNode = new TreeNode("", "batchedit",
            ResManager.loadKDString("批量编辑", "ProFormDesignerPlugin_14", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        root.addChild(mainPageNode);
        root.addChild(bizOpNode);
        root.addChild(pluginNode);
        root.addChild(permNode);
        root.addChild(batchEditNode);
        root.addChild(clientRuleNode);
        this.allMenuNode = root;
        return this.allMenuNode;
    }

    private String getAppIdByFormId(String id) {
        // Reads the app id of a form layout from the meta database; returns an empty string when
        // no row matches.
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fbizappid from t_meta_formdesign where ").appendIn("fid", new String[] {id});
        return (String)DB.query(DBRoute.meta, builder, rs -> {
            String id1 = "";
            if (rs.next()) {
                id1 = rs.getString(1);
            }
            return id1;
        });
    }

    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        // Passes designer context to property editors: the entity id and the entity version cached
        // for the current menu. BasdataNumber editors open with rights granted, and in the list
        // designer a list designer plugin adjusts the parameters as well.
        super.beforeShowPropertyEdit(e, showParameter);
        if ("BasdataNumber".equals(e.getPropertName())) {
            showParameter.setHasRight(true);
        }
        showParameter.setCustomParam("fromProFormDesigner", "true");
        showParameter.setCustomParam("designerEntityId", this.getView().getPageCache().get("entityId"));
        showParameter.setCustomParam("lastEntityVersion", this.getCachedEntityVersion());
        if (this.getPageCache() != null && this.getPageCache().get("metaMenuId") != null) {
            String metaMenuId = this.getPageCache().get("metaMenuId");
            switch (metaMenuId) {
                case "listmeta":
                    BillListCDWDesignerPlugin plugin = new BillListCDWDesignerPlugin();
                    plugin.setView(this.getView());
                    plugin.beforeShowPropertyEdit(e, showParameter);
                    break;
                default:
                    return;
            }
        }
    }

    public void afterBindData(EventObject e) {
        // Reloads the designer from the database. The page of the focused tab is closed first and
        // its tab entry dropped and persisted, before reload rebuilds the client designer.
        String id = getPageCache().get("id");
        Map<String, Object> designerMetadata = null;
        String focusBar = getFocusDesignerTabId();
        if (StringUtils.isNotBlank(focusBar)) {
            String pageId = (String)this.getDesignerTabPage().get(focusBar);
            if (StringUtils.isNotBlank(pageId)) {
                IFormView subView = this.getView().getViewNoPlugin(pageId);
                if (subView != null) {
                    subView.close();
                    this.getView().sendFormAction(subView);
                }
                this.getDesignerTabPage().remove(pageId);
            }
            removeDesignerTabPage(focusBar);
        }
        String lang = RequestContext.get().getLang().toString();
        designerMetadata = MetadataDao.loadDesignerMetadata(id, lang);
        reload(designerMetadata);
        // Two snapshots are kept: oldmetadata is passed to DesignerData.save as the previous
        // content and is replaced after each successful save, while originMetadata stays as loaded
        // for the cross-developer check in analyseSaveResult.
        this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(designerMetadata));
        this.getPageCache().put("originMetadata", SerializationUtils.toJsonString(designerMetadata));
        // Preview pages opened later use the request language until the user switches language.
        switchPreviewLang(lang);
    }

    /**
     * Central load routine, reached at bind time, after a language switch and after a layout
     * change. It sends the form view and, for bill and base models, the list view and any mobile
     * views to the client in one open call, caches everything, then restores bar, side bar,
     * caption and base info slide.
     */
    private void reload(Map<String, Object> designerMetadata) {
        FormDesigner designer = (FormDesigner)this.getView().getControl(getDesignerKey());
        String id = getPageCache().get("id");
        // GPT images must be added before the metadata is cached or sent to the client.
        addGPTImage(designerMetadata);
        String openFormId = (String)((Map)designerMetadata.get("formmeta")).get("Key");
        Object formIsv = ((Map)designerMetadata.get("formmeta")).get("Isv");
        // The form's developer id is kept for resourceCheck; a missing one is cached as an empty
        // string.
        getPageCache().put("FORM_ISV", StringUtils.isBlank(formIsv) ? "" : formIsv.toString());
        recordTimeAndAquireMutex(openFormId, designerMetadata);
        getPageCache().put(mergeVersion, (String)designerMetadata.get(mergeVersion));
        String modelType = (String)designerMetadata.get("modelType");
        getPageCache().put("modelType", modelType);
        designerMetadata.put("subSystem", 1);
        designerMetadata.put("isv", ISVService.getISVInfo().getId());

        // App id comes from the launch parameter, or from the layout's database row when that
        // parameter is blank.
        String bizappId = (String)this.getView().getFormShowParameter().getCustomParam(BIZ_APPID);
        if (StringUtils.isBlank(bizappId)) {
            bizappId = getAppIdByFormId(id);
        }

        this.getView().setVisible(false, new String[] {PUBLISH});
        designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
        designerMetadata.put("bizappid", bizappId);
        this.getPageCache().put("bizappid", bizappId);
        List<Object> prodesignerData = new ArrayList<Object>();
        Map<String, Object> formData = new HashMap<String, Object>();
        formData.put("id", "formmeta");
        Object formName = designerMetadata.get("caption");
        formData.put("name", String.valueOf(formName));
        formData.put("isPC", true);
        formData.put("data", designerMetadata);
        formData.put("type", ResManager.loadKDString("表单", "ProFormDesignerPlugin_15", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        prodesignerData.add(formData);
        // Keyed per designer menu id; cached by cacheProDesignerContent and later read back per
        // menu by closeCallbackTs or as a whole by the language switch.
        Map<String, Object> allMetaViewData = new HashMap(3);
        allMetaViewData.put(META_TYPE_FORM_META, designerMetadata);
        if (StringUtils.equalsIgnoreCase("BillFormModel", modelType)
            || StringUtils.equalsIgnoreCase("BaseFormModel", modelType)) {
            Map<String, Object> listViewMeta = openSubDesigner(designerMetadata, LIST_META);

            Map<String, Object> listData = new HashMap<String, Object>();
            listData.put("id", "listmeta");
            listData.put("name", String.valueOf(formName));
            listData.put("isPC", true);
            listData.put("data", listViewMeta);
            listData.put("type",
                ResManager.loadKDString("列表", "ProFormDesignerPlugin_16", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            prodesignerData.add(listData);
            // 检查是否有移动端表单
            String layoutId = (String)((Map)designerMetadata.get("formmeta")).get("Id");
            FormMetadata metadata = (FormMetadata)MetadataDao.readMeta(layoutId, MetaCategory.Form);
            FormMetadata mobForm = ((BillFormAp)metadata.getRootAp()).getMobMeta();
            if (mobForm != null) {
                // A JSON round-trip gives the mobile views their own copy of the metadata instead
                // of the map already placed in the form entry.
                Map<String, Object> designerMobMetadata = (Map)SerializationUtils.fromJsonString(
                    SerializationUtils.toJsonString(designerMetadata), Map.class);

                Map<String, Object> mob_ViewMeta = openSubDesigner(designerMobMetadata, MOB_META);

                Map<String, Object> mobData = new HashMap<String, Object>(5);
                mobData.put("id", "mobmeta");
                mobData.put("name", String.valueOf(formName));
                mobData.put("isPC", false);
                mobData.put("data", mob_ViewMeta);
                mobData.put("type",
                    ResManager.loadKDString("移动表单", "ProFormDesignerPlugin_17", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                prodesignerData.add(mobData);

                Map<String, Object> mob_ListViewMeta = openSubDesigner(designerMobMetadata, MOB_LIST_META);
                Map<String, Object> mobListData = new HashMap<String, Object>(5);
                mobListData.put("id", "moblistmeta");
                mobListData.put("name", String.valueOf(formName));
                mobListData.put("isPC", false);
                mobListData.put("data", mob_ListViewMeta);
                mobListData.put("type",
                    ResManager.loadKDString("移动列表", "ProFormDesignerPlugin_18", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                prodesignerData.add(mobListData);

                // Only the inner formmeta of each sub view is cached per menu; the view wrapper
                // with designer params is not.
                allMetaViewData.put("mobmeta", mob_ViewMeta.get(META_TYPE_FORM_META));
                allMetaViewData.put("moblistmeta", mob_ListViewMeta.get(META_TYPE_FORM_META));
            }

            allMetaViewData.put("listmeta", listViewMeta.get(META_TYPE_FORM_META));
        }
        cacheProDesignerContent(allMetaViewData);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // The client receives all views in one call: model type, true and the ordered list form,
        // list, mobile form, mobile list.
        proxy.invokeControlMethod(getDesignerKey(), "open", new Object[] {modelType, true, prodesignerData});
        designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible(id));
        if (StringUtils.isNotBlank(id)) {
            this.getPageCache().put(OPEN_FORM_ID, openFormId);
        }
        if (designerMetadata != null) {
            // Locale items are moved out of the metadata into their own cache entry; save,
            // language switch and the Language property add them back.
            this.getPageCache().put("localeItems",
                SerializationUtils.toJsonString(designerMetadata.remove("localeItems")));
        }
        String entityId = ((Map)designerMetadata.get("formmeta")).get("EntityId").toString();
        String entityModelType = modelType;
        if (designerMetadata.get("entitymeta") != null) {
            entityModelType = ((Map)designerMetadata.get("entitymeta")).getOrDefault("modelType", modelType).toString();
        }
        this.getPageCache().put("entityModelType", entityModelType);
        this.getPageCache().put("entityId", entityId);
        // Caches the entity's current version under the menu-specific key so needRefreshEntityData
        // can later detect a newer entity version.
        this.getPageCache().put(getEntityVersionCacheKey(), String.valueOf(getLatestEntityVersion()));
        // Set only when blank, so after switching to another layout it still holds the entity id
        // first loaded, which the layout picker receives.
        if (StringUtils.isBlank(this.getPageCache().get("layout_entityId"))) {
            this.getPageCache().put("layout_entityId", entityId);
        }
        // The bar gets the device options and the menu options for the form menu; the form menu is
        // then recorded as current.
        initDesignerBar(modelType, designerMetadata, buildMenuOptions(modelType, META_TYPE_FORM_META));

        this.getView().setVisible(false, new String[] {"back"});
        this.getPageCache().remove(DESIGNER);
        // Query list models show only the entity tree and outline in the side bar.
        if ("QueryListModel".equals(modelType)) {
            designer.resetSideBar(new String[] {"entitytree", "outline"});
        }
        this.getView().getPageCache().put("metaMenuId", META_TYPE_FORM_META);
        // Shows an error notification when the layout belongs to another developer or no developer
        // is registered.
        if (null != designerMetadata && !designerMetadata.isEmpty()) {
            resourceCheck(designerMetadata);
        }
        // Non-dynamic forms get the caption wrapped in the localized layout format; dynamic forms
        // show the caption as is.
        if (!"DynamicFormModel".equalsIgnoreCase((String)designerMetadata.get("modelType"))) {
            this.getView().executeClientCommand("setCaption", new Object[] {
                String.format(ResManager.loadKDString("%s(布局)", "ProFormDesignerPlugin_43", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                designerMetadata.get("caption"))
            });
        } else {
            this.getView().executeClientCommand("setCaption", new Object[] {designerMetadata.get("caption")});
        }
        setBaseInfoSlide(modelType, META_TYPE_FORM_META);

        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        DecodeHandlerFactory.sendDesignerEncodingElements(PROFORM_DESIGNER, clientViewProxy);
        // Open base info slide pages reload their data, and in git-managed mode the client is
        // asked for its stored git session.
        reloadBaseInfoSlise();
        getGitSessionId();
    }

    /**
     * Only in GPT mode (a gptskill launch parameter): stamps the current developer on the form
     * and, when an image URL was passed, puts that image as base64 into the HtmlContent of the
     * second form item, so Items must hold at least two entries.
     */
    private void addGPTImage(Map<String, Object> designerMetadata) {
        if (designerMetadata == null)
            return;
        if (!this.isGPTMode())
            return;
        HashMap<String, Object> formmeta = (HashMap<String, Object>)designerMetadata.get(META_TYPE_FORM_META);
        formmeta.put("Isv", ISVService.getISVInfo().getId());
        String gptpicurl = (String)this.getView().getFormShowParameter().getCustomParam("gptpicurl");
        if (gptpicurl != null) {
            String base64 = ImageUtil.getImageBase64(gptpicurl);
            List<HashMap<String, Object>> items = (List<HashMap<String, Object>>)formmeta.get("Items");
            items.get(1).put("HtmlContent", "<image src=\"" + base64 + "\"  width=900 height=600/>");
        }
    }

    private void getGitSessionId() {
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // The client answers asynchronously through clientCallBack under the gitmsg name, where
        // the session id is cached for saveMetadataToRepository.
        boolean type = DevportalCommonUtil.isGitManageType();
        if (type) {
            clientViewProxy.getClientLocalStorage(GITMSG);

        }
    }

    private void reloadBaseInfoSlise() {
        // Reloads each open base info page and pushes its actions to the client; entries whose
        // view is gone are skipped.
        for (Map.Entry<String, String> it : this.getDesignerTabPage().entrySet()) {
            if (isBaseInfoTab(it.getKey()) && StringUtils.isNotBlank((String)it.getValue())) {
                IFormView subView = this.getView().getView((String)it.getValue());
                if (subView == null) {
                    continue;
                }
                IFormController formController = (IFormController)subView.getService(IFormController.class);
                formController.loadData();
                this.getView().sendFormAction(subView);
            }
        }
    }

    private void recordTimeAndAquireMutex(String formId, Map<String, Object> designerMetadata) {
        // Stores the loaded modify time in milliseconds, or 0 when absent; checkMetaModifier
        // compares the database time against it before saving.
        Date date = (Date)designerMetadata.get("modifyDate");
        long modifyDate = date == null ? 0 : date.getTime();
        this.getPageCache().put("modifyDate", String.valueOf(modifyDate));
    }

    /**
     * Turns each top-level menu into a single entry or a group. In a bill model rulesetting_new
     * keeps only itself because businessrules_new is hidden, so a plain map is added; in a dynamic
     * model both stay visible and a two-element list is added. operation is hidden in a bill model
     * and, having no children, is dropped.
     */
    private List<Object> buildMenuOptions(String modelType, String menuId) {
        List<Object> data = new ArrayList<Object>(10);
        boolean isDynamicModel = StringUtils.equals("DynamicFormModel", modelType)
            || StringUtils.equals("WidgetFormModel", modelType);
        boolean isListMenu = "listmeta".equals(menuId);
        for (TreeNode node : getAllMenuNode().getChildren()) {
            List<Map<String, String>> childData = buildMenuOptionData(node, isDynamicModel, isListMenu);
            if (null != childData && !childData.isEmpty()) {
                if (childData.size() == 1)
                    data.add(childData.get(0));
                else
                    data.add(childData);
            }
        }
        return data;
    }

    /**
     * 非动态表单隐藏业务规则、业务控制、权限控制、操作插件和业务操作；列表隐藏批量编辑
     */
    private boolean isHidden(TreeNode menuNode, boolean isDynamicModel, boolean isListMenu) {
        // Hiding is per node only: a hidden parent still lets its visible children through in
        // buildMenuOptionData.
        if (!isDynamicModel && (StringUtils.equals(menuNode.getId(), "businessrules_new")
            || (StringUtils.equals(menuNode.getId(), "businessrules")
                || (StringUtils.equals(menuNode.getId(), "businesscontrol")
                    || (StringUtils.equals(menuNode.getId(), "permcontrol")
                        || StringUtils.equals(menuNode.getId(), "plugins")
                        || StringUtils.equals(menuNode.getId(), "operation")))))
            || isListMenu && StringUtils.equals(menuNode.getId(), "batchedit")) {
            return true;
        }
        return false;
    }

    /**
     * Pre-order walk: the node itself when visible, then each child's entries in child order.
     */
    private List<Map<String, String>> buildMenuOptionData(TreeNode node, boolean isDynamicModel, boolean isListMenu) {
        if (node == null)
            return null;
        List<Map<String, String>> datas = new ArrayList<Map<String, String>>(10);
        if (!isHidden(node, isDynamicModel, isListMenu)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", node.getId());
            map.put("value", node.getText());
            datas.add(map);
        }
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return datas;
        }

        for (TreeNode child : node.getChildren()) {
            List<Map<String, String>> childData = buildMenuOptionData(child, isDynamicModel, isListMenu);
            datas.addAll(childData);
        }
        return datas;
    }

    public void click(EventObject evt) {
        // Only the save and preview buttons act here; the other registered button keys fall
        // through.
        Button btn = (Button)evt.getSource();
        switch (btn.getKey()) {
            case SAVE:
                this.saveData();
                break;
            case PREVIEW:
                this.doPreview();
                break;
            default:
                break;
        }
    }

    private void openLayouManagerPage() {
        // In GPT mode the layout must be saved before switching, so the picker is not opened.
        if (isGPTMode()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("智能识别模式创建单据，请先保存再切换其他布局。", "ProFormDesignerPlugin_41", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        String entityId = this.getPageCache().get("entityId");
        String layout_entityId = this.getPageCache().get("layout_entityId");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_devpn_pagelayout");
        fsp.setCustomParam("entityId", entityId);
        fsp.setCustomParam("layout_entityId", layout_entityId);
        fsp.setCustomParam("formId", this.getPageCache().get("id"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(false);
        fsp.setShowClose(false);
        StyleCss css = new StyleCss();
        css.setWidth("1000");
        css.setHeight("800");
        fsp.getOpenStyle().setInlineStyleCss(css);
        // The chosen layout id comes back to closedCallBack under the action OpenLayouList.
        CloseCallBack callBack = new CloseCallBack(this, "OpenLayouList");
        fsp.setCloseCallBack(callBack);
        fsp.setCustomParam("fromProDesigner", "true");
        fsp.setCustomParam("bizappid", this.getPageCache().get("bizappid"));
        this.getView().showForm(fsp);
    }

    public void designerBarClick(DesignerBarEvent e) {

        // The layout list action opens the picker; click actions dispatch on the lower-cased bar
        // key, with the menu id taken from the event or else from the page cache.
        if (DesignerBarAction.OpenLayoutList == e.getActionId()) {
            this.openLayouManagerPage();
        } else if (DesignerBarAction.Click == e.getActionId()) {
            String barItemKey = e.getBarItemKey().toLowerCase(Locale.ENGLISH);
            String metaTypeId = (String)e.getParam().getOrDefault("metaMenuId", getPageCache().get("metaMenuId"));
            switch (barItemKey) {
                case SAVE:
                    this.saveData();
                    break;
                case PREVIEW:
                    this.doPreview();
                    break;
                case "mainpage":
                case "rulesetting":
                case "businessrules":
                case "businesscontrol":
                case "pluginmanage":
                case "permcontrol":
                case "operation":
                case "plugins":
                case "batchedit":
                    // 先同步一遍当前页面数据客户端缓存的数据
                    FormDesigner designer = (FormDesigner)this.getView().getControl("proformdesigner");
                    Map<String, Object> proContent = designer.getContent();
                    if (proContent != null) {
                        cacheProDesignerContent(proContent);
                    }
                    // Opens or switches to the tool page of that menu; the focused page may veto
                    // the switch.
                    showSubBarTabPage(barItemKey, metaTypeId);
                    break;
                case "baseinfo":
                    // Base info opens as a slide bill on the client; its custom parameters are
                    // cached under the base info form id followed by _subFormShowParameter.
                    Map<String, String> o = new HashMap<String, String>(1);
                    o.put("formId", getBaseInfoFormId(null));
                    IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("showSlideBill", o);
                    FormShowParameter subfsp = createSubDesignerTabShowParam(barItemKey, metaTypeId);
                    getPageCache().put(String.format("%s_%s", o.get("formId"), "subFormShowParameter"),
                        subfsp == null ? "" : SerializationUtils.toJsonString(subfsp.getCustomParams()));
                    break;
                case "rulesetting_new":
                    // Rule tabs have no tool page; once the focused page allows the switch, the
                    // client rule designer gets its metadata. The service type is 8 for page rules
                    // in the list menu and 1 otherwise, and 2 for business rules in the list menu
                    // and 1 otherwise.
                    if (checkSwitchTabPage(barItemKey, metaTypeId)) {
                        sendRuleDesignMeta(barItemKey, META_TYPE_FORM_META,
                            "listmeta".equals(getPageCache().get("metaMenuId")) ? 8 : 1);
                    }
                    break;
                case "businessrules_new":
                    if (checkSwitchTabPage(barItemKey, metaTypeId)) {
                        sendRuleDesignMeta(barItemKey, META_TYPE_ENTITY_META,
                            "listmeta".equals(getPageCache().get("metaMenuId")) ? 2 : 1);
                    }
                    break;
                case "gotoentity":
                    gotoEntityDesigner();
                    break;
                case "gotokde":
                    registerTs();
                    break;
                default:
                    break;
            }

        }
    }

    private void registerTs() {
        // Opens the script registration dialog with this layout's id, number, page id and model
        // type. The client content is cached under pro_content before showing, and the dialog's
        // result returns through closedCallBack as registerts.
        String bizAppId = (String)getView().getFormShowParameter().getCustomParams().get(BIZ_APPID);
        String id = getPageCache().get("id");
        String modelType = getPageCache().get("modelType");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.setFormId("ide_register_ts_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("bizpagenumber", getPageCache().get(NUMBER));
        parameter.setCustomParam("bizPageId", getView().getPageId());
        parameter.setCustomParam("modelType", modelType);
        parameter.setCustomParam("scripttypefilter", "page");

        parameter.setCustomParam("fromProFormDesigner",
            getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        if (StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam(BIZ_APPID, bizAppId);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, "registerts"));

        FormDesigner designer = (FormDesigner)this.getView().getControl("proformdesigner");
        Map<String, Object> proContent = designer.getContent();
        getView().getPageCache().put("pro_content", SerializationUtils.toJsonString(proContent));
        this.getView().showForm(parameter);
    }

    private void gotoEntityDesigner() {
        // Switching to the entity designer is blocked in GPT mode or while added rules are
        // pending.
        if (isGPTMode()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("智能识别模式创建单据，请先保存再切换到实体设计器。", "ProFormDesignerPlugin_20", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        if (isAddRules()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("存在智能添加业务规则，请先保存再切换到实体设计器。", "ProFormDesignerPlugin_21", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        String entityId = this.getPageCache().get("entityId");

        // 查询实体是否有继承关系，并取继承关系最深的表单对应的实体id
        String sql = "select finheritpath, fid from t_meta_formdesign where fmasterid = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FMASTERID", java.sql.Types.VARCHAR, entityId);

        // The handler fills this map with one entry per matching form: its id mapped to its
        // comma-split inherit path.
        Map<String, String[]> map = new HashMap<>(16);

        Map<String, String[]> inheritPaths = (Map<String, String[]>)DB.query(DBRoute.meta, sql, params, rs -> {
            String[] inheritIdArray = null; // 解析后继承路径id
            try {
                while (rs.next()) {
                    String inheritPathStr = rs.getString(1);
                    inheritIdArray = inheritPathStr.split(",");
                    map.put(rs.getString(2), inheritIdArray);
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
            }
            return map;
        });

        // With no matching row the entity id itself is opened; otherwise the form with the longest
        // inherit path wins. For example paths a (one part) and a,b,c (three parts) pick the
        // second; on equal lengths the first seen in map iteration order is kept.
        if (inheritPaths == null || inheritPaths.isEmpty()) {
            GotoDesignerUtils.gotoDesigner(PageType.EntityObject.getValue(), this.getView(), entityId);
        } else {
            String id = null; // 表单id
            int count = 0;
            for (Map.Entry m : inheritPaths.entrySet()) {
                if (((String[])m.getValue()).length > count) {
                    count = ((String[])m.getValue()).length;
                    id = (String)m.getKey();
                }
            }
            entityId = id;
            GotoDesignerUtils.gotoDesigner(PageType.EntityObject.getValue(), this.getView(), entityId);
        }

    }

    public void beforeDesignerBarClick(DesignerBarEvent e) {
        // doNextStep tells the client whether to go on with the click; it becomes false only when
        // the focused tool page cancels the switch.
        e.getParam().put("doNextStep", "true");
        String barItemkey = e.getBarItemKey().toLowerCase();
        String focusBarItem = getFocusDesignerTabId();
        // Nothing to check when the click targets the focused tab or the focused tab has no page.
        if (StringUtils.equalsIgnoreCase(focusBarItem, barItemkey)) {
            return;
        }
        String page = (String)this.getDesignerTabPage().get(focusBarItem);
        if (StringUtils.isBlank(page)) {
            return;
        }
        IDesignerSubPagePlugin focusTabPlugin = getFocusDesignetTabPlugin();
        // instanceof also filters out a null plugin.
        if (!(focusTabPlugin instanceof IDesignerSubPagePlugin)) {
            return;
        }
        DesignerTabEvent event = new SwitchDesignerTabEvent(this, this.getView());
        focusTabPlugin.fireEvent(event);
        if (event.isCancel()) {
            this.getView().showErrorNotification(event.getCancelMsg());
            e.getParam().put("doNextStep", "false");
            return;
        }
        // Property changes the tool page still holds are applied as if a propertyEdit dialog had
        // returned them.
        if (!event.getSetPropActionDatas().isEmpty()) {
            ClosedCallBackEvent cb =
                new ClosedCallBackEvent(this.getView(), "propertyEdit", event.getSetPropActionDatas());
            this.closedCallBack(cb);
            return;
        }
    }

    /**
     * Resolves a tab to the designer plugin of its page: page id from the tab map, then the view,
     * which must have a data model, then the first plugin implementing IDesignerSubPagePlugin. Any
     * missing step yields null.
     */
    private IDesignerSubPagePlugin getDesignetTabPlugin(String tabId) {
        String pageId = (String)this.getDesignerTabPage().get(tabId);
        if (StringUtils.isBlank(pageId)) {
            return null;
        }
        FormView subView = (FormView)this.getView().getView(pageId);
        if (subView == null) {
            return null;
        }
        IDataModel model = (IDataModel)subView.getService(IDataModel.class);
        if (model == null) {
            return null;
        }
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)subView.getService(FormViewPluginProxy.class);
        for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
            if (plugin instanceof IDesignerSubPagePlugin) {
                return (IDesignerSubPagePlugin)plugin;
            }
        }
        return null;
    }

    private IDesignerSubPagePlugin getFocusDesignetTabPlugin() {
        String tabId = getFocusDesignerTabId();
        return getDesignetTabPlugin(tabId);
    }

    /**
     * Tells the client which tab and page to show and records that tab as focused.
     */
    private void sendSwitchDesignerTab(String menuId, String pageId) {
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> tabChangeData = new HashMap(2);
        tabChangeData.put("pageId", pageId);
        tabChangeData.put("menuId", menuId);
        proxy.invokeControlMethod(designerKey, "setProformdesignerVisibleId", new Object[] {tabChangeData});
        setFocusDesignerTabId(menuId);
    }

    /**
     * Switches to a tool tab. The focused page is asked first and can cancel; an already open page
     * is shown and refreshed, otherwise its page is created, recorded in the tab map and rendered.
     * A key without a page form falls back to mainpage.
     */
    private void showSubBarTabPage(String barItemKey, String metaType) {
        String targetPageId = (String)this.getDesignerTabPage().get(barItemKey);
        String focusItem = getFocusDesignerTabId();
        SwitchDesignerTabEvent event = new SwitchDesignerTabEvent(this, this.getView());
        IDesignerSubPagePlugin focusTabPlugin = getDesignetTabPlugin(focusItem);
        // Clicking the focused tab again does nothing.
        if (StringUtils.equalsIgnoreCase(focusItem, barItemKey)) {
            return;
        }
        if (focusTabPlugin != null) {
            focusTabPlugin.fireEvent(event);
        }
        if (event.isCancel()) {
            return;
        }
        // mainpage is always in the map with an empty page id, so it takes this branch.
        if (targetPageId != null) {
            sendSwitchDesignerTab(barItemKey, targetPageId);
            DesignerTabRefreshEvent refreshEvent = new DesignerTabRefreshEvent(this, this.getView());
            IDesignerSubPagePlugin targetTabPlugin = getDesignetTabPlugin(barItemKey);
            if (targetTabPlugin != null) {
                targetTabPlugin.fireEvent(refreshEvent);
            }
        } else {
            // 第一次打开
            FormShowParameter parameter = createSubDesignerTabShowParam(barItemKey, metaType);
            if (parameter != null) {
                if ("batchedit".equals(barItemKey)) {
                    // Batch edit opens in view status when the field is locked for extension.
                    lockBatchEditFieldPage(parameter);
                }
                updateDesignerTabPage(barItemKey, parameter.getPageId());
                sendSwitchDesignerTab(barItemKey, parameter.getPageId());
                reRenderSubDesignView(this.getView(), parameter);
            } else {
                sendSwitchDesignerTab("mainpage", "");
            }
        }

    }

    /**
     * Reads model type and master id from the cached current metadata and the extension lock type
     * of BatchSetFilter on Field from the stored layout; lock and speciallock open the page in
     * view status.
     */
    private void lockBatchEditFieldPage(FormShowParameter parameter) {
        Map<String, Object> proContent =
            (Map<String, Object>)SerializationUtils.fromJsonString(getPageCache().get("current_metadata"), Map.class);
        String modelType = (String)proContent.get("modelType");
        String masterId = (String)((Map<String, Object>)proContent.get(META_TYPE_FORM_META)).get("MasterId");
        String layoutId = getPageCache().get("id");
        if (StringUtils.isNotBlank(layoutId)) {
            FormMetadata metadata = (FormMetadata)MetadataDao.readMeta(layoutId, MetaCategory.Form);
            String lockType = ExtensibleDao
                .getExtLockType(metadata, "Field", modelType, masterId, "BatchSetFilter").toString();
            if ("lock".equals(lockType) || "speciallock".equals(lockType)) {
                parameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * Same veto check as showSubBarTabPage but without opening anything; the event also carries
     * the current menu id. Returns true when the tab is already focused or the focused page does
     * not cancel.
     */
    private boolean checkSwitchTabPage(String targerTabId, String viewType) {
        String targetPageId = (String)this.getDesignerTabPage().get(targerTabId);
        String focusItem = getFocusDesignerTabId();
        SwitchDesignerTabEvent event = new SwitchDesignerTabEvent(this, this.getView());
        String metaMenuId = this.getPageCache().get("metaMenuId");
        if (StringUtils.isNotBlank(metaMenuId)) {
            event.setMetaMenuId(metaMenuId);
        }
        IDesignerSubPagePlugin focusTabPlugin = getDesignetTabPlugin(focusItem);
        if (StringUtils.equalsIgnoreCase(focusItem, targerTabId)) {
            return true;
        }
        if (focusTabPlugin != null) {
            focusTabPlugin.fireEvent(event);
        }
        if (event.isCancel()) {
            return false;
        }
        return true;
    }

    /**
     * Case-insensitive working copy of the tab map; getDesignerTabPage loads it from the page
     * cache only while it is empty.
     */
    private Map<String, String> designerBarPage = new CaseInsensitiveMap();

    private static final String OUTLINE = "outline";

    private static final String ENTITY_ID_KEY = "entityId";

    private static final String DB_ROUTE = "dbroute";

    private static final String CURRENT_METADATA = "current_metadata";

    private static final String METAMENUID = "metaMenuId";

    private String getFocusDesignerTabId() {
        // Focused tab id; an empty string means no tool tab is focused.
        return this.getPageCache().get("proformdesigner.designerbar.focuspage");
    }

    private void setFocusDesignerTabId(String tabId) {
        setFocusDesignerTabIdStatic(this.getView(), tabId);
    }

    private static void setFocusDesignerTabIdStatic(IFormView view, String tabId) {
        view.getPageCache().put("proformdesigner.designerbar.focuspage", tabId);
    }

    /**
     * mainpage is re-added with an empty page id on every call, so it is always present; loops
     * over this map skip blank page ids.
     */
    private Map<String, String> getDesignerTabPage() {
        if (designerBarPage.isEmpty()) {
            String json = this.getPageCache().get("proformdesigner.designerbar.page");
            if (StringUtils.isNotBlank(json)) {
                designerBarPage.putAll((Map<String, String>)SerializationUtils.fromJsonString(json, Map.class));
            }
        }
        designerBarPage.put("mainpage", "");
        return designerBarPage;
    }

    /**
     * Removes the given tabs and writes the whole map back to the page cache so the next request
     * sees the change.
     */
    private void removeDesignerTabPage(String... barItemKeys) {
        Map<String, String> cacheData = getDesignerTabPage();
        for (String barItemKey : barItemKeys) {
            cacheData.remove(barItemKey);
        }
        this.getPageCache().put("proformdesigner.designerbar.page", SerializationUtils.toJsonString(cacheData));
    }

    /**
     * Records or replaces a tab's page id and writes the whole map back to the page cache.
     */
    private void updateDesignerTabPage(String barItemKey, String pageId) {
        Map<String, String> cacheData = getDesignerTabPage();
        cacheData.put(barItemKey, pageId);
        this.getPageCache().put("proformdesigner.designerbar.page", SerializationUtils.toJsonString(cacheData));
    }

    /**
     * Maps a tool tab to its page form and builds in-container show parameters targeting the
     * designer control. Page ids are the parent page id plus the form id, so reopening a tab
     * reuses the same page; base info adds the current time so each call differs. Unknown keys,
     * such as mainpage and the rule tabs, return null.
     */
    private FormShowParameter createSubDesignerTabShowParam(String tabkey, String metaType) {
        String formId = "";
        Map<String, Object> cusParams = new HashMap<String, Object>(10);
        Map<String, Object> proContent = ((ProFormDesigner)this.getView().getControl(getDesignerKey())).getContent();
        Map<String, Object> content = null;
        Object formModelType = ((Map)proContent.get(META_TYPE_FORM_META)).get("modelType");
        FormShowParameter showParameter = new FormShowParameter();
        String pageId = null;

        switch (tabkey) {
            case "permcontrol":
                formId = "bos_devpn_permcontrol";
                cusParams.put("isEntityPropEdit", "true");
                break;
            case "operation":
                formId = "bos_devpn_busoperation";
                cusParams.put("isEntityPropEdit", "true");
                break;
            case "rulesetting":
                formId = "devpn_formrule";
                cusParams.put("metaType", "formmeta");
                break;
            case "businesscontrol":
                formId = "bos_devpn_businesscontrol";
                cusParams.put("isEntityPropEdit", "true");
                break;
            case "businessrules":
                formId = "bos_devpn_businessrule";
                cusParams.put("isEntityPropEdit", "true");
                break;
            case "pluginmanage":
                formId = "devpn_formplugin";
                cusParams.put("metaType", "formmeta");
                break;
            case "plugins":
                formId = "bos_devpn_plugin";
                cusParams.put("isEntityPropEdit", "true");
                break;
            case "batchedit":
                formId = "devpn_batcheditfield";
                cusParams.put("metaType", "formmeta");
                break;
            case "baseinfo":
                formId = "devpn_baseinfo";
                pageId = this.getView().getPageId() + formId + System.currentTimeMillis();
                break;
            default:
                formId = "";
                break;

        }
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        showParameter.setFormId(formId);
        showParameter.setPageId(this.getView().getPageId() + formId);
        if (pageId != null) {
            showParameter.setPageId(pageId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(getDesignerKey());
        cusParams.put(METAMENUID, metaType);
        cusParams.put(NUMBER, this.getView().getFormShowParameter().getCustomParam(NUMBER));
        cusParams.put("formModelType", formModelType);
        cusParams.put("fromProFormDesigner", "true");
        // The entityId parameter here carries the layout id from the page cache.
        cusParams.put(ENTITY_ID_KEY, getPageCache().get("id"));

        showParameter.setCustomParams(cusParams);
        Map<String, String> cusOpenStyleParam = new HashMap<String, String>();
        cusOpenStyleParam.put("onlyOne", "false");
        showParameter.getOpenStyle().setCustParam(cusOpenStyleParam);
        // The close callback action id is the tab key itself.
        CloseCallBack cb = new CloseCallBack(this, tabkey);
        showParameter.setCloseCallBack(cb);
        return showParameter;
    }

    /**
     * Defers the side bar reset to a client callback; clientCallBack reads the menu id from the
     * page cache at that time, not the argument.
     */
    private void reSetSideBar(String type) {
        this.getView().addClientCallBack("reSetSideBar");
    }

    public void clientCallBack(ClientCallBackEvent e) {
        // List menu shows outline and entity tree and marks the list designer as current; form
        // menu adds the toolbox and clears that mark. Other menus leave the side bar unchanged.
        if ("reSetSideBar".equals(e.getName())) {
            String menuId = this.getView().getPageCache().get("metaMenuId");
            ProFormDesigner designer = (ProFormDesigner)this.getView().getControl(getDesignerKey());
            if ("listmeta".equals(menuId)) {
                designer.resetSideBar(new String[] {OUTLINE, "entitytree"});
                getPageCache().put(DESIGNER, LIST_META);
            } else if (META_TYPE_FORM_META.equals(menuId)) {
                designer.resetSideBar(new String[] {"toolbox", OUTLINE, "entitytree"});
                getPageCache().remove(DESIGNER);
            }
        } else if (GITMSG.equals(e.getName())) {
            // Answer to the local storage request from getGitSessionId; a blank answer caches an
            // empty session id.
            Map<String, Object> param = e.getParam();
            if (StringUtils.isNotBlank(param)) {
                String gitSessionId = (String)param.get("actonResult");
                this.getPageCache().put("gitSessionId", gitSessionId);
            } else {
                this.getPageCache().put("gitSessionId", "");
            }
        }
    }

    /**
     * 监听设计器工具条切换类型事件
     */
    public void designerTypeChange(DesignerBarEvent e) {
        // PC form and list switch within this page; mobile form and list open a separate designer
        // window.
        String key = e.getBarItemKey();
        switch (key) {
            case "formmeta":
            case "listmeta":
                switchMetaMenu(key);
                break;
            case "mobmeta":
            case "moblistmeta":
                switchMetaMenuMob(key);
                break;
            case SAVE:
                saveData();
                break;
            case PREVIEW:
                doPreview();
                break;
            case "back":
            default:
                break;
        }
    }

    /**
     * Opens the mobile designers in a new window. It needs a page permission and a unit relation
     * row for this layout, whose app id is passed on with the layout's number, model type and the
     * chosen tab key.
     */
    private void switchMetaMenuMob(String key) {
        IFormView view = this.getView();
        String id = this.getPageCache().get("id");
        boolean isHasPermisson = AppUtils.checkPagePermission("bos_devn_appdetail", "4715a0df000000ac");
        if (!isHasPermisson) {
            view.showMessage(
                ResManager.loadKDString("没有权限，请添加权限后再试。", "ProFormDesignerPlugin_22", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        QFilter qFormId = new QFilter("form", "=", id);
        DynamicObject pageRelInfo =
            QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, "bizapp,bizunit", new QFilter[] {qFormId});
        if (StringUtils.isBlank(pageRelInfo)) {
            view.showTipNotification(ResManager.loadKDString("页面跳转失败，编码为【bos_devn_appdetail】", "ProFormDesignerPlugin_23", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        String appId = pageRelInfo.getString("bizapp");
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_formdesigner");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam(NUMBER, pageInfo.get(NUMBER));
        parameter.setCustomParam(BIZ_APPID, appId);
        parameter.setClientParam("modeltype", pageInfo.get("modeltype"));
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        parameter.setCustomParam("hideFormListButton", "yes");
        parameter.setCustomParam("tabKey", key);

        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(parameter);
    }

    /**
     * Switches between the PC form and list designers. Order matters: the focused page may veto,
     * pending property edits and the old menu's base info go to the client, the client switches
     * designer, open tool pages merge into the content, the content is cached, then tool pages
     * reload for the new menu.
     */
    private void switchMetaMenu(String menuId) {
        List<Object> menuOps = new ArrayList<Object>(5);
        menuOps.addAll(buildMenuOptions(getPageCache().get("modelType"), menuId));
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        boolean jumpToMainpage = false;

        String oldMenuId = this.getView().getPageCache().get(METAMENUID);
        // Batch edit is hidden for lists and the rule tab has no page, so both send the client
        // back to the main page.
        if ("listmeta".equals(menuId) && "batchedit".equals(getFocusDesignerTabId())) {
            jumpToMainpage = true;
        }
        if ("rulesetting_new".equals(getFocusDesignerTabId())) {
            jumpToMainpage = true;
        }
        String tabId = getFocusDesignerTabId();
        IDesignerSubPagePlugin focusTabPlugin = getFocusDesignetTabPlugin();
        boolean enableSwitch = true;
        List<Map<String, Object>> setPropActionDatas = null;
        SwitchDesignerTabEvent switchEvent = new SwitchDesignerTabEvent(this, this.getView());
        if (focusTabPlugin != null) {
            focusTabPlugin.fireEvent(switchEvent);
            setPropActionDatas = switchEvent.getSetPropActionDatas();
            if (switchEvent.isCancel()) {
                this.getView().showErrorNotification(switchEvent.getCancelMsg());
                enableSwitch = false;
            }
        }
        if (!enableSwitch) {
            return;
        }
        if (setPropActionDatas != null) {
            ClosedCallBackEvent cb =
                new ClosedCallBackEvent(this.getView(), "propertyEdit", setPropActionDatas);
            this.closedCallBack(cb);
        }
        mergeBaseInfo2Web(oldMenuId);
        proxy.invokeControlMethod(getDesignerKey(), "setProformdesignerDesignerId", new Object[] {menuId});
        initDesignerBar(getPageCache().get("modelType"), Collections.emptyMap(), menuOps);
        if (jumpToMainpage) {
            sendSwitchDesignerTab(menuId, (String)getDesignerTabPage().get("mainpage"));
        }
        FormDesigner designer = (FormDesigner)this.getView().getControl("proformdesigner");
        // The current designer content is read here; the merge event lets tool pages write their
        // data into it before it is cached.
        Map<String, Object> proContent = designer.getContent();

        MergeDesignerTabDataEvent mergeEvent =
            new MergeDesignerTabDataEvent(this, this.getView(), proContent);
        mergeEvent.setMetaMenuId(oldMenuId);
        List<IDesignerSubPagePlugin> mergeDesignerList = new ArrayList<IDesignerSubPagePlugin>(10);
        // Only the focused page and the old menu's base info page merge, and only when they are
        // form tab or entity sub page plugins.
        if (focusTabPlugin instanceof IDesignerSubPagePlugin) {
            mergeDesignerList.add(focusTabPlugin);
        }

        IDesignerSubPagePlugin baseInfoPlugin =
            getDesignetTabPlugin(String.format("%s_%s", "baseinfo", oldMenuId));
        if (baseInfoPlugin instanceof IDesignerSubPagePlugin) {
            mergeDesignerList.add(baseInfoPlugin);
        }
        for (IDesignerSubPagePlugin mergePlugin : mergeDesignerList) {
            if (!(mergePlugin instanceof AbstractFormDesignerTabPlugin)
                && !(mergePlugin instanceof AbstractEntityDesignerSubPagePlugin)) {
                continue;
            }
            mergePlugin.fireEvent(mergeEvent);
            if (mergeEvent.isCancel()) {
                this.getView().showErrorNotification(mergeEvent.getCancelMsg());
                return;
            }
        }
        cacheProDesignerContent(proContent);

        // Reload parameters come from the focused tab under the new menu, or an empty map when
        // that tab has no page form; the event is marked forced for every page it reaches.
        FormShowParameter fsp = createSubDesignerTabShowParam(tabId, menuId);
        DesignerTabReLoadEvent reLoadEvent = new DesignerTabReLoadEvent(this, this.getView(),
            fsp == null ? new HashMap<String, Object>(3) : fsp.getCustomParams());
        reLoadEvent.setForce(true);
        List<String> ignoreList = new ArrayList<String>(2);
        ignoreList.add("baseinfo");
        ignoreList.add("batchedit");
        // When base info is focused, it and batch edit are closed, focus is cleared and a base
        // info click is replayed under the new menu; the menu id is saved first because the click
        // handler reads it from the page cache.
        if ("baseinfo".equals(tabId)) {
            closeTabView("baseinfo", "batchedit");
            setFocusDesignerTabId("");
            DesignerBarEvent e = new DesignerBarEvent();
            e.setActionId(DesignerBarAction.Click);
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("batItemKey", tabId);
            param.put(METAMENUID, menuId);
            e.setBarItemKey(tabId);
            e.setParam(param);
            this.getView().getPageCache().put(METAMENUID, menuId);
            this.getView().getPageCache().saveChanges();
            designerBarClick(e);
            fireAllSubTabEvent(reLoadEvent, ignoreList);
            return;
        }
        // Base info and batch edit are closed and also excluded from the reload event.
        closeTabView("baseinfo", "batchedit");
        this.getView().getPageCache().put(METAMENUID, menuId);
        savePageCache();
        fireAllSubTabEvent(reLoadEvent, ignoreList);

        if (jumpToMainpage) {
            setFocusDesignerTabId("");
        }

        reSetSideBar(menuId);
        setBaseInfoSlide(getPageCache().get("modelType"), menuId);
        refreshEntityData();
    }

    /**
     * Overridable hook that flushes page cache changes.
     */
    protected void savePageCache() {
        this.getView().getPageCache().saveChanges();
    }

    /**
     * Only tabs whose view still exists are closed and removed from the tab map; entries without a
     * live view stay.
     */
    private void closeTabView(String... tabIds) {
        for (String tabId : tabIds) {
            IFormView tabview = null;
            String baseInfoPage = (String)this.getDesignerTabPage().get(tabId);
            if (StringUtils.isNotBlank(baseInfoPage)) {
                tabview = this.getView().getView(baseInfoPage);
            }
            if (tabview != null) {
                tabview.close();
                this.getView().sendFormAction(tabview);
                removeDesignerTabPage(tabId);
            }
        }
    }

    /**
     * Sends one event to every open tool page except ignored keys, in map order, stopping at the
     * first page that cancels; returns false in that case.
     */
    private boolean fireAllSubTabEvent(DesignerTabEvent e, List<String> ignoreList) {
        for (Map.Entry<String, String> it : this.getDesignerTabPage().entrySet()) {
            if (StringUtils.isBlank((String)it.getValue())) {
                continue;
            }
            String pageId = (String)it.getValue();
            FormView tabView = (FormView)this.getView().getView(pageId);
            if (tabView == null) {
                continue;
            }
            if (ignoreList != null && !ignoreList.isEmpty() && ignoreList.contains(it.getKey())) {
                continue;
            }
            IDataModel model = (IDataModel)tabView.getService(IDataModel.class);
            if (model == null) {
                continue;
            }
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy)tabView.getService(FormViewPluginProxy.class);
            IDesignerSubPagePlugin tabPlugin = null;
            for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
                if (plugin instanceof IDesignerSubPagePlugin) {
                    tabPlugin = (IDesignerSubPagePlugin)plugin;
                    break;
                }
            }
            if (tabPlugin instanceof IDesignerSubPagePlugin) {
                tabPlugin.fireEvent(e);
                if (e.isCancel()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        // Layout picker result: when another layout was chosen, every tool page is force closed (a
        // veto aborts), the launch parameters and cached id point to the new layout, and reloading
        // the controller runs afterBindData again; the client then returns to the main page.
        if ("OpenLayouList".equals(e.getActionId())) {
            Object layoutid = e.getReturnData();
            String id = this.getPageCache().get("id");
            if (layoutid != null && !layoutid.toString().equals(id)) {

                if (this.getView() == null) {
                    return;
                }
                IFormController formController = (IFormController)this.getView().getService(IFormController.class);
                if (formController == null) {
                    return;
                }
                if (!forceCloseSubTab()) {
                    return;
                }
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                showParameter.getCustomParams().put("id", layoutid);
                FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(layoutid.toString(), MetaCategory.Form);
                showParameter.getCustomParams().put(NUMBER, formMetadata.getKey());
                showParameter.getCustomParams().put(BIZ_APPID, formMetadata.getBizappId());
                this.getView().getPageCache().put("id", layoutid.toString());
                this.getView().cacheFormShowParameter();
                savePageCache();
                formController.loadData();
                IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                if (proxy != null) {
                    Map<String, Object> tabChangeData = new HashMap(2);
                    tabChangeData.put("pageId", "");
                    tabChangeData.put("menuId", "mainpage");
                    proxy.invokeControlMethod(designerKey, "setProformdesignerVisibleId",
                        new Object[] {tabChangeData});
                }

            }
            // This action returns without passing the event to the base class; the other actions
            // below reach it.
            return;
        } else if ("setaddresscallback".equals(e.getActionId()) && e.getReturnData() != null) {
            {
                // Stores the chosen address in the session.
                String libAddress = (String)e.getReturnData();
                SessionManager.getCurrent().put("libaddress", libAddress);
            }
        }
        if ("showFunction".equals(e.getActionId()) && e.getReturnData() != null) {
            {
                // Function settings and custom rule settings are passed straight to the client
                // designer.
                String functionSetting = (String)e.getReturnData();
                IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setFunctionParams",
                    new Object[] {functionSetting});
            }
        }
        if ("showCustomRuleServiceSetting".equalsIgnoreCase(e.getActionId())) {
            Map setting = (Map)e.getReturnData();
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setCustomRuleAction", new Object[] {setting});

        }
        // Script registration result: the registered plugin is added to the layout.
        if ("registerts".equalsIgnoreCase(e.getActionId())) {
            Map<String, Object> plugin = (Map<String, Object>)e.getReturnData();
            closeCallbackTs(plugin);
        }
        super.closedCallBack(e);
    }

    /**
     * Adds a registered plugin to the cached metadata of the current menu. It goes into the first
     * item that has a Plugins list, with RowKey set to the list size before adding; with two
     * plugins present the new one gets RowKey 2. The content is cached, the property set and
     * posted back, and an open plugin manage page reloads.
     */
    private void closeCallbackTs(Map<String, Object> plugin) {
        if (plugin == null) {
            return;
        }
        String metuId = getPageCache().get(METAMENUID);
        String cacheStr = this.getView().getPageCache().get(CACHE_KEY_ALLMETADATA);
        Map<String, Object> allMetaData = (Map<String, Object>)SerializationUtils.fromJsonString(cacheStr, Map.class);
        Map<String, Object> formData = (Map<String, Object>)((Map)allMetaData.get(metuId)).get(META_TYPE_FORM_META);
        List<Map<String, Object>> items = (List<Map<String, Object>>)formData.get("Items");
        String itemId = "";
        List<Map<String, Object>> plugins = new ArrayList<Map<String, Object>>(10); 
        // With no item holding Plugins, an empty item id and an empty list are sent.
        for (Map<String, Object> item : items) {
            if (!item.containsKey("Plugins")) {
                continue;
            }
            itemId = (String)item.get("Id");
            plugins = (List<Map<String, Object>>)item.get("Plugins");
            plugin.put("_Type_", "Plugin");
            plugin.put("RowKey", plugins.size());
            plugins.add(plugin);
            break;
        }
        FormDesigner designer = (FormDesigner)this.getView().getControl("proformdesigner");
        cacheProDesignerContent(allMetaData);
        Map<String, Object> para = new HashMap<String, Object>(16);
        para.put("itemId", itemId);
        para.put("metaType", META_TYPE_FORM_META);
        para.put("propertyName", "Plugins");
        para.put("value", plugins);
        para.put("alias", "");
        designer.setProperty(para);
        designer.postBack(allMetaData);
        IDesignerSubPagePlugin subPagePlugin = getDesignetTabPlugin("pluginmanage");
        if (subPagePlugin != null) {
            FormShowParameter subFsp = createSubDesignerTabShowParam("pluginmanage", metuId);
            if (subFsp == null) {
                return;
            }
            DesignerTabReLoadEvent reLoadEvent =
                new DesignerTabReLoadEvent(this, this.getView(), subFsp.getCustomParams());
            reLoadEvent.setForce(true);
            subPagePlugin.fireEvent(reLoadEvent);
        }
    }

    /**
     * Close event with force set, sent to every open tool page; one veto makes this return false.
     */
    private boolean forceCloseSubTab() {
        DesignerTabCloseEvent tabCloseEvent = new DesignerTabCloseEvent(this, this.getView(), true);
        String metaMenuId = this.getPageCache().get(METAMENUID);
        if (StringUtils.isNotBlank(metaMenuId)) {
            tabCloseEvent.setMetaMenuId(metaMenuId);
        }
        return fireAllSubTabEvent(tabCloseEvent, null);
    }

    /**
     * createextendappandpage only reports the ownership error; openeextendappandpage opens the
     * designer for the cached extension number on Yes; any other box answered No disables the
     * designer header.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        if ("createextendappandpage".equals(messageBoxClosedEvent.getCallBackId())) {
            String errorMsg = ResManager
                .loadKDString("资源不属于当前开发商，请通过开发平台应用和资源扩展按钮扩展后再进行编辑。", "ProFormDesignerPlugin_24", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
        } else if ("openeextendappandpage".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                FormController srv = (FormController)this.getView().getService(IFormController.class);
                String extFormId = this.getPageCache().get("extNum");
                srv.showDesigner(extFormId);
            }

        } else {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {

                this.getView().setEnable(Boolean.valueOf(false), new String[] {"designerheader"});
            }

        }
    }

    /**
     * List preview only for models other than widget and dynamic forms, which get a tip and null.
     * The bill form id is the number of the master form.
     */
    private ListShowParameter createListShowParam() {
        String id = this.getPageCache().get("id");
        String masterId = DesignerData.getMasterId(id);
        String key = DesignerData.getNumberById(masterId);
        String modelType = this.getPageCache().get("modelType");
        if (modelType != null && !modelType.equalsIgnoreCase("WidgetFormModel")
            && !modelType.equalsIgnoreCase("DynamicFormModel")) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(key);
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            parameter.setCustomParam(showFormLangParam, getPreviewLang());
            return parameter;
        }
        this.getView().showTipNotification(
            ResManager.loadKDString("动态表单不存在列表，无法预览。", "ProFormDesignerPlugin_25", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        return null;
    }

    private FormShowParameter createMobListShowParam() {
        String id = this.getPageCache().get("id");
        String masterId = DesignerData.getMasterId(id);
        String key = DesignerData.getNumberById(masterId);
        return createMobShowParam(key, "MobileListModel");
    }

    /**
     * Mobile models open the generic mobile preview form with the real number as a parameter;
     * other models open the form itself. A blank form id yields null.
     */
    private FormShowParameter createMobShowParam(String formId, String modelType) {

        if (StringUtils.isNotBlank(formId)) {
            Map<String, Object> para = new HashMap<String, Object>();
            String tempNumber = formId;
            if (modelType.startsWith("Mob")) {
                tempNumber = "bos_mobilepreview";
            }
            para.put("formId", tempNumber);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            if (modelType.startsWith("Mob")) {
                showParameter.setCustomParam("number", formId);
                showParameter.setCustomParam("modelType", modelType);
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                showParameter.setClientParam("preview", "true");
            } else {
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            }
            showParameter.setCustomParam(showFormLangParam, getPreviewLang());
            return showParameter;

        }
        return null;
    }

    /**
     * Builds the show parameter for the current menu, gives it a fresh random page id so each
     * preview is a new page, and wraps it in the preview container form, which receives it as a
     * string. A blank caption falls back to the form config of the master form.
     */
    private void doPreview() {
        String id = this.getPageCache().get("id");
        String masterId = DesignerData.getMasterId(id);
        String metaTypeId = getPageCache().get(METAMENUID) == null ? "" : getPageCache().get(METAMENUID);
        FormShowParameter showParameter = null;
        switch (metaTypeId) {
            case "listmeta":
                showParameter = createListShowParam();
                break;
            case "moblistmeta":
                showParameter = createMobListShowParam();
                break;
            case "mobmeta":
                // The mobile form's number is the master number with _mob appended.
                String key = DesignerData.getNumberById(masterId) + "_mob";
                showParameter = createMobShowParam(key, "MobileBillFormModel");
                break;
            case "formmeta":
            default:
                String number = DesignerData.getNumberById(masterId);
                if (StringUtils.isBlank(number)) {
                    return;
                }
                showParameter = createFormShowParam(number);
                break;
        }
        if (showParameter == null) {
            return;
        }
        showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        FormShowParameter previewPage = createFormShowParam("devpn_formpreview");
        previewPage.setCustomParam("preformshow", showParameter.toString());
        String caption = showParameter.getCaption();
        caption = tryGetCaptionFromFormMetadata(masterId, caption);
        previewPage.setCaption(caption);
        this.getView().showForm(previewPage);

    }

    private String tryGetCaptionFromFormMetadata(String masterId, String caption) {
        if (StringUtils.isBlank(caption)) {
            String number = DesignerData.getNumberById(masterId);
            FormConfig fConfig = FormMetadataCache.getFormConfig(number);
            if (fConfig != null) {
                caption = fConfig.getCaption().getLocaleValue();
            }
        }
        return caption;
    }

    /**
     * Opens the given form in a new window with its app id cleared and the preview language
     * attached.
     */
    private FormShowParameter createFormShowParam(String number) {
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("formId", number);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setAppId(null);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.setCustomParam(showFormLangParam, getPreviewLang());
        return showParameter;
    }

    /**
     * Save conflict test: fails only when the database copy was saved by another user at least
     * five seconds after the time cached at load. For example cached 1000000 and stored 1004999
     * passes, stored 1005000 fails. A null cached time passes, and a blank modifier id gives the
     * generic message.
     */
    private boolean checkMetaModifier(Map<String, Object> lastestMetadata, String modifyTimeStamp,
        StringBuilder errMsgBuilder) {
        if (modifyTimeStamp == null) {
            return true;
        }
        Date lastestModifyDate = (Date)lastestMetadata.get("modifyDate");
        String modifyId = (String)lastestMetadata.get("modifierId");
        if (!StringUtils.equals(RequestContext.get().getUserId(), modifyId) && lastestModifyDate != null
            && lastestModifyDate.getTime() >= Long.parseLong(modifyTimeStamp) + 5 * 1000) {
            if (StringUtils.isNotBlank(modifyId)) {
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(modifyId));
                if (userInfo != null) {
                    errMsgBuilder.append(ResManager.loadKDString("该表单元数据已经被", "ProFormDesignerPlugin_26", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])).append(userInfo.get("name")).append(ResManager.loadKDString("在", "ProFormDesignerPlugin_27", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]))
                        .append(DateFormat.getDateTimeInstance().format(lastestModifyDate))
                        .append(ResManager.loadKDString("保存失败，可能存在版本冲突，请刷新页面后修改。", "ProFormDesignerPlugin_28", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                }
            } else {
                errMsgBuilder.append(ResManager.loadKDString("该表单元数据已被其他用户保存，可能存在版本冲突。请刷新页面后修改。", "ProFormDesignerPlugin_29", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            }

            return false;
        }
        return true;
    }

    /**
     * Skipped for layouts without id. Then the merge version cached at load must equal the
     * database one; a blank cached version skips that part.
     */
    private boolean checkMetadataVersion() {
        String id = getPageCache().get("id");
        if (StringUtils.isBlank(id)) {
            return true;
        }
        String modifyDate = getPageCache().get("modifyDate");
        Map<String, Object> lastestMetadata = MetadataDao.loadDesignerMetadata(id);
        StringBuilder errMsgBuilder = new StringBuilder();
        if (!checkMetaModifier(lastestMetadata, modifyDate, errMsgBuilder)) {
            this.getView().showErrorNotification(errMsgBuilder.toString());
            return false;
        }
        String oldMergeVer = this.getPageCache().get(mergeVersion);
        if (!StringUtils.isBlank(oldMergeVer)) {
            String newMergeVer = (String)lastestMetadata.get(mergeVersion);
            if (!oldMergeVer.equals(newMergeVer)) {
                log.info(
                    String.format(
                        ResManager.loadKDString("该表单元数据或源页面已被其他用户保存，可能存在版本冲突，请刷新页面后修改。设计器缓存版本：%1$s,新版本：%2$s。", "ProFormDesignerPlugin_30", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                        oldMergeVer, newMergeVer));
                this.getView().showErrorNotification(
                    ResManager.loadKDString("该表单元数据或源页面已经被其他用户保存，可能存在版本冲突，请刷新页面后修改。", "ProFormDesignerPlugin_31", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * Ownership check: blocks when no developer is registered; passes when the content says
     * isDeveloper false or the layout's developer equals the current one. For a fixed built-in
     * developer id a layout without developer counts as its own.
     */
    private boolean resourceCheck(Map<String, Object> content) {
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)) {
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", "ProFormDesignerPlugin_32", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        Map<String, Object> formMeta = (Map<String, Object>)content.get(META_TYPE_FORM_META);
        String metadataIsv = getPageCache().get("FORM_ISV");
        if ("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            metadataIsv = currentIsv;
        }
        Boolean isDeveloper = (Boolean)content.get("isDeveloper");
        if (null != isDeveloper && !isDeveloper) {
            return true;
        }
        if (StringUtils.equals(currentIsv, metadataIsv)) {
            return true;
        }
        String errorMsg = ResManager.loadKDString("资源不属于当前开发商，请通过开发平台应用和资源扩展按钮扩展后再进行编辑。", "ProFormDesignerPlugin_33", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        this.getView().showErrorNotification(errorMsg);
        return false;
    }

    /**
     * Save pipeline; each step returns early on failure: environment checks, GPT layout check,
     * developer validity, content present, version conflict, merge of open tool pages, list data
     * commit, ownership, then the save itself and result handling.
     */
    private void saveData() {
        if (EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "ProFormDesignerPlugin_34", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        if (EnvTypeHelper.isDeploying()) {
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "ProFormDesignerPlugin_35", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        if (isGPTCreateBilling()) {
            String errorMsg = ResManager.loadKDString("当前单据布局未创建，请生成布局后再保存。", "ProFormDesignerPlugin_42", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        if (isInValidIsv()) {
            return;
        }
        FormDesigner designer = (FormDesigner)this.getView().getControl("proformdesigner");
        Map<String, Object> proContent = designer.getContent();
        // formmeta in the client content is the whole designer metadata of the form view, not only
        // the form items.
        Map<String, Object> content = (Map<String, Object>)proContent.get(META_TYPE_FORM_META);
        if (content == null) {
            return;
        }

        boolean isVersionEqual = checkMetadataVersion();
        if (!isVersionEqual) {
            return;
        }
        boolean mergeResult = mergeAllTabData(proContent);
        if (!mergeResult) {
            return;
        }
        String modelType = (String)content.get("modelType");
        // listmeta is the list view's data; without a designer name in it the commit step does
        // nothing.
        Map<String, Object> subContent = (Map<String, Object>)proContent.get("listmeta");
        boolean isCommit = commitSubDesignerData(content, subContent);
        if (!isCommit || content.isEmpty()) {
            return;

        }
        DesignerData designerData = new DesignerData();
        if (!resourceCheck(content)) {
            return;
        }

        // oldmetadata is the snapshot from load or from the last successful save.
        String oldContent = getPageCache().get("oldmetadata");
        Map saveData = new HashMap<String, Object>(10);
        saveData.putAll(content);

        // 实体元数据及其国际化数据取数据库中的版本保存
        Map<String, Object> allLocaleData = (Map<String, Object>)SerializationUtils
            .fromJsonString(this.getPageCache().get("localeItems"), Map.class);
        // Applies only outside pageTypes, GPT mode and added-rule mode; the entity locale entry is
        // replaced only when one was cached.
        if (!pageTypes.contains(modelType) && !isGPTMode() && !isAddRules()) {
            saveData.remove("entitymeta");
            Object oldEntityLocale = allLocaleData.remove("entity");
            String id = this.getPageCache().get("id");
            Map<String, Object> dbMetaData =
                MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
            saveData.put("entitymeta", dbMetaData.get("entitymeta"));
            if (oldEntityLocale != null) {
                allLocaleData.put("entity", ((Map<String, Object>)dbMetaData.get("localeItems")).get("entity"));
            }
        }

        content.put("localeItems", allLocaleData);
        saveData.put("localeItems", allLocaleData);
        // The previous snapshot from the page cache is passed along with the new content.
        Map<String, Object> result = designerData.save(saveData,
            (Map<String, Object>)SerializationUtils.fromJsonString(oldContent, Map.class));

        // After a GPT-created layout saves, it is bound to an app unit and the page leaves GPT
        // mode; added-rule mode is cleared too.
        if (isSaveDesignMetaSuccess(result)) {
            if (isGPTMode()) {
                String id = (String)content.get("id");
                this.savePageUnitForm((String)content.get("bizappid"), id);
                clearGPTMode(id);
                GPTAssistFormUtil.showProcessList(this.getView().getPageId());
            }
            if (isAddRules()) {
                clearAddRules();
            }
        }
        // The cached modify time advances even on failure, falling back to the current time when
        // the result has none.
        Date date = (Date)result.get("modifyDate");
        this.getPageCache().put("modifyDate", String.valueOf(date == null ? System.currentTimeMillis() : date.getTime()));
        analyseSaveResult(content, result);
    }

    /**
     * Treats a result carrying a modify date as saved even when success is false.
     */
    private static boolean isSaveDesignMetaSuccess(Map<String, Object> result) {
        boolean success = (boolean)result.get("success");
        return success || result.containsKey("modifyDate");
    }

    /**
     * Points layout id, entity ids and the launch parameter at the saved id and drops gptskill, so
     * isGPTMode is false afterwards.
     */
    private void clearGPTMode(String id) {
        this.getPageCache().put("layout_entityId", id);
        this.getPageCache().put("entityId", id);
        this.getPageCache().put("id", id);
        this.getView().getFormShowParameter().setCustomParam("id", id);
        this.getView().getFormShowParameter().getCustomParams().remove("gptskill");
        this.getView().cacheFormShowParameter();
    }

    private void savePageUnitForm(String bizAppId, String formId) {
        // Unit comes from the fungroup launch parameter or the app's first function packet; an app
        // without packets raises a KDBizException.
        String bizUnitId = (String)this.getView().getFormShowParameter().getCustomParam("fungroup");
        if (StringUtils.isBlank(bizUnitId)) {
            List<AppFunctionPacketElement> list = BizAppServiceHelp.getAllAppFunctionPacketsByAppID(bizAppId);
            if (list.size() > 0) {
                bizUnitId = list.get(0).getId();
            } else {
                throw new KDBizException(
                    ResManager.loadKDString("当前应用无默认分组。", "ProFormDesignerPlugin_36", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            }
        }

        QFilter[] qFilters = new QFilter[] {new QFilter("bizapp", "=", bizAppId),
            new QFilter("bizunit", "=", bizUnitId), new QFilter("form", "=", formId)};
        Map<Object, DynamicObject> data =
            BusinessDataReader.loadFromCache(BOS_DEVPORTAL_UNITRELFORM, qFilters);
        // Inserts the app-unit-form row only when none exists, so repeated saves add no
        // duplicates.
        if (data.isEmpty()) {
            DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
            dObject.set("bizapp", bizAppId);
            dObject.set("bizunit", bizUnitId);
            dObject.set("form", formId);
            SaveServiceHelper.save(new DynamicObject[] {dObject});
        }
    }

    private boolean isGPTMode() {
        return this.getView().getFormShowParameter().getCustomParam("gptskill") != null;
    }

    /**
     * True in GPT mode until the page cache flags gptcreatebill as true.
     */
    private boolean isGPTCreateBilling() {
        return this.isGPTMode() && !"true".equals(this.getPageCache().get("gptcreatebill"));
    }

    private boolean isAddRules() {
        return this.getPageCache().get("isaddrule") != null;
    }

    private void clearAddRules() {
        this.getPageCache().remove("isaddrule");
    }

    /**
     * Sends one merge event carrying the designer content to each open tool page so it writes its
     * edits into that content; the first cancel shows its message and returns false.
     */
    private boolean mergeAllTabData(Map<String, Object> proDesignerContent) {
        MergeDesignerTabDataEvent event = new MergeDesignerTabDataEvent(this, this.getView(), proDesignerContent);
        String metaMenueId = this.getPageCache().get(METAMENUID);
        if (StringUtils.isNotBlank(metaMenueId)) {
            event.setMetaMenuId(metaMenueId);
        }
        for (Map.Entry<String, String> it : this.getDesignerTabPage().entrySet()) {
            if (StringUtils.isBlank((String)it.getValue())) {
                continue;
            }
            String pageId = (String)it.getValue();
            FormView subView = (FormView)this.getView().getView(pageId);
            if (subView == null) {
                continue;
            }
            IDataModel model = (IDataModel)subView.getService(IDataModel.class);
            if (model == null) {
                continue;
            }
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy)subView.getService(FormViewPluginProxy.class);
            IDesignerSubPagePlugin tabPlugin = null;
            for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
                if (plugin instanceof IDesignerSubPagePlugin) {
                    tabPlugin = (IDesignerSubPagePlugin)plugin;
                    break;
                }
            }
            if (tabPlugin instanceof IDesignerSubPagePlugin) {
                tabPlugin.fireEvent(event);
                if (event.isCancel()) {
                    this.getView().showErrorNotification(event.getCancelMsg());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * On success: remembers the save language, runs the cross-developer check against the load
     * snapshot, makes the content the new baseline, moves bill types to a changed form key, caches
     * ids, writes both logs and hands the layout to the git store, then shows the server message
     * as tip or success.
     */
    private void analyseSaveResult(Map<String, Object> content, Map<String, Object> result) {
        FormDesigner designer = (FormDesigner)this.getView().getControl("proformdesigner");
        boolean success = (boolean)result.get("success");
        if (success) {
            this.getPageCache().put(CACHE_KEY_LASTESTSAVELANGUAGE, Lang.get().toString());
            // 检查是否跨开发商保存
            String originMetaCache = this.getPageCache().get("originMetadata");
            MetaIsvCheck.check(this.getView(), content, originMetaCache);
            this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(content));
            String openformId = (String)((Map)content.get(META_TYPE_FORM_META)).get("Key");
            // 补单据类型
            String oldKey = this.getPageCache().get(OPEN_FORM_ID);
            if (!openformId.equals(oldKey)) {
                this.getPageCache().put(OPEN_FORM_ID, openformId);
                BillTypeServiceHelper.updateBillTypeFormId(openformId, oldKey);
            }
            Map<String, Object> contentMap = (Map<String, Object>)content.get(META_TYPE_FORM_META);
            Map<String, String> cacheValues = new HashMap<String, String>(3);
            cacheValues.put(OPEN_FORM_ID, openformId);
            cacheValues.put("id", (String)contentMap.get("Id"));
            cacheValues.put(NUMBER, (String)contentMap.get("Key"));
            this.getPageCache().put(cacheValues);
            buildLogInfo(openformId);
            writeLog((String)contentMap.get("Id"), openformId);

            this.saveMetadataToRepository();

            if (Boolean.TRUE.equals(result.get("warning"))) {
                this.getView().showTipNotification((String)result.get("message"));
            } else {
                this.getView().showSuccessNotification((String)result.get("message"));
            }

        } else {
            // On failure the ErrorInfo list is turned into plain maps through JSON so the designer
            // control can mark each error, and the texts are joined into one notification.
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
            String strError = SerializationUtils.toJsonString(errorList);
            List<Map<String, Object>> errorMaps = SerializationUtils.fromJsonStringToList(strError, Map.class);
            designer.showErrors(errorMaps);
            this.getView().showErrorNotification(buildErrMsg(errorList));
        }
    }

    // 拼接错误信息，除末尾外的句号替换为逗号
    private String buildErrMsg(List<ErrorInfo> errorList) {
        // 先组装list中的错误信息
        List<String> list = new ArrayList<String>(10);
        // Joins error texts with no separator, then every ideographic full stop except the last
        // character becomes a full-width comma; for example A。B。 becomes A，B。
        for (ErrorInfo error : errorList) {
            list.add(error.getError());
        }
        StringBuilder str = new StringBuilder();
        for (String c : list) {
            str.append(c);
        }
        for (int i = 0; i < str.length() - 1; i++) {
            if (str.charAt(i) == '\u3002') {
                str.setCharAt(i, '\uff0c');
            }
        }
        return str.toString();
    }

    /**
     * Writes list or mobile sub-designer data onto the root form item. Returns true when there is
     * nothing to commit (no data or no designer name); the mobile designer handles MobMeta, the
     * list designer handles ListMeta and MobListMeta.
     */
    public boolean commitSubDesignerData(Map<String, Object> content, Map<String, Object> tmap) {
        if (tmap == null) {
            return true;
        }
        String designerName = (String)tmap.get(DESIGNER);
        if (StringUtils.isBlank(designerName)) {
            return true;
        } else {
            ISubDesginer plugin = null;
            Map<String, Object> formMeta = (Map<String, Object>)content.get(META_TYPE_FORM_META);
            List<Map<String, Object>> items = (List<Map<String, Object>>)formMeta.get("Items");
            Map<String, Object> formAp = items.get(0);
            if (LIST_META.equals(designerName) || "MobListMeta".equals(designerName)) {
                plugin = new BillListCDWDesignerPlugin();
            } else if (MOB_META.equals(designerName)) {
                plugin = new MobBillDesignerPlugin();
            }
            if (plugin != null) {
                if (plugin instanceof IFormPlugin) {
                    ((IFormPlugin)plugin).setView(this.getView());
                }
                // designerparams must be present; propertyName is added to it before it is passed
                // on.
                Map<String, Object> params = (Map<String, Object>)tmap.get(DESIGNER_PARAMS);
                params.put("propertyName", designerName);
                Object v = plugin.getReturnData((Map<String, Object>)tmap.get("formmeta"), params);
                // A String result means validation failed. A non-blank message is shown and the
                // commit is refused. False (no form metadata) refuses it too. Any other result is a
                // map with the property name and value to store.
                if (v instanceof Boolean && !((Boolean) v)) {
                    return false;
                } else if (v instanceof String) {
                    if (StringUtils.isNotBlank((String)v)) {
                        this.getView().showTipNotification((String)v);
                    }
                    return false;
                } else {
                    Map<String, Object> value = (Map<String, Object>)v;
                    formAp.put((String)value.get("propertyName"), value.get("value"));
                    return true;
                }
            }
            return true;
        }

    }

    /**
     * Language switch: rebuilds the designer in the chosen language from the cached content, not
     * the live client content. Tool pages merge first and list data is committed, either of which
     * cancels the operation; then metadata is regenerated with the cached locale items, every
     * non-base-info tab is closed and the designer reloads on the main page.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        if ("switchlang".equals(operate.getOperateKey())) {
            // 获取切换后的语言
            OperateOption option = operate.getOption();
            RefObject<String> refObject = new RefObject<String>(null);
            option.tryGetVariableValue("lang", refObject);
            String lang = refObject.getValue();

            // 从缓存的设计器元数据取值
            String cacheStr = this.getView().getPageCache().get(CACHE_KEY_ALLMETADATA);
            Map<String, Object> proContent =
                (Map<String, Object>)SerializationUtils.fromJsonString(cacheStr, Map.class);
            Map<String, Object> content = (Map<String, Object>)proContent.get(META_TYPE_FORM_META);

            boolean success = mergeAllTabData(proContent);
            if (!success) {
                args.setCancel(true);
                return;
            }
            Map<String, Object> subContent = (Map<String, Object>)proContent.get("listmeta");
            boolean isCommit = commitSubDesignerData(content, subContent);
            if (!isCommit || content.isEmpty()) {
                args.setCancel(true);
                return;
            }
            switchPreviewLang(lang);

            Map<String, Object> allLocaleData = (Map<String, Object>)SerializationUtils
                .fromJsonString(this.getPageCache().get("localeItems"), Map.class);
            content.put("localeItems", allLocaleData);
            DesignerData designerData = new DesignerData();
            Map<String, Object> tMap = designerData.getMeatadata(content, lang);
            Set<String> openedBarItems = this.getDesignerTabPage().keySet();
            String[] tabIds = openedBarItems.toArray(new String[openedBarItems.size()]);
            for (String tabId : tabIds) {
                if (!isBaseInfoTab(tabId)) {
                    closeTabView(tabId);
                    removeDesignerTabPage(tabId);
                }
            }
            // reload caches the regenerated content and restores bar, caption and slide for the
            // new language.
            reload(tMap);
            sendSwitchDesignerTab("mainpage", "");
        }
    }

    /**
     * Reopens the designer in the language chosen on the Language property from the live client
     * content plus cached locale items, re-sends field locks, then moves locale items back into
     * the cache.
     */
    public void afterSetProperty(PropertyEvent e) {
        String propertyName = e.getPropertName();
        if ("Language".equals(propertyName)) {
            FormDesigner designer = (FormDesigner)this.getView().getControl("proformdesigner");
            Map<String, Object> content = designer.getContent();

            String lang = (String)e.getParam().get("value");
            content.put("localeItems",
                SerializationUtils.fromJsonString(this.getPageCache().get("localeItems"), Map.class));
            DesignerData designerData = new DesignerData();
            Map<String, Object> tMap = designerData.getMeatadata(content, lang);
            String modelType = (String)tMap.get("modelType");
            fillInheritProperty(tMap, lang);
            switchPreviewLang(lang);
            designer.open(modelType, tMap);
            designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible((String)tMap.get("id")));

            this.getPageCache().put("localeItems", SerializationUtils.toJsonString(tMap.remove("localeItems")));
        }
    }

    private void fillInheritProperty(Map<String, Object> designMeta, String lang) {}

    /**
     * Copies Inherit flags onto items whose Id is in the map; items without a non-blank id are
     * skipped.
     */
    private void fillInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap) {
        if (null == meta) {
            return;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>)meta.get("Items");
        if (null == items) {
            return;
        }
        for (Map<String, Object> item : items) {
            String id = (String)item.get("Id");
            if (StringUtils.isNotBlank(id) && inheritMap.containsKey(id)) {
                item.put("Inherit", inheritMap.get(id));
            }
        }
    }

    /**
     * Collects Id to Inherit for items that have both; null meta or items give an empty map.
     */
    private Map<String, Boolean> getInheritMap(Map<String, Object> meta) {
        Map<String, Boolean> inheritMap = new HashMap<>();
        if (null == meta) {
            return inheritMap;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>)meta.get("Items");
        if (null == items) {
            return inheritMap;
        }
        for (Map<String, Object> item : items) {
            String id = (String)item.get("Id");
            Boolean inherit = (Boolean)item.get("Inherit");
            if (StringUtils.isNotBlank(id) && null != inherit) {
                inheritMap.put(id, inherit);
            }
        }
        return inheritMap;
    }

    /**
     * Theme requests from the client, answered through client methods on this page.
     */
    public void customEvent(CustomEventArgs e) {

        String key = e.getKey();
        Long userID = 0L;
        Long themeID = 0L;
        String userIDStr = null;
        String themeIDStr = null;
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        switch (key) {
            // Reading and setting a theme need a numeric current user id and return silently
            // otherwise.
            case GET_USER_THEME:
                userIDStr = RequestContext.get().getUserId();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    return;
                }
                Map<String, Object> theme = UserServiceHelper.getUserTheme(userID);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getUserTheme", new Object[] {theme});
                break;
            // A non-numeric theme id is stored by its string value, a numeric one by number, with
            // zero also taking the string path; the theme number is then cached in the bos app
            // cache under theme plus the user id.
            case "setUserTheme":
                userIDStr = RequestContext.get().getUserId();
                themeIDStr = e.getEventArgs();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    return;
                }
                try {
                    themeID = Long.parseLong(themeIDStr);
                } catch (Exception ex) {
                    themeID = 0L;
                }
                if (themeID == 0) {
                    UserServiceHelper.setUserTheme(userID, themeIDStr);
                } else {
                    UserServiceHelper.setUserTheme(userID, themeID);
                }
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("themeNum", themeIDStr);
                AppCache.get("bos").put("theme" + userID, SerializationUtils.toJsonString(result));
                break;
            case "getThemeCSS":
                themeIDStr = e.getEventArgs();
                String themeNum = themeIDStr;
                // An empty theme number is reported back through the getUserTheme client method.
                if (StringUtils.isEmpty(themeNum)) {
                    String errorMessage = ResManager.loadKDString("参数解析异常：参数“themeNum”不存在。", "ProFormDesignerPlugin_37", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);

                    clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getUserTheme",
                        new Object[] {errorMessage});
                    return;
                }
                String css = UserServiceHelper.getThemeCSS(themeNum);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS", new Object[] {css});
                break;
            case "showMobileCtrl":
                createMobShowParam("cos_component", "MobileBillFormModel");
                break;
            default:
                break;
        }
    }

    // Ctrl+S 保存
    public void keyDown(KeyPressArgs keys) {
        if (keys.isCtrlKey() && keys.getKeyCode() == 83) {
            saveData();
        }
    }

    /**
     * Writes an operation log entry for a successful save.
     */
    private void buildLogInfo(String formId) {
        String msg = ResManager.loadKDString("表单元数据保存成功。", "ProFormDesignerPlugin_38", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        AppLogInfo logInfo = doBuildLogInfo(formId, msg);
        addLog(logInfo);
    }

    /**
     * Overridable hook that sends a log entry to the log service.
     */
    protected void addLog(AppLogInfo logInfo) {
        ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
        logService.addLog(logInfo);
    }

    private AppLogInfo doBuildLogInfo(String formId, String msg) {
        AppLogInfo logInfo = new AppLogInfo();
        // The user id is parsed as a number, and the app id is that of the ide app.
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(ResManager.loadKDString("保存表单元数据", "ProFormDesignerPlugin_39", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    private void writeLog(String formId, String formNumber) {
        // Writes a metadata change log with a new global id; failures are only logged so the save
        // result stands.
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService)ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid,
                MetaType.Form.getValue());
        } catch (Exception e) {

            log.error(ResManager.loadKDString("保存元数据日志失败，err：", "ProFormDesignerPlugin_40", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])
                + ExceptionUtils.getExceptionStackTraceMessage(e));

        }
    }

    private void saveMetadataToRepository() {
        // Pushes the saved layout to the git store with the session id cached from the client; any
        // failure is logged at info level and does not affect the save.
        try {
            GitSaveMetadata saveMetadata = new GitSaveMetadata();
            String gitSessionId = this.getPageCache().get("gitSessionId");
            String id = this.getPageCache().get("id");
            String bizAppId = (String)getView().getFormShowParameter().getCustomParam(BIZ_APPID);
            if (StringUtils.isBlank(bizAppId)) {
                bizAppId = getAppIdByFormId(id);
            }
            saveMetadata.saveMetadataToRepository(gitSessionId, bizAppId, id, "page");

        } catch (Exception e) {
            log.info("git save metadata error", e);
        }

    }

    /**
     * 生成扩展标识编码
     * 
     * @param number
     * @return
     */
    public String autoExtendedNumber(String number) {
        // Builds an extension number: lower-cased, prefixed with the current developer id and an
        // underscore unless that developer is blank, the built-in one or already the prefix, then
        // _ext is appended. Results over 25 chars keep the first 21 plus _ext. For example
        // developer abc and Sales_Order give abc_sales_order_ext.
        String isv = ISVService.getISVInfo().getId();
        number = number.toLowerCase(Locale.ENGLISH);
        if (!"kingdee".equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv)
            && !number.startsWith(isv.toLowerCase(Locale.ENGLISH) + "_")) {
            number = isv.toLowerCase(Locale.ENGLISH) + "_" + number;
        }
        number = number + "_ext";
        if (number.length() > 25) {
            int tag_len = "_ext".length();
            number = number.substring(0, 25 - tag_len) + "_ext";
        }
        return number;
    }

    /**
     * 封装自动补码方法
     * 
     * @param formNumber
     * @param tag
     * @param formId
     * @param masterId
     * @return
     */
    public String autoFormNumber(String formNumber, String tag, String formId, String masterId) {
        // Appends the count of existing layouts on the master. For example abc with count 1
        // becomes abc1. Over 25 chars with tag _ext and count 1 it becomes the first 20 chars plus
        // _ext plus 1, exactly 25; with count 0 it is the first 21 chars plus _ext.
        int formCounts = getExtFormCounts(formId, masterId);
        // 当标识过长时，优先减少标识，保证数字正确
        if (formNumber.length() <= 25) {
            if (formCounts > 0) {
                formNumber = formNumber + formCounts;
            }
        } else {
            int tag_len = tag.length();
            formNumber = formNumber.substring(0, 25 - tag_len) + tag;
            if (formCounts > 0) {
                int i_len = String.valueOf(formCounts).length();
                formNumber = formNumber.substring(0, 25 - tag_len - i_len) + tag + formCounts;
            }
        }

        return formNumber;
    }

    /**
     * 按主实体id查询表单设计记录，存在时返回1，否则返回0
     * 
     * @param formId
     * @param masterId
     * @return
     */
    public int getExtFormCounts(String formId, String masterId) {

        // Counts layout rows whose master id is masterId, or formId when masterId is blank, and
        // returns that count, 0 when no row comes back.
        String sql = String.format("select count(1) from %s where FMASTERID = ? ", "T_META_FORMDESIGN");
        SqlParameter[] params = new SqlParameter[1];
        if (StringUtils.isBlank(masterId)) {
            params[0] = new SqlParameter(":FMASTERID", java.sql.Types.VARCHAR, formId);
        } else {
            params[0] = new SqlParameter(":FMASTERID", java.sql.Types.VARCHAR, masterId);
        }
        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Integer>() {

            @Override
            public Integer handle(ResultSet rs) throws SQLException {

                int isvcount = 0;
                if (rs.next()) {
                    isvcount = rs.getInt(1);
                }
                return isvcount;
            }
        });

    }

    public void tabSelected(TabSelectEvent event) {

    }

    /**
     * Opens a tool page or reuses it when the page id is already live. A reused page gets its
     * custom parameters replaced, its page cache emptied and rebuilt from the show parameter, and
     * its data reloaded; pages flagged isEntityPropEdit are left as they are.
     */
    private void reRenderSubDesignView(IFormView parentView, FormShowParameter fsp) {
        String pageId = fsp.getPageId();
        boolean exist = parentView.getViewNoPlugin(pageId) != null;
        if (exist) {
            if (Boolean.parseBoolean((String)fsp.getCustomParam("isEntityPropEdit"))) {
                return;
            }
            IFormView subView = parentView.getView(pageId);
            FormShowParameter subFsp = subView.getFormShowParameter();
            Map<String, Object> cusParams = subFsp.getCustomParams();
            cusParams.clear();
            cusParams.putAll(fsp.getCustomParams());
            IFormController formController = (IFormController)subView.getService(IFormController.class);
            subView.getPageCache().batchRemove(new ArrayList<>(subView.getPageCache().getAll().keySet()));
            subView.cacheFormShowParameter();
            subView.getPageCache().saveChanges();
            formController.loadData();
            this.getView().sendFormAction(subView);
        } else {
            this.getView().showForm(fsp);
        }
    }

    /**
     * Shows a rule tab, using the tab id as both page id and menu id, marks it focused, and sends
     * the client rule design metadata. The list view's form metadata is copied onto the root form
     * item under ListMeta, and the GPT and showRule flags are added when applicable.
     */
    public static void sendRuleDesignMetaStatic(IFormView formView, Map<String, Object> designerContent, String tabId,
        String metaType, int serviceType, JSONObject showRules) {
        IClientViewProxy proxy = (IClientViewProxy)formView.getService(IClientViewProxy.class);
        Map<String, Object> tabChangeData = new HashMap(2);
        tabChangeData.put("pageId", tabId);
        tabChangeData.put("menuId", tabId);
        proxy.invokeControlMethod(designerKey, "setProformdesignerVisibleId", new Object[] {tabChangeData});
        setFocusDesignerTabIdStatic(formView, tabId);
        Map<String, Object> formMeta = (Map<String, Object>)designerContent.get(META_TYPE_FORM_META);
        // designerContent holds formmeta as the designer metadata, whose own formmeta holds the
        // Items; the first item is the root and is changed in place.
        List<Map<String, Object>> items =
            (List<Map<String, Object>>)((Map<String, Object>)formMeta.get(META_TYPE_FORM_META)).get("Items");
        Map<String, Object> formAp = items.get(0);
        if (designerContent.get("listmeta") != null) {
            Map<String, Object> listMeta = (Map<String, Object>)designerContent.get("listmeta");
            formAp.put(LIST_META, listMeta.get(META_TYPE_FORM_META));
        }
        String xmlFuncs = (String)formView.getFormShowParameter().getCustomParam("functiontypes");

        Map<String, Object> ret =
            RuleDesignMetaHelper.getRuleDesignMeta(metaType, serviceType, formMeta, true, xmlFuncs);
        if (GPTAssistFormUtil.isGPTControlVisible(formView)) {
            ret.put("showGPT", true);
        }
        if (showRules != null) {
            ret.put("showRule", showRules);
        }
        proxy.invokeControlMethod(designerKey, "setDesignMeta", new Object[] {ret});
    }

    private void sendRuleDesignMeta(String tabId, String metaType, int serviceType) {
        FormDesigner designer = (FormDesigner)this.getView().getControl("proformdesigner");
        Map<String, Object> proContent = designer.getContent();
        sendRuleDesignMetaStatic(this.getView(), proContent, tabId, metaType, serviceType, null);
    }

    /**
     * Handles client calls from the rule designer: converting trigger masks to and from checked
     * event names, opening function and custom rule service settings, validating formulas and
     * refreshing entity data.
     */
    public void doCall(DesignerCallEvent e) {

        List<FormRuleActionType> formRuleActionTypes =
            FormRuleActionTypeCache.getFormRuleActionTypesWithoutExt();
        // Each entry's ret mask is turned into the names of its checked events using the matching
        // action type; an unknown type yields an empty list, and an entry without ret raises a
        // RuntimeException.
        if (CALL_ACTION_PARSE_RISE_EVENT_TYPES.equalsIgnoreCase(e.getActionId())) {
            List<Map<String, Object>> rets = (List<Map<String, Object>>)e.getParam();
            for (Map<String, Object> ret : rets) {
                String ServiceTypeId = (String)ret.get("type");
                Object ret1 = ret.get("ret");
                if (ret1 != null) {
                    Integer retVal = Integer.parseInt(ret1.toString());
                    List<String> checkedList = new ArrayList<String>(10);
                    Optional<FormRuleActionType> first = formRuleActionTypes.stream()
                        .filter(f -> f.getId().equalsIgnoreCase(ServiceTypeId)).findFirst();
                    if (first.isPresent()) {
                        FormRuleActionType ruleType = first.get();
                        checkedList = RuleDesignMetaHelper.parseRet(ruleType, retVal);
                    }
                    ret.put("checked", checkedList);
                } else {
                    throw new RuntimeException(
                        ResManager.loadKDString("规则服务触发时机异常", "ProFormDesignerPlugin_44", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                }
            }
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_RISE_EVENT_TYPES,
                new Object[] {rets});
        } else if (CALL_ACTION_PARSE_RISE_EVENT_VALUES.equalsIgnoreCase(e.getActionId())) {
            List<Map<String, Object>> rets = (List<Map<String, Object>>)e.getParam();
            for (Map<String, Object> ret : rets) {
                String ServiceTypeId = (String)ret.get("type");
                List<String> checkedList = (List<String>)ret.get("checked");
                Optional<FormRuleActionType> first = formRuleActionTypes.stream()
                    .filter(f -> f.getId().equalsIgnoreCase(ServiceTypeId)).findFirst();
                if (first.isPresent()) {
                    FormRuleActionType ruleType = first.get();
                    // Starts from all bits and subtracts each of FieldChanged, Initialized and
                    // ItemAdded unless the type supports it and it is checked. For example a type
                    // supporting all three with only FieldChanged checked gets 255 minus the
                    // Initialized and ItemAdded values. Entries of unknown type keep their ret.
                    Integer raiseEventType = ALL_RAISE_EVENT_TYPE;
                    boolean isFieldChanged = checkedList.contains(RaiseEventType.FieldChanged.name());
                    raiseEventType = ruleType.isSupportFieldChanged() && isFieldChanged ? raiseEventType
                        : raiseEventType - RaiseEventType.FieldChanged.getValue();
                    boolean isLoad = checkedList.contains(RaiseEventType.Initialized.name());
                    raiseEventType = ruleType.isSupportInitialized() && isLoad ? raiseEventType
                        : raiseEventType - RaiseEventType.Initialized.getValue();
                    boolean isAdd = checkedList.contains(RaiseEventType.ItemAdded.name());
                    raiseEventType = ruleType.isSupportItemAdded() && isAdd ? raiseEventType
                        : raiseEventType - RaiseEventType.ItemAdded.getValue();
                    ret.put("ret", raiseEventType);
                }
            }
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_RISE_EVENT_VALUES,
                new Object[] {rets});
        } else if (CALL_ACTION_SHOW_FUNCTION_SETTING.equalsIgnoreCase(e.getActionId())) {
            // The function id arrives under the key fuctionId. A settings dialog opens only when
            // the function type has a settings form; it gets the entity items from the cached
            // current metadata and the serialized function types, and its result returns as
            // showFunction.
            Map param = (Map)e.getParam();
            String functionId = (String)param.get("fuctionId");
            String fieldTreeStr = (String)param.get("fieldTreeStr");
            String xmlFuncs = (String)this.getView().getFormShowParameter().getCustomParam("functiontypes");
            FunctionType functionType = RuleDesignMetaHelper.getFunctionType(functionId, xmlFuncs);
            if (functionType != null && StringUtils.isNotBlank(functionType.getSettingFormId())) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_devp_function");
                showParameter.setCaption(functionType.getName().getLocaleValue());
                showParameter.getCustomParams().put("funcid", functionId);
                CloseCallBack callBack = new CloseCallBack(this, "showFunction");
                showParameter.setCloseCallBack(callBack);
                Map<String, Object> proContent =
                    (Map<String, Object>)SerializationUtils.fromJsonString(getPageCache().get(CURRENT_METADATA),
                        Map.class);
                List<Map<String, Object>> designItems = null;
                Map<String, Object> curEntityMeta = (Map<String, Object>)proContent.get(META_TYPE_ENTITY_META);
                if (curEntityMeta != null) {
                    designItems = (List<Map<String, Object>>)curEntityMeta.get("Items");
                }
                showParameter.setCustomParam("entityItems", designItems);
                showParameter.setCustomParam("entitynumber",
                    this.getView().getFormShowParameter().getCustomParam("entitynumber"));
                FunctionTypes functionTypes = FunctionTypes.get();
                String funcsXml = FunctionTypes.serializeToXML(functionTypes);
                showParameter.getCustomParams().put("functiontypes", funcsXml);
                showParameter.setCustomParam("vars", fieldTreeStr);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        } else if (VALIDATE_FORMULA.equalsIgnoreCase(e.getActionId())) {
            // Formula validation needs entity items in the cached current metadata; without them
            // nothing is sent back to the client.
            Map<String, Object> proContent =
                (Map<String, Object>)SerializationUtils.fromJsonString(getPageCache().get(CURRENT_METADATA),
                    Map.class);
            List<Map<String, Object>> designItems = null;
            Map<String, Object> curEntityMeta = (Map<String, Object>)proContent.get(META_TYPE_ENTITY_META);
            if (curEntityMeta != null) {
                designItems = (List<Map<String, Object>>)curEntityMeta.get("Items");
                EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(designItems);
                String formula = (String)e.getParam();
                FormulaValiate formulaValiate = new FormulaValiate(this, entityMetadata);
                StringBuilder parseResult = formulaValiate.parseFormula(formula);
                Map<String, StringBuilder> result = formulaValiate.checkFunction(parseResult);
                IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), VALIDATE_FORMULA, new Object[] {result});
            }
        } else if (CALL_ACTION_SHOW_CUSTOM_RULE_SERVICE_SETTING.equalsIgnoreCase(e.getActionId())) {
            // A blank parameter opens nothing; the dialog's result reaches the client as
            // setCustomRuleAction through closedCallBack.
            String paramStr = (String)e.getParam();
            if (StringUtils.isNotBlank(paramStr)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_devp_customserviceset");
                showParameter.getCustomParams().put("paramStr", paramStr);
                showParameter.getCustomParams().put(CURRENT_METADATA, getPageCache().get(CURRENT_METADATA));
                showParameter.setCustomParam("fromProDesigner", "true");
                CloseCallBack callBack = new CloseCallBack(this, "showCustomRuleServiceSetting");
                showParameter.setCloseCallBack(callBack);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        } else if ("refreshEntityData".equals(e.getActionId())) {
            refreshEntityData();
        }
    }

    /**
     * When the entity has a newer version, entity data is refreshed first and the property editor
     * is sent to the client directly with propertyClick instead of the default handling; a
     * property that cannot be found falls back to the default.
     */
    public void click(PropertyEvent e) {
        if (!needRefreshEntityData()) {
            super.click(e);
            return;
        }
        this.refreshEntityData();
        Property prop = PropertyEditHelper.getPropertyFromEvent(this.getView(), e);
        if (prop == null) {
            super.click(e);
            return;
        }
        Map<String, Object> editor = prop.getEditor();
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> data = new HashMap<String, Object>(3);
        data.put("itemId", e.getItemId());
        data.put("propertyName", e.getPropertName());
        data.put("data", editor);
        data.put("metaType", e.getMetaType());
        clientViewProxy.invokeControlMethod(getDesignerKey(), "propertyClick", new Object[] {data});
    }

    /**
     * Only bill and base models refresh, and only when the cached version for the current menu
     * differs from the stored entity version.
     */
    private boolean needRefreshEntityData() {
        if (!"BillFormModel".equals(this.getPageCache().get("modelType"))
            && !"BaseFormModel".equals(this.getPageCache().get("modelType"))) {
            return false;
        }
        long latestVersion = getLatestEntityVersion();
        if (StringUtils.equals(getCachedEntityVersion(), String.valueOf(latestVersion))) {
            return false;
        }
        return true;
    }

    /**
     * One version key per menu, for example listmeta_latestEntityVersion, so form and list refresh
     * independently; a blank menu id counts as formmeta.
     */
    private String getEntityVersionCacheKey() {
        String menuId = getPageCache().get("metaMenuId");
        if (StringUtils.isBlank(menuId)) {
            menuId = "formmeta";
        }
        return String.format("%s_%s", menuId, "latestEntityVersion");
    }

    private String getCachedEntityVersion() {
        return getPageCache().get(getEntityVersionCacheKey());
    }

    /**
     * Sends fresh entity metadata and entity tree to the client and caches the new version, so
     * later checks pass until the entity version changes again. The list menu takes its tree from
     * a freshly built list view.
     */
    private void refreshEntityData(){
        if (!needRefreshEntityData()){
            return;
        }
        long latestVersion = getLatestEntityVersion();
        String id = getPageCache().get("id");
        Map<String, Object> designerMetadata =
            MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
        Map<String, Object> result = new HashMap(2);
        result.put("entitymeta", designerMetadata.get("entitymeta"));
        if ("listmeta".equals(this.getPageCache().get("metaMenuId"))) {
            Map<String, Object> listViewMeta = openSubDesigner(designerMetadata, LIST_META);
            result.put("entitytree", listViewMeta.get("entitytree"));
            result.put("designerType", "listmeta");
        } else {
            result.put("entitytree", designerMetadata.get("entitytree"));
            result.put("designerType", "formmeta");
        }
        sendRreshEntityData(result);
        getPageCache().put(getEntityVersionCacheKey(), String.valueOf(latestVersion));
    }

    private void cacheProDesignerContent(Map<String, Object> proContent){
        // current_metadata holds only the form view's data for single-view readers;
        // cache_all_metadata holds every view.
        if (proContent != null) {
            this.getPageCache().put(CURRENT_METADATA,
                SerializationUtils.toJsonString(proContent.get(META_TYPE_FORM_META)));
            this.getPageCache().put(CACHE_KEY_ALLMETADATA, SerializationUtils.toJsonString(proContent));
        }
    }

    private void sendRreshEntityData(Map<String, Object> data){
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), "refreshEntityData", new Object[] {data});
    }

    /**
     * Reads the design entity row for the cached entity id and returns its version.
     */
    private long getLatestEntityVersion(){
        String entityId = getPageCache().get("entityId");
        DesignEntityMeta data =
            (DesignEntityMeta) BusinessDataReader.read(entityId, OrmUtils.getDataEntityType(DesignEntityMeta.class), false);
        return data.getVersion();
    }

    /**
     * Configures the client's left slide bill for base info of the given menu and caches its
     * custom parameters under subFormShowParameter.
     */
    private void setBaseInfoSlide(String formModelType, String metaMenutId) {
        String formId = getBaseInfoFormId(metaMenutId);
        Map<String, Object> cusParams = new HashMap<String, Object>(10);
        cusParams.put(METAMENUID, metaMenutId);
        cusParams.put("formModelType", formModelType);
        cusParams.put("fromProFormDesigner", "true");
        cusParams.put(ENTITY_ID_KEY, getPageCache().get("id"));
        getPageCache().put("subFormShowParameter", SerializationUtils.toJsonString(cusParams));
        Map<String, Object> map = new HashMap<>();
        map.put("direction", "left");
        map.put("top", 30);
        map.put("formId", formId);
        Map<String, Object> offset = new HashMap<>();
        offset.put("top", "40");
        map.put("offsetInAllDC", offset);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setSlideBillFormId", map);
    }

    /**
     * The list menu uses the list base info form; anything else, including blank (resolved from
     * the cache, then formmeta), uses devpn_baseinfo.
     */
    private String getBaseInfoFormId(String metaMenutId) {
        if (StringUtils.isBlank(metaMenutId)) {
            metaMenutId = getPageCache().get(METAMENUID);
        }
        String formId = "devpn_baseinfo";
        if (StringUtils.isBlank(metaMenutId)) {
            metaMenutId = "formmeta";
        }
        if ("listmeta".equals(metaMenutId)) {
            formId = "devpn_baseinfo_list";
        }
        return formId;
    }

    /**
     * Asks the old menu's base info page for its pending property changes and applies them to the
     * client; a cancel shows its message and returns false.
     */
    private boolean mergeBaseInfo2Web(String oldMenuId) {
        IDesignerSubPagePlugin baseInfoTabPlugin =
            getDesignetTabPlugin(String.format("%s_%s", "baseinfo", oldMenuId));
        List<Map<String, Object>> setPropActionDatas = null;
        SwitchDesignerTabEvent switchEvent = new SwitchDesignerTabEvent(this, this.getView());
        if (baseInfoTabPlugin != null) {
            baseInfoTabPlugin.fireEvent(switchEvent);
            setPropActionDatas = switchEvent.getSetPropActionDatas();
            if (switchEvent.isCancel()) {
                this.getView().showErrorNotification(switchEvent.getCancelMsg());
                return false;
            }
        }
        if (setPropActionDatas != null) {
            ClosedCallBackEvent cb =
                new ClosedCallBackEvent(this.getView(), "propertyEdit", setPropActionDatas);
            this.closedCallBack(cb);
        }
        return true;
    }
}
