/*
 * Backs a modal property editor where a form designer user lists, registers, edits, reorders and
 * removes the plugins bound to a form, and attaches event overrides to them. afterCreateNewData
 * fills the EntryEntity grid from the incoming "value" list of plugin maps, sorted by RowKey, and
 * fills the entryentity1 grid from each plugin's Events. Toolbar items open child forms modally,
 * and closedCallBack uses the callback action id to decide which grid the returned map or list
 * goes into. On "ok", the rows are turned back into maps, event rows are merged in by class name,
 * and the list goes back to the parent view. The isinherit field ("0" inherited, "1" own) and a
 * system property together decide which buttons a row disables.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.plugin.manager.EventAction;
import kd.bos.entity.plugin.manager.EventMethod;
import kd.bos.entity.plugin.manager.EventMethodTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.container.AdvConBarItemAp;

/**
 * @description 编辑自定义插件
 */
public class PluginsPlugin extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener {

    /**
     * Resource project name passed to every localized string lookup in this class.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Keys of the plugin maps exchanged with the parent and child forms; each pairs with the
     * lowercase ENTRY_* grid field below.
     */
    public static final String PLUGIN_CLASS_NAME = "ClassName";

    public static final String PLUGIN_ENABLE_NAME = "Enabled";

    public static final String PLUGIN_DESCRIPTION_NAME = "Description";

    public static final String PLUGIN_DISPLAYNAME_NAME = "DisplayName";

    public static final String PLUGIN_TYPE_NAME = "Type";

    public static final String PLUGIN_FPK_NAME = "FPK";

    public static final String PLUGIN_BIZAPPID_NAME = "BizAppId";

    /**
     * Boolean key in plugin maps; true is stored in the grid as isinherit "0", false or absent as
     * "1".
     */
    public static final String PLUGIN_ISINHERIT = "Inherit";

    /**
     * Field keys of the EntryEntity grid rows, one for each PLUGIN_* map key above.
     */
    public static final String ENTRY_CLASS_NAME = "classname";

    public static final String ENTRY_ENABLE_NAME = "enabled";

    public static final String ENTRY_DESCRIPTION_NAME = "description";

    public static final String ENTRY_DISPLAYNAME_NAME = "displayname";

    public static final String ENTRY_TYPE_NAME = "type";

    public static final String ENTRY_FPK_NAME = "fpk";

    public static final String ENTRY_BIZAPPID_NAME = "bizappid";

    /**
     * Holds "0" for a plugin inherited from a parent and "1" for one added here; rows added
     * through registration always get "1".
     */
    public static final String ENTRY_ISINHERIT = "isinherit";

    /**
     * Zero-based position of a plugin in the list; used to sort incoming plugins and to find the
     * row to rewrite after an edit.
     */
    public static final String ROW_KEY_NAME = "RowKey";

    private static final String BTN_REGISTER = "register";

    private static final String BTN_REGISTERJS = "registerjs";

    private static final String BTN_REGISTERTS = "registerts";

    private static final String BTN_SELECTTS = "selectts";

    private static final String VALUE = "value";

    /**
     * Row-dependent toolbar items, enabled or disabled together whenever the focused row changes.
     */
    private static final String[] ITEMS = new String[] { "edit", "moveup", "movedown", "unregister" };

    private static final String BTN_EDIT = "edit";

    private static final String BTN_MOVEUP = "moveup";

    private static final String BTN_MOVEDOWN = "movedown";

    private static final String BTN_UNREGISTER = "unregister";

    private static final String BTN_EVENTADD = "eventadd";

    private static final String BTN_EVENTEDIT = "eventedit";

    private static final String BTN_EVENTDELETE = "eventdelete";

    /**
     * JVM system property; when it is not set it reads as true, which locks inherited rows and the
     * move-up button above them.
     */
    private static final String PARENTPLUGINSDISABLE = "parentPluginsDisable.on";

    /**
     * Entity key of the plugin grid rows; registerListener looks the grid control up as
     * "entryentity".
     */
    private static final String ENTRY_KEY = "EntryEntity";

    private static final String PARAM_ITEM_ID = "itemId";

    /**
     * 插件事件相关
     */
    private static final String PLUGIN_EVENTS = "Events";

    /**
     * Keys inside each event map; ParamCondition is a nested map holding SimpleExpr and
     * Expression.
     */
    private static final String PLUGIN_EVENT_ID = "Id";

    private static final String PLUGIN_EVENT_ACTION = "Action";

    private static final String PLUGIN_EVENT_PARAM_CONDITION = "ParamCondition";

    private static final String PLUGIN_EVENT_SIMPLE_EXPR = "SimpleExpr";

    private static final String PLUGIN_EVENT_EXPRESSION = "Expression";

    private static final String PLUGIN_EVENT_REMARK = "Remark";

