/*
 * Server-side plugin for the entity designer page. It loads an entity's designer metadata into the
 * client designer control and sends toolbar clicks, Ctrl+S and client calls to sub-pages, dialogs
 * and the save routine. The page cache holds the shared state: metadata snapshots as JSON, modify
 * time, merge version, model type, route, locale items, the current tab, and the page id of each
 * open sub-page under its tab id. saveData runs its checks in a fixed order, lets each open
 * sub-page's IEntityDesignerMergeModel plugin merge its model into the main entity, saves, and
 * passes the result to analyseSaveResult. That method refreshes the cache, reopens affected
 * sub-pages and rebuilds related form runtime metadata. Edits to related fields are recorded in
 * further cache entries and written to the field relation table after a successful save.
 */
package kd.bos.newdevportal.entity;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.ExchangeRateGroupCreateUIElemntListener;
import kd.bos.designer.ISubDesginer;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.EntityDesignerData;
import kd.bos.designer.property.BillListCDWDesignerPlugin;
import kd.bos.designer.property.MobBillDesignerPlugin;
import kd.bos.designer.property.alias.IPropertyConverter;
import kd.bos.designer.property.alias.PropertyConverterFactory;
import kd.bos.devportal.common.FieldsType;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.DesignerCallListener;
import kd.bos.form.control.EntityDesigner;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.isv.IsvParamCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.DesignerMetas;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.designer.MetaIsvCheck;
import kd.bos.newdevportal.formula.FormulaValiate;
import kd.bos.newdevportal.page.BizObjectLayoutPageUtils;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.newdevportal.util.RuleDesignMetaHelper;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 实体设计器编辑
 */
