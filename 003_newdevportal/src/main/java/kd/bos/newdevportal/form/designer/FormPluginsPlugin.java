/*
 * Backs a designer tab where a form's plugin list and its per-plugin event bindings are edited in
 * two entry grids: plugin rows in "EntryEntity" and event rows in "entryentity1".
 * afterCreateNewData fills both grids from the form's "Plugins" metadata. The toolbar and tab menu
 * open modal dialogs, and closedCallBack merges their results back into the grids, keyed by the
 * callback action id. buildPagePropData then turns the grids back into one "Plugins" property
 * payload, with events attached to each plugin by class name. That payload is used by the ok
 * button, tab switching, merging and non-forced tab closing. Grid row order is plugin order. The
 * isinherit cell holds "0" for an inherited plugin and "1" for one added here.
 */
package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.plugin.manager.EventAction;
import kd.bos.entity.plugin.manager.EventMethod;
import kd.bos.entity.plugin.manager.EventMethodTypes;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.newdevportal.designer.AbstractFormDesignerTabPlugin;
import kd.bos.newdevportal.designer.DesignerTabCloseEvent;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;

/**
 * Listens for row clicks on the plugin grid through RowClickEventListener; toolbar and tab menu
 * clicks arrive through itemClick.
 */
public class FormPluginsPlugin extends AbstractFormDesignerTabPlugin implements RowClickEventListener {
    /**
     * Resource project key passed to ResManager.loadKDString for every tip message shown here.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * PLUGIN_* values are keys inside the plugin maps read from and written to the "Plugins"
     * property; the ENTRY_* values below are the matching field keys of the plugin grid rows.
     */
    private static final String PLUGIN_CLASS_NAME = "ClassName";

    public static final String PLUGIN_ENABLE_NAME = "Enabled";

    public static final String PLUGIN_DESCRIPTION_NAME = "Description";

    public static final String PLUGIN_DISPLAYNAME_NAME = "DisplayName";

    public static final String PLUGIN_TYPE_NAME = "Type";

    public static final String PLUGIN_FPK_NAME = "FPK";

    public static final String PLUGIN_BIZAPPID_NAME = "BizAppId";

    public static final String PLUGIN_ISINHERIT = "Inherit";

    public static final String ENTRY_CLASS_NAME = "classname";

    public static final String ENTRY_ENABLE_NAME = "enabled";

    public static final String ENTRY_DESCRIPTION_NAME = "description";

    public static final String ENTRY_DISPLAYNAME_NAME = "displayname";

    public static final String ENTRY_TYPE_NAME = "type";

    public static final String ENTRY_FPK_NAME = "fpk";

    public static final String ENTRY_BIZAPPID_NAME = "bizappid";

    /**
     * Grid field holding the inherit flag as a string: "0" when the plugin map's Inherit is true,
     * "1" otherwise; getPluginsFromEntryEntity reverses the mapping.
     */
    public static final String ENTRY_ISINHERIT = "isinherit";

    /**
     * In maps built from the grid, this holds the 0-based row position; sortPlugins orders loaded
     * plugins by it, and the "edit" callback uses it to find the row to overwrite.
     */
    public static final String ROW_KEY_NAME = "RowKey";

    private static final String BTN_REGISTER = "register";

    private static final String BTN_REGISTERJS = "registerjs";

    private static final String VALUE = "value";

    /**
     * Tab menu operation keys switched by lockTabOpItem when a plugin row is clicked.
     */
    private static final String[] ITEMS = {"edit", "moveup", "movedown", "unregister", "delete"};

    private static final String PARENTPLUGINSDISABLE = "parentPluginsDisable.on";

    private static final String ENTRY_KEY = "EntryEntity";

    /**
     * Keys inside each event map stored in a plugin's "Events" list; ParamCondition is itself a
     * map holding SimpleExpr and Expression.
     */
    private static final String PLUGIN_EVENTS = "Events";

    private static final String PLUGIN_EVENT_ID = "Id";

    private static final String PLUGIN_EVENT_ACTION = "Action";

    private static final String PLUGIN_EVENT_PARAM_CONDITION = "ParamCondition";

    private static final String PLUGIN_EVENT_SIMPLE_EXPR = "SimpleExpr";

    private static final String PLUGIN_EVENT_EXPRESSION = "Expression";

    private static final String PLUGIN_EVENT_REMARK = "Remark";

    /**
     * Event grid key; the ENTRY_EVENT_* values below are its field keys, and classnamecombo ties
     * an event row to a plugin row through equal class names.
     */
    private static final String ENTRY_EVENT_ENTRY_KEY = "entryentity1";

    private static final String ENTRY_EVENT_CLASS_NAME = "classnamecombo";

    private static final String ENTRY_EVENT_NAME = "eventname";

    private static final String ENTRY_EVENT_ID = "eventid";

    private static final String ENTRY_EVENT_SIMPLE_EXPR = "simpleexpr";

    private static final String ENTRY_EVENT_EXPRESSION = "expression";

    private static final String ENTRY_EVENT_ACTION = "eventaction";

    private static final String ENTRY_EVENT_REMARK = "remark";

    /**
     * Custom parameter forwarded to the dialogs opened from this tab; some dialogs copy it from a
     * view, others set it to "true".
     */
    private static final String FROM_PRO_FORM_DESIGNER = "fromProFormDesigner";

    private static final String BTN_REGISTERTS = "registerts";

    private static final String BTN_SELECTTS = "selectts";

