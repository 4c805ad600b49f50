/*
 * Backs the business-operations tab of an entity designer: it lists the entity's operations in a
 * grid, loads the selected one into an edit panel and writes edits back into a JSON list held in
 * the page cache under "value". On creation it serializes the entity metadata, caches the
 * operation list and a two-part entity/form context, fills the grid and opens the first operation.
 * Row clicks go through loadOperationEditPage, which fills the edit fields, opens a parameter
 * sub-form inside the TabParaSettings container and rebuilds the refresh-field tree. Modal pickers
 * report back through closedCallBack and stage their results in the cached "op" map;
 * saveOperationEdit rebuilds that op from the model and replaces or appends it in the list. On tab
 * switch or merge the list and the network-control entries are sent out as property actions on the
 * root entity.
 */
package kd.bos.newdevportal.entity.designer.operation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.OperationEditPlugin;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.metadata.entity.operation.AuditParameter;
import kd.bos.metadata.entity.operation.CallListParameter;
import kd.bos.metadata.entity.operation.CopyEntryParameter;
import kd.bos.metadata.entity.operation.CopyParameter;
import kd.bos.metadata.entity.operation.DelParameter;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.entity.operation.FlowchartParameter;
import kd.bos.metadata.entity.operation.ImportParameter;
import kd.bos.metadata.entity.operation.ImportPreInsFile;
import kd.bos.metadata.entity.operation.JsParameter;
import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.NewEntryParameter;
import kd.bos.metadata.entity.operation.NoneParameter;
import kd.bos.metadata.entity.operation.OpenFormParameter;
import kd.bos.metadata.entity.operation.OperationParameter;
import kd.bos.metadata.entity.operation.PrintParameter;
import kd.bos.metadata.entity.operation.PushAndSaveParameter;
import kd.bos.metadata.entity.operation.SaveParameter;
import kd.bos.metadata.entity.operation.StatusConvertParameter;
import kd.bos.metadata.entity.operation.UnAuditParameter;
import kd.bos.metadata.entity.operation.ValidParameter;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.newdevportal.designer.DesignerTabReLoadEvent;
import kd.bos.newdevportal.designer.DesignerTabRefreshEvent;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;
import kd.bos.newdevportal.entity.AbstractEntityDesignerSubPagePlugin;

/**
 * Listens to row clicks on two grids (operations and refresh fields) and to check changes in the
 * field tree, so entryRowClick must tell the two grids apart by their entry key.
 */