public class EntityDesignerPlugin extends AbstractEntityDesignerPlugin
    implements DesignerBarListener, ShortCutKeyListener,DesignerCallListener {

    /**
     * Shared logger for conflict logging, related-field bookkeeping errors, runtime rebuild
     * failures and metadata log failures.
     */
    private static Log LOG = LogFactory.getLog(EntityDesignerPlugin.class);
    /**
     * Key of the designer control, and also the target container key for sub-pages opened
     * InContainer. getDesignerKey returns the same literal, so the two must stay equal.
     */
    private static final String ENTITY_DESIGNER = "entitydesigner";
    /**
     * Custom parameter name read by getEntityId. It is copied to every sub-page's show parameter,
     * and for a freshly created blank entity it is also written to the page cache.
     */
    private static final String ENTITY_ID_KEY = "entityId";
    private static final String OPEN_FORM_ID = "openformid";
    private static final String MODE_TYPE = "modelType";
    /**
     * Two spellings are used: "dbroute" is the key in new-entity parameters, the page cache and
     * sub-page parameters, while "dbRoute" is the key on entity item JSON.
     */
    private static final String DB_ROUTE = "dbroute";
    private static final String DB_ROUTE_R = "dbRoute";
    private static final String ONLY_ONE = "onlyOne";
    private static final String TAB_ID = "tabId";
    private static final String VALUE = "value";
    private static final String DESIGNER_PARAMS = "designerparams";
    private static final String FORM_ID = "formId";
    private static final String FORM_META = "formmeta";
    private static final String FORM = "form";
    private static final String BIZ_APPID = "bizappid";
    private static final String LOCALE_ITEMS = "localeItems";
    /**
     * Three metadata snapshots live in the page cache. oldmetadata is the last opened or saved
     * content and is passed to the save call as the old version. current_metadata is the working
     * copy that merges overwrite. originmetadata is written only when the page is bound and is
     * later compared against saved content.
     */
    private static final String OLD_METADATA = "oldmetadata";
    private static final String ORIGIN_METADATA = "originmetadata";
    private static final String CURRENT_METADATA = "current_metadata";

    /**
     * Cached as milliseconds in a string; "0" when the loaded metadata has no modify date.
     */
    private static final String MODIFY_DATE = "modifyDate";
    private static final String ITEMS = "Items";
    private static final String ENTITY_META = "entitymeta";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String GET_USER_THEME = "getUserTheme";

    public static final String NUMBER = "number";

    /**
     * Used as the id key of toolbar menu entries, the id key of designer metadata, and the
     * page-cache key that checkMetadataVersion reads.
     */
    public static final String ID_2 = "id";
    //操作item
    //元数据
    public static final String SAVE = "save";
    public static final String META = "meta";
    public static final String EXTENSIBLE = "extensible";
    public static final String LIST_META = "ListMeta";
    public static final String MOB_META = "MobMeta";
    public static final String MOB_LIST_META = "MobListMeta";

    /**
     * Compared case-insensitively with the current ISV when an entity has no ISV of its own, both
     * in the toolbar setup and in resourceCheck.
     */
    public static final String ISV_KINGDEE = "kingdee";
    public static final String FORM_EXT = "_ext";

    //元数据合并版本标识
    private static String mergeVersion = "mergeVersion";

    //本地化配置同步版本
    private static String showFormLangParam = "formConfigShowLang";

    //字段
    private static final String ENTITY_AND_FIELD = "entityandfield";
    //数据模型
    private static final String DATA_MODEL = "datamodel";
    //业务规则
    private static final String BUSINESS_RULES = "businessrules";
    //业务操作
    private static final String BUSINESS_OPERATION = "businessoperation";
    //业务控制
    private static final String BUSINESS_CONTROL = "businesscontrol";
    //操作插件
    private static final String PLUGINS = "plugins";
    //权限控制
    private static final String PERM_CONTROL = "permcontrol";
    //当前tabid
    private static final String CURRENT_TAB_ID = "current_tab_id";

    //界面id
    private static final String PAGE_ID = "pageId";

    /**
     * Keys read from the map returned by the save call: a Boolean success flag and, on failure, a
     * list of ErrorInfo.
     */
    protected static final String SUCCESS = "success";
    protected static final String ERRORS = "errors";
    protected static final String WARN = "warn";

    private static final String METAS = "metas";
    private static final String READONLY = "readonly";
    private static final String RULES_DESIGN_META_ENTITY_META = "serviceType";
    private static final String RULES_DESIGN_META_FUNCTION_TYPES = "functionTypes";
    private static final String META_TYPE_ENTITY_META = "entitymeta";
    private static final String Pre_GroupNode = "grup.";
    private static final String Pre_FuncNode = "func.";

    /**
     * Keys of the message maps that resourceCheck appends when it collects problems instead of
     * showing them.
     */
    protected static final String MESSAGES = "messages";
    protected static final String MESSAGE = "message";
    protected static final String ERROR = "error";
    protected static final String MESSAGE_TYPE = "type";

    //数值类型管理事件名称
    private static final String CALL_ACTION_PARSE_RISE_EVENT_TYPES = "parseRiseEventTypes";
    /**
     * The parse actions arrive from the client through doCall; the matching set actions are the
     * client method names used to send the results back.
     */
    private static final String CALL_ACTION_SET_RISE_EVENT_TYPES = "setRiseEventTypes";
    private static final String CALL_ACTION_PARSE_RISE_EVENT_VALUES = "parseRiseEventValues";
    private static final String CALL_ACTION_SET_RISE_EVENT_VALUES = "setRiseEventValues";
    //显示函数类型设置页面
    private static final String CALL_ACTION_SHOW_FUNCTION_SETTING = "showFunctionSetting";
    // 显示自定义规则服务设置界面
    private static final String CALL_ACTION_SHOW_CUSTOM_RULE_SERVICE_SETTING = "showCustomRuleServiceSetting";
    // 设置泛型上的自定义规则Action
    private static final String SET_CUSTOM_RULE_ACTION = "setCustomRuleAction";

    /**
     * Serves both as the incoming action id and as the client method that receives the validation
     * result.
     */
    private static final String VALIDATE_FORMULA = "validateFormula";
    private static final String Key_FSParameter = "fs_parameter";
    private static final String CONTEXT = "context";

    // 支持3类事件
    private static final int ALL_RAISE_EVENT_TYPE = 255;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // The plugin registers itself for property button clicks, toolbar clicks, client calls and
        // shortcut keys, which is how designerBarClick, doCall and keyDown are reached. Two extra
        // listeners take part in building UI elements.
        EntityDesigner designer = getEntityDesigner();
        designer.addPropertyButtonClickListener(this);
        designer.addBarListener(this);
        designer.addCallListener(this);
        designer.addCreateUIElemntListener(new NameCombineCreateUIElemntListener(this.getView()));
        designer.addShortCutKeyListener(this);
        designer.addCreateUIElemntListener(new ExchangeRateGroupCreateUIElemntListener());
    }

    /**
     * 检查isv是否有效：如果没有签订开发商管理员，报错提示
     *
     * @return true: 无效;false:有效
     */
    private boolean isInValidIsv() {
        boolean invalid = false;
        try {
            // The ISV parameter flag is set before the ISV id is read. A KDException from the
            // lookup is taken to mean no registered developer.
            IsvParamCache.setIsvParam(true);
            ISVService.getISVInfo().getId();
        } catch (KDException kde) { // 当前开发商未注册（未签订开发商管理员）时，抛出异常
        // On failure, save is disabled, the exception text is embedded in a localized prompt, the
        // ISV parameter cache is removed and true is returned.
        getView().setEnable(Boolean.FALSE, new String[] {"save"});
        getView().showErrorNotification(String.format(ResManager
            .loadKDString("%s，请重新导入开发商资质文件。", "MainPlugin_13",
                "bos-devportal-plugin"), kde.getMessage()));
        IsvParamCache.remove();
        invalid = true;
        }
        return invalid;
    }

    /**
     * 新建界面数据构建完成事件（相当于开户生成最初始的json）
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        //检查环境类型
        if (EnvTypeHelper.isDeploying()) {
            // During deployment the user is only informed; the page keeps loading.
            String msg =
                ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。",
                    "EntityDesignerPlugin_0", "bos-devportal-new-plugin");
            getView().showMessage(msg);
        }
        // An invalid ISV hides the save item as well, in addition to the disabling done inside
        // isInValidIsv.
        if (isInValidIsv()) {
            getView().setVisible(Boolean.FALSE, new String[] {"save"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Binds the page in one of two ways. If metadata exists for the entity id it is loaded;
        // otherwise a blank model is built from the "newParam" custom parameter. Both ways fill
        // the same cache entries and open the designer.
        EntityDesigner designer = getEntityDesigner();
        String entityId = getEntityId();

        // The toolbar is set before the model is opened, so menu entries and the extensible button
        // are in place when the designer renders.
        Map<String,Object> entityDesignerBar = getEntityDesignerBar();
        designer.setEntityDesignerBar(entityDesignerBar);

        //元数据相关字段
        String openFormId = "";
        String modelType = "";
        String dbRoute = "";
        EntityDesignerData designerData = new EntityDesignerData();
        // Loaded in the request language. A null result means no stored entity, which leads to the
        // new-entity branch below.
        Map<String,Object> designerMetadata = designerData.loadDesignerMetadata(entityId, RequestContext.get().getLang().toString());

        if(designerMetadata!=null){
            // The form metadata Key becomes the open form id. The call after it caches only the
            // modify time; no lock is taken.
            openFormId = (String)((Map<String, Object>) designerMetadata.get(FORM_META)).get("Key");
            getPageCache().put(OPEN_FORM_ID, openFormId);
            // 删除表单加锁功能，仅记录修改时间
            recordTimeAndAquireMutex(openFormId, designerMetadata);
            // Cached so that checkMetadataVersion can compare it with the stored merge version at
            // save time.
            getPageCache().put(mergeVersion, (String) designerMetadata.get(mergeVersion));
            modelType = (String) designerMetadata.get(MODE_TYPE);
            Map<String,Object> entityMeta = (Map<String,Object>)designerMetadata.get(ENTITY_META);
            List<Map<String,Object>> entityItems = (List<Map<String,Object>>)entityMeta.get(ITEMS);
            // The first item of entity meta Items is treated as the main entity, and its dbRoute
            // is cached for sub-pages and for primary key checks.
            Map<String,Object> mainEntity = (Map<String,Object>)entityItems.get(0);
            dbRoute = (String) mainEntity.get(DB_ROUTE_R);
            // These extra entries are added before serialization, so all three snapshots and the
            // designer see them.
            designerMetadata.put("subSystem", 1);
            designerMetadata.put("isv", ISVService.getISVInfo().getId());
            // The app id comes from the bizappid parameter when given. Otherwise it is looked up
            // by form id, which yields "" when no design row matches.
            String bizappId = (String) getView().getFormShowParameter().getCustomParam(BIZ_APPID);
            if (StringUtils.isBlank(bizappId)) {
                bizappId = getAppIdByFormId(entityId);
            }
            designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
            designerMetadata.put(BIZ_APPID, bizappId);

            // At open time oldmetadata, current_metadata and originmetadata hold identical JSON.
            String metaDataStr = SerializationUtils.toJsonString(designerMetadata);
            getPageCache().put(OLD_METADATA, metaDataStr);
            getPageCache().put(CURRENT_METADATA, metaDataStr);
            getPageCache().put(ORIGIN_METADATA, metaDataStr);

            // With a view passed, resourceCheck only shows a notification. The designer is still
            // opened below even when the resource belongs to another ISV.
            if (!designerMetadata.isEmpty()) {
                //检查isv
                resourceCheck(designerMetadata, getView(), null);

                // Existing entities get the localized "{0}(实体)" caption pattern; the new-entity
                // branch sends the raw caption.
                getView().executeClientCommand("setCaption", new Object[] {MessageFormat.format(ResManager.loadKDString(
                        "{0}(实体)", "EntityDesignerPlugin_1", "bos-devportal-new-plugin"),designerMetadata.get("caption"))});
            }
            designer.open(modelType,designerMetadata);
            // Sends the list of field properties locked by extensibility for this entity id.
            designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible(entityId));
        } else {
            // New entity: model type and route come from newParam. When newParam is absent nothing
            // is opened and only the trailing cache writes run.
            FormShowParameter showParameter = (FormShowParameter) getView().getFormShowParameter();
            Map<String, Object> newParam = (Map<String, Object>)showParameter.getCustomParam("newParam");
            if(newParam!=null){
                modelType = (String)newParam.get(MODE_TYPE);
                dbRoute =  (String)newParam.get(DB_ROUTE);

                // The entity id is replaced by the id of the generated blank model and cached
                // under entityId, together with its form key.
                designerMetadata =  createBlackTemplate(newParam);
                if(designerMetadata!=null){
                    entityId=(String)designerMetadata.get(ID_2);
                    openFormId = (String)((Map<String, Object>) designerMetadata.get(FORM_META)).get("Key");
                    getPageCache().put(OPEN_FORM_ID, openFormId);
                    getPageCache().put(ENTITY_ID_KEY, entityId);

                    Map<String,Object> entityMeta = (Map<String,Object>)designerMetadata.get(ENTITY_META);
                    List<Map<String,Object>> entityItems = (List<Map<String,Object>>)entityMeta.get(ITEMS);
                    Map<String,Object> mainEntity = (Map<String,Object>)entityItems.get(0);
                    dbRoute = (String) mainEntity.get(DB_ROUTE_R);
                }
                String metaDataStr = SerializationUtils.toJsonString(designerMetadata);
                getPageCache().put(OLD_METADATA, metaDataStr);
                getPageCache().put(CURRENT_METADATA, metaDataStr);
                getPageCache().put(ORIGIN_METADATA, metaDataStr);

                if (designerMetadata != null && !designerMetadata.isEmpty()) {
                    //检查isv
                    resourceCheck(designerMetadata, getView(), null);

                    getView().executeClientCommand("setCaption", new Object[] {
                        designerMetadata.get("caption")});
                }
                designer.open(modelType,designerMetadata);
                designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible(entityId));
            }
        }
        // Written on every path, so sub-pages and converters may read empty strings when nothing
        // was loaded.
        getPageCache().put(MODE_TYPE,modelType);
        getPageCache().put(DB_ROUTE,dbRoute);
        if(designerMetadata!=null){
            // Locale items are removed from the metadata map and kept in the page cache as JSON.
            // saveData and the language switch read them back from there.
            getPageCache().put(LOCALE_ITEMS, SerializationUtils.toJsonString(designerMetadata.remove(LOCALE_ITEMS)));
        }
        // The fields tab is the starting tab. analyseSaveResult uses this entry to decide which
        // sub-pages to reopen.
        getPageCache().put(CURRENT_TAB_ID,ENTITY_AND_FIELD);
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // Sends the designer's encoding elements to the client through the client view proxy.
        DecodeHandlerFactory.sendDesignerEncodingElements(ENTITY_DESIGNER, clientViewProxy);
    }

    //实体设计器工具栏
    private Map<String, Object> getEntityDesignerBar() {
        // Builds the toolbar configuration: "menuOptions" lists tabs in display order, and
        // "config" tells whether the extensible button is shown.
        Map<String, Object> properties = new HashMap<>(3);
        // Each entry is an id/value pair with a localized label. Every id except entityandfield
        // matches a case in designerBarClick.
        List<Map<String,String>> menuOptions = new ArrayList<>();
        Map<String,String> map_endtityandfield = new HashMap<>();
        map_endtityandfield.put(ID_2, ENTITY_AND_FIELD);
        map_endtityandfield.put(VALUE, ResManager.loadKDString("字段", "EntityDesignerPlugin_2", "bos-devportal-new-plugin"));
        menuOptions.add(map_endtityandfield);
        Map<String,String> map_datamodel = new HashMap<>();
        map_datamodel.put(ID_2, DATA_MODEL);
        map_datamodel.put(VALUE, ResManager.loadKDString("数据模型", "EntityDesignerPlugin_3", "bos-devportal-new-plugin"));
        menuOptions.add(map_datamodel);
        Map<String,String> map_operation = new HashMap<>();
        map_operation.put(ID_2, BUSINESS_OPERATION);
        map_operation.put(VALUE, ResManager.loadKDString("业务操作", "EntityDesignerPlugin_4", "bos-devportal-new-plugin"));
        menuOptions.add(map_operation);
        Map<String,String> map_control = new HashMap<>();
        map_control.put(ID_2, BUSINESS_CONTROL);
        map_control.put(VALUE, ResManager.loadKDString("业务控制", "EntityDesignerPlugin_5", "bos-devportal-new-plugin"));
        menuOptions.add(map_control);
        Map<String,String> map_plugins = new HashMap<>();
        map_plugins.put(ID_2, PLUGINS);
        map_plugins.put(VALUE, ResManager.loadKDString("操作插件", "EntityDesignerPlugin_6", "bos-devportal-new-plugin"));
        menuOptions.add(map_plugins);
        Map<String,String> map_permControl = new HashMap<>();
        map_permControl.put(ID_2, PERM_CONTROL);
        map_permControl.put(VALUE, ResManager.loadKDString("权限控制", "EntityDesignerPlugin_7", "bos-devportal-new-plugin"));
        menuOptions.add(map_permControl);
        Map<String,String> map_rules = new HashMap<>();
        map_rules.put(ID_2, BUSINESS_RULES);
        map_rules.put(VALUE, ResManager.loadKDString("业务规则", "EntityDesignerPlugin_8", "bos-devportal-new-plugin"));
        menuOptions.add(map_rules);
        properties.put("menuOptions", menuOptions);

        // The extensible button starts visible and is hidden when the current ISV is blank, when
        // the resolved entity ISV differs from the current one, or when devType is "2".
        String currentIsv = ISVService.getISVInfo().getId();
        // 默认应该是显示扩展按钮的
        boolean showExtensibleBtn = true;
        // 首先，当前开发商为null或为空时，不显示该按钮
        if (StringUtils.isBlank(currentIsv)) {
            showExtensibleBtn = false;
        }
        // 本页面实体是否为可扩展的（可扩展仅为已开发商签入的）
        String entityId = getEntityId();
        // Both entity and form metadata are read with the same id; the form ISV is used as a
        // fallback and as an override.
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
        String formIsv=formMetadata.getIsv();
        String devType = metadata.getDevType();
        // 实体开发商不为空，则使用实体开发商，否则使用当前开发商
        // 仍为空时：当前开发商为kingdee则使用当前开发商，否则使用表单开发商，表单开发商也为空则使用当前开发商
        String entityIsv = StringUtils.isBlank(metadata.getIsv()) ? currentIsv : metadata.getIsv();
        // Resolution example: entity ISV blank with current ISV "isvA" and form ISV "isvB" gives
        // "isvB", so the button is hidden. Entity ISV "isvA" with form ISV "isvB" is also
        // overridden to "isvB". Entity ISV blank with current equal to ISV_KINGDEE keeps the
        // current ISV.
        if (StringUtils.isBlank(entityIsv)) {
            if (ISV_KINGDEE.equalsIgnoreCase(currentIsv)) {
                entityIsv = currentIsv;
            } else {
                entityIsv = formIsv;
                if (StringUtils.isBlank(entityIsv)) {
                    entityIsv = currentIsv;
                }

            }
        } else {
            //实体开发商不为空，且表单开发商也不为空，且两者不一致
            if (StringUtils.isNotBlank(formIsv) && !StringUtils.equals(formIsv, entityIsv)) {
                entityIsv = formIsv;
            }
        }
        if (!StringUtils.equals(currentIsv, entityIsv)) {
            showExtensibleBtn = false;
        }
        // 开发类型为2时不显示扩展按钮
        if ("2".equals(devType)) {
            // Development type "2" hides the button no matter how the ISV check came out.
            showExtensibleBtn = false;
        }
        Map<String, Object> config = new HashMap<>(1);
        config.put("showExtensibleBtn", showExtensibleBtn);
        properties.put("config", config);
        return properties;
    }


    /**
     * 实体设计器工具栏点击事件
     */
    public void designerBarClick(DesignerBarEvent e) {
        // The key selects the action. A non-blank pageId means the client already holds that tab's
        // page, so it is refreshed instead of opened again.
        String key = (String) e.getParam().get("key");
        // Every click first folds the client content into current_metadata, restoring the parts
        // the client does not manage. The page or save that follows therefore works on the latest
        // edits.
        String pageId = (String) e.getParam().get(PAGE_ID);
        // 将工作区的临时数据合并到当前数据
        mergeClientData2CurrentDesignMeta();

        //此处在客户端返回的事件处理中做tab加载控制
        switch (key) {
            case SAVE: {
                // Save from the toolbar runs after the merge above.
                saveData();
                break;
            }
            case META: {
                // Shows the metadata as read-only text in a container tab.
                openMeta(pageId);
                break;
            }
            case EXTENSIBLE:{
                // Each tab key maps to the form number of its sub-page. loadSubPage caches the
                // opened page id under the same tab key.
                loadSubPage(EXTENSIBLE,"devpn_extensibility", pageId);
                break;
            }
            case DATA_MODEL: {
                loadSubPage(DATA_MODEL,"bos_devpn_datamodel", pageId);
                break;
            }
            case BUSINESS_RULES: {
                // Business rules have no sub-page; the rule design metadata is pushed straight
                // into the designer control.
                sendRuleDesignMeta();
                break;
            }
            case BUSINESS_OPERATION: {
                loadSubPage(BUSINESS_OPERATION,"bos_devpn_busoperation", pageId);
                break;
            }
            case BUSINESS_CONTROL: {
                loadSubPage(BUSINESS_CONTROL,"bos_devpn_businesscontrol", pageId);
                break;
            }
            case PLUGINS: {
                loadSubPage(PLUGINS,"bos_devpn_plugin", pageId);
                break;
            }
            case PERM_CONTROL: {
                loadSubPage(PERM_CONTROL,"bos_devpn_permcontrol", pageId);
                break;
            }
            case "gotolayout":{
                // Goes to the layout designer, or asks the user to pick a layout first when there
                // are several.
                gotoLayoutDesigner();
                break;
            }
        }
    }

    //跳转布局设计器
    private void gotoLayoutDesigner() {
        // Zero or one layout id goes straight to the page designer for the entity. Two or more
        // open a modal picker that receives the ids as a JSON list.
        String formId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        List<String> refFormIds = BizObjectLayoutPageUtils.getExtFormIds(formId);
        if (refFormIds.size() <= 1) {
            GotoDesignerUtils.gotoDesigner(PageType.Page.getValue(), getView(), formId);
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("devpn_selectlayout");
            showParameter.setCustomParam(FORM_ID, formId);
            showParameter.setCustomParam("layoutIds", SerializationUtils.toJsonString(refFormIds));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 发送规则设计器元数据表示
     */
    private void sendRuleDesignMeta() {
        // Builds the rule designer metadata and pushes it to the client.
        List<Map<String,String>> messages = new ArrayList<>(10);
        Map<String, Object> currentContent = getCurrentMetaData();
        if (currentContent != null) {
            // With a null view, resourceCheck only collects its errors. They are attached to the
            // reply under "messages" instead of being shown as notifications.
            resourceCheck(currentContent, null, messages);
        }

        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        String xmlFuncs = (String) getView().getFormShowParameter().getCustomParam("functiontypes");
        // The functiontypes XML from the show parameter is passed along, and the metadata is
        // deserialized again from the cache.
        Map<String, Object> ret = RuleDesignMetaHelper
                .getRuleDesignMeta(META_TYPE_ENTITY_META, 1,
                        getCurrentMetaData(), false, xmlFuncs);

        if(messages.size()>0){
            ret.put("messages",messages);
        }
        clientViewProxy.invokeControlMethod(ENTITY_DESIGNER, "setDesignMeta", new Object[] {ret});
    }

    /**
     * Updates current_metadata from the live client content.
     */
    private void mergeClientData2CurrentDesignMeta() {
        Map<String, Object> curDesignMeta = getCurrentContent();
        // Nothing is merged when the designer returns no content.
        if (curDesignMeta == null) {
            return;
        }
        // The cached copy supplies the parts the client does not edit. In both maps the first
        // Items entry is the main entity.
        Map<String, Object> orgDesignMeta = getCurrentMetaData();
        Map<String, Object> curEntityMeta = (Map<String, Object>)curDesignMeta.get(META_TYPE_ENTITY_META);
        List<Map<String, Object>> curEntityItems = (List<Map<String, Object>>)curEntityMeta.get(ITEMS);
        Map<String, Object> curMainEntity = (Map<String, Object>)curEntityItems.get(0);
        Map<String, Object> orgEntityMeta = (Map<String, Object>)orgDesignMeta.get(META_TYPE_ENTITY_META);
        List<Map<String, Object>> orgEntityItems = (List<Map<String, Object>>)orgEntityMeta.get(ITEMS);
        Map<String, Object> orgMainEntity = (Map<String, Object>)orgEntityItems.get(0);
        //业务控制不在客户端设计器中管理，需要将该属性返回来
        Object businessControl = orgMainEntity.get("BusinessControl");
        if (businessControl != null) {
            curMainEntity.put("BusinessControl", businessControl);
        }
        //业务操作不在客户端设计器中管理，需要将该属性返回来
        Object operations = orgMainEntity.get("Operations");
        if (operations != null) {
            curMainEntity.put("Operations", operations);
        }
        //权限维度属性不在客户端设计器中管理，需将该属性返回来
        Object permissionDimension = orgMainEntity.get("PermissionDimension");
        if (permissionDimension != null) {
            curMainEntity.put("PermissionDimension", permissionDimension);
        }
        curDesignMeta.put(META_TYPE_ENTITY_META, curEntityMeta);
        Map<String, Object> formMeta = (Map<String, Object>)curDesignMeta.get("formmeta");
        // 表单元数据客户端不进行管理，此处需从源文件中获取
        if (formMeta == null) {
            formMeta = (Map<String, Object>)orgDesignMeta.get("formmeta");
            curDesignMeta.put("formmeta", formMeta);
        }
        // The merged content becomes the new working copy. The meta viewer tab is then closed and
        // its cache entry removed, so the next openMeta builds a fresh view.
        getPageCache().put(CURRENT_METADATA, SerializationUtils.toJsonString(curDesignMeta));

        //元数据项内容编写完成后，关闭子页面
        closeSubPage("meta");
    }

    private void loadSubPage(String tabId,String pageNumber, String pageId) {
        // The current tab is recorded before anything else, even when an already open page is only
        // refreshed.
        getPageCache().put(CURRENT_TAB_ID, tabId);
        // 如果需要打的页面已经打开，不重复打开
        if(StringUtils.isNotBlank(pageId)
            && StringUtils.isNotBlank(getPageCache().get(tabId))){
            // Reuse path, taken when the client sent a page id and the cache holds one for this
            // tab. The sub-page's merge plugin reports whether entity metadata changed; if so, its
            // view is refreshed and its actions are pushed through this view.
            Map<String, Object> currentContent = getCurrentContent();
            if ((currentContent != null)) {
                IEntityDesignerMergeModel modelMerger = getModelMerger(tabId);
                if (modelMerger != null) {
                    boolean needUpdateView = modelMerger.entityMetadataChanged();
                    if (needUpdateView) {
                        IFormView view = modelMerger.getSubView();
                        view.updateView();
                        getView().sendFormAction(view);
                    }

                }
            }
        }else{
            // Opens a new sub-page inside the designer container. Entity id, number and the cached
            // route are copied from this page; onlyOne is "false" and tabId names the tab.
            FormShowParameter parentFormShowParameter = (FormShowParameter)getView().getFormShowParameter();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(pageNumber);
            showParameter.setCustomParam(ENTITY_ID_KEY, parentFormShowParameter.getCustomParam(ENTITY_ID_KEY));
            String dbRoute= getPageCache().get(DB_ROUTE);
            if(StringUtils.isNotBlank(dbRoute)){
                showParameter.setCustomParam(DB_ROUTE,dbRoute);
            }
            showParameter.setCustomParam(ENTITY_ID_KEY, parentFormShowParameter.getCustomParam(ENTITY_ID_KEY));
            showParameter.setCustomParam(NUMBER, parentFormShowParameter.getCustomParam(NUMBER));
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("entitydesigner");
            Map<String, String> cusOpenStyleParam = new HashMap<>();
            cusOpenStyleParam.put(ONLY_ONE, "false");
            cusOpenStyleParam.put(TAB_ID, tabId);
            showParameter.getOpenStyle().setCustParam(cusOpenStyleParam);;
            // The business control page may be switched to view status when extensibility locks
            // it.
            if("bos_devpn_businesscontrol".equals(pageNumber)){
                lockBusinessControlPage( showParameter);
            }
            // The page id is cached under the tab key before showing. getSubModel, getModelMerger
            // and closeSubPage find the page through this entry.
            getPageCache().put(tabId, showParameter.getPageId());
            getView().showForm(showParameter);
        }

    }
    /**
     * 业务控制被扩展锁定时，以查看状态打开业务控制页面
    * @param parameter 页面打开参数
    */
    private void lockBusinessControlPage(FormShowParameter parameter) {
        // 根据实体id加载实体元数据
        String entityId = getEntityId();
        // Reads the stored entity metadata and asks ExtensibleDao for the lock type of the
        // BusinessControl field property, using the entity's model type and master id.
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        String modelType = metadata.getModelType();
        String masterId = metadata.getMasterId();
        String lockType = ExtensibleDao.getExtLockType(metadata, "Field", modelType, masterId, "BusinessControl").toString();
        // Only the literal "lock" switches the page to view status; any other lock type leaves the
        // default status.
        if ("lock".equals(lockType)) {
            parameter.setStatus(OperationStatus.VIEW);
        }
    }
    /**
     * 创建空白表单元数据
     * @param newParam newParam 建模期入参
     * @return 元数据
     */
    private Map<String,Object> createBlackTemplate(Map<String,Object> newParam){
        Map<String,Object> designerMetadata = null;
        // Returns null when no creation parameters are given; otherwise the blank model built from
        // them.
        if(newParam!=null){
            EntityDesignerData designerData = new EntityDesignerData();
            designerMetadata = designerData.createBlankModel(newParam);
        }
        return designerMetadata;
    }

    /**
     * 记录元数据修改时间
     *
     * @param formId 表单id
     * @param designerMetadata 表单元数据
     */
    private void recordTimeAndAquireMutex(String formId, Map<String, Object> designerMetadata) {
        // Example: a modify date whose getTime() is 123456 is cached as "123456"; a missing date
        // is cached as "0".
        Date date = (Date) designerMetadata.get(MODIFY_DATE);
        long modifyDate = (date == null ? 0 : date.getTime());
        getPageCache().put(MODIFY_DATE, String.valueOf(modifyDate));
    }

    /**
     * 取值域字段别名
     */
    @Override
    public void getPropertyAlias(PropertyEvent e) {
        // Converts a property value into its display alias. The open parameter's formId chooses
        // the converter; with no form parameter or no converter, nothing is sent back.
        Map<String, Object> openParameter = (Map<String, Object>)e.getParam().get(FORM);
        if (openParameter != null) {
            String formId = (String)openParameter.get(FORM_ID);
            IPropertyConverter cv = PropertyConverterFactory.create(formId);
            if (cv != null) {
                // The converter receives the event context, the item id and the cached model type
                // before converting.
                cv.setContext(e.getParam().get(CONTEXT), e.getItemId());
                cv.setModelType(getPageCache().get(MODE_TYPE));
                Object value = e.getParam().get(VALUE);
                Object alias = cv.convert(value);
                Map<String, Object> para = new HashMap<>();
                para.put("itemId", e.getItemId());
                para.put("metaType", e.getMetaType());
                para.put(PROPERTY_NAME, e.getPropertName());
                para.put(VALUE, value);
                para.put("alias", alias);
                // The reply carries item id, meta type, property name, raw value and alias, and
                // goes to the designer control that raised the event.
                EntityDesigner designer = (EntityDesigner) e.getSource();
                designer.setProperty(para);
            }
        }
    }

    private ISubDesginer getISubDesigner(String metaType) {
        // List and mobile list metadata get the list designer plugin and mobile metadata gets the
        // mobile bill designer plugin. Any other type returns null.
        ISubDesginer o = null;
        if (LIST_META.equals(metaType) || MOB_LIST_META.equals(metaType)) {
            o = new BillListCDWDesignerPlugin();
        } else if (MOB_META.equals(metaType)) {
            o = new MobBillDesignerPlugin();
        }

        return o;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles closed dialogs by action id; more than one branch can be checked for the same
        // event.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A string returned by the address dialog is stored in the session under "libaddress".
        if ("setaddresscallback".equals(actionId) && (returnData != null)) {
            String libAddress = (String)returnData;
            SessionManager.getCurrent().put("libaddress", libAddress);
        }

        // For property edits, a list result first goes through cacheRefField so related-field
        // changes are tracked, then all properties are applied. A single map is applied directly.
        // The cached property event parameters are then cleared.
        if ("propertyEdit".equalsIgnoreCase(actionId) && (returnData != null)) {
            EntityDesigner designer = (EntityDesigner)getView().getControl(getDesignerKey());
            if (returnData instanceof List) {
                List<Map<String, Object>> returnList = (List<Map<String, Object>>)returnData;
                //获取关联字段，临时缓存该字段，以备删除关联字段后删除实体field
                cacheRefField(returnList);
                designer.setProperty(returnList);
            } else {
                designer.setProperty((Map<String, Object>)returnData);
            }

            PropertyEditHelper.clearPropEventParamCache(getView());
        }

        // The function setting string is passed to the client designer's setFunctionParams.
        if ("showFunction".equals(actionId) && returnData != null) {
            String functionSetting = (String)e.getReturnData();
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "setFunctionParams", new Object[] {functionSetting});
        }
        // The custom rule setting dialog's return data is cast to a Map and forwarded to the
        // client, with no null check.
        if(CALL_ACTION_SHOW_CUSTOM_RULE_SERVICE_SETTING.equalsIgnoreCase(actionId)) {
            // 自定义规则设置完毕， 回写参数
            Map setting = (Map) returnData;
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "setCustomRuleAction", new Object[] {setting});
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Callback "createextendappandpage" shows the not-your-resource error whatever button was
        // pressed.
        if ("createextendappandpage".equals(messageBoxClosedEvent.getCallBackId())) {
            String errorMsg =
                ResManager.loadKDString("资源不属于当前开发商，请通过开发平台应用和资源扩展按钮扩展后再进行编辑。",
                    "EntityDesignerPlugin_9", "bos-devportal-new-plugin");
            this.getView().showErrorNotification(errorMsg);
        } else if ("openeextendappandpage".equals(messageBoxClosedEvent.getCallBackId())) {
            // Callback "openeextendappandpage" with Yes opens the designer for the extension form
            // number cached under "extNum".
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                FormController srv = (FormController)this.getView().getService(IFormController.class);
                String extFormId = getPageCache().get("extNum");
                srv.showDesigner(extFormId);
            }
        } else {
            // Any other callback answered with No disables the designer header.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                getView().setEnable(Boolean.valueOf(false), new String[] {"designerheader"});
            }
        }
    }

    /**
     * Marks every element as inherited. Each item must be an AbstractElement or the cast fails.
     */
    private void setInherit(List<?> items) {
        for (Object item : items) {
            ((AbstractElement)item).setInherit(true);
        }
    }

    //比较当前应用程序最后已知的元数据和当前对话框提供的元数据
    private boolean checkMetaModifier(
        Map<String, Object> lastestMetadata, String modifyTimeStamp, StringBuilder errMsgBuilder) {
        // A missing cached timestamp passes the check, since no baseline exists.
        if (modifyTimeStamp == null) {
            return true;
        }
        // Conflict rule: the last modifier is another user and the stored modify time is at least
        // 5000 ms past the cached one. Example: cached 100000, stored 104999 passes; stored 105000
        // fails.
        Date lastestModifyDate = (Date)lastestMetadata.get(MODIFY_DATE);
        String modifyId = (String)lastestMetadata.get("modifierId");
        // 当前用户非最终修改人，且最终修改时间晚于本页记录的修改时间5s以上
        if (!StringUtils.equals(RequestContext.get().getUserId(), modifyId) && lastestModifyDate != null
            && lastestModifyDate.getTime() >= Long.parseLong(modifyTimeStamp) + 5000) {
            // A known modifier id produces a message with the user's name and the formatted save
            // time; a blank id produces a generic message.
            if (StringUtils.isNotBlank(modifyId)) {
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(modifyId));
                if (userInfo != null) {
                    errMsgBuilder.append(MessageFormat.format(ResManager
                            .loadKDString("该表单元数据已经被{0}在{1}保存，可能存在版本冲突，请刷新页面后修改。",
                                "EntityDesignerPlugin_10", "bos-devportal-new-plugin"), userInfo.get("name"),
                        DateFormat.getDateTimeInstance().format(lastestModifyDate)));
                }
            } else {
                errMsgBuilder.append(ResManager.loadKDString("该表单元数据已被其他用户保存，可能存在版本冲突。请刷新页面后修改。",
                    "EntityDesignerPlugin_11", "bos-devportal-new-plugin"));
            }
            return false;
        }

        return true;
    }

    // 检查元数据版本，如果不一致，不能保存
    private boolean checkMetadataVersion() {
        // The record id is read from the page-cache entry "id". When it is blank, there is nothing
        // to compare and the check passes.
        String id = getPageCache().get(ID_2);
        if (StringUtils.isBlank(id)) {
            return true;
        }
        String modifyDate = getPageCache().get(MODIFY_DATE);

        // Loads the latest stored designer metadata and checks the last modifier and modify time
        // first.
        Map<String, Object> lastestMetadata = MetadataDao.loadDesignerMetadata(id);
        StringBuilder errMsgBuilder = new StringBuilder();
        if (!checkMetaModifier(lastestMetadata, modifyDate, errMsgBuilder)) {
            this.getView().showErrorNotification(errMsgBuilder.toString());
            return false;
        }

        // The merge version check runs only when one was cached at open. Example: cached "3" and
        // stored "4" logs both values and blocks the save; a null stored version also blocks it.
        String oldMergeVer = getPageCache().get(mergeVersion);

        //打开时版本号为空，应该是旧元数据，因此不做版本号校验
        if (!StringUtils.isBlank(oldMergeVer)) {
            String newMergeVer = (String)lastestMetadata.get(mergeVersion);

            if (!oldMergeVer.equals(newMergeVer)) {
                LOG.info(MessageFormat.format(ResManager.loadKDString(
                        "该表单元数据或源页面已被其他用户保存，可能存在版本冲突。请刷新页面后修改。设计器缓存版本：{0}，新版本：{1}。",
                        "EntityDesignerPlugin_12", "bos-devportal-new-plugin"), oldMergeVer,
                    newMergeVer));

                this.getView()
                    .showErrorNotification(ResManager.loadKDString(
                        "该表单元数据或源页面已经被其他用户保存，可能存在版本冲突，请刷新页面后修改。",
                        "EntityDesignerPlugin_13", "bos-devportal-new-plugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether the resource belongs to the current ISV. Problems go to the view as a
     * notification, to the message list, or to both, depending on which argument is non-null.
     */
    private boolean resourceCheck(Map<String, Object> content, IFormView view, List<Map<String, String>> messages) {
        String currentIsv = ISVService.getISVInfo().getId();
        // Without a registered developer the check fails at once.
        if (StringUtils.isBlank(currentIsv)) {
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。",
                "EntityDesignerPlugin_14", "bos-devportal-new-plugin");
            if(view != null) {
                view.showErrorNotification(errorMsg);
            }
            if(messages != null) {
                Map<String, String> message = new HashMap<>(2);
                message.put(MESSAGE, errorMsg);
                message.put(MESSAGE_TYPE, ERROR);
                messages.add(message);
            }
            return false;
        }
        // An explicit isDeveloper of false skips ownership checks; null or true continues.
        Boolean isDeveloper = (Boolean)content.get("isDeveloper");
        // 如「非平台开发者」不做资源校验
        if (null != isDeveloper && !isDeveloper) {
            return true;
        }
        // formmeta may be absent, in which case the form ISV is treated as null.
        Map<String, Object> entityMeta = (Map<String, Object>)content.get(META_TYPE_ENTITY_META);
        Map<String, Object> formMeta = (Map<String, Object>)content.get(FORM_META);
        String formMetaIsv = formMeta == null ? null : (String)formMeta.get("Isv");
        if (entityMeta != null) {
            String metadataIsv = (String)entityMeta.get("Isv");
            // Same resolution as the toolbar: a blank entity ISV becomes the current ISV (when it
            // equals ISV_KINGDEE), else the form ISV, else the current ISV. The resolved value is
            // written back into the content map.
            if (StringUtils.isBlank(metadataIsv)) {
                if (ISV_KINGDEE.equalsIgnoreCase(currentIsv)) {
                    metadataIsv = currentIsv;
                } else {
                    if (formMeta != null) {
                        metadataIsv = (String)formMeta.get("Isv");
                    }
                    if (StringUtils.isBlank(metadataIsv)) {
                        metadataIsv = currentIsv;
                    }
                }
                entityMeta.put("Isv", metadataIsv);
            } else {
                //实体开发商不为空，且表单开发商也不为空，且两者不一致
                if (StringUtils.isNotBlank(formMetaIsv) && !StringUtils.equals(formMetaIsv, metadataIsv)) {
                    // A non-blank form ISV that differs from the entity ISV replaces it, and the
                    // entity map is updated to match.
                    metadataIsv = formMetaIsv;
                    entityMeta.put("Isv", metadataIsv);
                }
            }
            if (StringUtils.equals(currentIsv, metadataIsv)) {
                return true;
            }
        }

        // Reached when the resolved ISV differs or when there is no entitymeta at all.
        String errorMsg = ResManager.loadKDString("资源不属于当前开发商，请通过开发平台应用和资源扩展按钮扩展后再进行编辑。",
            "EntityDesignerPlugin_15", "bos-devportal-new-plugin");
        if(view != null) {
            view.showErrorNotification(errorMsg);
        }
        if(messages != null) {
            Map<String, String> message = new HashMap<>(2);
            message.put(MESSAGE, errorMsg);
            message.put(MESSAGE_TYPE, ERROR);
            messages.add(message);
        }
        return false;
    }

    /**
     * 保存
     */
    private void saveData() {
        // 生产环境不允许进行保存操作
        if (EnvTypeHelper.isProductEnv()) {
            // Production environments refuse edits before any other check runs.
            String errorMsg =
                ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。",
                    "EntityDesignerPlugin_16", "bos-devportal-new-plugin");
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        //检查环境类型
        if (EnvTypeHelper.isDeploying()) {
            // Saving is refused during deployment.
            String errorMsg =
                ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。",
                    "EntityDesignerPlugin_17", "bos-devportal-new-plugin");
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        // isInValidIsv()会显示操作提示信息
        if (isInValidIsv()) {
            // isInValidIsv has already shown its prompt and disabled save.
            return;
        }
        EntityDesigner designer = getEntityDesigner();
        // Save reads the live designer content. Without content nothing happens and no message is
        // shown.
        Map<String, Object> content = designer.getContent();
        if (content != null) {
            // The version and conflict check comes before any merge, so a stale page changes
            // nothing.
            if (!checkMetadataVersion()) {
                return;
            }
            // 合并业务控制
            if (!mergeCurrentContent(content, BUSINESS_CONTROL)) {
                // Sub-page merges run in a fixed order: business control, business operation,
                // permission control. The first failure focuses its tab and stops the save.
                return;
            }

            // 合并业务操作
            if (!mergeCurrentContent(content, BUSINESS_OPERATION)) {
                return;
            }
            // 合并权限控制
            if (!mergeCurrentContent(content, PERM_CONTROL)) {
                return;
            }

            // Resource ownership is checked after the merges, on the merged content; the check may
            // rewrite the entity Isv.
            EntityDesignerData designerData = new EntityDesignerData();

            // 检查字段的资源所有权（该校验主要是对后台接口的调用的校验）
            if (!resourceCheck(content, this.getView(), null)) {
                return;
            }

            //校验各表主键
            String talentCode = RequestContext.get().getTenantCode();
            // The primary key check runs unless the system property named after the tenant code
            // plus "_validateEntryPrimary" is set to anything other than "true". For example,
            // setting it to "false" skips the check.
            if (!"true".equals(System.getProperty(talentCode + "_validateEntryPrimary", "true"))) {
            } else if (!validateEntryPrimaryKey(content)) {
                return;
            }

            //将当前页面信息写入pageCache
            String oldContent = getPageCache().get("oldmetadata");

            // The saved map copies the content without its formmeta, which is taken from the
            // database below.
            Map<String, Object> saveData = new HashMap<>(10);
            saveData.putAll(content);
            saveData.remove(FORM_META);
            // Locale items come from the page cache, not from the client.
            Map<String, Object> allLocaleData = SerializationUtils.fromJsonString(getPageCache().get("localeItems"), Map.class);
            //根据规则:存储国际化为空则去掉表单国际，不为空则更新表单相关国际相关
            Object oldFormLocale = allLocaleData.remove("form");
            //当获取当前缓存的国际化表单国际（包括本地化分离）
            String id = (String)content.get("id");
            // The stored metadata is reloaded in the request language. If the cached locale items
            // had a form entry, it is replaced by the stored one; otherwise the form entry stays
            // removed.
            Map<String, Object> dbMetaData = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
            if (oldFormLocale != null) {//有表单国际则取DB数据
                allLocaleData.put("form", ((Map<String, Object>)dbMetaData.get("localeItems")).get("form"));
            }
            // Both the content and the saved map carry the same locale map, so later snapshots of
            // the content include it.
            content.put("localeItems", allLocaleData);
            saveData.put(LOCALE_ITEMS, allLocaleData);
            // Form metadata is always taken from storage. The extensible merge that follows
            // receives this map as its form argument.
            Map<String, Object> formMetaData = (Map<String, Object>)dbMetaData.get(FORM_META);
            saveData.put(FORM_META, formMetaData);

            // 合并扩展属性
            if (!mergeCurrentContent(content, EXTENSIBLE, formMetaData)) {
                return;
            }

            // The save receives the previous snapshot from oldmetadata as its old version.
            Map<String, Object> result = designerData.save(saveData,
                    (Map<String, Object>) SerializationUtils.fromJsonString(oldContent, Map.class));

            // The new modify time comes from the result, or the current time when the result has
            // none, so the next conflict check uses this save as its baseline.
            Date date = (Date) result.get(MODIFY_DATE);
            getPageCache().put(MODIFY_DATE, String.valueOf((date == null ? System.currentTimeMillis() : date.getTime())));

            analyseSaveResult(saveData, result);
        }
    }

    /**
     * Opens the read-only metadata viewer tab.
     */
    private void openMeta(String pageId) {
        if(StringUtils.isNotBlank(pageId)
            && StringUtils.isNotBlank(getPageCache().get(META))){
            // The viewer is not reopened when the client already has it and the cache still holds
            // its page id.
            return;
        }

        // The viewer content is built from the cached working copy, not from the live client
        // content.
        Map<String, Object> currentMetaData = getCurrentMetaData();
        DesignerMetas metas = new DesignerMetas();
        EntityDesignerData designerData = new EntityDesignerData();
        metas.setItems(designerData.getDesignerMeatadata(currentMetaData));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ide_metadataxml");
        showParameter.setCustomParam(METAS, metas.toJsonString());
        showParameter.setCustomParam(READONLY, Boolean.TRUE);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(ENTITY_DESIGNER);
        Map<String, String> cusOpenStyleParam = new HashMap<>();
        cusOpenStyleParam.put(ONLY_ONE, "false");
        cusOpenStyleParam.put(TAB_ID, META);
        showParameter.getOpenStyle().setCustParam(cusOpenStyleParam);
        // Page id cached under "meta" so the merge step can close this tab later.
        getPageCache().put(META, showParameter.getPageId());
        getView().showForm(showParameter);
    }

    //获取子页面的数据模型
    private IDataModel getSubModel(String subId) {
        // Sub-page model lookup: tab key, then cached page id, then session view, then its model.
        // A missing link returns null.
        String pageId = getPageCache().get(subId);
        if (StringUtils.isBlank(pageId)) {
            return null;
        }

        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }

        return view.getModel();
    }

    /**
     * Returns the first plugin of the sub-page's view that implements IEntityDesignerMergeModel,
     * or null when the page or the plugin is missing.
     */
    private IEntityDesignerMergeModel getModelMerger(String subId) {
        String pageId = getPageCache().get(subId);
        if (StringUtils.isBlank(pageId)) {
            return null;
        }

        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }

        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)view.getService(FormViewPluginProxy.class);

        for (IFormPlugin plugIn : pluginProxy.getPlugIns()) {
            if (plugIn instanceof IEntityDesignerMergeModel) {
                return (IEntityDesignerMergeModel)plugIn;
            }
        }

        return null;
    }

    /**
     * Closes a sub-page if both its cached id and its session view exist.
     */
    private void closeSubPage(String tabId) {
        String pageId = getPageCache().get(tabId);
        if (StringUtils.isBlank(pageId)) {
            return;
        }

        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return;
        }
        // The cache entry is removed before closing, so later loadSubPage calls open a new page.
        // The close is then sent to the client through this view.
        getPageCache().remove(tabId);
        view.close();
        // 将子页面关闭事件通知到主页面
        getView().sendFormAction(view);
    }

    /**
     * Live content of the client designer, as opposed to the cached snapshots.
     */
    private Map<String, Object> getCurrentContent() {
        EntityDesigner designer = (EntityDesigner)this.getControl(ENTITY_DESIGNER);
        return designer.getContent();
    }
    /**
     * Prefers current_metadata and falls back to oldmetadata. Each call deserializes the JSON
     * again, so callers get their own map and changing it does not touch the cache.
     */
    private Map<String, Object> getCurrentMetaData() {
        String oldContentStr = getPageCache().get(OLD_METADATA);
        String currentContentStr = getPageCache().get(CURRENT_METADATA);
        String contentStr = (StringUtils.isNotBlank(currentContentStr)) ? currentContentStr: oldContentStr;
        return (Map<String, Object>)SerializationUtils.fromJsonString(contentStr, Map.class);
    }

    /**
     * 通过合并已经完成的子页面编辑，合并到主编辑界面的数据模型之上
     * <p>
     * 由主界面调用子界面，进而调用子界面的插件实现模型合并，主界面不实现合并
     *
     * @param context 上下文数据模型
     * @param subId 子页面id
     */
    private boolean mergeCurrentContent(Map<String, Object> context, String subId) {
        // Merge without form metadata; used for business control, operation and permission tabs.
        return mergeCurrentContent(context, subId, null);
    }

    private boolean mergeCurrentContent(Map<String, Object> context, String subId, Map<String, Object> formMeta) {
        IDataModel subModel = getSubModel(subId);
        // Tabs that were never opened, or whose view is gone, have nothing to merge and count as
        // success.
        if (subModel == null) {
            return true;
        }

        IEntityDesignerMergeModel modelMerger = getModelMerger(subId);
        if (modelMerger == null) {
            return true;
        }

        // The merger edits the first Items entry (the main entity) and the entity meta inside the
        // given content map.
        Map<String, Object> entityMeta = (Map<String, Object>)context.get(META_TYPE_ENTITY_META);
        List<Map<String, Object>> items = (List<Map<String, Object>>)entityMeta.get(ITEMS);
        Map<String, Object> mainEntity = items.get(0);
        Map<String, Object> result = null;
        // The four-argument merge is used only when form metadata is supplied, as in the
        // extensible tab.
        if (formMeta != null) {
            result = modelMerger.mergeModel(subModel, mainEntity, entityMeta, formMeta);
        } else {
            result = modelMerger.mergeModel(subModel, mainEntity, entityMeta);
        }
        // A null result or a blank "errors" string means success. Otherwise the errors are shown,
        // the failing tab is focused and false stops the save.
        if (result == null) {
            return true;
        }

        String sErrors = (String)result.get("errors");
        if (StringUtils.isNotBlank(sErrors)) {
            // 如果有保存报错，转到相关子页面进行处理
            this.getView().showErrorNotification(sErrors);
            EntityDesigner entityDesigner = getEntityDesigner();
            entityDesigner.setTabFocus(subId);
            return false;
        }
        return true;
    }

    /**
     * 处理保存结果：成功时刷新缓存与子页面并提示，失败时显示错误
     *
     * @param content 保存的元数据
     * @param result 保存结果
     */
    private void analyseSaveResult(Map<String, Object> content, Map<String, Object> result) {
        EntityDesigner designer = getEntityDesigner();
        // The success flag is unboxed directly from the save result.
        boolean success = (Boolean)result.get(SUCCESS);
        if (success) {
            // Related-field mappings are written unless the field creation way is "3".
            if (!"3".equals(FieldsType.getFieldCreateWay())) {
                this.saveFieldsMap(designer);
            }

            // 记录上轮次保存的原始元数据(上轮次的元数据 + 最新一轮次修改内容)
            String originMetaData = getPageCache().get(ORIGIN_METADATA);
            // The saved content is checked for ISV changes against the snapshot taken when the
            // page was opened.
            Map<String, Object> oldMetaDataObj = (Map<String, Object>)SerializationUtils.fromJsonString(originMetaData, Map.class);
            MetaIsvCheck.checkEntity(getView(), content, oldMetaDataObj);

            // 记录当轮次的元数据
            String json = SerializationUtils.toJsonString(content);
            // The saved content becomes both the old and the current snapshot, so the next save
            // diffs against it.
            getPageCache().put(OLD_METADATA, json);
            getPageCache().put(CURRENT_METADATA, json);

            // 表单元数据保存时记录元数据变更日志
            Map<String, Object> formMap = (Map<String, Object>)content.get(FORM_META);
            // A metadata change log entry is written when form metadata with Key and Id is
            // present.
            if (formMap != null) {
                String formNumber = (String)formMap.get("Key");
                String formId = (String)formMap.get("Id");

                // 记录日志信息，非功能相关
                writeLog(formId, formNumber);
            }
            // A true "warning" flag turns the result message into a tip instead of a success
            // notice.
            if (Boolean.TRUE.equals(result.get("warning"))) {
                this.getView().showTipNotification((String)result.get(MESSAGE));
            } else {
                this.getView().showSuccessNotification((String)result.get(MESSAGE));
            }
            // 数据模型保存成功后需要关闭再打开可用的插件
            closeSubPage(DATA_MODEL);
            // Data model, plugins and extensible tabs are closed so stale models are dropped. Only
            // the one that is the current tab is reopened, with a null pageId forcing a fresh
            // page.
            if ((DATA_MODEL.equalsIgnoreCase(getPageCache().get(CURRENT_TAB_ID)))) {
                loadSubPage(DATA_MODEL,"bos_devpn_datamodel", null);
            }
            // 操作插件保存成功后需要关闭再打开可用的插件
            closeSubPage(PLUGINS);
            if ((PLUGINS.equalsIgnoreCase(getPageCache().get(CURRENT_TAB_ID)))) {
                loadSubPage(PLUGINS,"bos_devpn_plugin", null);
            }
            //扩展保存成功后需要关闭再打开页面
            closeSubPage(EXTENSIBLE);
            if ((EXTENSIBLE.equalsIgnoreCase(getPageCache().get(CURRENT_TAB_ID)))) {
                loadSubPage(EXTENSIBLE,"devpn_extensibility", null);
            }
            // Runtime metadata of forms bound to this entity is rebuilt; a missing id becomes ""
            // and is skipped.
            rebuildRelatedForm((String) content.getOrDefault(ID_2, ""));

        }
        // 保存失败，显示相关失败提示
        else {
            // The errors are round-tripped through JSON into plain maps for the designer's error
            // markers, and are also joined into one notification text.
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get(ERRORS);
            String strError = SerializationUtils.toJsonString(errorList);
            List<Map<String, Object>> errorMaps = SerializationUtils.fromJsonStringToList(strError, Map.class);
            designer.showErrors(errorMaps);
            this.getView().showErrorNotification(buildErrMsg(errorList));
        }
    }

    /**
     * 保存关联字段与实体的对应关系
     * 
     * @param designer
     *            实体设计器对象
     */
    private void saveFieldsMap(EntityDesigner designer) {
        // Updates the related-field table after a save. All exceptions are logged and swallowed,
        // so a failure here never undoes the save.
        try {
            if (designer == null) {
                return;
            }
            Map<String, Object> designerContent = designer.getContent();
            if (designerContent == null || designerContent.size() == 0) {
                return;
            }
            Object entityMetaObject = designerContent.get(META_TYPE_ENTITY_META);
            if (entityMetaObject == null) {
                return;
            }
            Object items = ((Map<String, Object>)entityMetaObject).get(ITEMS);
            if (items == null) {
                return;
            }
            ArrayList<Map<String, Object>> itemsList = (ArrayList<Map<String, Object>>)items;
            // Field relation records are stored under the bos_devpn_field entity type.
            MainEntityType type = EntityMetadataCache.getDataEntityType("bos_devpn_field");

            // Pending deletions are written first, so related fields removed in this session are
            // gone before new links are added.
            String entityNumber = (String)((Map<String, Object>)entityMetaObject).get("Key");
            // 删除无关联的关联字段改变字段类型
            saveDeleteField2Db(entityNumber);
            // For devType "2" the links use the parent entity's name; otherwise the entity's own
            // Key.
            MainEntityType entity;
            String entityId;
            if ("2".equalsIgnoreCase((String)designerContent.get("devType"))) {
                String parentId = (String)((Map<String, Object>)entityMetaObject).get("ParentId");
                entity = (MainEntityType)EntityMetadataCache.getDataEntityTypeById(parentId);
                entityId = entity.getName();
            } else {
                entity = EntityMetadataCache.getDataEntityType(entityNumber);
                entityId = entityNumber;
            }
            // Only items whose _Type_ is in FieldsType.FIELD_TYPE_MAPPER and that carry a RefField
            // JSON value are processed.
            for (int i = 0; i < itemsList.size(); i++) {
                Map<String, Object> item = itemsList.get(i);
                if (FieldsType.FIELD_TYPE_MAPPER.containsKey(item.get("_Type_"))) {// 是给格式化需要的字段类型
                    Object refField = item.get("RefField");
                    if (refField != null) {
                        Map<String, Object> refFieldMap = (Map<String, Object>)SerializationUtils
                            .fromJsonString((String)refField, Map.class);
                        Object id = refFieldMap.get("Id");
                        // The RefField Id loads the related field record whose entryentity rows
                        // list the entities using it.
                        DynamicObject fieldData = BusinessDataReader.loadSingle(id, type);
                        DynamicObjectCollection entryRows = fieldData.getDynamicObjectCollection("entryentity");
                        boolean refContainCurrentEntity = false;
                        String relationType = "R";
                        // Rows without an entity object are skipped. relationType keeps the type
                        // of the last row scanned, and that value picks the branch below.
                        for (DynamicObject row : entryRows) {
                            Object entryentity = row.get("entityId");
                            if (!(entryentity instanceof DynamicObject)) {
                                continue;
                            }
                            relationType = (String)row.get("type");
                            // A row for this entity with type R means the link already exists, and
                            // the scan stops.
                            if (entityId
                                .equalsIgnoreCase((String)((DynamicObject)entryentity).get(NUMBER))
                                && "R".equalsIgnoreCase(relationType)) {
                                refContainCurrentEntity = true;
                                break;
                            }
                            // 类型为A的行改为R
                            if ("A".equalsIgnoreCase(relationType)) {
                                // Rows of type A are switched to R in memory while scanning.
                                row.set("type", "R");
                            }
                        }
                        if (!refContainCurrentEntity) {
                            // Example: rows [R for another entity, A for another] turn the A row
                            // into R but leave relationType "A", so the record is only updated.
                            // Rows [A, R] for other entities add a new R row with seq 2 and save.
                            if ("R".equalsIgnoreCase(relationType)) {
                                int startSeq = entryRows.size();
                                long[] ids = ID.genLongIds(1);
                                String fieldnumber = (String)item.get("Key");
                                IDataEntityProperty property = entity.getAllFields().get(fieldnumber);
                                // When the entity has no field with the item Key, the method logs
                                // and returns, which also skips clearing the caches below.
                                if (property == null) {
                                    LOG.error(
                                        "EntityDesignerPlugin.saveFieldsMap property is null, refFieldKey is {}",
                                        fieldnumber);
                                    return;
                                }
                                // The new link row gets type R, the field key and caption from the
                                // entity property, the entity id, the next seq and a freshly
                                // generated id.
                                DynamicObject newRow = entryRows.addNew();
                                newRow.set("type", "R");
                                newRow.set("fieldkey", property.getName());
                                newRow.set("entityid_id", entityId);
                                newRow.set("fieldcaption", property.getDisplayName());
                                newRow.set("seq", startSeq++);
                                newRow.set(ID_2, ids[0]);
                                BusinessDataWriter.save(type, new Object[] {fieldData});
                            } else {
                                BusinessDataWriter.update(type, new Object[] {fieldData});
                            }
                        }
                    }
                }

            }
            // 清空当前缓存的需要删除的map集合
            getPageCache().remove("cacherefields");
            // Pending related-field caches are cleared only after every item was handled without
            // an early return.
            getPageCache().remove("deleterefieldids");
            getPageCache().remove("deletefiledkey");

        } catch (Exception e) {
            LOG.error("EntityDesignerPlugin.saveFieldsMap throw excption : {}", e.getMessage());
        }
    }

    /**
     * 重建实体对应的单据的runtime元数据
     * @param entityId 实体id
     */
    private void rebuildRelatedForm(String entityId){
        // Blank ids are ignored.
        if(StringUtils.isBlank(entityId)){
            return;
        }

        // Selects form design records bound to this entity whose ftype is not '2'.
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid from t_meta_formdesign where ftype != '2' and ");
        builder.appendIn("fentityid", new Object[]{entityId});
        List<String> ids = DB.query(DBRoute.meta, builder, resultSet -> {
            List<String> formIds = new ArrayList<>(3);
            while (resultSet.next()){
                formIds.add(resultSet.getString("fid"));
            }
            return formIds;
        });
        // Each rebuild is tried separately; a failure is logged and the remaining forms are still
        // rebuilt.
        for(String id : ids){
            try {
                MetadataDao.rebuildRuntimeMetaById(id);
            }catch (Exception e){
                LOG.error(e);
            }
        }

    }


    /**
     * Joins error texts one per line. Every text except the last has its full-width period
     * replaced by a full-width comma. Example: ["A。", "B。"] gives "A，\nB。\n".
     */
    private String buildErrMsg(List<ErrorInfo> errorList) {
        List<String> list = new ArrayList<String>(10);
        for (ErrorInfo error : errorList) {
            list.add(error.getError());
        }
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            if (i != list.size() - 1) {
                s = StringUtils.replace(s, "。", "，");
            }
            str.append(s).append("\n");
        }
        return str.toString();
    }

    @Override
    public void afterSetProperty(PropertyEvent e) {
        // Only the Language property is handled: the model is reloaded in the chosen language.
        String propertyName = e.getPropertName();
        if ("Language".equals(propertyName)) {
            EntityDesigner designer = getEntityDesigner();
            Map<String, Object> content = designer.getContent();
            String lang = (String)e.getParam().get(VALUE);
            // Locale items are put back into the content from the cache, because they were
            // stripped when the page was bound.
            content.put(LOCALE_ITEMS, SerializationUtils.fromJsonString(getPageCache().get(LOCALE_ITEMS), Map.class));
            EntityDesignerData designerData = new EntityDesignerData();
            // The content is rebuilt for the chosen language. Inherit flags are then restored from
            // storage, because the rebuild loses them.
            Map<String, Object> tMap = designerData.getMeatadata(content, lang);
            String modelType = (String)tMap.get(MODE_TYPE);
            // 继承属性在切换语言后丢失，这里补回去
            fillInheritProperty(tMap, lang);
            // The designer is reopened with the rebuilt model and its locked property list.
            designer.open(modelType,tMap);
            designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible((String) tMap.get(ID_2)));
            // Locale items are stripped from the new model and cached again, as at bind time.
            getPageCache().put(LOCALE_ITEMS, SerializationUtils.toJsonString(tMap.remove(LOCALE_ITEMS)));
        }
    }

    /**
     * 根据表单元数据在切换语言时补充所有继承属性
     * @param designMeta 表单元数据
     * @param lang 语言编码
     */
    private void fillInheritProperty(Map<String, Object> designMeta, String lang){
        // Without an id, or without stored metadata in that language, nothing is restored.
        if(null == designMeta){
            return;
        }

        String id = (String)designMeta.get("id");
        if(StringUtils.isBlank(id)){
            return;
        }

        Map<String, Object> originDesignMeta = MetadataDao.loadDesignerMetadata(id, lang);
        if(null == originDesignMeta){
            return;
        }

        // Builds an Id-to-Inherit map from the stored entity items and applies it to the rebuilt
        // items.
        Map<String, Object> originEntityMeta = (Map<String, Object>)originDesignMeta.get(META_TYPE_ENTITY_META);
        Map<String, Boolean> originEntityInheritMap = getInheritMap(originEntityMeta);
        Map<String,Object> entityMeta = (Map<String,Object>)designMeta.get(META_TYPE_ENTITY_META);
        fillInherit(entityMeta, originEntityInheritMap);
    }


    private void fillInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap){
        if(null == meta){
            return;
        }

        List<Map<String,Object>> items = (List<Map<String,Object>>)meta.get(ITEMS);
        if(null == items){
            return;
        }

        // Items with a blank Id or no stored flag keep their current Inherit value.
        for(Map<String,Object> item : items){
            String id = (String)item.get("Id");
            if(StringUtils.isNotBlank(id) && inheritMap.containsKey(id)){
                item.put("Inherit", inheritMap.get(id));
            }
        }

    }

    /**
     * Returns an empty map when meta or Items is missing. Only items with a non-blank Id and a
     * non-null Inherit are recorded.
     */
    private Map<String, Boolean> getInheritMap(Map<String, Object> meta){
        Map<String, Boolean> inheritMap = new HashMap<>();
        if(null == meta){
            return inheritMap;
        }
        List<Map<String,Object>> items = (List<Map<String,Object>>)meta.get(ITEMS);
        if(null == items){
            return inheritMap;
        }

        for(Map<String,Object> item : items){
            String id = (String) item.get("Id");
            Boolean inherit = (Boolean) item.get("Inherit");
            if(StringUtils.isNotBlank(id) && null != inherit){
                inheritMap.put(id, inherit);
            }
        }

        return inheritMap;
    }

    /**
     * Serves theme requests from the client page; unknown keys are ignored.
     */
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        Long userID = 0L;
        Long themeID = 0L;
        String userIDStr = null;
        String themeIDStr = null;
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        switch (key) {
            // If the current user id is not numeric, the request returns without replying.
            case GET_USER_THEME:
                userIDStr = RequestContext.get().getUserId();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    return;
                }
                Map<String, Object> theme = UserServiceHelper.getUserTheme(userID.longValue());
                clientViewProxy.invokeControlMethod(this.getView().getPageId(), GET_USER_THEME, new Object[] {theme});
                break;
            // A numeric theme argument is stored by long id. Anything else, or 0, is stored by its
            // string. Example: "123" uses the long form and "abc" the string form.
            case "setUserTheme":
                userIDStr = RequestContext.get().getUserId();
                themeIDStr = (String)e.getEventArgs();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    return;
                }
                try {
                    themeID = Long.parseLong(themeIDStr);
                } catch (Exception ex) {
                    themeID = Long.valueOf(0L);
                }
                if (themeID.longValue() == 0) {
                    UserServiceHelper.setUserTheme(userID.longValue(), themeIDStr);
                } else {
                    UserServiceHelper.setUserTheme(userID.longValue(), themeID.longValue());
                }
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("themeNum", themeIDStr);
                // The chosen theme number is cached per user in the "bos" app cache under "theme"
                // plus the user id.
                AppCache.get("bos").put("theme" + userID, SerializationUtils.toJsonString(result));
                break;
            case "getThemeCSS":
                themeIDStr = (String)e.getEventArgs();
                String themeNum = themeIDStr;
                // An empty theme number sends the error text through the getUserTheme client
                // method; otherwise the theme CSS goes to getThemeCSS.
                if (StringUtils.isEmpty(themeNum)) {
                    String errorMessage = ResManager.loadKDString("参数解析异常：不存在参数“themeNum”。",
                        "EntityDesignerPlugin_18", "bos-devportal-new-plugin");
                    clientViewProxy.invokeControlMethod(this.getView().getPageId(), GET_USER_THEME,
                        new Object[] {errorMessage});
                    return;
                } else {
                    String css = UserServiceHelper.getThemeCSS(themeNum);
                    clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS", new Object[] {css});
                }
                break;
            default:
                break;
        }
    }

    /**
     * 键盘事件
     * <p>
     * ctrl + s 保存元数据
     */
    @Override
    public void keyDown(KeyPressArgs keys) {
        // Ctrl with key code 83 (Ctrl+S per the doc comment) saves. Unlike the toolbar save, this
        // path does not call mergeClientData2CurrentDesignMeta first.
        if (keys.isCtrlKey() && keys.getKeyCode() == 83) {
            saveData();
        }
    }

    /**
     * 表单元数据变更日志
     * 
     * @param formId 表单id
     */
    private void buildLogInfo(String formId) {

        // Writes an application log entry with a localized success description through
        // ILogService.
        ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);

        String msg = ResManager.loadKDString("表单元数据保存成功",
            "EntityDesignerPlugin_19", "bos-devportal-new-plugin");
        AppLogInfo logInfo = doBuildLogInfo(formId, msg);
        logService.addLog(logInfo);
    }

    /**
     * 构建日志表信息对象
     * 
     * @param formId 表单id
     * @param msg 操作描述
     * @return 日志信息对象
     */
    private AppLogInfo doBuildLogInfo(String formId, String msg) {
        // Fills the log entry from the request context. The user id string is converted to Long,
        // the app id is looked up for app number "ide", and the operation time is now.
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(ResManager.loadKDString("保存表单元数据",
            "EntityDesignerPlugin_20", "bos-devportal-new-plugin"));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * 元数据变更日志
     * 
     * @param formId 表单id
     * @param formNumber 表单编码
     */
    private void writeLog(String formId, String formNumber) {
        // Adds a form-design metadata log under a newly generated global id. Failures are logged
        // with their stack trace and do not affect the save result.
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService =
                (MetadataLogService)ServiceFactory.getService(MetadataLogService.class);

            logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid,
                MetaType.Form.getValue());
        } catch (Exception e) {
            LOG.error(ResManager
                .loadKDString("保存元数据日志失败，err：", "EntityDesignerPlugin_21",
                    "bos-devportal-new-plugin")
                + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private EntityDesigner getEntityDesigner() {
        return (EntityDesigner)this.getView().getControl(ENTITY_DESIGNER);
    }

    /**
     * Reads the entity id from the show parameter, not from the page cache.
     */
    private String getEntityId() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        return (String)showParameter.getCustomParam(ENTITY_ID_KEY);
    }

    /**
     * 获取appId
     * 
     * @param id 实体id
     * @return appId
     */
    private String getAppIdByFormId(String id) {
        // Returns "" when no design record matches the id.
        String sql = "select fbizappid from t_meta_formdesign where fid = ?";
        return DB.query(DBRoute.meta, sql, new Object[] {id}, rs -> {
            String id1 = "";
            if (rs.next()) {
                id1 = rs.getString(1);
            }
            return id1;
        });
    }

    @Override
    protected String getDesignerKey() {
        // Must match ENTITY_DESIGNER; the client methods in doCall and closedCallBack target this
        // key.
        return "entitydesigner";
    }

    @Override
    public void doCall(DesignerCallEvent e) {
        // Rule action types without extensions are loaded on each call and matched
        // case-insensitively by id.
        List<FormRuleActionType> formRuleActionTypes = FormRuleActionTypeCache.getFormRuleActionTypesWithoutExt();
        // 解析数值类型事件触发
        if (CALL_ACTION_PARSE_RISE_EVENT_TYPES.equalsIgnoreCase(e.getActionId())) {
            // Mask to names: each entry's "ret" mask is decoded into the "checked" list. An
            // unknown service type gets an empty list, and the same list is sent back.
            List<Map<String,Object>> rets = (List<Map<String,Object>>) e.getParam();
            for(Map<String,Object> ret : rets) {

                String ServiceTypeId = (String)ret.get("type");
                Integer retVal = (Integer) ret.get("ret");
                List<String> checkedList = new ArrayList<>(10);
                Optional<FormRuleActionType> first = formRuleActionTypes.stream()
                        .filter(f -> f.getId().equalsIgnoreCase(ServiceTypeId)).findFirst();
                if (first.isPresent()) {
                    FormRuleActionType ruleType = first.get();
                    checkedList = parseRet(ruleType, retVal);
                }
                ret.put("checked", checkedList);
            }
            // 返回给前端，设置触发事件类型
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SET_RISE_EVENT_TYPES, new Object[] {rets});

        } else if (CALL_ACTION_PARSE_RISE_EVENT_VALUES.equalsIgnoreCase(e.getActionId())) { // 数组转数值掩码
            // Names to mask: the same entries are answered with "ret" recomputed from their
            // "checked" names.
            List<Map<String, Object>> rets = (List<Map<String, Object>>)e.getParam();
            for (Map<String, Object> ret : rets) {
                String ServiceTypeId = (String)ret.get("type");
                List<String> checkedList = (List<String>)ret.get("checked");
                Optional<FormRuleActionType> first = formRuleActionTypes.stream()
                        .filter(f -> f.getId().equalsIgnoreCase(ServiceTypeId)).findFirst();
                if (first.isPresent()) {
                    FormRuleActionType ruleType = first.get();
                    // Starts from ALL_RAISE_EVENT_TYPE and subtracts a flag's value unless the
                    // rule type supports that event and it is checked. Example: only FieldChanged
                    // supported and checked gives 255 minus the Initialized and ItemAdded values.
                    Integer raiseEventType = ALL_RAISE_EVENT_TYPE;
                    boolean isFieldChanged = checkedList.contains(RaiseEventType.FieldChanged.name());
                    // 支持字段变更，且选中，不变，反之减去;
                    raiseEventType =  ruleType.isSupportFieldChanged() && isFieldChanged  ? raiseEventType :
                            (raiseEventType - RaiseEventType.FieldChanged.getValue());

                    boolean isLoad = checkedList.contains(RaiseEventType.Initialized.name());
                    // 支持加载，且选中，不变，反之减去;
                    raiseEventType = ruleType.isSupportInitialized() && isLoad  ? raiseEventType :
                            (raiseEventType - RaiseEventType.Initialized.getValue());

                    boolean isAdd = checkedList.contains(RaiseEventType.ItemAdded.name());
                    // 支持新增，且选中，不变，反之减去;
                    raiseEventType = ruleType.isSupportItemAdded() && isAdd  ? raiseEventType :
                            (raiseEventType - RaiseEventType.ItemAdded.getValue());
                    // Entries with an unknown service type keep their original "ret".
                    ret.put("ret", raiseEventType);
                }
            }
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SET_RISE_EVENT_VALUES, new Object[] {rets});
        } else if (CALL_ACTION_SHOW_FUNCTION_SETTING.equalsIgnoreCase(e.getActionId())) {
            // Opens the function setting dialog only when the function type is found and has a
            // setting form id.
            Map param = (Map)e.getParam();
            String functionId = (String)param.get("fuctionId");
            String fieldTreeStr = (String)param.get("fieldTreeStr");
            String xmlFuncs = (String) getView().getFormShowParameter().getCustomParam("functiontypes");
            FunctionType functionType = RuleDesignMetaHelper.getFunctionType(functionId, xmlFuncs);
            if (functionType != null && StringUtils.isNotBlank(functionType.getSettingFormId())) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_devp_function");
                showParameter.setCaption(functionType.getName().getLocaleValue());
                showParameter.getCustomParams().put("funcid", functionId);
                CloseCallBack callBack = new CloseCallBack(this, "showFunction");
                showParameter.setCloseCallBack(callBack);
                List<Map<String, Object>> designItems = null;
                // The dialog receives the cached entity items, the entitynumber parameter, the
                // serialized XML of all function types and the field tree as "vars". Closing it
                // comes back as "showFunction".
                Map<String, Object> curEntityMeta = (Map<String, Object>)getCurrentMetaData().get(META_TYPE_ENTITY_META);
                if (curEntityMeta != null) {
                    designItems = (List<Map<String, Object>>)curEntityMeta.get(ITEMS);
                }
                showParameter.setCustomParam("entityItems", designItems);
                showParameter.setCustomParam("entitynumber",
                    getView().getFormShowParameter().getCustomParam("entitynumber"));
                FunctionTypes functionTypes = FunctionTypes.get();
                String funcsXml = FunctionTypes.serializeToXML(functionTypes);
                showParameter.getCustomParams().put("functiontypes", funcsXml);
                showParameter.setCustomParam("vars", fieldTreeStr);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
            }
        } else if(VALIDATE_FORMULA.equalsIgnoreCase(e.getActionId())) {
            // 获取已设置的字段上下文
            Map<String, Object> curEntityMeta = (Map<String, Object>)getCurrentMetaData().get(META_TYPE_ENTITY_META);
            // Formula check: entity metadata is built from the cached items, the formula is
            // parsed, functions are checked, and the result map is sent to the client.
            List<Map<String, Object>> designItems = (List<Map<String, Object>>)curEntityMeta.get(ITEMS);
            EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(designItems);
            String formula = (String)e.getParam();
            FormulaValiate formulaValiate = new FormulaValiate(this, entityMetadata);
            StringBuilder parseResult = formulaValiate.parseFormula(formula);
            Map<String, StringBuilder> result = formulaValiate.checkFunction(parseResult);
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), VALIDATE_FORMULA, new Object[] {result});
        } else if(CALL_ACTION_SHOW_CUSTOM_RULE_SERVICE_SETTING.equalsIgnoreCase(e.getActionId())) {
            // 显示自定义服务的设置界面
            String paramStr = (String)e.getParam();
            // A blank parameter opens nothing. Otherwise a modal opens with the parameter string
            // and the cached current metadata, and its close returns to closedCallBack.
            if(StringUtils.isNotBlank(paramStr)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_devp_customserviceset");
                showParameter.getCustomParams().put("paramStr", paramStr);
                showParameter.setCustomParam("fromProDesigner", "true");
                // 参数加当前元数据，在设置界面中需要关联控件拿到对应的key
                showParameter.getCustomParams().put(CURRENT_METADATA, getPageCache().get(CURRENT_METADATA));
                CloseCallBack callBack = new CloseCallBack(this, CALL_ACTION_SHOW_CUSTOM_RULE_SERVICE_SETTING);
                showParameter.setCloseCallBack(callBack);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * Decodes a mask into event names in the fixed order FieldChanged, Initialized, ItemAdded. A
     * name is added only when the rule type supports it and its bit is set. Example: mask 255 with
     * all three supported yields all three names.
     */
    private List<String> parseRet(FormRuleActionType ruleType, Integer retVal) {
        List<String> checkedList = new ArrayList<>(10);
        if(ruleType.isSupportFieldChanged() && (retVal & RaiseEventType.FieldChanged.getValue()) != 0 ) {
            checkedList.add(RaiseEventType.FieldChanged.name());
        }
        if(ruleType.isSupportInitialized() && (retVal & RaiseEventType.Initialized.getValue()) != 0 ) {
            checkedList.add(RaiseEventType.Initialized.name());
        }
        if(ruleType.isSupportItemAdded() && (retVal & RaiseEventType.ItemAdded.getValue()) != 0 ) {
            checkedList.add(RaiseEventType.ItemAdded.name());
        }
        return checkedList;
    }

    /**
     * 校验实体各表配置的主键与数据库中已有主键是否一致
     *
     * @param content 当前内容
     * @return 校验结果
     */
    private boolean validateEntryPrimaryKey(Map<String, Object> content) {
        // Empty content, entity meta or Items pass the check.
        if (content.isEmpty()) {
            return Boolean.TRUE;
        }
        Map<String, Object> formMeta = (Map<String, Object>) content.get(META_TYPE_ENTITY_META);
        if (formMeta == null || formMeta.size() == 0) {
            return Boolean.TRUE;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
        if (items == null || items.size() == 0) {
            return Boolean.TRUE;
        }

        // The route carries over between items: an item without dbRoute uses the last one seen. A
        // LogBillEntity sets "log", and that value also applies to the items after it.
        String routeKey = "";
        for (Map<String, Object> item : items) {
            if (item.containsKey(DB_ROUTE_R)) {
                routeKey = (String) item.get(DB_ROUTE_R);
            }
            // Items without a table name, such as plain fields, are skipped.
            String tableName = (String) item.get("TableName");
            // 如果列表对象的表名为空，不做处理
            if (StringUtils.isEmpty(tableName)) {
                continue;
            }
            String entryEntity = (String) item.get("Key");
            String primaryKey = "";
            String type = (String) item.get("_Type_");
            // 日志对象默认路由为log
            if ("LogBillEntity".equals(type)) {
                routeKey = "log";
            }
            // An explicit key is taken from PkFieldName, then EntryPkFieldName, then
            // SubEntryPkFieldName.
            if (item.containsKey("PkFieldName")) {
                primaryKey = (String) item.get("PkFieldName");
            } else if (item.containsKey("EntryPkFieldName")) {
                primaryKey = (String) item.get("EntryPkFieldName");
            } else if (item.containsKey("SubEntryPkFieldName")) {
                primaryKey = (String) item.get("SubEntryPkFieldName");
            } else {
                // Otherwise field types and untyped items are skipped. Entries default to
                // FEntryId, sub-entries to FDetailID and anything else to FId.
                if (StringUtils.isEmpty(type) || type.contains("Field")) {
                    continue;
                }
                switch (type) {
                    case "EntryEntity":
                    case "TreeEntryEntity":
                        primaryKey = "FEntryId";
                        break;
                    case "TreeSubEntryEntity":
                    case "SubEntryEntity":
                        primaryKey = "FDetailID";
                        break;
                    default:
                        primaryKey = "FId";
                        break;
                }
            }
            // An explicit but empty key property fails with a prompt naming the entry.
            if (StringUtils.isEmpty(primaryKey)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请填写%1$s的主键。",
                        "EntityDesignerPlugin_22", "bos-devportal-new-plugin"), entryEntity));
                return Boolean.FALSE;
            }
            if (StringUtils.isEmpty(routeKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("本单的路由为空，请给本单所在应用指定数据库。",
                        "EntityDesignerPlugin_23", "bos-devportal-new-plugin"));
                return Boolean.FALSE;
            }
            // Reads the table's existing primary key columns. A table with none, for example one
            // not created yet, is accepted.
            List<String> primaryFields = DB.getPrimaryKeys(DBRoute.of(routeKey), tableName);
            if (primaryFields == null || primaryFields.size() == 0) {
                continue;
            }
            // Only the first database key column is compared, ignoring case. Example: an
            // EntryEntity defaulting to FEntryId on a table keyed "fentryid" passes; a table keyed
            // "fid" fails with the entry-specific message.
            if (StringUtils.isNotEmpty(primaryKey)
                    && !primaryKey.equalsIgnoreCase(primaryFields.get(0))) {
                // 父单据和单据体的提示
                if ("EntryEntity".equals(type) || "TreeEntryEntity".equals(type)
                        || "SubEntryEntity".equalsIgnoreCase(type)
                        || "TreeSubEntryEntity".equalsIgnoreCase(type)) {
                    this.getView().showErrorNotification(String.format(ResManager
                            .loadKDString("保存失败，单据体%1$s中，表%2$s已存在主键%3$s，请勿修改。",
                                    "EntityDesignerPlugin_24", "bos-devportal-new-plugin"), entryEntity, tableName,
                            primaryFields.get(0)));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager
                            .loadKDString("保存失败，主表%1$s中，已存在主键%2$s，请勿修改。",
                                    "EntityDesignerPlugin_25", "bos-devportal-new-plugin"), tableName,
                            primaryFields.get(0)));
                }
                return Boolean.FALSE;
            }

        }
        return Boolean.TRUE;
    }


    /**
     * 缓存属性编辑返回的关联字段，并记录需要删除的原关联字段
     *
     * @param cacheProperty
     *            属性列表
     */
    private void cacheRefField(List<Map<String, Object>> cacheProperty) {
        // Tracks related-field edits from a property dialog result.
        for (int i = 0; i < cacheProperty.size(); i++) {
            Map<String, Object> prop = cacheProperty.get(i);
            // Only entries whose property name is RefField are handled.
            if ("RefField".equalsIgnoreCase((String)prop.get(PROPERTY_NAME))) {
                // When the cache names a previous related field key and the entity has a Key, the
                // existing relation rows for that entity and key are queued for deletion.
                String refEntityFieldKey = getPageCache().get("refEntityFieldKey");
                if (StringUtils.isNotBlank(refEntityFieldKey)) {
                    Map<String, Object> designerContent = getEntityDesigner().getContent();
                    if (designerContent != null && designerContent.size() > 0) {
                        Object entityMetaObject = designerContent.get(META_TYPE_ENTITY_META);
                        if (entityMetaObject instanceof Map) {
                            String entityNumber =
                                (String)((Map<String, Object>)entityMetaObject).get("Key");
                            if (StringUtils.isNotBlank(entityNumber)) {
                                SqlBuilder sql = new SqlBuilder();
                                sql.append(
                                    "select fid from t_meta_fieldsentry", new Object[0])
                                        .appendIn("where fentityid",
                                            new String[] {entityNumber})
                                        .append(" and ffieldkey = ?",
                                            new Object[] {new SqlParameter(":ffieldkey",
                                                12, refEntityFieldKey)});
                                Set<Object> fieldsIds = DB.query(
                                    DBRoute.meta, sql, rs -> {
                                        Set<Object> fids = new HashSet<>(16);
                                        while (rs.next()) {
                                            fids.add(rs.getObject("fid"));
                                        }
                                        return fids;
                                    });
                                if (fieldsIds.size() > 0) {
                                    addFieldId2DeleteFieldCache(fieldsIds);
                                }
                            }
                        }
                    }
                }

                // The new RefField JSON is parsed and its Id is expected as a long, then
                // remembered as added in this session.
                String refFieldValue = (String)prop.get(VALUE);
                Map<String, Object> refFieldMap =
                    (Map<String, Object>)SerializationUtils.fromJsonString(refFieldValue, Map.class);
                long fieldId = (Long)refFieldMap.get("Id");
                addFieldId2CacheRefFieldCache(fieldId, refFieldMap);
            }
        }
    }

    /**
     * Keeps a JSON map from the decimal field id to its RefField map. Example: id 1001 is stored
     * under "1001"; a repeated id overwrites the earlier entry.
     */
    private void addFieldId2CacheRefFieldCache(long fieldId, Map<String, Object> refFieldMap) {
        String cacheRefFields = getPageCache().get("cacherefields");
        Map<String, Map<String, Object>> cacheRefFieldMap;
        if (StringUtils.isBlank(cacheRefFields)) {

            cacheRefFieldMap = new HashMap<>();
        } else {
            cacheRefFieldMap =
                (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(cacheRefFields, Map.class);
        }

        cacheRefFieldMap.put(Long.toString(fieldId), refFieldMap);
        getPageCache().put("cacherefields", SerializationUtils.toJsonString(cacheRefFieldMap));
    }

    @Override
    protected void deleteRefField(PropertyEvent e) {
        // parse stays true unless the removed field was added in this session; deleteFieldId stays
        // 0 when no Id is found.
        boolean parse = true;
        long deleteFieldId = 0;
        // A field added and then removed before saving is only dropped from cacherefields; no
        // delete is queued.
        String cacheRefFields = getPageCache().get("cacherefields");
        if (StringUtils.isNotBlank(cacheRefFields)) {
            Map<String, Map<String, Object>> cacheRefFieldMap =
                (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(cacheRefFields, Map.class);

            String refFieldValue = (String)e.getParam().get("RefField");

            if (StringUtils.isNotBlank(refFieldValue)) {
                Map<String, Object> refFieldMap =
                    (Map<String, Object>)SerializationUtils.fromJsonString(refFieldValue, Map.class);
                if (refFieldMap != null && refFieldMap.size() > 0) {
                    deleteFieldId = (Long)refFieldMap.get("Id");
                    if (cacheRefFieldMap.containsKey(Long.toString(deleteFieldId))) {
                        parse = false;
                        cacheRefFieldMap.remove(Long.toString(deleteFieldId));
                        getPageCache().put("cacherefields", SerializationUtils.toJsonString(cacheRefFieldMap));
                    }
                }

            }

        }

        // The designer's RefField property is cleared to "" in every case.
        Map<String, Object> propMap = new HashMap<>();
        propMap.put("itemId", e.getItemId());
        propMap.put("metaType", e.getMetaType());
        propMap.put(PROPERTY_NAME, "RefField");
        propMap.put(VALUE, "");
        EntityDesigner designer = (EntityDesigner)getView().getControl(getDesignerKey());
        designer.setProperty(propMap);
        // Otherwise the Id from the event is queued for deletion. A blank value, or the
        // two-character quoted empty string, queues id 0.
        if (parse) {
            Object refFieldObject = e.getParam().get("RefField");
            if (refFieldObject instanceof String && StringUtils.isNotBlank(refFieldObject)
                    && !"\"\"" .equals(refFieldObject)) {
                Map<String, Object> refFieldMap =
                    (Map<String, Object>)SerializationUtils.fromJsonString((String)refFieldObject, Map.class);

                if (refFieldMap != null && refFieldMap.size() > 0) {
                    deleteFieldId = (Long)refFieldMap.get("Id");
                }
            }
            Set<Object> deleteFields = new HashSet<>();
            deleteFields.add(deleteFieldId);
            addFieldId2DeleteFieldCache(deleteFields);
        }

    }

    private void addFieldId2DeleteFieldCache(Set<Object> deleteFieldId) {
        // Adds the ids to the cached deletion set, stored as JSON.
        String deleteRefFieldStr = getPageCache().get("deleterefieldids");
        Set<Object> deleteIdsCache;
        if (StringUtils.isBlank(deleteRefFieldStr)) {
            deleteIdsCache = new HashSet<>();
        } else {
            deleteIdsCache = (Set<Object>)SerializationUtils.fromJsonString(deleteRefFieldStr, Set.class);
        }
        deleteIdsCache.addAll(deleteFieldId);
        getPageCache().put("deleterefieldids", SerializationUtils.toJsonString(deleteIdsCache));
    }

    private void saveDeleteField2Db(String entityNumber) {
        // Runs only for a non-blank entity number; both deletions target the field relation table.
        if (StringUtils.isNotBlank(entityNumber)) {
            String deleteRefFieldStr = getPageCache().get("deleterefieldids");
            if (StringUtils.isNotBlank(deleteRefFieldStr)) {
                List<Object> fids = new ArrayList<>();
                Set<Object> deleteIdsCache = (Set<Object>)SerializationUtils.fromJsonString(deleteRefFieldStr, Set.class);
                // Ids read back from JSON may be strings and are converted to Long before the
                // delete.
                for (Object id : deleteIdsCache) {
                    if (id instanceof String) {
                        fids.add(Long.valueOf((String)id));
                    } else {
                        fids.add(id);
                    }
                }
                if (fids.size() > 0) {
                    // Deletes the queued relation rows of type R for this entity.
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("delete from t_meta_fieldsentry ", new Object[0]).appendIn("where fid", fids)
                        .appendIn(" and fentityid", new String[] { entityNumber })
                        .append(" and ftype= 'R'", new Object[0]);
                    DB.execute(DBRoute.meta, sql);
                }
            }
            // Field keys cached under "deletefiledkey" delete every row for this entity with those
            // keys, whatever their type.
            String deleteFieldStr = getPageCache().get("deletefiledkey");
            if (StringUtils.isNotBlank(deleteFieldStr)) {
                List<Object> fieldsNumbers = new ArrayList<>();
                Set<Object> cacheDeletField = (Set<Object>)SerializationUtils.fromJsonString(deleteFieldStr, Set.class);
                for (Object fieldNum : cacheDeletField) {
                    if (fieldNum instanceof String) {
                        fieldsNumbers.add(fieldNum);
                    }
                }
                if (fieldsNumbers.size() > 0) {
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("delete from t_meta_fieldsentry ", new Object[0])
                        .appendIn("where fentityid", new String[] { entityNumber })
                        .appendIn("and ffieldkey", fieldsNumbers);
                    DB.execute(DBRoute.meta, sql);
                }
            }
        }
    }
}