    /**
     * The plugin grid must exist, since its listener is added without a check; the "tabap" tab is
     * optional and only gets the item click listener when present.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AbstractGrid grid = (AbstractGrid) this.getControl("entryentity");
        grid.addRowClickListener(this);
        Tab tab = (Tab) this.getControl("tabap");
        if (Objects.nonNull(tab)) {
            tab.addItemClickListener(this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A dialog that returns no data changes nothing, whatever the action id.
        if (e.getReturnData() == null) {
            return;
        }
        // The JavaScript registration dialog returns a list of plugin maps. Each one is added only
        // if no grid row already has the same ClassName. The grid is re-read for every returned
        // map, so duplicates inside the list are also dropped: [A, A] on an empty grid adds one
        // row for A.
        if (e.getActionId().equals(BTN_REGISTERJS)) {
            List<Map<String, Object>> plugins = (List<Map<String, Object>>) e.getReturnData();
            for (Map<String, Object> plugin : plugins) {
                    List<Map<String, Object>> currents = this.getPluginsFromEntryEntity();
                    boolean bExist = false;
                    for (Map<String, Object> current : currents)
                        if (plugin.get(PLUGIN_CLASS_NAME).equals(current.get(PLUGIN_CLASS_NAME))) {
                            bExist = true;
                            break;
                        }
                    if (!bExist) {
                        this.addToModel(plugin);
                    }
            }
        } else if (e.getActionId().equals(BTN_REGISTER)) {
            // The Java registration dialog returns a single map. The RowKey of 0 set here is
            // overwritten by addToModel with the index of the newly created row.
            Map<String, Object> plugin = (Map<String, Object>) e.getReturnData();
            int iTestType = 0;
            plugin.put(ROW_KEY_NAME, iTestType);
            this.addToModel(plugin);
        } else if (BTN_REGISTERTS.equalsIgnoreCase(e.getActionId())) {
            Map<String, Object> plugin = (Map<String, Object>) e.getReturnData();
            addToModel(plugin);
        } else if ("edit".equals(e.getActionId())) {
            Map<String, Object> plugin = (Map<String, Object>) e.getReturnData();
            int rowKey = (int) plugin.get(ROW_KEY_NAME);
            getModel().setValue(ENTRY_CLASS_NAME, plugin.get(PLUGIN_CLASS_NAME), rowKey);
            getModel().setValue(ENTRY_ENABLE_NAME, plugin.get(PLUGIN_ENABLE_NAME), rowKey);
            getModel().setValue(ENTRY_DESCRIPTION_NAME, plugin.get(PLUGIN_DESCRIPTION_NAME), rowKey);
            getModel().setValue(ENTRY_DISPLAYNAME_NAME, plugin.get(PLUGIN_DISPLAYNAME_NAME), rowKey);
            getModel().setValue(ENTRY_TYPE_NAME, plugin.get(PLUGIN_TYPE_NAME), rowKey);
            getModel().setValue(ENTRY_FPK_NAME, plugin.get(PLUGIN_FPK_NAME), rowKey);
            getModel().setValue(ENTRY_BIZAPPID_NAME, plugin.get(PLUGIN_BIZAPPID_NAME), rowKey);
        } else if ("addevent".equals(e.getActionId())) {
            this.addToEventModel((Map<String, Object>) e.getReturnData());
        } else if ("editevent".equals(e.getActionId())) {
            AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_EVENT_ENTRY_KEY);
            this.editEventModel((Map<String, Object>) e.getReturnData(), grid.getEntryState().getFocusRow());
        }
    }

    /**
     * Appends one plugin row and marks it "1" in isinherit, meaning not inherited. The "_Type_"
     * tag and the final RowKey are written into the caller's map, not into the grid.
     */
    private void addToModel(Map<String, Object> plugin){
        plugin.put("_Type_", "Plugin");

        int rowIndex = getModel().createNewEntryRow(ENTRY_KEY);
        getModel().setValue(ENTRY_CLASS_NAME, plugin.get(PLUGIN_CLASS_NAME), rowIndex);
        getModel().setValue(ENTRY_ENABLE_NAME, plugin.get(PLUGIN_ENABLE_NAME), rowIndex);
        getModel().setValue(ENTRY_ISINHERIT, "1", rowIndex);
        getModel().setValue(ENTRY_DESCRIPTION_NAME, plugin.get(PLUGIN_DESCRIPTION_NAME), rowIndex);
        getModel().setValue(ENTRY_DISPLAYNAME_NAME, plugin.get(PLUGIN_DISPLAYNAME_NAME), rowIndex);
        getModel().setValue(ENTRY_TYPE_NAME, plugin.get(PLUGIN_TYPE_NAME), rowIndex);
        getModel().setValue(ENTRY_FPK_NAME, plugin.get(PLUGIN_FPK_NAME), rowIndex);
        getModel().setValue(ENTRY_BIZAPPID_NAME, plugin.get(PLUGIN_BIZAPPID_NAME), rowIndex);
        plugin.put(ROW_KEY_NAME, rowIndex);
        // Clearing the grid state afterwards keeps an earlier focus or selection from pointing at
        // a different row once rows have been added.
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
        // 清除 Grid 上的所有多选、聚焦、选中状态
        grid.clearEntryState();
    }