public class BusinessOperationsEditPlugin
    extends AbstractEntityDesignerSubPagePlugin
    implements RowClickEventListener, TreeNodeCheckListener {

    /** 操作类型 */
    private static final String F_TYPE = "FType";

    /** 后台逻辑插件 */
    private static final String F_SERVICE_PLUGIN = "FServicePlugin";

    /** 权限项 */
    private static final String F_PERMISSIONDES = "fpermissiondes";

    /** 服务端操作 */
    private static final String F_SERVICE_DESC = "fservicedesc";

    /**
     * Key of the field tree control, and also the page-cache key holding the serialized root node
     * that treeNodeCheck reads back to look nodes up.
     */
    private static final String FIELD_TREE     = "FieldTree";
    /** 操作后刷新字段 */
    private static final String TAB_REFRESH_FIELDS = "tabrefreshfields";

    /** 操作规则 */
    private static final String F_VALID_RULEDES = "fvalidruledes";
    /** 服务端操作 */
    private static final String F_SERVICE = "fservice";
    /** 后台逻辑插件 */

    private static final String F_SERVICE_PLUGIN_1 = "fserviceplugin";

    /**操作执行成功提示*/
    private static final String F_SUCCESS_MSG = "fsuccessmsg";
    /** 保存并提交checkbox */
    private static final String F_SAVE_AND_SUBMIT = "fsaveandsubmit";
    /**
     * Key under which a form id is passed in show parameters and property-event maps.
     */
    private static final String FORM_ID = "formId";
    /**
     * Edit-panel field holding the selected operation's type; the type-select dialog returns the
     * same value under "FType".
     */
    private static final String FTYPE = "ftype";
    /** 操作编码*/
    private static final String FCODE = "fcode";

    /**
     * Edit-panel field holding the operation name; "fcode" beside it holds the operation key that
     * ops are matched on.
     */
    private static final String FNAME = "fname";
    /** 操作校验规则*/
    private static final String VALIDATIONS = "Validations";

    /** 操作校验规则*/
    private static final String F_VALID_RULE = "FValidRule";

    /**
     * Key of the server-side business rule list inside an op map, also passed to the rule list
     * dialog.
     */
    private static final String OP_BIZ_RULES = "OpBizRules";

    /** 权限项 */
    private static final String PERMISSION_ITEM = "PermissionItem";

    /** 权限项 */
    private static final String F_PERMISSION = "fpermission";

    /** Parameter */
    private static final String PARAMETER = "Parameter";

    /** MetaContext */
    private static final String META_CONTEXT = "MetaContext";

    /** RefreshFields */
    private static final String REFRESH_FIELDS  = "RefreshFields";

    /**
     * Column of the refresh-fields grid that stores a field tree node id; the tree and grid are
     * kept in step through it.
     */
    private static final String FIELD_NAME  = "fieldname";

    /**
     * Page-cache key of the tree node ids checked at the last sync; treeNodeCheck diffs the tree's
     * current state against it.
     */
    private static final String CHECK_NODES = "checkNodes";

    /**
     * Page-cache key of the working operation list as JSON, and the custom-param or return key
     * "value" used with several dialogs.
     */
    private static final String VALUE = "value";

    /**
     * Key of the permission item id inside the PermissionItem map.
     */
    private static final String ITEM_ID= "ItemId";

    /**
     * Resource project passed to ResManager for localized messages.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * Page-cache key of the page id of the open parameter sub-form, so it can be read by
     * createOperationParameter and closed before another opens.
     */
    private static final String TAB_PARA_SETTINGS_PAGE_ID = "TabParaSettings_PageId";

    /**
     * Settings-form field that carries the entry id for entry-level operation types.
     */
    private static final String OPERATE_PARAM = "OperateParam";
    /**
     * Custom-param key telling dialogs which metadata type the context belongs to.
     */
    private static final String META_TYPE = "metaType";

    /**
     * Entry key of the refresh-fields grid.
     */
    private static final String REFRESH_FIELDS_1 = "refreshfields";

    /**
     * Key of the operation type inside an op map.
     */
    private static final String OPERATION_TYPE = "OperationType";

    private static final String ALL_RULE = "@all";

    /**
     * Entry key of the operation grid; the same key is read from the import settings form for its
     * pre-install file rows.
     */
    private static final String ENTRY_KEY = "entryentity";

    /**
     * Save button of the edit panel; it is disabled together with new and delete when the
     * Operations property is locked.
     */
    private static final String BTN_OK = "btnok";

    /**
     * Key stored on the op map with the grid row it was loaded for; saveOperationEdit reads it
     * back to find the row to reselect.
     */
    private static final String ROW_KEY = "RowKey";

    /**
     * Grid columns for the operation code, name and type, filled per row from the op list.
     */
    private static final String OP_CODE = "opcode";

    private static final String OP_NAME = "opname";

    private static final String OP_TYPE = "optype";

    /**
     * Custom param naming the entity whose metadata is read; when blank, getCustomParams falls
     * back to the designer's metadata.
     */
    private static final String ENTITY_ID = "entityId";

    /**
     * Button that removes selected rows from the refresh-fields grid.
     */
    private static final String BTN_REMOVE = "btnremove";

    /**
     * Op flag written by the binder for operations that come from the parent entity; it drives
     * every extension lock check here.
     */
    private static final String INHERIT = "Inherit";

    /**
     * Map keys used by the serialized metadata: Key is the operation code that ops are matched on,
     * Id the stable identifier.
     */
    private static final String KEY = "Key";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String KEY_OPERATIONS = "Operations";
    private static final String KEY_NAME = "Name";
    private static final String KEY_ID = "Id";
    private static final String KEY_ITEMS = "Items";
    /**
     * Page-cache key of the op being edited as JSON; dialogs update it and getOperation starts
     * from it.
     */
    private static final String KEY_OP = "op";
    private static final String KEY_ENTITY_META = "entitymeta";
    /**
     * Type marker key written into serialized metadata maps.
     */
    private static final String KEY_TYPE = "_Type_";
    /**
     * Page-cache key of the context list: index 0 holds all serialized entity items, index 1 one
     * form ap marker.
     */
    private static final String KEY_CONTEXT_CACHE = "context_cache";
    /**
     * Page-cache key of the last selected row and its op key, used by refreshSelect after metadata
     * changes.
     */
    private static final String KEY_SELECT_ROW_INFO_CACHE = "selectRowInfoCache";
    private static final String KEY_ROW = "row";
    private static final String KEY_OP_KEY = "opKey";
    /**
     * Page-cache key of the row index that afterBindData reselects.
     */
    private static final String KEY_ROW_CACHE = "rowCache";

    /**
     * Every listener must be registered here before click, itemClick, entryRowClick and
     * treeNodeCheck can receive their events.
     */
    @Override
    public void registerListener(EventObject e) {

        // The description fields are read-only pickers; clicking them opens a dialog instead of
        // editing text.
        addClickListeners(new String[] {
                F_VALID_RULEDES, F_PERMISSIONDES, F_SERVICE_PLUGIN, F_SERVICE_DESC,BTN_OK, BTN_REMOVE
        });

        addItemClickListeners(new String[] {
                "advcontoolbarap"
        });
        // Row clicks on the operation grid load that operation into the edit panel.
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        entryGrid.addRowClickListener(this);

        // Row clicks on the refresh-fields grid only toggle the remove button for inherited
        // fields.
        EntryGrid refreshGrid = this.getControl(REFRESH_FIELDS_1);
        refreshGrid.addRowClickListener(this);
        TreeView fieldTree = this.getControl(FIELD_TREE);
        fieldTree.addTreeNodeCheckListener(this);
    }

    /**
     * Reads the entity metadata, serializes it, and caches the first item's Operations as JSON
     * under "value_cache" plus the two-part context under context_cache. It also caches a property
     * event for the Operations property so the shared property-edit helper can find the same
     * context. Throws when the domain model has no Operations property for the first item's
     * element type.
     */
    private void getCustomParams() {
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        EntityMetadata entityMetadata;
        // A blank entityId falls back to the metadata the designer already holds.
        if (StringUtils.isNotBlank(entityId)) {
            entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        } else {
            entityMetadata = this.getEntityMetadata();
        }

        // Item 0 is taken as the root entity; its class name selects the element type in the
        // domain model.
        String elementType = ((EntityItem)entityMetadata.getItems().get(0)).getClass().getSimpleName();
        String modelType = entityMetadata.getModelType();
        DomainModelType type = DomainModelTypeFactory.getDomainModelType(modelType, true);
        List<Property> props = type.getElementType(elementType).getProperties();
        Property operations = null;

        for(Property prop : props) {
            if (KEY_OPERATIONS.equals(prop.getPropertyName())) {
                operations = prop;
                break;
            }
        }

        // Without an Operations property definition nothing below can be built, so the page stops
        // here.
        if (operations == null) {
            throw new RuntimeException("未找到属性定义");
        }

        // The binder writes inherit flags and text for the current language, so each op map
        // carries the Inherit flag read by the lock checks.
        MetadataSerializer ser = new MetadataSerializer(entityMetadata.getModelType());
        DomainModelBinder binder = (DomainModelBinder)ser.getBinder();
        binder.setLCId(RequestContext.get().getLang().toString());
        binder.setWriteInheritFlag(true);
        Map<String, Object> data = ser.serializeToMap(entityMetadata);
        List<Map<String, Object>> items = (List)data.get(KEY_ITEMS);
        // Items are keyed by Id in serialization order; a repeated Id keeps the earlier position
        // with the later map.
        Map<String, Map<String, Object>> itemMaps = new LinkedHashMap(items.size());

        for(Map<String, Object> itemData : items) {
            itemMaps.put(itemData.get(KEY_ID).toString(), itemData);
        }

        // The operation list comes from item 0 serialized on its own, not from the items list
        // above.
        Map<String, Object> item = ser.serializeToMap(entityMetadata.getItems().get(0));
        Object value = item.get(KEY_OPERATIONS);
        String valueStr = SerializationUtils.toJsonString(value);
        this.getPageCache().put("value_cache", valueStr);
        List<List<Map<String, Object>>> context = new ArrayList(2);
        List<Map<String, Object>> contextEntity = new ArrayList(itemMaps.values());
        List<Map<String, Object>> contextForm = new ArrayList(1);
        Map<String, Object> map = new LinkedHashMap(1);
        // "BaseFormModel" yields a BasedataFormAp marker; any other model type yields BillFormAp.
        String apType = "BaseFormModel".equals(modelType)?"BasedataFormAp":"BillFormAp";
        map.put(KEY_TYPE, apType);
        contextForm.add(map);
        // Order matters: later code reads context.get(0) for the field tree and the permission
        // items.
        context.add(contextEntity);
        context.add(contextForm);
        String contextStr = SerializationUtils.toJsonString(context);
        this.getPageCache().put(KEY_CONTEXT_CACHE, contextStr);
        String itemId = (String)entityMetadata.getId();
        Map<String, Object> propMap = new LinkedHashMap();
        propMap.put("context", context);
        Map<String, Object> formParams = new LinkedHashMap(3);
        formParams.put(FORM_ID, this.getView().getFormShowParameter().getFormId());
        propMap.put("form", formParams);
        // The event targets the Operations property of the entity metadata identified by the
        // metadata id.
        PropertyEvent propertyEvent = new PropertyEvent(this, itemId, KEY_ENTITY_META, KEY_OPERATIONS, propMap);
        PropertyEditHelper.cachePropEventParam(this.getView(), propertyEvent);
    }

    /**
     * 取消清除按钮
     * @param buttonKey
     */
    private void deleteTextClearButton(String buttonKey) {
        // Sends a metadata patch of the form {item: {showClearButton: false}} so the control shows
        // no clear button; used for fields whose value only comes from a dialog.
        Map<String, Object> editor = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        // 设置清除按钮 不显示
        editor.put("showClearButton", false);
        item.put("item",editor);
        this.getView().updateControlMetadata(buttonKey,item);
    }
    /**
     * Builds the page: caches modelType and runs getCustomParams before the operation list is
     * read, fills the grid, applies network flags and extension locks, then opens the first
     * operation.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        deleteTextClearButton(F_VALID_RULEDES);
        deleteTextClearButton(F_SERVICE_PLUGIN_1);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The page id is stored in the show parameter and re-cached so sub-forms can reach this
        // designer page.
        fsp.setCustomParam("designerPageId", this.getView().getPageId());
        this.getView().cacheFormShowParameter();
        EntityMetadata entityMetadata = this.getEntityMetadata();
        // modelType must be cached before any lock lookup, since several lookups read it from the
        // page cache.
        this.getPageCache().put("modelType", entityMetadata.getModelType());
        getCustomParams();
        String valueStr = this.getPageCache().get("value_cache");
        List<Map<String, Object>> value = SerializationUtils.fromJsonString(valueStr, List.class);
        // A null parse result is treated as no operations.
        List<Map<String, Object>> ops = value != null?value:new ArrayList<>();
        if (!ops.isEmpty()) {
            IDataModel model = this.getModel();
            // Rows are created in list order, so grid row n matches list index n, a match editOp
            // and deleteOperation rely on.
            int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, ops.size());
            int i = 0;

            for(Map<String, Object> op : ops) {
                model.setValue(OP_TYPE, op.get(OPERATION_TYPE), rowKeys[i]);
                model.setValue(OP_CODE, op.get(KEY), rowKeys[i]);
                model.setValue(OP_NAME, op.get(KEY_NAME), rowKeys[i]);
                model.setValue(ID, op.get(KEY_ID), rowKeys[i++]);
            }
        }

        // The list stored under "value" becomes the working copy for all edits; value_cache keeps
        // the loaded form.
        this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
        // Network flags are set before the extension locks run, since the speciallock check reads
        // each row's network value.
        this.initMultiOperation();
        this.initBusOperationExtensible();
        if (!ops.isEmpty()) {
            Map<String, Object> firstOp = ops.get(0);
            String key = (String)firstOp.get(KEY);
            this.loadOperationEditPage(0, key);
        }

        // Row 0 is cached so afterBindData reselects the first operation.
        int rowCache = 0;
        getPageCache().put(KEY_ROW_CACHE, String.valueOf(rowCache));
    }

    /**
     * After each bind, reselects the cached row and replays its click so the edit panel matches
     * the grid.
     */
    @Override
    public void afterBindData(EventObject e) {
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        String value = this.getPageCache().get(VALUE);
        List<Map<String, Object>> ops = SerializationUtils.fromJsonString(value, List.class);
        // With no operations nothing is selected and the edit panel stays as it is.
        if(!ops.isEmpty()) {
            String s = this.getPageCache().get(KEY_ROW_CACHE);
            int row = Integer.parseInt(s);
            entryGrid.selectRows(row);
            entryRowClick(new RowClickEvent(entryGrid, row));
        }
    }

    /**
     * Applies lock rules only when the entity's dev type is "2": a locked Operations property
     * disables save, new and delete, and for operations that also exist in the base entity the
     * network cell is locked per row.
     */
    private void initBusOperationExtensible() {
        EntityMetadata metadata = this.getEntityMetadata();
        String devType = metadata.getDevType();
        String entityId = metadata.getId();
        if ("2".equals(devType)) {
            //判断标准操作是否锁定
            ExtLockTypeEnum opLockType = ExtensibleDao.getExtLockType(metadata, "Field", metadata.getModelType(), metadata.getRootEntity().getPkId(), KEY_OPERATIONS);
            // The Operations lock is read on the root entity's primary key id.
            if (ExtLockTypeEnum.lock == opLockType) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"btnok", "new", "delete"});
            }

            // Ids of operations defined in the base entity; rows whose id is not in this set are
            // skipped.
            Set<String> oriOpIds = ExtensibleDao.getBasePropIds(this.getPageCache(), MetaCategory.Entity, entityId, metadata.getParentId(), KEY_OPERATIONS, false, null);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_KEY);

            for (DynamicObject operation : entryEntity) {
                String operationId = operation.getString(ID);
                // seq is 1-based, so the row index used with setEnable is seq - 1.
                int operationRow = (Integer)operation.get("seq");
                if (!oriOpIds.contains(operationId)) {
                    continue;
                }

                ExtLockTypeEnum extLockType = ExtensibleDao.getExtLockType(metadata, "Operation", metadata.getModelType(), operationId, "network");
                // && binds tighter than ||, so "lock" always disables the cell while "speciallock"
                // disables it only when network is already checked; speciallock with network
                // unchecked leaves it editable.
                if ("lock".equals(extLockType.toString()) || "speciallock".equals(extLockType.toString()) && operation.getBoolean("network")) {
                    this.getView().setEnable(Boolean.FALSE, operationRow - 1, new String[]{"network"});
                }
            }
        }
    }

    /**
     * Checks the network column on every row whose op code appears among the root entity's
     * NetworkControl entries; a null list leaves every row unchecked. Example: entries with keys
     * save and submit mark the rows coded save and submit.
     */
    private void initMultiOperation() {
        EntityMetadata metadata = this.getEntityMetadata();
        List<NetCtrlOperation> networkControl = ((MainEntity)metadata.getItems().get(0)).getNetworkControl();
        if (networkControl == null) {
            return;
        }
        List<String> multiOperations = new ArrayList(networkControl.size());
        networkControl.forEach((net)->multiOperations.add(net.getOperationKey()));
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_KEY);
        for (DynamicObject entry : entryEntity) {
            String string = entry.getString(OP_CODE);
            if (multiOperations.contains(string)) {
                int row = entry.getInt("seq");
                this.getModel().setValue("network", true, row - 1);
            }
        }
        // The grid is refreshed once after all flags are set.
        this.getView().updateView(ENTRY_KEY);
    }

    /**
     * Shared by both grids and also replayed by code after saves, removals and binds. For the
     * refresh-fields grid it only sets the remove button; for the operation grid it clears the
     * new-operation flag, caches the selection and loads the operation.
     */
    public void entryRowClick(RowClickEvent evt) {
        String entryKey = ((EntryGrid)evt.getSource()).getEntryKey();
        if (REFRESH_FIELDS_1.equals(entryKey)) {
            String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
            String opId = (String)this.getModel().getValue(ID);
            // Refresh field ids of the matching base-entity operation; an empty or null set means
            // nothing is inherited and removal is allowed.
            Set<String> oriRefreshFields = ExtensibleDao.getBaseOperationPropIds(this.getView().getPageCache(), entityId, opId, REFRESH_FIELDS);
            if (oriRefreshFields != null && !oriRefreshFields.isEmpty()) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(REFRESH_FIELDS_1);
                String curField = entryEntity.get(evt.getRow()).getString(FIELD_NAME);
                // A field that came from the base operation cannot be removed, so the button is
                // disabled for it.
                if (oriRefreshFields.contains(curField)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{BTN_REMOVE});
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{BTN_REMOVE});
                }
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{BTN_REMOVE});
            }
        } else if (ENTRY_KEY.equals(entryKey)) {
            // Clearing isNew makes the next save edit the selected operation rather than append a
            // new one.
            this.getPageCache().remove("isNew");
            int row = evt.getRow();
            String opKey = (String)this.getModel().getValue(OP_CODE);
            Map<String,Object> selectRowInfo = new HashMap<>(2);
            selectRowInfo.put(KEY_ROW, row);
            selectRowInfo.put(KEY_OP_KEY, opKey);
            // Stored so refreshSelect can reload the same operation after a metadata change.
            getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));
            this.loadOperationEditPage(row, opKey);
            // The row is cached last so afterBindData reselects it.
            getPageCache().put(KEY_ROW_CACHE, String.valueOf(row));
        }

    }

    /**
     * Reads the Operations lock on the root entity: "lock" disables new, delete and flexpanelap8;
     * an inherited op under "speciallock" disables only delete; otherwise delete is enabled. An op
     * id not in the list counts as not inherited.
     */
    private void lockDeleteBtn(String opId) {
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        String pkId = entityMetadata.getRootEntity().getPkId();
        String lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), pkId, KEY_OPERATIONS).toString();
        List<Map<String, Object>> ops = this.getOps();
        boolean inherit = false;
        for(Map<String, Object> op:ops ){
            if(opId.equals(op.get(KEY_ID))){
                // isNotBlank guards ops without an Inherit entry before the cast.
                inherit = StringUtils.isNotBlank(op.get(INHERIT)) && (boolean)op.get(INHERIT);
                break;
            }
        }
        if ("lock".equals(lockType)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"new", "delete", "flexpanelap8"});
        } else if (inherit && "speciallock".equals(lockType)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"delete"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"delete"});
        }

    }

    /**
     * Fills the edit panel for the op whose key is opKey; rowKey -1 means no operation, so the
     * parameter sub-form is closed instead of opened. It then rebuilds the field tree from the
     * cached context, re-checks the op's refresh fields, refills the refresh-fields grid and
     * caches tree, checked ids and op.
     */
    private void loadOperationEditPage(int rowKey, String opKey) {
        // An unknown key yields an empty map, so the fields are set to null.
        Map<String, Object> op = this.getCurrentOp(opKey);
        String opId = (String)op.get(KEY_ID);
        // The delete button state follows the op before any field is filled.
        this.lockDeleteBtn(opId);
        // The row is stored on the op so it survives in the cached "op" map until
        // saveOperationEdit reads it.
        op.put(ROW_KEY, rowKey);
        if (op != null) {
            IDataModel model = this.getModel();
            model.setValue(FTYPE, op.get(OPERATION_TYPE));
            model.setValue(FCODE, op.get(KEY));
            model.setValue(FNAME, op.get(KEY_NAME));
            this.updateTabOtherControl(opKey);
            // With no real row there is no parameter form to show.
            if (rowKey != -1) {
                boolean opInherit = op.get(INHERIT) != null && (boolean)op.get(INHERIT);
                // Stored as text; a missing Inherit is cached as "null", which
                // Boolean.parseBoolean later reads as false.
                this.getPageCache().put("opInherit", String.valueOf(op.get(INHERIT)));
                this.showParameterSettings(op.get(OPERATION_TYPE), op.get(PARAMETER), (String)op.get(KEY_ID), opInherit);
            } else {
                this.closeParameterSettings();
            }
        } else {
            op = new HashMap<>();
            op.put(KEY_TYPE, "Operation");
        }

        // The tree is built from context[0], the serialized entity items, using Id as node id,
        // Name as text and Items as children.
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        List<Map<String, Object>> billContext = context.get(0);
        Map<String, Object> fieldTree = EntityMetadataUtil.getBillFieldTree(billContext);
        TreeNode root = TreeNode.Parse("", fieldTree, KEY_ID, KEY_NAME, KEY_ITEMS);
        TreeView tree = this.getView().getControl(FIELD_TREE);
        List<String> selNodeIds = tree.getTreeState().getCheckedNodeIds();
        // Checks left over from the previous operation are cleared before the new root is added.
        tree.uncheckNodes(selNodeIds);
        tree.addNode(root);
        tree.updateNode(root);
        // The serialized root is what treeNodeCheck parses to find leaves.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        // Lock type of this op's refresh fields, passed to isLockTreeNode for each node.
        ExtLockTypeEnum lockTypeRefresh = ExtensibleDao.getExtLockType(entityMetadata, "Operation", this.getPageCache().get("modelType"), opId, "refreshfieldsafterop");
        Set<String> oriFields = new HashSet(10);
        if (StringUtils.isNotBlank(opId)) {
            // Base-entity refresh field ids; an op with no id keeps the empty set.
            oriFields = ExtensibleDao.getBaseOperationPropIds(this.getView().getPageCache(), entityId, opId, REFRESH_FIELDS);
        }

        List<TreeNode> checkNodes = new ArrayList();
        List<String> checkNodeIds = new ArrayList();
        // The refresh-fields grid is emptied before it is refilled.
        this.getModel().deleteEntryData("refreshFields");
        if (op.containsKey(REFRESH_FIELDS) && op.get(REFRESH_FIELDS) instanceof List) {
            List<Map<String, Object>> fieldIds = (List)op.get(REFRESH_FIELDS);
            IDataModel model = this.getModel();

            for (Map<String, Object> fieldId : fieldIds) {
                // Field ids that are no longer in the current field tree return null and are
                // skipped.
                TreeNode node = root.getTreeNode((String)fieldId.get(KEY_ID), 16);
                if (node != null) {
                    node.setDisabled(this.isLockTreeNode((String)fieldId.get(KEY_ID), entityMetadata, lockTypeRefresh, oriFields, op));
                    // Only leaf nodes are checked and listed; a non-leaf id still gets its
                    // disabled flag but no grid row.
                    if (node.getChildren() == null) {
                        checkNodes.add(node);
                        checkNodeIds.add(node.getId());
                        int rowindex = model.createNewEntryRow("refreshFields");
                        model.setValue(FIELD_NAME, node.getId(), rowindex);
                        model.setValue("displayname", node.getText(), rowindex);
                    }
                }
            }

            tree.checkNodes(checkNodes);
        }

        // Checked ids are cached as the baseline treeNodeCheck diffs against.
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
        this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        // Visibility of tabs and the save-and-submit box depends on the type just set.
        this.setVisible();
    }

    /**
     * Locks a tree node only when the op is inherited, the entity dev type is "2", the op has an
     * id, the refresh lock is "speciallock" and the field is one of the base op's refresh fields.
     * Example: base fields {a, b} under speciallock lock a and b but not c; a plain "lock" returns
     * false here.
     */
    private boolean isLockTreeNode(String curFieldId, EntityMetadata entityMetadata, ExtLockTypeEnum lockTypeRefresh, Set<String> oriFields, Map<String, Object> op) {
        boolean lock = false;
        boolean inherit = StringUtils.isNotBlank(op.get(INHERIT)) && (boolean)op.get(INHERIT);
        if (inherit && "2".equals(entityMetadata.getDevType())) {
            if (StringUtils.isBlank(op.get(KEY_ID))) {
                return lock;
            }

            if (StringUtils.isNotBlank(oriFields) && "speciallock".equals(lockTypeRefresh.toString()) && oriFields.contains(curFieldId)) {
                lock = true;
            }
        }
        return lock;
    }

    /**
     * Fills the other-controls tab from the op: rules, business rules, permission, plugins,
     * prompts and flags, then enables or disables each control by its lock type for inherited ops.
     * Non-inherited ops get every control enabled.
     */
    private void updateTabOtherControl(String opKey) {
        Map<String, Object> op = this.getCurrentOp(opKey);
        Object validations = op.get(VALIDATIONS);
        // A blank Validations value becomes an empty list, so the stored JSON is an empty array.
        List<Map<String, Object>> fvalidRuleList = StringUtils.isBlank(validations) ? new ArrayList<>() : (List)validations;
        this.getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(fvalidRuleList));
        this.setFValidRuleDes(fvalidRuleList);
        Object serverService = op.get(OP_BIZ_RULES);
        List<Map<String, Object>> rules = StringUtils.isBlank(serverService) ? new ArrayList<>() : (List)serverService;
        this.getModel().setValue(F_SERVICE, SerializationUtils.toJsonString(serverService));
        this.setFServiceDes(rules);
        // A blank PermissionItem becomes an empty map.
        Map<String, Object> permission = StringUtils.isBlank(op.get(PERMISSION_ITEM)) ? new HashMap<>() : (Map)op.get(PERMISSION_ITEM);
        this.getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(permission != null ? permission : new HashMap<>()));
        this.setFPermissiondes(permission);

        // The op id comes from the grid's id column, not from the op map.
        String opId = (String)this.getModel().getValue(ID);
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        ExtLockTypeEnum lockType;
        // Inherited ops read the permission lock; any value other than "lock" enables the field.
        if (op.get(INHERIT) != null && (boolean)op.get(INHERIT)) {
             lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", this.getPageCache().get("modelType"), opId, "permission");
            if ("lock".equals(lockType.toString())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"fpermissiondes"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"fpermissiondes"});
            }

        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"fpermissiondes"});
        }

        // Missing plugins are stored as an empty JSON array.
        Object plugins = op.get("Plugins");
        this.getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins != null ? plugins : new ArrayList<>()));
        this.getModel().setValue("FConfirmMsg", op.get("ConfirmMsg"));
        this.getModel().setValue("FSuccessMsg", op.get("SuccessMsg"));
        this.getModel().setValue("FLogEnable", op.get("LogEnable"));
        this.getModel().setValue("FOpMessageEnable", op.get("OpMessageEnable"));
        this.getModel().setValue("FSaveAndSubmit", op.get("SaveAndSubmit"));
        if (op.get(INHERIT) != null && (boolean)op.get(INHERIT)) {
             // The confirm and success messages share the operationprompt lock.
             lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", this.getPageCache().get("modelType"), opId, "operationprompt");
            if ("lock".equals(lockType.toString())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"fconfirmmsg", F_SUCCESS_MSG});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"fconfirmmsg", F_SUCCESS_MSG});
            }

            lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", this.getPageCache().get("modelType"), opId, "writeoperationlog");
            if ("lock".equals(lockType.toString())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"flogenable"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"flogenable"});
            }

            lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", this.getPageCache().get("modelType"), opId, "recordoperationreason");
            if ("lock".equals(lockType.toString())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"fopmessageenable"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"fopmessageenable"});
            }
            // Under "lock" the tree becomes single-select and removal is off; under "speciallock"
            // it stays multi-select and the remove button is left to entryRowClick's per-field
            // check; otherwise removal is enabled.
            lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", this.getPageCache().get("modelType"), opId, "refreshfieldsafterop");
            TreeView treeView = this.getControl("fieldtree");
            if ("lock".equals(lockType.toString())) {
                treeView.setMulti(false);
                this.getView().setEnable(Boolean.FALSE, new String[]{BTN_REMOVE});
            } else if ("speciallock".equals(lockType.toString())) {
                treeView.setMulti(true);
            } else {
                treeView.setMulti(true);
                this.getView().setEnable(Boolean.TRUE, new String[]{BTN_REMOVE});
            }
        } else {
            // Non-inherited ops have no locks, so all prompt, log, message and remove controls are
            // enabled.
            TreeView treeView = this.getControl("fieldtree");
            treeView.setMulti(true);
            this.getView().setEnable(Boolean.TRUE, new String[]{"fconfirmmsg", F_SUCCESS_MSG, "flogenable", "fopmessageenable", BTN_REMOVE});
        }

    }

    /**
     * Resets every field of the other-controls tab for a newly chosen operation inside
     * beginInit/endInit, then re-enables the permission picker and refreshes the tab container.
     */
    private void clearOtherTagContent() {
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue(F_VALID_RULEDES, null);
        model.setValue(F_VALID_RULE, null);
        model.setValue(F_SERVICE_DESC, null);
        model.setValue(F_SERVICE, null);
        model.setValue(F_PERMISSIONDES, null);
        model.setValue(F_PERMISSION, null);
        model.setValue(F_SERVICE_PLUGIN_1, null);
        model.setValue("fconfirmmsg", null);
        model.setValue(F_SUCCESS_MSG, null);
        model.setValue("flogenable", false);
        model.setValue("fopmessageenable", false);
        model.endInit();
        this.getView().setEnable(Boolean.TRUE, new String[]{F_PERMISSIONDES});
        this.getView().updateView("tabothercontrol");
    }

    /**
     * Joins each rule's Description with ", " into the description field. Example: descriptions A
     * and B give "A, B". A null description adds nothing, and no separator is added while the text
     * is still blank, so [null, B] gives "B". A blank list leaves the field unchanged.
     */
    public void setFValidRuleDes(List<Map<String, Object>> fvalidRuleList) {
        if (!StringUtils.isBlank(fvalidRuleList)) {
            String fvalidruledes = "";
            StringBuilder bld = new StringBuilder();

            for(Map<String, Object> map : fvalidRuleList) {
                String des = map.get("Description") == null ? "" : (String) map.get("Description");
                bld.append(StringUtils.isBlank(fvalidruledes) ? des : ", " + des);
                fvalidruledes = bld.toString();
            }

            // The value is set in init mode and the control is then refreshed explicitly.
            this.getModel().beginInit();
            this.getModel().setValue(F_VALID_RULEDES, fvalidruledes);
            this.getModel().endInit();
            this.getView().updateView(F_VALID_RULEDES);
        }
    }

    /**
     * Same joining as setFValidRuleDes but on each rule's Name, and set outside init mode.
     * Example: names X and Y give "X, Y".
     */
    public void setFServiceDes(List<Map<String, Object>> fserviceList) {
        if (!StringUtils.isBlank(fserviceList)) {
            String val = "";
            StringBuilder bld = new StringBuilder();

            for(Map<String, Object> element : fserviceList) {
                String des = element.get(KEY_NAME) == null ? "" : element.get(KEY_NAME).toString();
                bld.append(StringUtils.isBlank(val) ? des : ", " + des);
                val = bld.toString();
            }
            this.getModel().setValue(F_SERVICE_DESC, val);
        }
    }

    /**
     * Shows the permission item's name looked up by ItemId; a null map or one without ItemId
     * clears the field.
     */
    public void setFPermissiondes(Map<String, Object> permission) {
        this.getModel().beginInit();
        Map<String, String> permissionMap;
        if (permission != null && permission.containsKey(ITEM_ID)) {
            List<String> permissionIds = new ArrayList<>();
            permissionIds.add((String) permission.get(ITEM_ID));
            permissionMap = this.getPermItemsByIds(permissionIds);
            // The lookup map holds no name when the item is not found, leaving the field empty.
            this.getModel().setValue(F_PERMISSIONDES, permissionMap.get(NAME));
        } else {
            this.getModel().setValue(F_PERMISSIONDES, "");
        }

        this.getModel().endInit();
        this.getView().updateView(F_PERMISSIONDES);
    }

    /**
     * Opens the parameter sub-form for an operation type inside the TabParaSettings container,
     * after closing any open one so only one exists. The form id comes from the type's setting
     * form, defaulting to "ide_nonepara"; inherited ops with a locked parameter open in view
     * status.
     */
    private void showParameterSettings(Object opType, Object parameter, String opId, boolean opInherit) {
        this.closeParameterSettings();
        String formid = "ide_nonepara";
        // opType is converted with toString, so a null type cannot reach the lookup.
        OperationType operationType = OperationTypeCache.LoadSingle(opType.toString());
        if (operationType != null && StringUtils.isNotBlank(operationType.getSettingFormId())) {
            formid = operationType.getSettingFormId();
        }

        if (formid != null) {
            String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
            List<List<Map<String, Object>>> formContext = SerializationUtils.fromJsonString(contextCache, List.class);
            FormShowParameter paraSettings = new FormShowParameter();
            paraSettings.getOpenStyle().setShowType(ShowType.InContainer);
            paraSettings.getOpenStyle().setTargetKey("TabParaSettings");
            paraSettings.setFormId(formid);
            // The sub-form receives the context, the op's stored parameter and its type.
            paraSettings.setCustomParam(META_CONTEXT, formContext);
            paraSettings.setCustomParam(PARAMETER, parameter);
            paraSettings.setCustomParam("OpType", opType);
            if (opInherit) {
                String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityId, "Operation", this.getPageCache().get("modelType"), opId, "parameter");
                if ("lock".equals(lockType.toString())) {
                    paraSettings.setStatus(OperationStatus.VIEW);
                }
            }

            this.getView().showForm(paraSettings);
            // The page id is cached so createOperationParameter can read the sub-form and
            // closeParameterSettings can close it.
            this.getPageCache().put(TAB_PARA_SETTINGS_PAGE_ID, paraSettings.getPageId());
        }

    }

    /**
     * Closes the cached sub-form, sends the close to the client and forgets the page id; with no
     * cached id nothing happens.
     */
    private void closeParameterSettings() {
        String pageId = this.getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
        if (pageId != null) {
            IFormView view = this.getView().getView(pageId);
            view.close();
            this.getView().sendFormAction(view);
            this.getPageCache().remove(TAB_PARA_SETTINGS_PAGE_ID);
        }

    }

    /**
     * Loads perm_permitem records from cache by id and stores each name under the single key
     * "name", so with several ids only one name remains. Null or empty ids give an empty map.
     */
    private Map<String, String> getPermItemsByIds(List<String> ids) {
        Map<String, String> permItems = new HashMap(16);
        if (ids != null && !ids.isEmpty()) {
            Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(ids.toArray(), EntityMetadataCache.getDataEntityType("perm_permitem"));
            for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
                DynamicObject dynamicObject = entry.getValue();
                permItems.put(NAME, dynamicObject.get(NAME).toString());
            }
            return permItems;
        } else {
            return permItems;
        }
    }

    /**
     * Matches the op Key case-insensitively and returns the first match. The list is parsed fresh
     * from the cache, so the returned map is a copy; an unknown key returns a new empty map that
     * belongs to no list.
     */
    private Map<String, Object> getCurrentOp(String key) {
        List<Map<String, Object>> ops = this.getOps();
        for(Map<String, Object> op:ops){
            if(key.equalsIgnoreCase((String)op.get(KEY))){
                return op;
            }
        }
        return new HashMap<>();
    }

    /**
     * Each call parses the "value" JSON again, so callers must write the list back with
     * toJsonString for changes to persist.
     */
    private List<Map<String, Object>> getOps() {
        return SerializationUtils.fromJsonStringToList(this.getPageCache().get(VALUE), Map.class);
    }

    /**
     * Toolbar clicks are matched in lower case; items other than new and delete are ignored.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch(key.toLowerCase(Locale.ENGLISH)) {
        case "new":
            this.addOperation();
            break;
        case "delete":
            this.deleteOperation();
        }
    }

    /**
     * Opens the operation-type picker modally; its result arrives in closedCallBack under
     * "selectOperateType".
     */
    private void addOperation() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_operationtypeselect");
        parameter.setCustomParam(ENTITY_ID, this.getView().getFormShowParameter().getCustomParam(ENTITY_ID));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectOperateType"));
        this.getView().showForm(parameter);
    }

    /**
     * Removes the focused operation from the list and grid, then loads its neighbour: the previous
     * row, or the new first row when row 0 was removed. Example: deleting row 2 from [a, b, c]
     * leaves [a, b] and loads b at row 1.
     */
    private void deleteOperation() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_KEY);
        // A negative focus row means nothing is selected, so a tip is shown.
        int rowIndex = grid.getEntryState().getFocusRow();
        if (rowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BusinessOperationsEditPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else {
            // The key is matched case-insensitively against list Keys to find the list index i.
            String opKey = (String)this.getModel().getValue(FCODE, rowIndex);
            List<Map<String, Object>> ops = this.getOps();
            int i = 0;
            for (Iterator<Map<String, Object>> opIterator = ops.iterator(); opIterator.hasNext(); ++i) {
                Map<String, Object> item = opIterator.next();
                if (opKey.equalsIgnoreCase((String)item.get(KEY))) {
                    // Removing inside the iterator loop is followed by break, so iteration never
                    // continues on the changed list.
                    ops.remove(i);
                    this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
                    this.getModel().deleteEntryRow(ENTRY_KEY, rowIndex);
                    if (ops.isEmpty()) {
                        // An empty list loads row -1, which clears the fields and closes the
                        // parameter sub-form.
                        this.loadOperationEditPage(-1, "");
                    } else {
                        Map<String, Object> selectRowInfo;
                        String upOpKey;
                        // i is the list index of the removed op; i - 1 is its predecessor in the
                        // shortened list.
                        if (rowIndex != 0) {
                            upOpKey = (String)ops.get(i - 1).get(KEY);
                            this.loadOperationEditPage(rowIndex - 1, upOpKey);
                            selectRowInfo = new HashMap<>(2);
                            selectRowInfo.put(KEY_ROW, rowIndex - 1);
                            selectRowInfo.put(KEY_OP_KEY, upOpKey);
                            this.getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));
                        } else {
                            // After row 0 is removed the new row 0 is selected explicitly.
                            EntryGrid entryGrid = this.getControl(ENTRY_KEY);
                            entryGrid.selectRows(0);
                            upOpKey = (String)ops.get(0).get(KEY);
                            this.loadOperationEditPage(0, upOpKey);
                            selectRowInfo = new HashMap<>(2);
                            selectRowInfo.put(KEY_ROW, 0);
                            selectRowInfo.put(KEY_OP_KEY, upOpKey);
                            this.getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));
                        }
                    }
                    break;
                }
            }

        }
    }

    /**
     * Dispatches panel clicks by control key, case-insensitively.
     */
    public void click(EventObject evt) {

        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            this.saveOperationEdit();
        } else if (F_VALID_RULEDES.equalsIgnoreCase(key)) {
            this.selectValidRules();
        } else if (F_PERMISSIONDES.equalsIgnoreCase(key)) {
            this.selectPermission();
        } else if (F_SERVICE_PLUGIN.equalsIgnoreCase(key)) {
            this.selectServicePlugins();
        } else if (BTN_REMOVE.equalsIgnoreCase(key)) {
            this.removeRefreshFields();
        } else if (F_SERVICE_DESC.equalsIgnoreCase(key)) {
            this.selectService();
        }

    }

    /**
     * Applies results of the modal dialogs by action id; a null return means the dialog was closed
     * without a result and is ignored.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {


        if(evt.getReturnData()==null){
            return;
        }
        String actionId = evt.getActionId();
        if ("selectOperateType".equalsIgnoreCase(actionId)) {
            // Marks the edit as a new operation so saveOperationEdit appends instead of replacing.
            this.getPageCache().put("isNew", "isNewOperation");
            Map<String, Object> op = (Map)evt.getReturnData();
            this.getModel().setValue(FTYPE, op.get(F_TYPE));
            this.getModel().setValue(FCODE, op.get("FCode"));
            this.getModel().setValue(FNAME, op.get("FName"));
            // The dialog's map becomes the staged op; getOperation adds an Id if it has none.
            this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
            // A new op has no parameter yet and is not inherited.
            this.showParameterSettings(op.get(F_TYPE), null, (String)op.get(KEY_ID), false);
            this.setVisible();
            // The other-controls tab is reset so nothing from the previously selected op is
            // carried over.
            this.clearOtherTagContent();
            TreeView treeView = this.getControl("fieldtree");
            treeView.setMulti(true);
            // Tree checks, the refresh-fields grid and the cached checked ids are all cleared
            // together so they stay in step.
            treeView.uncheckNodes(treeView.getTreeState().getCheckedNodeIds());
            this.getModel().deleteEntryData(REFRESH_FIELDS_1);
            this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(new ArrayList<String>()));
            this.getView().setEnable(Boolean.TRUE, new String[]{F_PERMISSIONDES, "fconfirmmsg", F_SUCCESS_MSG, "flogenable", "fopmessageenable", BTN_REMOVE});
        } else if ("selectServicePlugins".equalsIgnoreCase(actionId)) {
            Map<String, Object> ret = (Map)evt.getReturnData();
            // The dialog returns the chosen plugins under "value".
            List<Map<String, Object>> plugins = (List)ret.get(VALUE);
            this.getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins));
        } else if ("setValidRules".equalsIgnoreCase(actionId)) {
            // Rules are written to the hidden JSON field, the description and the staged op alike.
            Map<String, Object> op = (Map)SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
            this.getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(evt.getReturnData()));
            // A blank return becomes an empty list, which leaves the description unchanged.
            this.setFValidRuleDes(StringUtils.isBlank(evt.getReturnData()) ? new ArrayList<>() : (List)evt.getReturnData());
            op.put(VALIDATIONS, evt.getReturnData());
            this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        } else if ("selectPermitems".equals(actionId)) {
            Map<String, Object> op = (Map)SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
            // Ensures PermissionItem is a map before it is overwritten with the selection.
            if (!op.containsKey(PERMISSION_ITEM) || op.get(PERMISSION_ITEM) == null || !(op.get(PERMISSION_ITEM) instanceof Map)) {
                op.put(PERMISSION_ITEM, new HashMap<>());
            }
            Map<String, Object> permitems = (Map)evt.getReturnData();
            // The chosen permission map arrives under "value"; its ItemId is also copied to
            // PermissionItemId.
            Map<String, Object> listPermitems = (Map)permitems.get(VALUE);
            this.setFPermissiondes(listPermitems);
            this.getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(listPermitems));
            op.put(PERMISSION_ITEM, listPermitems);
            Object itemId = listPermitems.get(ITEM_ID);
            op.put("PermissionItemId", itemId);
            this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        } else if ("operationService".equals(actionId)) {
            Map<String, Object> op = (Map)SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
            // Business rules are staged on the op and shown as a joined name list.
            op.put(OP_BIZ_RULES, evt.getReturnData());
            this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
            this.setFServiceDes((List)evt.getReturnData());
            this.getModel().setValue(F_SERVICE, SerializationUtils.toJsonString(evt.getReturnData()));
        }

    }

    /**
     * Appends to a fresh copy of the list and writes the whole list back to the cache.
     */
    private void appendOp(Map<String, Object> op) {
        List<Map<String, Object>> ops = this.getOps();
        ops.add(op);
        this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
    }

    /**
     * Saves the edit panel into the operation list: a blank type asks for a new operation first, a
     * null from getOperation stops after its own error, and a Key already used by another Id is
     * rejected. Edits replace by Id; new ops are checked against repetition locks and then
     * appended. It ends by showing success, clearing isNew and replaying the row click.
     */
    private void saveOperationEdit() {
        String opType = (String)this.getModel().getValue(FTYPE);
        if (StringUtils.isBlank(opType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先新增操作。", "BusinessOperationsEditPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else {
            List<Map<String, Object>> ops = this.getOps();
            Map<String, Object> data = this.getOperation();
            // getOperation returns null only after it has shown an error for incomplete push
            // settings.
            if (data == null) {
                return;
            }
            if (ops != null) {
                for(Map<String, Object> op:ops){
                    // Example: with {Key: save, Id: 1} in the list, saving {Key: save, Id: 2} is
                    // rejected while saving {Key: save, Id: 1} passes.
                    if(op.get(KEY).equals(data.get(KEY)) && !op.get(KEY_ID).equals(data.get(KEY_ID))){
                        this.getView().showTipNotification(ResManager.loadKDString("操作编码已存在，请修改。", "BusinessOperationsEditPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                        return ;
                    }
                }
            }

            String isNew = this.getPageCache().get("isNew");
            int rowIndex = 0;
            EntryGrid entryGrid = this.getControl(ENTRY_KEY);
            // Without the isNew marker the staged op is treated as an edit of an existing entry.
            if (ops != null && !"isNewOperation".equals(isNew)) {
                ops.removeIf(e-> e.get(KEY).equals(opType));
                this.editOp(data);
                // ROW_KEY was put on the op by loadOperationEditPage; it is read as Number because
                // the JSON round trip decides the numeric type.
                rowIndex = ((Number)data.get(ROW_KEY)).intValue();
            } else {
                if (ops != null) {
                    for(Map<String, Object> operation:ops){
                        // Only ops of the same type are checked for the repetition lock.
                        if(opType.equals(operation.get(OPERATION_TYPE)) ){
                            String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
                            EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
                            ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", entityMetadata.getModelType(), (String)operation.get(KEY_ID), "repetition");
                            // When the lookup by Id gives "defaults", the lock is looked up again
                            // by Key.
                            if ("defaults".equals(lockType.toString())) {
                                lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", entityMetadata.getModelType(), (String)operation.get(KEY), "repetition");
                            }

                            if ("lock".equals(lockType.toString())) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”操作类型已存在，不允许重复新增。", "BusinessOperationsEditPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), opType));
                                return;
                            }

                        }
                    }
                }
                // A new op gets a new grid row at the end, matching its append position in the
                // list.
                rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
                this.getModel().setValue(OP_TYPE, data.get(OPERATION_TYPE), rowIndex);
                //操作编码
                this.getModel().setValue(OP_CODE, data.get(KEY), rowIndex);
                this.getModel().setValue(OP_NAME, data.get(KEY_NAME), rowIndex);
                this.getModel().setValue(ID, data.get(KEY_ID), rowIndex);
                entryGrid.selectRows(rowIndex);
                // The delete button state is taken from the new row's id.
                this.lockDeleteBtn((String)this.getModel().getValue(ID));
                Map<String, Object> selectRowInfo = new HashMap<>(2);
                selectRowInfo.put(KEY_ROW, rowIndex);
                selectRowInfo.put(KEY_OP_KEY, data.get(KEY));
                // Cached so refreshSelect can return to the new op.
                this.getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));
                // The op is appended to the list only after every check has passed.
                this.appendOp(data);
            }

            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("操作：“%s”保存成功。", "BusinessOperationsEditPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), data.get(KEY_NAME)));
            this.getPageCache().remove("isNew");
            // Replaying a row click reloads the edit page from the saved list and records rowIndex
            // as the selected row. On the edit path rowIndex is the row the op was opened from.
            entryRowClick(new RowClickEvent(entryGrid, rowIndex));
        }

    }

    /**
     * Replaces the op with the same Id at its list index and copies the panel's code and name into
     * the grid row at that index, relying on grid rows matching list order. No matching Id leaves
     * everything unchanged.
     */
    private void editOp(Map<String, Object> opEdit) {
        List<Map<String, Object>> ops = this.getOps();
        int i = 0;
        int index = -1;
        for(Map<String, Object> op:ops){
            if(opEdit.get(KEY_ID).equals(op.get(KEY_ID))){
                index = i;
                break;
            }
            i += 1;
        }
        if (index >= 0) {
            ops.set(index, opEdit);
            this.getModel().setValue(OP_CODE, this.getModel().getValue(FCODE), index);
            this.getModel().setValue(OP_NAME, this.getModel().getValue(FNAME), index);
            this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
        }

    }

    /**
     * Builds the op to save, starting from the staged "op" map so fields the panel does not show
     * (such as Inherit) are kept, then overwriting type, key, name, plugins, prompts, flags,
     * parameter, rules, permission and refresh fields from the model. Returns null after an error
     * when push settings are incomplete.
     */
    private Map<String, Object> getOperation() {
        Map<String, Object> op = (Map)SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
        String opType = (String)this.getModel().getValue(FTYPE);
        IDataModel model = this.getModel();
        op.put(OPERATION_TYPE, opType);
        // A new op gets a fresh Uuid16 id; an existing id is kept.
        if (!op.containsKey(KEY_ID)) {
            op.put(KEY_ID, Uuid16.create().toString());
        }

        op.put(KEY, model.getValue(FCODE));
        op.put(KEY_NAME, model.getValue(FNAME));
        Object plugins = model.getValue(F_SERVICE_PLUGIN);
        op.put("Plugins", StringUtils.isBlank(plugins) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));
        Object confirmMsg = model.getValue("FConfirmMsg");
        op.put("ConfirmMsg", confirmMsg == null ? "" : confirmMsg.toString());
        Object successMsg = model.getValue("FSuccessMsg");
        op.put("SuccessMsg", successMsg == null ? "" : successMsg.toString());
        Object logEnable = model.getValue("FLogEnable");
        // A null checkbox value is saved as false.
        op.put("LogEnable", logEnable == null ? Boolean.FALSE : (Boolean)logEnable);
        Object opMsg = model.getValue("FOpMessageEnable");
        op.put("OpMessageEnable", opMsg == null ? Boolean.FALSE : (Boolean)opMsg);
        // SaveAndSubmit is written only for the submit type.
        if ("submit".equals(opType)) {
            Object saveAndSubmit = model.getValue("FSaveAndSubmit");
            op.put("SaveAndSubmit", saveAndSubmit == null ? Boolean.FALSE : (Boolean)saveAndSubmit);
        }

        OperationParameter parameter = this.createOperationParameter(opType);
        if (parameter instanceof PushAndSaveParameter) {
            String targetBill = ((PushAndSaveParameter)parameter).getTargetBill();
            String ruleId = ((PushAndSaveParameter)parameter).getRuleId();
            // Errors when the target bill or rule is empty unless the rule is "@all". Example:
            // target "X" with rule "" fails; rule "@all" passes even with an empty target.
            if ((StringUtils.isEmpty(targetBill) || StringUtils.isEmpty(ruleId)) && !"@all".equals(ruleId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择下推目标单和转换规则。", "BusinessOperationsEditPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return null;
            }
        }

        List<IDataEntityType> dts = new ArrayList<>(10);
        // The parameter object is serialized to a map with a list binder so it can be stored
        // inside the op JSON.
        op.put(PARAMETER, (new DcJsonSerializer(new ListDcxmlBinder(false, dts))).serializeToMap(parameter, null));
        Object validtions = model.getValue(F_VALID_RULE);
        // Blank rule JSON becomes an empty list.
        op.put(VALIDATIONS, StringUtils.isBlank(validtions) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(validtions.toString(), Map.class));
        Object permission = model.getValue(F_PERMISSION);
        op.put(PERMISSION_ITEM, StringUtils.isBlank(permission) ? new HashMap<>() : SerializationUtils.fromJsonString(permission.toString(), Map.class));
        TreeView treeView = (TreeView)this.getView().getControl(FIELD_TREE);
        // Every checked tree node id becomes a FieldId in the refresh list.
        List<String> selNodeIds = treeView.getTreeState().getCheckedNodeIds();
        List<FieldId> selFields = new ArrayList(10);

        for (String id : selNodeIds) {
            selFields.add(new FieldId(id));
        }

        OperationEditPlugin.FieldIdListSerializer refreshFieldsJson = new OperationEditPlugin.FieldIdListSerializer();
        refreshFieldsJson.setItems(selFields);
        // Only the Items list of the serialized wrapper is kept; a null result is saved as an
        // empty list.
        Object items = (new DcJsonSerializer(new ListDcxmlBinder(false, dts))).serializeToMap(refreshFieldsJson, null).get(KEY_ITEMS);
        op.put(REFRESH_FIELDS, items == null ? new ArrayList<>() : items);
        return op;
    }

    /**
     * Reads the open parameter sub-form's model and builds the parameter class that matches the
     * operation type; with no sub-form the result is a NoneParameter. Unlisted types, including
     * push and pushandsave, use the sub-form's own parameter plugin.
     */
    private OperationParameter createOperationParameter(String opType) {
        // 获取 TabParaSettings 标签中的元素控件
        String pageId = this.getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
        if (StringUtils.isBlank(pageId)) {
            return new NoneParameter();
        } else {
            IFormView settingsFormView = this.getView().getView(pageId);
            // All fields below are read from the sub-form's data model, not from this page's
            // model.
            IDataModel settingsModel = (IDataModel)settingsFormView.getService(IDataModel.class);

            Object parameterObj;
            switch (opType) {
            // These three types share one SaveParameter with status field, status value and
            // after-operation.
            case "unsubmit":
            case "submit":
            case "draft":
                SaveParameter saveParameter = new SaveParameter();
                Object statusField = settingsModel.getValue("OperateStatusField");
                saveParameter.setStatusFieldId(statusField == null ? null : statusField.toString());
                Object status = settingsModel.getValue("OperateStatus");
                saveParameter.setValue(status == null ? null : status.toString());
                Object afterOperation = settingsModel.getValue("AfterOperation");
                saveParameter.setAfterOperation(afterOperation == null ? null : afterOperation.toString());
                parameterObj = saveParameter;
                break;
            // Plain save records only the after-operation and status field, with no status value.
            case "save":
                SaveParameter saveOnlyParameter = new SaveParameter();
                Object saveAfterOperation = settingsModel.getValue("AfterOperation");
                saveOnlyParameter.setAfterOperation(saveAfterOperation == null ? null : saveAfterOperation.toString());
                saveOnlyParameter.setStatusFieldId((String)settingsModel.getValue("OperateStatusField"));
                parameterObj = saveOnlyParameter;
                break;
            // Enable and disable read the status field and value from their own field names.
            case "enable":
            case "disable":
                SaveParameter enableParameter = new SaveParameter();
                Object enableStatusField = settingsModel.getValue("statuscouvertfield");
                enableParameter.setStatusFieldId(enableStatusField == null ? null : enableStatusField.toString());
                Object sta = settingsModel.getValue("statuscovertname");
                enableParameter.setValue(sta == null ? null : sta.toString());
                parameterObj = enableParameter;
                break;
            case "audit":
                AuditParameter auditParameter = new AuditParameter();
                auditParameter.setStatusFieldId(settingsModel.getValue("AuditStatusField"));
                auditParameter.setValue(settingsModel.getValue("AuditStatus"));
                auditParameter.setCommentFieldId(settingsModel.getValue("AuditCommentField"));
                parameterObj = auditParameter;
                break;
            case "unaudit":
                UnAuditParameter unAuditParameter = new UnAuditParameter();
                unAuditParameter.setStatusFieldId(settingsModel.getValue("UnAuditStatusField"));
                unAuditParameter.setValue(settingsModel.getValue("UnAuditStatus"));
                unAuditParameter.setCommentFieldId(settingsModel.getValue("UnAuditCommentFiel"));
                parameterObj = unAuditParameter;
                break;
            case "copy":
                CopyParameter copyParameter = new CopyParameter();
                copyParameter.setIsCopyRelateEntity(settingsModel.getValue("IsCopyRelateEntity"));
                // A missing CopyEmptyRow value becomes false; any other value is parsed from its
                // text.
                copyParameter.setCopyEmptyRow(settingsModel.getValue("CopyEmptyRow") == null ? false : Boolean.parseBoolean(settingsModel.getValue("CopyEmptyRow").toString()));
                parameterObj = copyParameter;
                break;
            case "delete":
                DelParameter delParameter = new DelParameter();
                delParameter.setOperationKey(settingsModel.getValue("AfterDelCtrlField"));
                delParameter.setListDelScope(settingsModel.getValue("ListDelScope"));
                // draftvalidreference is read only when the sub-form defines that property.
                if (settingsFormView.getModel().getProperty("draftvalidreference") != null) {
                    delParameter.setDraftValidReference((Boolean)settingsFormView.getModel().getValue("draftvalidreference"));
                }
                parameterObj = delParameter;
                break;
            case "statusconvert":
                StatusConvertParameter statusParameter = new StatusConvertParameter();
                statusParameter.setStatusFieldId((String)settingsModel.getValue("StatusFieldId"));
                statusParameter.setValue((String)settingsModel.getValue("Status"));
                statusParameter.setFullBillOperate((Boolean)settingsModel.getValue("IsFullBillOperate"));
                parameterObj = statusParameter;
                break;
            case "newentry":
                NewEntryParameter newEntryParameter = new NewEntryParameter();
                newEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
                parameterObj = newEntryParameter;
                break;
            case "switchentryview":
                EntryOpParameter entryParameter = new EntryOpParameter();
                entryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
                parameterObj = entryParameter;
                break;
            case "deleteentry":
                Object afterDelRowFocus = settingsModel.getValue("AfterDelRowFocus");
                EntryOpParameter deleteEntryParameter = new EntryOpParameter();
                deleteEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
                // Only "lostFocus" is copied; any other value keeps the parameter's default focus
                // behaviour.
                if ("lostFocus".equals(afterDelRowFocus)) {
                    deleteEntryParameter.setAfterDelRowFocus("lostFocus");
                }
                parameterObj = deleteEntryParameter;
                break;
            // These entry operations carry nothing but the entry id.
            case "insertentry":
            case "firstentry":
            case "nextentry":
            case "previousentry":
            case "lastentry":
            case "exportentry":
            case "moveentrydown":
            case "moveentryup":
            case "batchfillentry":
            case "configuregrid":
                EntryOpParameter entryOpParameter = new EntryOpParameter();
                entryOpParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
                parameterObj = entryOpParameter;
                break;
            case "batchcopyentry":
            case "copyentryrow":
                CopyEntryParameter copyEntryParameter = new CopyEntryParameter();
                copyEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
                copyEntryParameter.setIsCopyRelateEntity(settingsModel.getValue("IsCopyRelateEntity"));
                parameterObj = copyEntryParameter;
                break;
            case "valid":
            case "invalid":
                ValidParameter validParameter = new ValidParameter();
                validParameter.setStatusFieldId(settingsModel.getValue("statusconvertfield"));
                validParameter.setValue(settingsModel.getValue("statusconvertname"));
                validParameter.setKeepLink((Boolean)settingsModel.getValue("keeplink"));
                parameterObj = validParameter;
                break;
            case "print":
                PrintParameter printParameter = new PrintParameter();
                printParameter.setShowSelectPrintForm(settingsModel.getValue("showSelectPrintForm"));
                parameterObj = printParameter;
                break;
            case "printexportexcel":
                PrintParameter printexportexcelParameter = new PrintParameter();
                printexportexcelParameter.setTurnoffpaging(settingsModel.getValue("turnoffpaging"));
                printexportexcelParameter.setRemovemargin(settingsModel.getValue("removemargin"));
                parameterObj = printexportexcelParameter;
                break;
            case "importdata":
                ImportParameter importParameter = new ImportParameter();
                String pluginsJSON = (String)settingsModel.getValue("plugins");
                importParameter.setPlugins(pluginsJSON);
                DynamicObjectCollection rows = settingsModel.getEntryEntity(ENTRY_KEY);
                List<ImportPreInsFile> files = new ArrayList();

                for (DynamicObject obj : rows) {
                    String preinsfile = obj.getString("preinsfile");
                    // Rows with a blank pre-install file are skipped; each kept row carries its
                    // enabled flag.
                    if (StringUtils.isNotBlank(preinsfile)) {
                        files.add(new ImportPreInsFile(preinsfile, obj.getBoolean("enabled")));
                    }
                }

                importParameter.setPreInsFiles(files);
                parameterObj = importParameter;
                break;
            case "calllist":
                CallListParameter callListParam = new CallListParameter();
                callListParam.setShowType((String)settingsModel.getValue("showtype"));
                parameterObj = callListParam;
                break;
            case "openform":
                OpenFormParameter openFormParam = new OpenFormParameter();
                // A selected base-data form is stored by its id; anything else stores an empty
                // form.
                if (settingsModel.getValue("form") instanceof DynamicObject) {
                    openFormParam.setForm(((DynamicObject)settingsModel.getValue("form")).getString(ID));
                } else {
                    openFormParam.setForm("");
                }
                openFormParam.setModelType((String)settingsModel.getValue("modeltype"));
                openFormParam.setShowType((String)settingsModel.getValue("showtype"));
                openFormParam.setTargetKey((String)settingsModel.getValue("targetkey"));
                parameterObj = openFormParam;
                break;
            case "viewflowchart":
                FlowchartParameter flowchartParam = new FlowchartParameter();
                flowchartParam.setEntityName((String)settingsModel.getValue("entitykey"));
                flowchartParam.setBillIdField((String)settingsModel.getValue("idfield"));
                parameterObj = flowchartParam;
                break;
            case "runscript":
                JsParameter jsParameter = new JsParameter();
                // The script text comes from the code editor control, not from the data model.
                CodeEdit codeEdit = settingsFormView.getControl("codeeditap");
                jsParameter.setJsCode(codeEdit.getText());
                parameterObj = jsParameter;
                break;
            case "exportlist":
                ExportParameter exportParameter = new ExportParameter();
                exportParameter.setByList(settingsModel.getValue("byList"));
                parameterObj = exportParameter;
                break;
            case "push":
            case "pushandsave":
            default:
                // The first AbstractOpParameterPlugin on the sub-form supplies the parameter after
                // its check passes.
                AbstractOpParameterPlugin<?> plugin = this.getOpParameterPlug(settingsFormView);
                if (plugin == null) {
                    parameterObj = new NoneParameter();
                } else {
                    StringBuilder sBuilder = new StringBuilder();
                    // A failed check throws KDBizException carrying the plugin's messages, which
                    // stops the save.
                    if (!plugin.check(sBuilder)) {
                        throw new KDBizException(sBuilder.toString());
                    } else {
                        parameterObj = plugin.get();
                    }
                }
            }

            return (OperationParameter)parameterObj;
        }
    }

    /**
     * Returns the first plugin on the view that is an AbstractOpParameterPlugin; a null view or a
     * view without a plugin proxy gives null.
     */
    private AbstractOpParameterPlugin<?> getOpParameterPlug(IFormView view) {
        if (view == null) {
            return null;
        } else {
            FormViewPluginProxy proxy = (FormViewPluginProxy)view.getService(FormViewPluginProxy.class);
            if (proxy != null) {
                for (IFormPlugin plugin : proxy.getPlugIns()) {
                    if (plugin instanceof AbstractOpParameterPlugin) {
                        return (AbstractOpParameterPlugin)plugin;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Shows the rule, service, plugin, refresh-field and success-message controls only for entity
     * operation types and hides them otherwise. The save-and-submit box is shown only for submit,
     * and its enabled state depends on the save operations in the list.
     */
    private void setVisible() {
        String opTypeId = (String)this.getModel().getValue(FTYPE);
        if (!StringUtils.isBlank(opTypeId) && OperationTypeCache.isEntityOperation(opTypeId)) {
            this.getView().setVisible(true, new String[]{F_VALID_RULEDES});
            this.getView().setVisible(true, new String[]{F_SERVICE});
            this.getView().setVisible(true, new String[]{F_SERVICE_PLUGIN_1});
            this.getView().setVisible(true, new String[]{F_SERVICE_DESC});
            this.getView().setVisible(true, new String[]{TAB_REFRESH_FIELDS});
            this.getView().setVisible(true, new String[]{F_SUCCESS_MSG});
            if (!"submit".equals(opTypeId)) {
                this.getView().setVisible(false, new String[]{F_SAVE_AND_SUBMIT});
            } else {
                this.getView().setVisible(true, new String[]{F_SAVE_AND_SUBMIT});
                List<Map<String, Object>> ops = this.getOps();
                if (!CollectionUtils.isEmpty(ops)) {
                    // Counts save ops in list order; while the box is unchecked the first save op
                    // enables it and a second save op disables it and returns. Example: two save
                    // ops with the box unchecked end disabled; with it checked each pass enables
                    // it; with no save op the state is left as it was.
                    int saveOp = 0;
                    for(Map<String, Object> operate:ops ){
                        Object opType = operate.get(OPERATION_TYPE);
                        if ("save".equals(opType)) {
                            ++saveOp;
                            boolean isTrue = this.getModel().getValue(F_SAVE_AND_SUBMIT) != null && (boolean)this.getModel().getValue(F_SAVE_AND_SUBMIT);
                            if (!isTrue && saveOp != 1) {
                                this.getView().setEnable(Boolean.valueOf(false), new String[]{F_SAVE_AND_SUBMIT});
                                return;
                            }

                            this.getView().setEnable(Boolean.valueOf(true), new String[]{F_SAVE_AND_SUBMIT});
                        }
                    }
                }
            }
        } else {
            this.getView().setVisible(false, new String[]{F_VALID_RULEDES});
            this.getView().setVisible(false, new String[]{F_SERVICE});
            this.getView().setVisible(false, new String[]{F_SERVICE_PLUGIN_1});
            this.getView().setVisible(false, new String[]{F_SERVICE_DESC});
            this.getView().setVisible(false, new String[]{TAB_REFRESH_FIELDS});
            this.getView().setVisible(false, new String[]{F_SUCCESS_MSG});
            this.getView().setVisible(false, new String[]{F_SAVE_AND_SUBMIT});
        }

    }

    /**
     * Opens the rule editor with the current rules and the cached context; inherited ops also pass
     * opId, entityId and modelType.
     */
    private void selectValidRules() {
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_validrules");
        if (Boolean.parseBoolean(this.getPageCache().get("opInherit"))) {
            parameter.setCustomParam("opId", this.getModel().getValue(ID));
            parameter.setCustomParam(ENTITY_ID, this.getView().getFormShowParameter().getCustomParam(ENTITY_ID));
            parameter.setCustomParam("modelType", this.getPageCache().get("modelType"));
        }

        parameter.setCustomParam("Rules", this.getModel().getValue(F_VALID_RULE));
        parameter.setCustomParam(META_CONTEXT, context);
        parameter.setCustomParam(META_TYPE, KEY_ENTITY_META);
        parameter.setCloseCallBack(new CloseCallBack(this, "setValidRules"));
        this.getView().showForm(parameter);
    }

    private void selectPermission() {
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_permitemsselect");
        parameter.setCustomParam("selectedPermitems", this.getModel().getValue(F_PERMISSION));
        // The available permission items are read from context[0][0], the first serialized entity
        // item.
        parameter.setCustomParam(VALUE, context.get(0).get(0).get("PermissionItems"));
        parameter.setCustomParam(META_TYPE, KEY_ENTITY_META);
        parameter.setCloseCallBack(new CloseCallBack(this, "selectPermitems"));
        this.getView().showForm(parameter);
    }

    private void selectServicePlugins() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_plugins");
        Object plugins = this.getModel().getValue(F_SERVICE_PLUGIN);
        // Only inherited ops send their id to the plugin dialog.
        if (Boolean.parseBoolean(this.getPageCache().get("opInherit"))) {
            parameter.setCustomParam("opId", this.getModel().getValue(ID));
        }

        // Blank plugin JSON is sent as an empty list.
        parameter.setCustomParam(VALUE, plugins != null && !StringUtils.isBlank(plugins.toString()) ? SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class) : new ArrayList<>());
        // The root entity key is passed as the form id.
        parameter.setCustomParam("formId", this.getEntityMetadata().getRootEntity().getKey());
        parameter.setCustomParam("scriptfiltertype", "operate");
        parameter.setCustomParam("fromProFormDesigner", "true");
        parameter.setCloseCallBack(new CloseCallBack(this, "selectServicePlugins"));
        this.getView().showForm(parameter);
    }

    private void selectService() {
        Map<String, Object> para = new HashMap<>();
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        para.put(FORM_ID, "ide_opbizrulelist");
        // The show parameter is built from a map holding the form id, and its parent form id is
        // copied from this page.
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "operationService"));
        showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
        showParameter.setCustomParam(OP_BIZ_RULES, this.getModel().getValue(F_SERVICE));
        showParameter.setCustomParam(META_CONTEXT, context);
        showParameter.setCustomParam(META_TYPE, KEY_ENTITY_META);
        if (Boolean.parseBoolean(this.getPageCache().get("opInherit"))) {
            showParameter.setCustomParam(ENTITY_ID, this.getView().getFormShowParameter().getCustomParam(ENTITY_ID));
            showParameter.setCustomParam("modelType", this.getPageCache().get("modelType"));
            showParameter.setCustomParam("opId", this.getModel().getValue(ID));
        }

        this.getView().showForm(showParameter);
    }

    /**
     * Deletes the selected refresh-field rows, unchecks their nodes and re-caches the checked ids,
     * then replays a click on the row above the first removed one so the remove button follows
     * that row. Nothing selected shows a tip; removing from row 0 replays no click.
     */
    private void removeRefreshFields() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(REFRESH_FIELDS_1);
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows != null && rows.length != 0) {
            IDataModel model = this.getModel();
            List<String> nodeIds = new ArrayList();

            // Negative row indices are skipped when collecting node ids.
            for (int row : rows) {
                if (row >= 0) {
                    nodeIds.add((String)model.getValue(FIELD_NAME, row));
                }
            }

            model.deleteEntryRows(REFRESH_FIELDS_1, rows);
            TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
            tree.uncheckNodes(nodeIds);
            this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
            if (rows[0] - 1 >= 0) {
                RowClickEvent evt = new RowClickEvent(this.getControl(REFRESH_FIELDS_1), rows[0] - 1);
                this.entryRowClick(evt);
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择移除的行。", "BusinessOperationsEditPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
    }

    /**
     * Keeps the refresh-fields grid in step with the tree by diffing against the cached checked
     * ids. A check adds a row for each newly checked leaf; an uncheck deletes the rows of leaves
     * that are no longer checked. Example: cached [a, b], current [a] after an uncheck removes the
     * row for b.
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt) {

        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
        List<String> currChecks = new ArrayList(tree.getTreeState().getCheckedNodeIds());
        List<String> checkNodes = SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);
        IDataModel model = this.getModel();
        if (Boolean.TRUE.equals(evt.getChecked())) {
            // Only ids not checked before count as new.
            currChecks.removeAll(checkNodes);

            for (String id : currChecks) {
                TreeNode node = root.getTreeNode(id, 16);
                // Nodes with children are skipped, so only leaves become rows.
                if (node != null && node.getChildren() == null) {
                    int row = model.createNewEntryRow(REFRESH_FIELDS_1);
                    model.setValue(FIELD_NAME, node.getId(), row);
                    model.setValue("displayname", node.getText(), row);
                }
            }
        } else {
            // Ids that were checked before but are not now are the ones removed.
            checkNodes.removeAll(currChecks);

            for(int i = 0; i < checkNodes.size(); ++i) {
                TreeNode node = root.getTreeNode((String)checkNodes.get(i), 16);
                if (node != null && node.getChildren() != null) {
                    checkNodes.remove(i);
                    // i is stepped back after a removal so the next element is not skipped.
                    i--;
                }
            }

            int[] rows = new int[checkNodes.size()];
            int j = 0;

            // Row indices are collected from the last row down.
            for(int k = model.getEntryRowCount(REFRESH_FIELDS_1) - 1; k >= 0; --k) {
                if (checkNodes.contains(model.getValue(FIELD_NAME, k))) {
                    rows[j++] = k;
                }
            }

            model.deleteEntryRows(REFRESH_FIELDS_1, rows);
        }

        // The tree's current checks become the new baseline for the next event.
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));


    }

    public void propertyChanged(PropertyChangedArgs e) {

        // Clearing the permission description text also clears the hidden permission JSON and the
        // staged op's permission keys, so the next save stores an empty permission.
        if (StringUtils.equalsIgnoreCase(e.getProperty().getName(), F_PERMISSIONDES) && StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
            this.getModel().beginInit();
            this.getModel().setValue(F_PERMISSION, null);
            this.getModel().endInit();
            Map<String, Object> op = (Map)SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
            op.remove(PERMISSION_ITEM);
            op.remove("PermissionItemId");
            this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        }

    }

    /**
     * Builds NetworkControl entries from rows whose network box is checked and puts them, with the
     * working operation list, into mainEntityContext. The returned map is the empty result map.
     */
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext, Map<String, Object> entityMeta) {

        Map<String, Object> result = new HashMap(16);
        DynamicObjectCollection entryEntity = subModel.getEntryEntity(ENTRY_KEY);
        // The old NetworkControl entry is removed before the rebuilt list is put in.
        mainEntityContext.keySet().removeIf(key -> key.equals("NetworkControl"));
        List<Map<String, Object>> networkControl = new ArrayList(10);
        for (DynamicObject entry : entryEntity) {
            boolean network = entry.getBoolean("network");
            if (network) {
                Map<String, Object> op = new HashMap<>();
                String id = entry.getString(ID);
                // Rows without an id get a fresh Uuid16 id.
                op.put("Id", StringUtils.isBlank(id) ? Uuid16.create().toString() : id);
                op.put("_Type_", "NetCtrlOperation");
                op.put("GroupId", "default_netctrl");
                op.put("OperationKey", entry.getString(OP_CODE));
                // OperationKey takes the op code and Key the op type.
                op.put(KEY, entry.getString(OP_TYPE));
                networkControl.add(op);
            }
        }

        mainEntityContext.put("NetworkControl", networkControl);
        List<Map<String, Object>> ops = this.getOps();
        // Operations is replaced by the working list from the page cache.
        mainEntityContext.put(KEY_OPERATIONS, ops);
        return result;
    }

    /**
     * Reloads the selected operation after the designer's metadata changes and reports that it
     * handled the change.
     */
    public boolean entityMetadataChanged() {
        this.refreshSelect();
        return true;
    }

    /**
     * Reselects the cached row and reloads its op. getCustomParams is rerun so the context
     * reflects the new metadata; it refreshes value_cache but not the working list under "value",
     * so unsaved list edits are kept. Without cached selection info nothing happens.
     */
    private void refreshSelect() {
        String s = getPageCache().get(KEY_SELECT_ROW_INFO_CACHE);
        if (s == null) {
            return;
        }
        Map<String, Object> map = (Map)SerializationUtils.fromJsonString(s, Map.class);
        // The row number read back from JSON is cast to int.
        int row = (int)map.get(KEY_ROW);
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        entryGrid.selectRows(row);
        String opKey = (String)map.get(KEY_OP_KEY);
        this.getCustomParams();
        this.loadOperationEditPage(row, opKey);
    }

    protected void fireRefreshTabEvent(DesignerTabRefreshEvent e) {
        super.fireRefreshTabEvent(e);
    }

    protected void fireTabReloadEvent(DesignerTabReLoadEvent e) {
        super.fireTabReloadEvent(e);
    }

    /**
     * Builds the two property actions; any collected error cancels the merge with that message,
     * otherwise the actions are merged into the designer's form metadata.
     */
    protected void fireMergeTabDataEvent(MergeDesignerTabDataEvent e) {
        StringBuilder errBuild = new StringBuilder();
        List<Map<String, Object>> propActions = this.buildSetPropActionDatas(errBuild);
        if (errBuild.length() > 0) {
            e.setCancel(true, errBuild.toString());
        } else {
            this.mergeFormMeta(e.getProDesignerContent(), propActions);
        }

    }

    /**
     * Same build as for a merge, but the actions are attached to the tab-switch event instead.
     */
    protected void fireSwitchTabEvent(SwitchDesignerTabEvent e) {
        StringBuilder errBuild = new StringBuilder();
        List<Map<String, Object>> propActions = this.buildSetPropActionDatas(errBuild);
        if (errBuild.length() > 0) {
            e.setCancel(true, errBuild.toString());
        } else {
            e.addSetPropActionData(propActions);
        }

    }

    /**
     * Produces two set-property actions on the root entity id: NetworkControl first, then
     * Operations, each with metaType entitymeta and designer type formmeta. An "errors" entry in
     * the merge result is copied into errBuild and an empty list is returned.
     */
    private List<Map<String, Object>> buildSetPropActionDatas(StringBuilder errBuild) {
        Map<String, Object> mainEntityContext = new HashMap(10);
        List<Map<String, Object>> paras = new ArrayList<>(10);
        // mergeModel fills mainEntityContext, from which both action values are read.
        Map<String, Object> result = this.mergeModel(this.getModel(), mainEntityContext, new HashMap(3));
        if (result.get("errors") != null) {
            errBuild.append(result.get("errors"));
            return paras;
        } else {
            String itemId = this.getEntityMetadata().getRootEntity().getId();
            Map<String, Object> netctldata = new HashMap(5);
            netctldata.put("itemId", itemId);
            netctldata.put(META_TYPE, KEY_ENTITY_META);
            netctldata.put("propertyName", "NetworkControl");
            netctldata.put(VALUE, mainEntityContext.get("NetworkControl"));
            netctldata.put("designerMetaTypeId", "formmeta");
            paras.add(netctldata);
            Map<String, Object> ops = new HashMap(5);
            ops.put("itemId", itemId);
            ops.put(META_TYPE, KEY_ENTITY_META);
            ops.put("propertyName", KEY_OPERATIONS);
            ops.put(VALUE, mainEntityContext.get(KEY_OPERATIONS));
            ops.put("designerMetaTypeId", "formmeta");
            paras.add(ops);
            return paras;
        }
    }
}