    /**
     * Event grid key and field keys; classnamecombo also serves as the class-name key inside maps
     * built by getEventsFromEntryEntity.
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
     * Key of the event tab; selecting it swaps the toolbar to the event buttons.
     */
    private static final String EVENT_TAB = "eventtab";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these keys reach click; toolbar entries such as register or edit reach itemClick
        // through the toolbar listener.
        addClickListeners(new String[] { BTN_REGISTER, BTN_REGISTERJS, BTN_EDIT, BTN_UNREGISTER, "ok", "exit",
            "vectorap", "labelap" });
        addItemClickListeners(new String[] { "advcontoolbarap" });
        // Row clicks drive entryRowClick, which re-enables or disables the row buttons.
        AbstractGrid grid = this.getControl("entryentity");
        grid.addRowClickListener(this);
        Tab tab = this.getControl("tabap");
        // The tab container may be absent from the layout, so its listener is added only when it
        // exists.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    /**
     * Closecallback
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A child form closed without returning data (for example, cancelled) changes nothing.
        if (e.getReturnData() == null) {
            return;
        }
        // The script picker returns a list; each entry is added only if no current row already has
        // its class name.
        if (e.getActionId().equals(BTN_REGISTERJS)) {
            List<Map<String, Object>> plugins = (List<Map<String, Object>>)e.getReturnData();
            for (Map<String, Object> plugin : plugins) {
                // Rows are read again for each entry, so an entry added earlier in this loop
                // counts as existing and a repeated class in the returned list is added once.
                List<Map<String, Object>> currents = this.getPluginsFromEntryEntity();
                boolean bExist = false;
                for (Map<String, Object> current : currents) {
                    if (plugin.get(PLUGIN_CLASS_NAME).equals(current.get(PLUGIN_CLASS_NAME))) {
                        bExist = true;
                        break;
                    }
                }
                if (!bExist) {
                    this.addToModel(plugin);
                }
            }
        } else if (e.getActionId().equals(BTN_REGISTER)) {
            // The Java registration form returns one map; its RowKey is set here and later
            // overwritten by addToModel with the real new row index.
            Map<String, Object> plugin = (Map<String, Object>)e.getReturnData();
            int iTestType = 0;
            plugin.put(ROW_KEY_NAME, iTestType);
            this.addToModel(plugin);
        } else if ("registerts".equalsIgnoreCase(e.getActionId())) {
            Map<String, Object> plugin = (Map<String, Object>)e.getReturnData();
            this.addToModel(plugin);
        } else if (BTN_EDIT.equals(e.getActionId())) {
            // The edit form returns the map it was given, whose RowKey is the grid row index, so
            // these calls rewrite that row; isinherit is left as it was.
            Map<String, Object> plugin = (Map<String, Object>)e.getReturnData();
            int rowKey = (int)plugin.get(ROW_KEY_NAME);
            this.getModel().setValue(ENTRY_CLASS_NAME, plugin.get(PLUGIN_CLASS_NAME), rowKey);
            this.getModel().setValue(ENTRY_ENABLE_NAME, plugin.get(PLUGIN_ENABLE_NAME), rowKey);
            this.getModel().setValue(ENTRY_DESCRIPTION_NAME, plugin.get(PLUGIN_DESCRIPTION_NAME), rowKey);
            this.getModel().setValue(ENTRY_DISPLAYNAME_NAME, plugin.get(PLUGIN_DISPLAYNAME_NAME), rowKey);
            this.getModel().setValue(ENTRY_TYPE_NAME, plugin.get(PLUGIN_TYPE_NAME), rowKey);
            this.getModel().setValue(ENTRY_FPK_NAME, plugin.get(PLUGIN_FPK_NAME), rowKey);
            this.getModel().setValue(ENTRY_BIZAPPID_NAME, plugin.get(PLUGIN_BIZAPPID_NAME), rowKey);
        } else if ("addevent".equals(e.getActionId())) {
            this.addToEventModel((Map<String, Object>)e.getReturnData());
        } else if ("editevent".equals(e.getActionId())) {
            // The edited event is written into whichever event row has focus when the form closes.
            AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_EVENT_ENTRY_KEY);
            this.editEventModel((Map<String, Object>)e.getReturnData(), grid.getEntryState().getFocusRow());
        }
    }

    /**
     * Add the selected plugin to the entity model
     * 
     * @param plugin
     *            to add to model
     */
    private void addToModel(final Map<String, Object> plugin) {
        // Mutates the caller's map: it is tagged with _Type_ "Plugin" and given its new RowKey.
        plugin.put("_Type_", "Plugin");
        int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
        this.getModel().setValue(ENTRY_CLASS_NAME, plugin.get(PLUGIN_CLASS_NAME), rowIndex);
        this.getModel().setValue(ENTRY_ENABLE_NAME, plugin.get(PLUGIN_ENABLE_NAME), rowIndex);
        // Plugins registered in this editor are always marked as own ("1"), so they stay editable.
        this.getModel().setValue(ENTRY_ISINHERIT, "1", rowIndex);
        this.getModel().setValue(ENTRY_DESCRIPTION_NAME, plugin.get(PLUGIN_DESCRIPTION_NAME), rowIndex);
        this.getModel().setValue(ENTRY_DISPLAYNAME_NAME, plugin.get(PLUGIN_DISPLAYNAME_NAME), rowIndex);
        this.getModel().setValue(ENTRY_TYPE_NAME, plugin.get(PLUGIN_TYPE_NAME), rowIndex);
        this.getModel().setValue(ENTRY_FPK_NAME, plugin.get(PLUGIN_FPK_NAME), rowIndex);
        this.getModel().setValue(ENTRY_BIZAPPID_NAME, plugin.get(PLUGIN_BIZAPPID_NAME), rowIndex);
        // The appended row's index becomes the map's RowKey, matching the index that
        // getPluginsFromEntryEntity will later assign.
        plugin.put(ROW_KEY_NAME, rowIndex);
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_KEY);
        // Resets the grid's entry state, such as the focused row, after the insert.
        grid.clearEntryState();
    }

    /**
     * Get the plugins array information from entity model
     */
    private List<Map<String, Object>> getPluginsFromEntryEntity() {
        // Builds one map per grid row in display order; RowKey is the row's position, so row 0
        // gets RowKey 0, row 1 gets 1, and so on.
        List<Map<String, Object>> newPlugins = new ArrayList<>();
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
        // The isinherit field may not exist in this entity type; when it is missing, no map gets
        // an Inherit key.
        boolean hasIsInheritProp = doc.getDynamicObjectType().getProperties().containsKey(ENTRY_ISINHERIT);
        int rowIndex = 0;
        for (DynamicObject obj : doc) {
            Map<String, Object> mapPlugin = new HashMap<String, Object>(16);
            mapPlugin.put(ROW_KEY_NAME, rowIndex++);
            mapPlugin.put(PLUGIN_ENABLE_NAME, obj.getBoolean(ENTRY_ENABLE_NAME));
            mapPlugin.put(PLUGIN_CLASS_NAME, obj.getString(ENTRY_CLASS_NAME));
            mapPlugin.put(PLUGIN_DESCRIPTION_NAME, obj.getString(ENTRY_DESCRIPTION_NAME));
            mapPlugin.put(PLUGIN_DISPLAYNAME_NAME, obj.getString(ENTRY_DISPLAYNAME_NAME));
            mapPlugin.put(PLUGIN_TYPE_NAME, obj.getInt(ENTRY_TYPE_NAME));
            mapPlugin.put(PLUGIN_FPK_NAME, obj.getString(ENTRY_FPK_NAME));
            mapPlugin.put(PLUGIN_BIZAPPID_NAME, obj.getString(ENTRY_BIZAPPID_NAME));
            if (hasIsInheritProp) {
                // rowIndex was already incremented when RowKey was set, so rowIndex - 1 is the
                // current row.
                String isInheritValue = (String)this.getModel().getValue(ENTRY_ISINHERIT, rowIndex - 1);
                if (isInheritValue != null) {
                    // "0" maps to Inherit true and any other non-null value to false; a null value
                    // leaves Inherit out. Example: the third row with "0" gives RowKey 2, Inherit
                    // true.
                    Boolean ish = "0".equals(isInheritValue) ? true : false;
                    mapPlugin.put(PLUGIN_ISINHERIT, ish);
                }
            }

            newPlugins.add(mapPlugin);
        }
        return newPlugins;
    }

    /**
     * Register a plugin
     */
    private void register() {
        // Opens the Java plugin registration form; its result returns through the register branch
        // of closedCallBack.
        openPluginJavaClass(BTN_REGISTER);
    }

    private void openPluginJavaClass(String sCallBackFlag) {
        // Opens ide_registerplugin modally, passing the edited item id and the current plugin
        // list; sCallBackFlag picks the branch that closedCallBack will take.
        Map<String, Object> para = new HashMap<String, Object>(16);
        para.put("formId", "ide_registerplugin");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setCustomParam("id", this.getView().getFormShowParameter().getCustomParam(PARAM_ITEM_ID));
        showParameter.setCustomParam("plugins", this.getPluginsFromEntryEntity());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, sCallBackFlag));
        this.getView().showForm(showParameter);
    }

    /**
     * TS Register a plugin
     */
    private void registerTs() {
        // Forwards context from this editor's own show parameter to the TS script registration
        // form.
        String modelType = (String)this.getView().getFormShowParameter().getCustomParams().get("modelType");
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParams().get("bizappid");
        String id = (String)this.getView().getFormShowParameter().getCustomParam("itemId");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.setFormId("ide_register_kingscript");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "registerts"));
        parameter.setCustomParam("id", id);
        // The business page number comes from getFormId's fallback chain.
        parameter.setCustomParam("bizpagenumber", getFormId());
        parameter.setCustomParam("bizPageId", getView().getFormShowParameter().getParentPageId());
        parameter.setCustomParam("modelType", modelType);
        parameter.setCustomParam("scripttypefilter", getScriptTypeFilter());
        parameter.setCustomParam("fromProFormDesigner",
            getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        parameter.setCustomParam("isPC", getView().getFormShowParameter().getCustomParam("isPC"));

        // This editor's own _Type_ parameter is handed on as formApType.
        parameter.setCustomParam("formApType", getView().getFormShowParameter().getCustomParam("_Type_"));

        // bizappid is passed only when it has a value.
        if (StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam("bizappid", bizAppId);
        }
        // The current plugins go to this form as a JSON string under "value", unlike
        // openPluginJavaClass, which passes the list itself.
        parameter.setCustomParam(VALUE, SerializationUtils.toJsonString(getPluginsFromEntryEntity()));
        this.getView().showForm(parameter);
    }

    /**
     * An explicit scriptfiltertype parameter wins; otherwise the filter comes from the model type.
     * Example: blank filter with modelType MobileBillFormModel gives "mobpage", PrintModel gives
     * "printpage", and any other or missing type gives "page".
     */
    private String getScriptTypeFilter() {
        String modelType = (String)getView().getFormShowParameter().getCustomParams().get("modelType");
        String scriptTypeFilter = (String)getView().getFormShowParameter().getCustomParams().get("scriptfiltertype");
        if (StringUtils.isBlank(scriptTypeFilter)) {
            if ("MobileFormModel".equals(modelType) || "MobUserGuideFormModel".equals(modelType)
                || "MobileBillFormModel".equals(modelType)) {
                scriptTypeFilter = "mobpage";
            } else if ("PrintModel".equals(modelType)) {
                scriptTypeFilter = "printpage";
            } else {
                scriptTypeFilter = "page";
            }
        }
        return scriptTypeFilter;
    }

    /**
     * Register a script
     */
    private void registerjs() {
        // Both arguments are registerjs, so engineType is "0" and the result goes through the
        // list-merging branch of closedCallBack.
        openPluginJavaScript(BTN_REGISTERJS, BTN_REGISTERJS);
    }

    private void openPluginJavaScript(String sCallBackFlag, String type) {
        // Repeats the filter logic of getScriptTypeFilter inline and gives the same results.
        String modelType = (String)getView().getFormShowParameter().getCustomParams().get("modelType");
        String scriptTypeFilter = (String)getView().getFormShowParameter().getCustomParams().get("scriptfiltertype");
        String bizAppId = (String)getView().getFormShowParameter().getCustomParams().get("bizappid");
        if (StringUtils.isBlank(scriptTypeFilter)) {
            if ("MobileFormModel".equals(modelType) || "MobUserGuideFormModel".equals(modelType)
                || "MobileBillFormModel".equals(modelType)) {
                scriptTypeFilter = "mobpage";
            } else if ("PrintModel".equals(modelType)) {
                scriptTypeFilter = "printpage";
            } else {
                scriptTypeFilter = "page";
            }
        }
        // engineType is "1" only when reached from the selectts dropdown, which passes registerts
        // as the type; the callback flag is still registerjs in both cases.
        String engineType = "registerts".equals(type) ? "1" : "0";
        FormShowParameter parameter = new FormShowParameter();
        parameter
            .setCaption(ResManager.getLocaleString("选择脚本", "PluginsPlugin_10", BOS_DESIGNER_PLUGIN).getLocaleValue());
        // Opens the script picker modally; it receives the current plugins as JSON so it can see
        // what is already registered.
        parameter.setFormId("ide_register_ks_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, sCallBackFlag));
        parameter.setCustomParam("bizpagenumber", getFormId());
        parameter.setCustomParam("bizPageId", getView().getFormShowParameter().getParentPageId());
        parameter.setCustomParam("engineType", engineType);
        parameter.setCustomParam("scripttypefilter", scriptTypeFilter);
        parameter.setCustomParam("fromProFormDesigner",
            getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        if (StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam("bizappid", bizAppId);
        }
        parameter.setCustomParam(VALUE, SerializationUtils.toJsonString(getPluginsFromEntryEntity()));
        this.getView().showForm(parameter);
    }

    /**
     * Tries three sources in order, moving on when a value is blank: the designer view's "number"
     * parameter, this view's "formId" parameter, then the parent form id. The result can still be
     * blank when all three are missing.
     */
    private String getFormId() {
        String formId = null;
        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
        // The designer view may not be reachable from this view, in which case the first source is
        // skipped.
        IFormView designerView = propertyEditHelper.getDesignFormView(getView());
        if (designerView != null) {
            formId = (String)designerView.getFormShowParameter().getCustomParam("number");
        }
        if (StringUtils.isBlank(formId)) {
            formId = (String)getView().getFormShowParameter().getCustomParam("formId");
        }
        if (StringUtils.isBlank(formId)) {
            formId = getView().getFormShowParameter().getParentFormId();
        }
        return formId;
    }

    /**
     * Unregister a plugin
     */
    private void unRegister() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_KEY);
        // The focused row of the plugin grid; -1 means no row has focus, and then only a tip is
        // shown.
        int entryRowKey = grid.getEntryState().getFocusRow();
        if (!StringUtils.isNotBlank(entryRowKey) || entryRowKey == -1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "PluginsPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        // Button states for the rows left behind are re-evaluated in afterDeleteRow.
        this.getModel().deleteEntryRow(ENTRY_KEY, entryRowKey);
    }

    /**
     * Close this property edit page and return the selected internal plugins to designer
     */
    private void closeAndreturnData() {
        // Echoes itemId, metaType and propertyName back so the parent knows which property the
        // returned value belongs to.
        Map<String, Object> para = new HashMap<String, Object>(16);
        para.put(PARAM_ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(PARAM_ITEM_ID));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        // These maps are built fresh from the grid, so attaching events to them does not change
        // the model.
        List<Map<String, Object>> plugins = getPluginsFromEntryEntity();
        // 添加对自定义插件事件的处理
        addEvents(plugins);
        para.put(VALUE, plugins);
        para.put("alias", "");
        // Data is handed to the parent before the view closes, so the parent's close callback
        // receives it.
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    @Override
    public void click(EventObject evt) {
        // Every key registered in registerListener belongs to a button, so the cast holds for
        // them; unmatched keys fall through to default.
        Button btn = (Button)evt.getSource();
        switch (btn.getKey()) {
            case "ok":
                this.closeAndreturnData();
                break;
            case "exit":
                this.getView().close();
                break;
            // Both keys open the same external help page.
            case "vectorap":
            case "labelap":
                this.getView().openUrl("https://docs.example/article/340150327838393856");
                break;
            default:
                break;
        }
    }

    /**
     * Disables all editing buttons when the edited metadata element is locked against extension;
     * any other lock type leaves them as they are.
     */
    private void lockAddItem() {
        String id = "";
        // The metadata id is the "Id" of the first entry of the "context" list; when that list is
        // missing or empty, the itemId parameter is used instead.
        List<Map<String, Object>> item =
            (List<Map<String, Object>>)getView().getFormShowParameter().getCustomParam("context");
        if (item == null || item.isEmpty()) {
            id = (String)getView().getFormShowParameter().getCustomParam("itemId");
        } else {
            id = (String)(item.get(0).get("Id"));
        }
        // As a last resort, the formId parameter is looked up as an entity number; with no id at
        // all, nothing is locked.
        if (StringUtils.isBlank(id)) {
            id = MetadataDao.getIdByNumber((String)getView().getFormShowParameter().getCustomParam("formId"),
                MetaCategory.Entity);
        }
        if (StringUtils.isBlank(id)) {
            return;
        }
        // The id is read as entity metadata first and as form metadata when that returns nothing.
        AbstractMetadata metadata = MetadataDao.readMeta(id, MetaCategory.Entity);
        if (metadata == null) {
            metadata = MetadataDao.readMeta(id, MetaCategory.Form);
        }
        if (metadata == null) {
            return;
        }
        ExtLockTypeEnum lockType = ExtLockTypeEnum.defaults;
        String opId = (String)this.getView().getFormShowParameter().getCustomParam("opId");
        // With an operation id, the lock is checked on that operation's serverplugin property;
        // otherwise it is checked on the element's Plugins field.
        if (StringUtils.isNotBlank(opId)) {
            lockType = ExtensibleDao.getExtLockType(metadata, "Operation", metadata.getModelType(), opId,
                "serverplugin");
        } else {
            lockType = ExtensibleDao.getExtLockType(metadata, "Field", metadata.getModelType(), id, "Plugins");
        }
        if (lockType == ExtLockTypeEnum.lock) {
            getView().setEnable(Boolean.FALSE,
                new String[] {BTN_REGISTER, BTN_REGISTERJS, BTN_REGISTERTS, BTN_EDIT, BTN_MOVEUP, BTN_MOVEDOWN,
                    BTN_UNREGISTER});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The lock check runs before the rows are filled, so locked buttons are disabled from the
        // start.
        lockAddItem();
        // A missing "value" parameter, or one whose string form is empty, leaves an empty list, so
        // no rows are created.
        Object valJson = new ArrayList<Map<String, Object>>();
        Object value = getView().getFormShowParameter().getCustomParams().get(VALUE);
        if (value != null && !StringUtils.isEmpty(value.toString())) {
            valJson = value;
        }
        List<Map<String, Object>> plugins = (List<Map<String, Object>>)valJson;
        // Sorts the incoming list in place, so the rows follow the saved RowKey order.
        sortPlugins(plugins);
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
        // Checked once; on entity types without isinherit, every Inherit value is ignored.
        boolean hasIsInheritProp = doc.getDynamicObjectType().getProperties().containsKey(ENTRY_ISINHERIT);
        for (Map<String, Object> plugin : plugins) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
            this.getModel().setValue(ENTRY_CLASS_NAME, plugin.get(PLUGIN_CLASS_NAME), rowIndex);
            // A plugin map without Enabled is loaded as disabled.
            if (plugin.get(PLUGIN_ENABLE_NAME) == null) {
                this.getModel().setValue(ENTRY_ENABLE_NAME, false, rowIndex);
            } else {
                this.getModel().setValue(ENTRY_ENABLE_NAME, plugin.get(PLUGIN_ENABLE_NAME), rowIndex);
            }
            this.getModel().setValue(ENTRY_DESCRIPTION_NAME, plugin.get(PLUGIN_DESCRIPTION_NAME), rowIndex);
            this.getModel().setValue(ENTRY_DISPLAYNAME_NAME, plugin.get(PLUGIN_DISPLAYNAME_NAME), rowIndex);
            this.getModel().setValue(ENTRY_TYPE_NAME, plugin.get(PLUGIN_TYPE_NAME), rowIndex);
            this.getModel().setValue(ENTRY_FPK_NAME, plugin.get(PLUGIN_FPK_NAME), rowIndex);
            this.getModel().setValue(ENTRY_BIZAPPID_NAME, plugin.get(PLUGIN_BIZAPPID_NAME), rowIndex);
            if (hasIsInheritProp) {
                Object obj = plugin.get(PLUGIN_ISINHERIT);
                if (obj != null) {
                    // Inherit true is stored as "0" and false as "1", the reverse of what
                    // getPluginsFromEntryEntity reads back.
                    boolean inherit = (Boolean)obj;
                    String str = inherit ? "0" : "1";
                    this.getModel().setValue(ENTRY_ISINHERIT, str, rowIndex);
                    if (inherit) {
                        // When the system property is on, an inherited row's Enabled cell is
                        // locked, so the parent's plugin cannot be switched off here.
                        if (getParentPluginsDisable()) {
                            this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] {ENTRY_ENABLE_NAME});
                        }
                    }
                } else {
                    // Plugins with no Inherit key count as own ("1").
                    this.getModel().setValue(ENTRY_ISINHERIT, "1", rowIndex);
                }
            }
        }

        // 数据模型绑定插件事件实体
        loadEvents(plugins);

        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
        String modelType = propertyEditHelper.getModelType(getView());
        // The event tab is hidden by default; it stays visible only when the showeventtab
        // parameter is missing or true and the conditions below hold.
        boolean eventTabVisible = false;
        // 仅单据、基础资料、动态表单的主设计器（非子设计器）可显示事件页签
        if (StringUtils.isBlank(propertyEditHelper.getSubDesignerName(getView())) && (StringUtils
            .equalsIgnoreCase(modelType, "BillFormModel") || StringUtils.equalsIgnoreCase(modelType,
            "BaseFormModel") || StringUtils.equalsIgnoreCase(modelType, "DynamicFormModel"))) {
            Boolean showeventtab = (Boolean)getView().getFormShowParameter().getCustomParam("showeventtab");
            eventTabVisible = showeventtab == null || showeventtab;
        }
        if (!eventTabVisible) {
            // Updates the event tab's control metadata with vi set to 0 when the tab should not
            // show.
            getView().updateControlMetadata(EVENT_TAB, new HashMap<String, Object>() {
                {
                    this.put("vi", 0);
                }
            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Shows exactly one of the two script buttons; tabSelected makes the same choice when it
        // rebuilds the toolbar.
        String modelType = getModelType();
        if (Plugin.enableKingScript(modelType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {BTN_REGISTERTS});
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_REGISTERJS});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_REGISTERTS});
            this.getView().setVisible(Boolean.TRUE, new String[] {BTN_REGISTERJS});
        }
    }

    /**
     * sort plugins by RowKey
     * 
     * @param plugins
     *            List<Map<String, Object>>
     */
    private void sortPlugins(List<Map<String, Object>> plugins) {
        // Maps with a blank or missing RowKey sort as 0, and Collections.sort is stable, so ties
        // keep their incoming order. Example: RowKeys 2, none, 1 sort to none, 1, 2. A non-blank
        // RowKey must be an Integer for the cast.
        Collections.sort(plugins, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                Integer rowkey1 = 0;
                Integer rowkey2 = 0;
                if (StringUtils.isNotBlank(o1.get(ROW_KEY_NAME))) {
                    rowkey1 = (Integer)o1.get(ROW_KEY_NAME);
                }
                if (StringUtils.isNotBlank(o2.get(ROW_KEY_NAME))) {
                    rowkey2 = (Integer)o2.get(ROW_KEY_NAME);
                }
                return rowkey1.compareTo(rowkey2);
            }
        });
    }

    private void editPlugin() {
        // The focused row index is also the plugin's index in the list from
        // getPluginsFromEntryEntity.
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_KEY);
        int rowKey = grid.getEntryState().getFocusRow();
        // Shows a tip instead of opening a form when the grid is empty or no row has focus.
        if (this.getModel().getEntryRowCount(ENTRY_KEY) <= 0 || rowKey < 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "PluginsPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> currentPlugin = getCurrentPlugin(rowKey);
        parameter.setCustomParam("isEdit", "isEdit");
        parameter.setCustomParam("rowKey", rowKey);
        parameter.setCustomParam("plugin", currentPlugin);

        parameter.setCustomParam("formnumber", getFormId());
        parameter.setCustomParam("plugins", getPluginsFromEntryEntity());

        // Type picks the editor: 1 opens the script editor, 4 opens the TS editor in a new window,
        // and anything else, including a missing type (0), opens the Java registration form.
        int type = 0;
        if (currentPlugin.get(PLUGIN_TYPE_NAME) != null) {
            type = ((Integer)currentPlugin.get(PLUGIN_TYPE_NAME)).intValue();
        }
        switch (type) {
            case 1:
                parameter.setFormId("ide_edit_ks_plugin");
                break;
            case 4:
                String modelType = getModelType();
                // A type 4 plugin cannot be edited while enableKingScript is false for this model
                // type.
                if (!Plugin.enableKingScript(modelType)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("脚本开发平台未启用，暂不支持编辑。", "PluginsPlugin_11", BOS_DESIGNER_PLUGIN));
                    return;
                }
                String id = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_ITEM_ID);
                parameter.getOpenStyle().setShowType(ShowType.NewWindow);
                parameter.setCustomParam("id", id);
                parameter.setCustomParam("bizpagenumber", getFormId());
                parameter.setCustomParam("bizPageId", getView().getFormShowParameter().getParentPageId());
                parameter.setCustomParam("scripttypefilter", getScriptTypeFilter());
                parameter.setFormId("ide_register_ts_plugin");
                break;
            default:
                parameter.setFormId("ide_registerplugin");
                break;
        }
        // Every editor returns through the edit branch of closedCallBack, which writes back using
        // the map's RowKey.
        parameter.setCloseCallBack(new CloseCallBack(this, BTN_EDIT));
        this.getView().showForm(parameter);
    }

    /**
     * Return a registered plugin info
     * 
     * @param rowKey
     *            int of row index
     */
    private Map<String, Object> getCurrentPlugin(final int rowKey) {
        // Rebuilds every plugin map and picks one by index; rowKey must be between 0 and the row
        // count minus 1, or the list lookup throws.
        List<Map<String, Object>> plugins = getPluginsFromEntryEntity();
        return plugins.get(rowKey);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Keys are compared ignoring case; moveup, movedown and eventdelete have no branch because
        // their toolbar items carry operation keys.
        String key = evt.getItemKey();
        if (BTN_REGISTER.equalsIgnoreCase(key)) {
            this.register();
        } else if (BTN_REGISTERJS.equalsIgnoreCase(key)) {
            this.registerjs();
        } else if (BTN_REGISTERTS.equalsIgnoreCase(key)) {
            this.registerTs();
        } else if (BTN_SELECTTS.equalsIgnoreCase(key)) {
            // The dropdown under the TS register button opens the script picker with engineType
            // "1" and returns through the registerjs branch.
            this.openPluginJavaScript(BTN_REGISTERJS, BTN_REGISTERTS);
        } else if (BTN_EDIT.equalsIgnoreCase(key)) {
            this.editPlugin();
        } else if (BTN_UNREGISTER.equalsIgnoreCase(key)) {
            this.unRegister();
        } else if (BTN_EVENTADD.equalsIgnoreCase(key)) {
            eventAdd();
        } else if (BTN_EVENTEDIT.equalsIgnoreCase(key)) {
            eventEdit();
        }
    }

    /**
     * when row click,set items enable or not
     */
    @Override
    public void entryRowClick(final RowClickEvent evt) {
        // Clicks that report no row (negative index) are ignored.
        if (evt.getRow() < 0) {
            return;
        }
        // Enables every row button first, so setItemsEnable only has to disable; the order
        // matters, or buttons disabled for the previous row would stay off.
        getView().setEnable(Boolean.valueOf(true), ITEMS);
        int index = evt.getRow();
        setItemsEnable(index);
    }

    private void setItemsEnable(int index) {
        if (index < 0) {
            return;
        }
        // Reads the row's inherit flag; "0" with the system property on locks all row buttons.
        String value = (String)getModel().getValue(ENTRY_ISINHERIT, index);
        // 设置当前行是否可用
        if ("0".equals(value) && getParentPluginsDisable()) {
            getView().setEnable(Boolean.valueOf(false), ITEMS);
        }
        // 上一行为继承插件时禁用上移
        String extensible = (String)getModel().getValue(ENTRY_ISINHERIT, index - 1);
        if ("0".equals(extensible) && getParentPluginsDisable()) {
            getView().setEnable(Boolean.valueOf(false), new String[] {BTN_MOVEUP});
        }
        // 未启用脚本开发平台时，TS脚本插件的操作按钮不可用
        String modelType = getModelType();
        // Without script platform support, TS plugin rows (type 4) have all row buttons disabled,
        // matching the block in editPlugin.
        if (!Plugin.enableKingScript(modelType)) {
            Map<String, Object> currentPlugin = getCurrentPlugin(index);
            int type = 0;
            if (currentPlugin.get(PLUGIN_TYPE_NAME) != null) {
                type = ((Integer)currentPlugin.get(PLUGIN_TYPE_NAME)).intValue();
            }
            if (4 == type) {
                getView().setEnable(Boolean.valueOf(false), ITEMS);
            }
        }
    }

    /**
     * when the seleted record removed,set items enable or not
     */
    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        // Re-checks the first selected row after a deletion; nothing is done when no row is
        // selected.
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_KEY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        int index = selectRows[0];
        setItemsEnable(index);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a move up, the moved row is the first selected row; if the row now above it is
        // inherited, move up is disabled again.
        if ("moveentryup".equals(e.getOperateKey())) {
            EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_KEY);
            int[] selectRows = entryGrid.getSelectRows();
            int currentRow = selectRows[0];
            // 上一行是否可以继承
            String isInherit = (String)getModel().getValue(ENTRY_ISINHERIT, currentRow - 1);
            // 设置上移是否可用
            if ("0".equals(isInherit) && getParentPluginsDisable()) {
                getView().setEnable(Boolean.valueOf(false), new String[] {BTN_MOVEUP});
            }
        } else if ("moveentrydown".equals(e.getOperateKey())) {
            // After a move down, move up is enabled without any check.
            getView().setEnable(Boolean.valueOf(true), new String[] {BTN_MOVEUP});
        }
    }

    private boolean getParentPluginsDisable() {
        // Any value other than "true", ignoring case, turns the inheritance locks off; an unset
        // property keeps them on.
        return Boolean.parseBoolean(System.getProperty(PARENTPLUGINSDISABLE, "true"));
    }

    private void loadEvents(List<Map<String, Object>> plugins) {
        // LinkedHashMap keeps class names in the order they are first seen, so event rows come out
        // grouped by class in plugin order.
        Map<Object, List<Object>> eventListMap = new LinkedHashMap<>();
        for (Map<String, Object> plugin : plugins) {
            // A plugin without an Events list contributes no events.
            List<Object> events = plugin.get(PLUGIN_EVENTS) != null ? (List<Object>)plugin.get(PLUGIN_EVENTS)
                : new ArrayList<Object>();
            // For a class name already seen, this returns the list stored earlier, so events of
            // repeated class names are appended to one shared list.
            List<Object> eventList = eventListMap.get(plugin.get(PLUGIN_CLASS_NAME));
            for (Object event : events) {
                if (Objects.isNull(eventList)) {
                    eventList = new ArrayList<>();
                }
                eventList.add(event);
            }
            // 同一类名的事件合并到一个列表，无事件时可能放入null
            eventListMap.putIfAbsent(plugin.get(PLUGIN_CLASS_NAME), eventList);
        }
        for (Map.Entry<Object, List<Object>> entry : eventListMap.entrySet()) {
            Object className = entry.getKey();
            List<Object> events = entry.getValue();
            // Classes whose list is null or empty create no event rows.
            if (Objects.nonNull(events) && !events.isEmpty()) {
                for (Object event : events) {
                    Map<String, Object> eventMap = (Map<String, Object>)event;
                    int rowIndex = this.getModel().createNewEntryRow(ENTRY_EVENT_ENTRY_KEY);
                    this.getModel().setValue(ENTRY_EVENT_CLASS_NAME, className, rowIndex);
                    this.getModel().setValue(ENTRY_EVENT_ID, eventMap.get(PLUGIN_EVENT_ID), rowIndex);
                    // The event name shown in the grid is looked up from the stored event id.
                    EventMethod eventMethod =
                        EventMethodTypes.getEventMethod(String.valueOf(eventMap.get(PLUGIN_EVENT_ID)));
                    this.getModel().setValue(ENTRY_EVENT_NAME, eventMethod.getMethodName(), rowIndex);
                    // Both expression fields are filled only when ParamCondition is a map; the
                    // instanceof check also rules out null.
                    if (eventMap.get(PLUGIN_EVENT_PARAM_CONDITION) != null
                        && eventMap.get(PLUGIN_EVENT_PARAM_CONDITION) instanceof Map<?, ?>) {
                        Map<String, Object> paramMap = (Map<String, Object>)eventMap.get(PLUGIN_EVENT_PARAM_CONDITION);
                        this.getModel().setValue(ENTRY_EVENT_SIMPLE_EXPR, paramMap.get(PLUGIN_EVENT_SIMPLE_EXPR),
                            rowIndex);
                        this.getModel().setValue(ENTRY_EVENT_EXPRESSION, paramMap.get(PLUGIN_EVENT_EXPRESSION),
                            rowIndex);
                    }
                    this.getModel().setValue(ENTRY_EVENT_ACTION, eventMap.get(PLUGIN_EVENT_ACTION), rowIndex);
                    this.getModel().setValue(ENTRY_EVENT_REMARK, eventMap.get(PLUGIN_EVENT_REMARK), rowIndex);
                }
            }
        }
    }

    private void addEvents(List<Map<String, Object>> plugins) {
        // For each plugin, every event row whose class name equals the plugin's ClassName is
        // appended to its Events list; event rows matching no plugin are left out.
        for (Map<String, Object> mapPlugin : plugins) {
            // The event rows are read again for each plugin, so every plugin gets its own map
            // instances.
            for (Map<String, Object> eventMap : getEventsFromEntryEntity()) {
                if (Objects.equals(eventMap.get(ENTRY_EVENT_CLASS_NAME), mapPlugin.get(PLUGIN_CLASS_NAME))) {
                    // Uses the plugin's existing Events list if there is one; putIfAbsent stores a
                    // newly made list only the first time.
                    Object events = mapPlugin.get(PLUGIN_EVENTS);
                    if (Objects.isNull(events)) {
                        events = new ArrayList<>();
                    }
                    ((List<Map<String, Object>>)events).add(eventMap);
                    mapPlugin.putIfAbsent(PLUGIN_EVENTS, events);
                }
            }
        }
    }

    private List<Map<String, Object>> getEventsFromEntryEntity() {
        // Returns maps in event grid order, so list index matches grid row index, which eventEdit
        // relies on.
        List<Map<String, Object>> events = new ArrayList<>();
        DynamicObjectCollection eventDoc = this.getModel().getEntryEntity(ENTRY_EVENT_ENTRY_KEY);
        if (Objects.nonNull(eventDoc) && !eventDoc.isEmpty()) {
            for (DynamicObject obj : eventDoc) {
                Map<String, Object> eventMap = new HashMap<String, Object>(16);
                eventMap.put(ENTRY_EVENT_CLASS_NAME, obj.getString(ENTRY_EVENT_CLASS_NAME));
                eventMap.put(PLUGIN_EVENT_ID, obj.getString(ENTRY_EVENT_ID));
                eventMap.put(ENTRY_EVENT_NAME, obj.getString(ENTRY_EVENT_NAME));
                // ParamCondition is built only when the full expression is non-blank; a simple
                // expression on its own is not returned.
                if (StringUtils.isNotBlank(obj.getString(ENTRY_EVENT_EXPRESSION))) {
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put(PLUGIN_EVENT_SIMPLE_EXPR, obj.getString(ENTRY_EVENT_SIMPLE_EXPR));
                    paramMap.put(PLUGIN_EVENT_EXPRESSION, obj.getString(ENTRY_EVENT_EXPRESSION));
                    eventMap.put(PLUGIN_EVENT_PARAM_CONDITION, paramMap);
                }
                // A blank action is saved as the OVERRIDE action name.
                eventMap.put(PLUGIN_EVENT_ACTION,
                    StringUtils.isBlank(obj.getString(ENTRY_EVENT_ACTION)) ? EventAction.OVERRIDE.name()
                        : obj.getString(ENTRY_EVENT_ACTION));
                eventMap.put(PLUGIN_EVENT_REMARK, obj.getString(ENTRY_EVENT_REMARK));
                events.add(eventMap);
            }
        }
        return events;
    }

    private void addToEventModel(Map<String, Object> eventMap) {
        // The incoming map uses grid keys (eventid, classnamecombo) while stored maps use Id; a
        // pair with the same event id and class name is rejected with a tip.
        for (Map<String, Object> eventPluginMap : getEventsFromEntryEntity()) {
            if (Objects.equals(eventMap.get(ENTRY_EVENT_ID), eventPluginMap.get(PLUGIN_EVENT_ID))
                && Objects.equals(eventMap.get(ENTRY_EVENT_CLASS_NAME),
                    eventPluginMap.get(ENTRY_EVENT_CLASS_NAME))) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("不能重复添加事件。", "PluginsPlugin_2", BOS_DESIGNER_PLUGIN));
                return;
            }
        }
        // Appends a row, then fills it through the same routine the edit callback uses.
        int rowIndex = this.getModel().createNewEntryRow(ENTRY_EVENT_ENTRY_KEY);
        editEventModel(eventMap, rowIndex);
    }

    private void editEventModel(Map<String, Object> eventMap, int rowIndex) {
        this.getModel().setValue(ENTRY_EVENT_NAME, eventMap.get(ENTRY_EVENT_NAME), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_ID, eventMap.get(ENTRY_EVENT_ID), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_SIMPLE_EXPR, eventMap.get(ENTRY_EVENT_SIMPLE_EXPR), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_EXPRESSION, eventMap.get(ENTRY_EVENT_EXPRESSION), rowIndex);
        // The action is always set to OVERRIDE, whatever the incoming map or the row held before.
        this.getModel().setValue(ENTRY_EVENT_ACTION, EventAction.OVERRIDE.name(), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_CLASS_NAME, eventMap.get(ENTRY_EVENT_CLASS_NAME), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_REMARK, eventMap.get(ENTRY_EVENT_REMARK), rowIndex);
    }

    private void eventAdd() {
        // Opens the event form modally with the current plugins and event rows; the result returns
        // through the addevent branch.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_addevent");
        parameter.setCustomParam("id", this.getView().getFormShowParameter().getCustomParam(PARAM_ITEM_ID));
        parameter.setCustomParam("plugins", getPluginsFromEntryEntity());
        List<Map<String, Object>> events = getEventsFromEntryEntity();
        parameter.setCustomParam("events", events);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "addevent"));
        this.getView().showForm(parameter);
    }

    private void eventEdit() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity1");
        // The focused row indexes into the events list because both follow grid order; a tip is
        // shown when the grid is empty or no row has focus.
        int rowIndex = grid.getEntryState().getFocusRow();
        if (this.getModel().getEntryRowCount("entryentity1") <= 0 || rowIndex < 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择事件。", "PluginsPlugin_1", BOS_DESIGNER_PLUGIN));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_addevent");
        parameter.setCustomParam("id", this.getView().getFormShowParameter().getCustomParam(PARAM_ITEM_ID));
        parameter.setCustomParam("plugins", getPluginsFromEntryEntity());
        List<Map<String, Object>> events = getEventsFromEntryEntity();
        parameter.setCustomParam("events", events);
        // rowIndex goes to the child form, but the callback writes into whichever row has focus
        // when the form closes.
        parameter.setCustomParam("curevent", events.get(rowIndex));
        parameter.setCustomParam("rowIndex", rowIndex);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "editevent"));
        this.getView().showForm(parameter);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Every known button is removed first, so only the selected tab's buttons are left after
        // the rebuild.
        Toolbar advcontoolbarap = this.getControl("advcontoolbarap");
        advcontoolbarap.deleteControls(new String[] {BTN_REGISTER, BTN_REGISTERJS, BTN_EDIT, BTN_MOVEUP, BTN_MOVEDOWN,
            BTN_UNREGISTER, BTN_EVENTADD, BTN_EVENTEDIT, BTN_EVENTDELETE, BTN_REGISTERTS, BTN_SELECTTS});
        List<Map<String, Object>> items = new ArrayList<>();
        // The event tab gets add, edit and delete buttons; delete is bound to the deleteevententry
        // operation, not to itemClick.
        if (EVENT_TAB.equals(tabSelectEvent.getTabKey())) {
            items.add(createBarItem(BTN_EVENTADD,
                Tuple.create(ResManager.loadKDString("新增", "PluginsPlugin_3", BOS_DESIGNER_PLUGIN), "PluginsPlugin_3")));
            items.add(createBarItem(BTN_EVENTEDIT,
                Tuple.create(ResManager.loadKDString("编辑", "PluginsPlugin_4", BOS_DESIGNER_PLUGIN), "PluginsPlugin_4")));
            items.add(createBarItem(BTN_EVENTDELETE,
                Tuple.create(ResManager.loadKDString("删除", "PluginsPlugin_5", BOS_DESIGNER_PLUGIN), "PluginsPlugin_5"),
                "deleteevententry"));
        } else {
            // Any other tab gets the plugin buttons; move up and move down are bound to the
            // moveentryup and moveentrydown operations, which afterDoOperation follows.
            items.add(createBarItem(BTN_REGISTER,
                Tuple.create(ResManager.loadKDString("注册", "PluginsPlugin_6", BOS_DESIGNER_PLUGIN), "PluginsPlugin_6")));
            String modelType = getModelType();
            // Same script button choice as afterBindData: a TS split button when enableKingScript
            // holds for this model type, or the plain script button otherwise.
            if (Plugin.enableKingScript(modelType)) {
                items.add(createTsBarItem());
            } else {
                items.add(createBarItem(BTN_REGISTERJS, Tuple
                    .create(ResManager.loadKDString("注册脚本", "PluginsPlugin_7", BOS_DESIGNER_PLUGIN), "PluginsPlugin_7")));
            }
            items.add(createBarItem(BTN_EDIT,
                Tuple.create(ResManager.loadKDString("编辑", "PluginsPlugin_4", BOS_DESIGNER_PLUGIN), "PluginsPlugin_4")));
            items.add(createBarItem(BTN_MOVEUP,
                Tuple.create(ResManager.loadKDString("上移", "PluginsPlugin_8", BOS_DESIGNER_PLUGIN), "PluginsPlugin_8"),
                "moveentryup"));
            items.add(createBarItem(BTN_MOVEDOWN,
                Tuple.create(ResManager.loadKDString("下移", "PluginsPlugin_9", BOS_DESIGNER_PLUGIN), "PluginsPlugin_9"),
                "moveentrydown"));
            items.add(createBarItem(BTN_UNREGISTER,
                Tuple.create(ResManager.loadKDString("删除", "PluginsPlugin_5", BOS_DESIGNER_PLUGIN), "PluginsPlugin_5")));
        }
        advcontoolbarap.addControls(items);
    }

    /**
     * The key serves as both id and key; only the first operation key passed, if any, is used. The
     * tuple carries the text and its resource id.
     */
    private Map<String, Object> createBarItem(String key, Tuple<String, String> name, String... operationKey) {
        AdvConBarItemAp advConBarItemAp = new AdvConBarItemAp();
        advConBarItemAp.setId(key);
        if (operationKey != null && operationKey.length > 0) {
            advConBarItemAp.setOperationKey(operationKey[0]);
        }
        advConBarItemAp.setKey(key);
        advConBarItemAp.setName(ResManager.getLocaleString(name.item1, name.item2, BOS_DESIGNER_PLUGIN));
        return advConBarItemAp.createControl();
    }

    /**
     * Builds the TS register button as a split button whose one dropdown entry, selectts, has an
     * empty operation key and is handled by the selectts branch of itemClick.
     */
    private Map<String, Object> createTsBarItem() {
        // 注册脚本按钮
        AdvConBarItemAp advConBarItemAp = new AdvConBarItemAp();
        advConBarItemAp.setId(BTN_REGISTERTS);
        advConBarItemAp.setOperationKey(BTN_REGISTERTS);
        advConBarItemAp.setKey(BTN_REGISTERTS);
        advConBarItemAp.setName(ResManager.getLocaleString("注册脚本", "PluginsPlugin_7", BOS_DESIGNER_PLUGIN));
        // split button
        DropdownItem itemAP = new DropdownItem();
        itemAP.setId(BTN_SELECTTS);
        itemAP.setKey(BTN_SELECTTS);
        itemAP.setOperationKey("");
        itemAP.setTitle(ResManager.getLocaleString("选择脚本", "PluginsPlugin_10", BOS_DESIGNER_PLUGIN));
        advConBarItemAp.getDropdownItems().add(itemAP);
        return advConBarItemAp.createControl();
    }

    private String getModelType() {
        // A writebackplugin script filter forces WriteBackRuleModel; otherwise modelType, then
        // formModelType, then the model type from the helper are tried, moving on when a value is
        // blank. Example: blank modelType with formModelType BillFormModel gives BillFormModel.
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam("modelType");
        String scriptfiltertype = (String)this.getView().getFormShowParameter().getCustomParam("scriptfiltertype");
        if ("writebackplugin".equalsIgnoreCase(scriptfiltertype)) {
            modelType = "WriteBackRuleModel";
            return modelType;
        }
        if (StringUtils.isBlank(modelType)) {
            modelType = (String)this.getView().getFormShowParameter().getCustomParam("formModelType");
            if (StringUtils.isBlank(modelType)) {
                PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
                modelType = propertyEditHelper.getModelType(getView());
            }
        }
        return modelType;
    }

}