    /**
     * Rebuilds plugin maps from the grid in row order, giving each map its 0-based position as
     * RowKey. Every call reads the model afresh, so the result reflects all adds, edits and
     * deletions so far.
     */
    private List<Map<String, Object>> getPluginsFromEntryEntity() {
        List<Map<String, Object>> newPlugins = new ArrayList();
        DynamicObjectCollection doc = getModel().getEntryEntity(ENTRY_KEY);

        // Some grid types lack an isinherit field; in that case no Inherit key is written at all.
        boolean hasIsInheritProp = doc.getDynamicObjectType().getProperties().containsKey(ENTRY_ISINHERIT);

        int rowIndex = 0;
        for (DynamicObject obj : doc) {

            Map<String, Object> mapPlugin = new HashMap(16);
            mapPlugin.put(ROW_KEY_NAME, rowIndex++);
            mapPlugin.put(PLUGIN_ENABLE_NAME, obj.getBoolean(ENTRY_ENABLE_NAME));
            mapPlugin.put(PLUGIN_CLASS_NAME, obj.getString(ENTRY_CLASS_NAME));
            mapPlugin.put(PLUGIN_DESCRIPTION_NAME, obj.getString(ENTRY_DESCRIPTION_NAME));
            mapPlugin.put(PLUGIN_DISPLAYNAME_NAME, obj.getString(ENTRY_DISPLAYNAME_NAME));
            mapPlugin.put(PLUGIN_TYPE_NAME, obj.getInt(ENTRY_TYPE_NAME));
            mapPlugin.put(PLUGIN_FPK_NAME, obj.getString(ENTRY_FPK_NAME));
            mapPlugin.put(PLUGIN_BIZAPPID_NAME, obj.getString(ENTRY_BIZAPPID_NAME));

            if(hasIsInheritProp){
                // rowIndex was already incremented at the put of RowKey, so rowIndex - 1 is the
                // current row. For rows with "1" and "0", Inherit comes out false and true; a null
                // cell leaves Inherit absent.
                String isInheritValue = (String)getModel().getValue(ENTRY_ISINHERIT, rowIndex - 1);
                if(isInheritValue != null) {
                    Boolean ish = "0".equals(isInheritValue);
                    mapPlugin.put(PLUGIN_ISINHERIT, ish);
                }
            }
            newPlugins.add(mapPlugin);
        }
        return newPlugins;
    }

    private void register() {
        openPluginJavaClass(BTN_REGISTER);
    }

    /**
     * Opens the script plugin registration dialog. The parent view must exist, because bizappid
     * comes from its custom params and id and modelType come from its page cache. Results return
     * under the registerts action, and the script type filter is always "page" here.
     */
    private void registerTs() {
        String bizAppId = (String)this.getView().getParentView().getFormShowParameter().getCustomParams().get("bizappid");
        String id = this.getView().getParentView().getPageCache().get("id");
        String modelType = this.getView().getParentView().getPageCache().get("modelType");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.setFormId("ide_register_ts_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("bizpagenumber", getPageNumber());
        parameter.setCustomParam("bizPageId", this.getView().getParentView().getPageId());
        parameter.setCustomParam("modelType", modelType);
        parameter.setCustomParam("scripttypefilter", "page");
        Object fromProFormDesigner = this.getView().getParentView().getFormShowParameter().getCustomParam(FROM_PRO_FORM_DESIGNER);
        parameter.setCustomParam(FROM_PRO_FORM_DESIGNER, fromProFormDesigner);
        // bizappid is forwarded only when it is not blank.
        if (StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam("bizappid", bizAppId);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, BTN_REGISTERTS));
        this.getView().showForm(parameter);
    }

    /**
     * Exactly one set of registration buttons is shown. When Plugin.enableKingScript accepts the
     * model type from getModelType, the registerts and selectts buttons are shown and registerjs
     * is hidden; otherwise the reverse.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String modelType = this.getModelType();
        if (Plugin.enableKingScript(modelType)) {
            getView().setVisible(Boolean.TRUE, BTN_REGISTERTS);
            getView().setVisible(Boolean.TRUE, BTN_SELECTTS);
            getView().setVisible(Boolean.FALSE, BTN_REGISTERJS);
        } else {
            getView().setVisible(Boolean.FALSE, BTN_REGISTERTS);
            getView().setVisible(Boolean.FALSE, BTN_SELECTTS);
            getView().setVisible(Boolean.TRUE, BTN_REGISTERJS);
        }
    }

    private String getFormId() {
        String formId = null;
        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
        IFormView designerView = propertyEditHelper.getDesignFormView(this.getView());
        if (designerView != null) {
            formId = (String) designerView.getFormShowParameter().getCustomParam("number");
        }

        if (StringUtils.isBlank(formId)) {
            formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
        }

        if (StringUtils.isBlank(formId)) {
            formId = this.getView().getFormShowParameter().getParentFormId();
        }
        return formId;
    }

    /**
     * Opens the Java plugin registration dialog with the form metadata id and the current plugin
     * list. The callback flag is chosen by the caller, so the dialog's result goes to the matching
     * closedCallBack branch.
     */
    private void openPluginJavaClass(String sCallBackFlag) {
        Map<String, Object> para = new HashMap(16);

        para.put("formId", "ide_registerplugin");

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setCustomParam("id", this.getFormMeta(this.getView().getFormShowParameter(), getMetaViewId()).getId());
        showParameter.setCustomParam("plugins", this.getPluginsFromEntryEntity());
        showParameter.setCustomParam(FROM_PRO_FORM_DESIGNER, "true");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCloseCallBack(new CloseCallBack(this, sCallBackFlag));

        this.getView().showForm(showParameter);
    }

    private void registerjs() {
        openPluginJavaScript(BTN_REGISTERJS, BTN_REGISTERJS);
    }

    /**
     * Opens the script plugin dialog. An explicit scriptfiltertype parameter wins; otherwise the
     * form model type picks the filter. MobileFormModel, MobUserGuideFormModel and
     * MobileBillFormModel give "mobpage", PrintModel gives "printpage", and any other type gives
     * "page".
     */
    private void openPluginJavaScript(String sCallBackFlag, String type) {
        String modelType = this.getFormModelType(this.getView().getFormShowParameter());
        String scriptTypeFilter = (String)this.getView().getFormShowParameter().getCustomParams().get("scriptfiltertype");
        String bizAppId = this.getEntityMeta(this.getView().getFormShowParameter()).getBizappId();
        if (StringUtils.isBlank(scriptTypeFilter)) {
            if (!"MobileFormModel".equals(modelType) && !"MobUserGuideFormModel".equals(modelType)) {
                if (!"MobileBillFormModel".equals(modelType)) {
                    if ("PrintModel".equals(modelType)) {
                        scriptTypeFilter = "printpage";
                    } else {
                        scriptTypeFilter = "page";
                    }
                } else {
                    scriptTypeFilter = "mobpage";
                }
            } else {
                scriptTypeFilter = "mobpage";
            }
        }

        // engineType is "1" only for the selectts path, which passes registerts as the type;
        // registerjs passes registerjs and gets "0".
        String engineType = BTN_REGISTERTS.equals(type) ? "1" : "0";
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_register_ks_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, sCallBackFlag));
        parameter.setCustomParam("engineType", engineType);
        parameter.setCustomParam("bizpagenumber", this.getPageNumber());
        parameter.setCustomParam("bizPageId", this.getView().getParentView().getPageId());
        parameter.setCustomParam("scripttypefilter", scriptTypeFilter);
        Object fromProFormDesigner = this.getView().getFormShowParameter().getCustomParam(FROM_PRO_FORM_DESIGNER);
        parameter.setCustomParam(FROM_PRO_FORM_DESIGNER, fromProFormDesigner);

        if (StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam("bizappid", bizAppId);
        }

        // The current plugins are sent as a JSON string under "value"; the callback is the list
        // branch of closedCallBack for both registerjs and selectts.
        parameter.setCustomParam("value", SerializationUtils.toJsonString(this.getPluginsFromEntryEntity()));
        this.getView().showForm(parameter);
    }

    /**
     * The page number sent to dialogs is the key of the metadata read under the "formmeta" view
     * id.
     */
    private String getPageNumber() {
        FormMetadata formMeta = this.getFormMeta(this.getView().getFormShowParameter(), "formmeta");
        return formMeta.getKey();
    }

    /**
     * Deletes the focused plugin row, where -1 means no focus. Later rows shift up and get new
     * RowKeys on the next rebuild. Event rows for that class stay in the event grid but are
     * attached to no plugin in buildPagePropData unless another row has the same class.
     */
    private void unRegister() {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
        int entryRowKey = grid.getEntryState().getFocusRow();
        if (StringUtils.isNotBlank(entryRowKey) && entryRowKey != -1) {
            this.getModel().deleteEntryRow(ENTRY_KEY, entryRowKey);
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择插件。", "FormPluginsPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
    }

    /**
     * Hands the property payload to the parent before closing, so the parent has the data by the
     * time the view goes away.
     */
    private void closeAndreturnData() {
        this.getView().returnDataToParent(this.buildPagePropData());
        this.getView().close();
    }

    /**
     * Builds the set-property payload for the form root: the root ap id as itemId, metaType
     * "formmeta", propertyName "Plugins", the rebuilt plugin list as value, and an empty alias.
     */
    private Map<String, Object> buildPagePropData() {
        Map<String, Object> para = new HashMap(16);
        para.put("itemId", getFormMeta(this.getView().getFormShowParameter(), getMetaViewId()).getRootAp().getId());
        para.put("metaType", "formmeta");
        para.put("propertyName", "Plugins");
    		//组装事件
    		List<Map<String, Object>> plugins = this.getPluginsFromEntryEntity();
    		this.addEvents(plugins);
    		para.put(VALUE, plugins);
        para.put("alias", "");
        return para;
    }

    /**
     * Keys are compared ignoring case; any other control click does nothing here.
     */
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        if ("ok".equalsIgnoreCase(ctl.getKey())) {
            this.closeAndreturnData();
        } else if ("exit".equalsIgnoreCase(ctl.getKey())) {
            this.getView().close();
        }
    }

    /**
     * 解锁状态下：可以添加插件
     * 锁定状态下：无法添加插件
     */
    private void lockAddItem() {
        // Without an entityId parameter or readable form metadata, no buttons are disabled.
        String id = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        if (StringUtils.isBlank(id)) {
            return;
        }
        FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        if (metadata == null) {
            return;
        }
        // When the "Plugins" property is locked for the extension, every button that adds, edits,
        // moves, unregisters or deletes plugins is disabled.
        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(metadata, "Field", metadata.getModelType(), id, "Plugins");
        if (lockType == ExtLockTypeEnum.lock) {
            this.getView().setEnable(Boolean.FALSE, "register", "registerjs", "registerts", "selectts", "edit", "moveup", "movedown", "unregister", "delete");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.lockAddItem();
        // Takes the "Plugins" entry of the first form item meta, so that list must contain at
        // least one item.
        Object value = ((Map) this.getFormItemMetaList(this.getView().getFormShowParameter(), this.getMetaViewId()).get(0)).get("Plugins");

        List<Map<String, Object>> plugins;
        if (value == null) {
            plugins = Collections.emptyList();
        } else {
            plugins = (List) value;
        }

        // Plugins are sorted by RowKey before rows are created, so grid order follows the stored
        // RowKey order.
        this.sortPlugins(plugins);
        DynamicObjectCollection doc = getModel().getEntryEntity(ENTRY_KEY);
        boolean hasIsInheritProp = doc.getDynamicObjectType().getProperties().containsKey(ENTRY_ISINHERIT);

        for (Map<String, Object> plugin : plugins) {
            int rowIndex = getModel().createNewEntryRow(ENTRY_KEY);
            getModel().setValue(ENTRY_CLASS_NAME, plugin.get(PLUGIN_CLASS_NAME), rowIndex);
            // A plugin without an Enabled value is loaded as disabled.
            if (plugin.get(PLUGIN_ENABLE_NAME) == null) {
                getModel().setValue(ENTRY_ENABLE_NAME, false, rowIndex);
            } else {
                getModel().setValue(ENTRY_ENABLE_NAME, plugin.get(PLUGIN_ENABLE_NAME), rowIndex);
            }

            getModel().setValue(ENTRY_DESCRIPTION_NAME, plugin.get(PLUGIN_DESCRIPTION_NAME), rowIndex);
            getModel().setValue(ENTRY_DISPLAYNAME_NAME, plugin.get(PLUGIN_DISPLAYNAME_NAME), rowIndex);
            getModel().setValue(ENTRY_TYPE_NAME, plugin.get(PLUGIN_TYPE_NAME), rowIndex);
            getModel().setValue(ENTRY_FPK_NAME, plugin.get(PLUGIN_FPK_NAME), rowIndex);
            getModel().setValue(ENTRY_BIZAPPID_NAME, plugin.get(PLUGIN_BIZAPPID_NAME), rowIndex);

            // Inherit true is stored as "0" and false as "1". Plugins with no Inherit key are
            // treated as added here and get "1".
            if(hasIsInheritProp) {
                Object obj = plugin.get(PLUGIN_ISINHERIT);
                if (obj != null) {
                    boolean inherit = (boolean)obj;
                    String str = inherit ? "0" : "1";
                    getModel().setValue(ENTRY_ISINHERIT, str, rowIndex);
                    // Inherited rows get a read-only enabled cell only while the
                    // parentPluginsDisable.on switch is on.
                    if (inherit && this.getParentPluginsDisable()) {
                        this.getView().setEnable(false, rowIndex, ENTRY_ENABLE_NAME);
                    }
                }else {
                    getModel().setValue(ENTRY_ISINHERIT, "1", rowIndex);
                }

            }
        }
        //加载事件
        this.loadEvents(plugins);
        String metaTypeId = this.getMetaViewId();
        // The event tab is hidden when the metadata view id is "listmeta" and shown for every
        // other view id.
        this.setEventTabVisible(!"listmeta".equals(metaTypeId));
    }

    /**
     * Sorts in place in ascending RowKey order. A missing or blank RowKey counts as 0, so RowKeys
     * [2, none, 1] sort to none, 1, 2. Collections.sort is stable, so equal keys keep their
     * incoming order; any other present value must be an Integer.
     */
    private void sortPlugins(List<Map<String, Object>> plugins) {
        Collections.sort(plugins, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                Integer rowkey1 = 0;
                Integer rowkey2 = 0;
                if (StringUtils.isNotBlank(o1.get(FormPluginsPlugin.ROW_KEY_NAME))) {
                    rowkey1 = (Integer) o1.get(FormPluginsPlugin.ROW_KEY_NAME);
                }

                if (StringUtils.isNotBlank(o2.get(FormPluginsPlugin.ROW_KEY_NAME))) {
                    rowkey2 = (Integer) o2.get(FormPluginsPlugin.ROW_KEY_NAME);
                }

                return rowkey1.compareTo(rowkey2);
            }
        });
    }

    /**
     * Requires a focused plugin row. The plugin Type picks the dialog: 1 opens the script edit
     * form, 4 opens the script registration form, and anything else, including a missing Type
     * (treated as 0), opens the Java registration form. Every dialog returns through the "edit"
     * callback.
     */
    private void editPlugin() {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
        int rowKey = grid.getEntryState().getFocusRow();
        if (this.getModel().getEntryRowCount(ENTRY_KEY) <= 0 || rowKey < 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择插件。", "FormPluginsPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> currentPlugin = this.getCurrentPlugin(rowKey);

        parameter.setCustomParam("rowKey", rowKey);
        parameter.setCustomParam("plugin", currentPlugin);
        parameter.setCustomParam("formnumber", this.getPageNumber());
        parameter.setCustomParam(FROM_PRO_FORM_DESIGNER, "true");
        int type = 0;
        if (currentPlugin.get(PLUGIN_TYPE_NAME) != null) {
            type = ((Integer) currentPlugin.get(PLUGIN_TYPE_NAME)).intValue();
        }

        switch(type) {
            //ks编辑
            case 1:
                parameter.setFormId("ide_edit_ks_plugin");
                break;
            // Type 4 can only be edited when the script platform is enabled for the model type;
            // otherwise a tip is shown and no dialog opens.
            case 4:
                String modelType = this.getModelType();
                if (!Plugin.enableKingScript(modelType)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("脚本开发平台未启用，暂不支持编辑。", "FormPluginsPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                    return;
                }
                // Unlike registerTs, the id for this dialog comes from this view's own itemId
                // parameter.
                String id = (String)this.getView().getFormShowParameter().getCustomParam("itemId");
                parameter.setShowTitle(false);
                parameter.setShowClose(false);
                parameter.setCustomParam("id", id);
                parameter.setCustomParam("bizpagenumber", this.getPageNumber());
                parameter.setCustomParam("bizPageId", this.getView().getParentView().getPageId());
                parameter.setFormId("ide_register_ts_plugin");
                break;
            default:
                parameter.setFormId("ide_registerplugin");
                break;
        }

        parameter.setCloseCallBack(new CloseCallBack(this, "edit"));
        this.getView().showForm(parameter);
    }

    /**
     * Works because RowKey equals the grid position, so the focused row index picks the matching
     * map from the rebuilt list.
     */
    private Map<String, Object> getCurrentPlugin(int rowKey) {
        List<Map<String, Object>> plugins = this.getPluginsFromEntryEntity();
        return (Map) plugins.get(rowKey);
    }


    /**
     * Plugin operations and event operations are checked in two separate chains. Their keys do not
     * overlap, so at most one action runs. selectts opens the script dialog as an engine-type-1
     * selection, but its result comes back under the registerjs callback.
     */
    public void itemClick(ItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        if ("register".equalsIgnoreCase(opKey)) {
            this.register();
        } else if (BTN_REGISTERJS.equalsIgnoreCase(opKey)) {
            this.registerjs();
        } else if (BTN_SELECTTS.equalsIgnoreCase(opKey)) {
            this.openPluginJavaScript(BTN_REGISTERJS, BTN_REGISTERTS);
        } else if (BTN_REGISTERTS.equalsIgnoreCase(opKey)) {
            this.registerTs();
        } else if ("edit".equalsIgnoreCase(opKey)) {
            this.editPlugin();
        } else if ("unRegister".equalsIgnoreCase(opKey)) {
            this.unRegister();
        }

         if ("eventadd".equalsIgnoreCase(opKey)) {
        	    this.eventAdd();
        } else if ("eventedit".equalsIgnoreCase(opKey)) {
    	    this.eventEdit();
        }
    }

    /**
     * Reads the current tab key of "tabap", so that tab must exist when a row is clicked.
     */
    private boolean isFocusPluginTab(){
        Tab tab = (Tab) this.getView().getControl("tabap");
        String current = tab.getCurrentTab();
        return "plugintab".equals(current);
    }

    /**
     * Only acts while the plugin tab is current and the parentPluginsDisable.on switch is on. A
     * click on an inherited row ("0") passes true for the ITEMS keys, and a click on any other row
     * passes false, so each row click resets the menu to match that row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (isFocusPluginTab()) {
            if (this.getParentPluginsDisable()) {
                int index = evt.getRow();
                String value = (String) this.getModel().getValue(ENTRY_ISINHERIT, index);
                //当点击行非自单时屏蔽菜单（进入解禁 或 退出禁区）
                this.lockTabOpItem(this.getParentPluginsDisable() && "0".equals(value), ITEMS);
                return;
            }
        }

    }

    /**
     * 控制分录tab页签的菜单项
     *
     * @param status
     * @param items
     */
    @SuppressWarnings("deprecation")
    private void lockTabOpItem(boolean status, String... items) {
        String id = MetadataDao.getIdByNumber("devpn_formplugin", MetaCategory.Form);
        FormMetadata metadata = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(metadata.getEntityId(), MetaCategory.Entity);
        metadata.bindEntityMetadata(entityMetadata);
        metadata.createIndex();
        TabPageAp tabAp = null;
        for (ControlAp it : metadata.getItems()) {
            if (it instanceof TabPageAp && StringUtils.equals("plugintab", it.getKey())) {
                tabAp = (TabPageAp) it;
                break;
            }
        }
        if (tabAp == null) {
            throw new KDBizException("not found control,key is 'plugintab' ");
        }
        //查找需要锁定的操作Key
        Set<String> opItem = new HashSet<>(items.length);
        Collections.addAll(opItem, items);
        List<DropdownItem> menus = tabAp.getTabPageOperationItems();
        List<Map<String, Object>> menuData = new ArrayList<>(menus.size());
        for (DropdownItem item : menus) {
            Map<String, Object> ddit = item.createControl();
            if (opItem.contains(item.getKey())) {
                ddit.put("l", status ? "63" : "0");
            }
            menuData.add(ddit);
        }
        Map<String, Object> menuMeta = new HashMap<>();
        menuMeta.put("menus", menuData);
        this.getView().updateControlMetadata("plugintab", menuMeta);

    }

    /**
     * Defaults to true when the system property is unset; per Boolean.parseBoolean, any value
     * other than "true", ignoring case, turns it off.
     */
    private boolean getParentPluginsDisable() {
        return Boolean.parseBoolean(System.getProperty("parentPluginsDisable.on", "true"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after every operation on this form and calls selectRows(-1) on the plugin grid.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_KEY);
        entryGrid.selectRows(-1);
    }

    /**
     * 加载事件列表
     * @param plugins
     */
    private void loadEvents(List<Map<String, Object>> plugins) {
	    		Map<Object, List<Object>> eventListMap = new LinkedHashMap<Object, List<Object>>();
    		for (Map<String, Object> plugin : plugins) {
    			List<Object> events = plugin.get(PLUGIN_EVENTS) != null ? (List<Object>) plugin.get(PLUGIN_EVENTS) : new ArrayList<>();
    			List<Object> eventList = eventListMap.get(plugin.get(PLUGIN_CLASS_NAME));
    			for (Object event : events) {
    				if(Objects.isNull(eventList)) {
    					eventList = new ArrayList<>();
    				}
    				eventList.add(event);
    			}
    			eventListMap.putIfAbsent(plugin.get(PLUGIN_CLASS_NAME), eventList);
    		}
    		for (Map.Entry<Object, List<Object>> entry : eventListMap.entrySet()) {
    			Object className = entry.getKey();
    			List<Object> events = entry.getValue();
    			if (Objects.nonNull(events) && !events.isEmpty()) {
    				for (Object event : events) {
    					@SuppressWarnings("unchecked")
						Map<String, Object> eventMap = (Map<String, Object>) event;
    					int rowIndex = getModel().createNewEntryRow(ENTRY_EVENT_ENTRY_KEY);
    					getModel().setValue(ENTRY_EVENT_CLASS_NAME, className, rowIndex);
    		            getModel().setValue(ENTRY_EVENT_ID, eventMap.get(PLUGIN_EVENT_ID), rowIndex);
    		            // The displayed event name is looked up from EventMethodTypes using the
    		            // string form of the stored Id.
    		            EventMethod eventMethod = EventMethodTypes.getEventMethod(String.valueOf(eventMap.get(PLUGIN_EVENT_ID)));
        				getModel().setValue(ENTRY_EVENT_NAME, eventMethod.getMethodName(), rowIndex);
    		            // The simple and full expressions are filled only when ParamCondition is a
    		            // map; the Action value is copied as stored.
    		            if (eventMap.get(PLUGIN_EVENT_PARAM_CONDITION) instanceof Map) {
    		            		@SuppressWarnings("unchecked")
    						Map<String, Object> paramMap = (Map<String, Object>) eventMap.get(PLUGIN_EVENT_PARAM_CONDITION);
    		            		getModel().setValue(ENTRY_EVENT_SIMPLE_EXPR, paramMap.get(PLUGIN_EVENT_SIMPLE_EXPR), rowIndex);
        					getModel().setValue(ENTRY_EVENT_EXPRESSION, paramMap.get(PLUGIN_EVENT_EXPRESSION), rowIndex);
    		            }
    		            getModel().setValue(ENTRY_EVENT_ACTION, eventMap.get(PLUGIN_EVENT_ACTION), rowIndex);
    		            getModel().setValue(ENTRY_EVENT_REMARK, eventMap.get(PLUGIN_EVENT_REMARK), rowIndex);
    				}
    			}
    		}
    }

    /**
     * 组装事件列表
     * @param plugins
     */
    private void addEvents(List<Map<String, Object>> plugins) {
		for (Map<String, Object> mapPlugin : plugins) {
			List<Map<String, Object>> eventsFromEntryEntity = this.getEventsFromEntryEntity();
			for (Map<String, Object> eventMap : eventsFromEntryEntity) {
    				if (Objects.equals(eventMap.get(ENTRY_EVENT_CLASS_NAME), mapPlugin.get(PLUGIN_CLASS_NAME))) {
    					Object events = mapPlugin.get(PLUGIN_EVENTS);
    					if(Objects.isNull(events)) {
    						events = new ArrayList<Map<String, Object>>();
    					}
    					((List<Map<String, Object>>)events).add(eventMap);
    					mapPlugin.putIfAbsent(PLUGIN_EVENTS, events);
    				}
    			}
		}
    }

    /**
     * 获取事件
     * @return
     */
    private List<Map<String, Object>> getEventsFromEntryEntity() {
    		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
    		DynamicObjectCollection eventDoc = getModel().getEntryEntity(ENTRY_EVENT_ENTRY_KEY);
    		if (Objects.nonNull(eventDoc) && !eventDoc.isEmpty()) {
    			for (DynamicObject obj : eventDoc) {
    				Map<String, Object> eventMap = new HashMap<String, Object>(16);
    				eventMap.put(ENTRY_EVENT_CLASS_NAME, obj.getString(ENTRY_EVENT_CLASS_NAME));
    				eventMap.put(PLUGIN_EVENT_ID, obj.getString(ENTRY_EVENT_ID));
    				//更新显示使用
    				eventMap.put(ENTRY_EVENT_NAME, obj.getString(ENTRY_EVENT_NAME));
    				if(StringUtils.isNotBlank(obj.getString(ENTRY_EVENT_EXPRESSION))) {
    					Map<String, Object> paramMap = new HashMap<String, Object>();
    					paramMap.put(PLUGIN_EVENT_SIMPLE_EXPR, obj.getString(ENTRY_EVENT_SIMPLE_EXPR));
    					paramMap.put(PLUGIN_EVENT_EXPRESSION, obj.getString(ENTRY_EVENT_EXPRESSION));
    					eventMap.put(PLUGIN_EVENT_PARAM_CONDITION, paramMap);	
    				}
    				eventMap.put(PLUGIN_EVENT_ACTION, StringUtils.isBlank(obj.getString(ENTRY_EVENT_ACTION)) ? EventAction.OVERRIDE.name() : obj.getString(ENTRY_EVENT_ACTION));
    				eventMap.put(PLUGIN_EVENT_REMARK, obj.getString(ENTRY_EVENT_REMARK));
    				events.add(eventMap);
    			}
    		}
    		return events;
    }

    /**
     * 查重并添加事件
     * @param eventMap
     */
    private void addToEventModel(Map<String, Object> eventMap) {
    		List<Map<String, Object>> plugins = this.getEventsFromEntryEntity();
    		for (Map<String, Object> eventPluginMap : plugins) {
    			if (Objects.equals(eventMap.get(ENTRY_EVENT_ID), eventPluginMap.get(PLUGIN_EVENT_ID))
					&& Objects.equals(eventMap.get(ENTRY_EVENT_CLASS_NAME), eventPluginMap.get(ENTRY_EVENT_CLASS_NAME))) {
	    			this.getView().showTipNotification(ResManager.loadKDString("不能重复添加事件。", "FormPluginsPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
	    			return;
            }
        }
        int rowIndex = getModel().createNewEntryRow(ENTRY_EVENT_ENTRY_KEY);
        this.editEventModel(eventMap, rowIndex);
    }

    /**
     * 设置新增值
     * @param eventMap
     * @param rowIndex
     */
    private void editEventModel(Map<String, Object> eventMap, int rowIndex) {
    		getModel().setValue(ENTRY_EVENT_NAME, eventMap.get(ENTRY_EVENT_NAME), rowIndex);
    		getModel().setValue(ENTRY_EVENT_ID, eventMap.get(ENTRY_EVENT_ID), rowIndex);
    		getModel().setValue(ENTRY_EVENT_SIMPLE_EXPR, eventMap.get(ENTRY_EVENT_SIMPLE_EXPR), rowIndex);
    		getModel().setValue(ENTRY_EVENT_EXPRESSION, eventMap.get(ENTRY_EVENT_EXPRESSION), rowIndex);
    		getModel().setValue(ENTRY_EVENT_ACTION, EventAction.OVERRIDE.name(), rowIndex);
    		getModel().setValue(ENTRY_EVENT_CLASS_NAME, eventMap.get(ENTRY_EVENT_CLASS_NAME), rowIndex);
    		getModel().setValue(ENTRY_EVENT_REMARK, eventMap.get(ENTRY_EVENT_REMARK), rowIndex);
    }

    /**
     * 新增事件
     */
    private void eventAdd() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_addevent");
        parameter.setCustomParam("id", this.getFormMeta().getId());
        List<Map<String, Object>> plugins = this.getPluginsFromEntryEntity();
		parameter.setCustomParam("plugins", plugins);
		List<Map<String, Object>> events = this.getEventsFromEntryEntity();
		parameter.setCustomParam("events", events);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "addevent"));
        this.getView().showForm(parameter);
    }

    /**
     * 编辑事件
     */
    private void eventEdit() {
	    AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_EVENT_ENTRY_KEY);
	    int rowIndex = grid.getEntryState().getFocusRow();
	    if (this.getModel().getEntryRowCount(ENTRY_EVENT_ENTRY_KEY) <= 0 || rowIndex < 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择事件。", "FormPluginsPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_addevent");
        parameter.setCustomParam("id", this.getFormMeta().getId());
        List<Map<String, Object>> plugins = this.getPluginsFromEntryEntity();
		parameter.setCustomParam("plugins", plugins);
		List<Map<String, Object>> events = this.getEventsFromEntryEntity();
		parameter.setCustomParam("events", events);
		parameter.setCustomParam("curevent", events.get(rowIndex));
		parameter.setCustomParam("rowIndex", rowIndex);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "editevent"));
        this.getView().showForm(parameter);
    }

    /**
     * The tab's "vi" metadata value is 63 when visible is true and 0 otherwise.
     */
    private void setEventTabVisible(boolean visible) {
        Map<String, Object> prop = new HashMap<>(1);
        prop.put("vi", visible ? 63 : 0);
        this.getView().updateControlMetadata("eventtab", prop);
    }

    @Override
    protected void fireSwitchTabEvent(SwitchDesignerTabEvent e) {
        e.addSetPropActionData(this.getTabPageData());
    }

    @Override
    protected void fireMergeTabDataEvent(MergeDesignerTabDataEvent e) {
        this.mergeFormMeta(e.getProDesignerContent(), getTabPageData());
    }

    @Override
    protected void fireTabCloseEvent(DesignerTabCloseEvent e) {
        if (e.isForce()) {
            super.fireTabCloseEvent(e);
            return;
        }
        e.addSetPropActionData(this.getTabPageData());
    }

    /**
     * Wraps the payload from buildPagePropData in a one-element list for the designer tab events.
     */
    private List<Map<String, Object>> getTabPageData() {
        Map<String, Object> data = buildPagePropData();
        if (data.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(data);
    }

    @Override
    protected String getTabId() {
        return "pluginmanage";
    }

    /**
     * Resolves the model type in this order: the "writebackplugin" script filter forces
     * WriteBackRuleModel, then the modelType parameter, then formModelType, then
     * PropertyEditHelper. For example, with no filter and a blank modelType, a non-blank
     * formModelType is returned as it is.
     */
    private String getModelType() {
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        String scriptfiltertype = (String) this.getView().getFormShowParameter().getCustomParam("scriptfiltertype");
        if ("writebackplugin".equalsIgnoreCase(scriptfiltertype)) {
            modelType = "WriteBackRuleModel";
            return modelType;
        } else if (StringUtils.isBlank(modelType)) {
            modelType = (String)this.getView().getFormShowParameter().getCustomParam("formModelType");
            if (StringUtils.isBlank(modelType)) {
                PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
                modelType = propertyEditHelper.getModelType(this.getView());
            }

            return modelType;
        } else {
            return modelType;
        }
    }
}
