/*
 * Backs a dialog that lists an entity's operations in an entry grid, lets the user add, edit or
 * delete them, and returns the chosen one to the caller. afterCreateNewData fills the grid from
 * the parent's cached "lastops", from metadata re-serialized when a newer entity version is
 * stored, or from the "context" custom parameter. That list is then kept as JSON in this page's
 * cache under "value". Every later step (new, edit, delete, return) reads that cache and writes it
 * back. On confirm or reset, returnData sends property-change maps to the parent, updates any
 * designer control it can reach, and closes the view. Extension lock checks decide whether the
 * new, edit and delete buttons are enabled.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.FormMetadata;

/**
 * Listens for clicks, toolbar item clicks and grid row clicks. It handles the edit dialog's result
 * in closedCallBack.
 */
public class OperationSelectPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String BTN_OK = "btnok";
    private static final String RESET = "reset";
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String CONTEXT = "context";
    /**
     * Used both as the key that holds the operation list inside context maps and as the entity
     * property name sent back to the designer.
     */
    private static final String OPERATIONS = "Operations";
    /**
     * Serves as the page-cache key for the serialized operation list, in this view and in the
     * parent view. It is also the custom-parameter key that carries the operation code to
     * preselect.
     */
    private static final String VALUE = "value";
    private static final String FTYPE = "ftype";
    private static final String OPERATION_TYPE = "OperationType";
    private static final String FCODE = "fcode";
    private static final String FNAME = "fname";
    private static final String FPERMISSIONID = "fpermissionid";
    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String OP_CODE = "opCode";
    private static final String OP_NAME = "opName";
    private static final String OP_PERMISSIONID = "opPermissionId";
    private static final String ROW_KEY = "RowKey";
    private static final String FORM_ID = "formId";
    /**
     * Key of the entry grid that shows one row per operation.
     */
    private static final String entryKey = "EntryEntity";
    /**
     * Parent page-cache key that returnData fills with the operation list, but only when the
     * parent form is ide_opertioncolumn_item.
     */
    public static final String selectedOperations = "selectedOperations";
    private static final String IS_EXT = "2";
    /**
     * Toolbar item keys are lowercased before matching in itemClick, so this constant and the
     * other toolbar keys must be lowercase.
     */
    private static final String BTN_DELETE = "btndelet";

    @SuppressWarnings("unchecked")
    @Override
    public void initialize() {
        // OK and reset come in through click. New and edit are also reachable as toolbar items
        // through the listener registered on the next line.
        this.addClickListeners(new String[] { BTN_OK, RESET, BTN_NEW, BTN_EDIT });
        this.addItemClickListeners("advcontoolbarap");
        EntryGrid grid = this.getControl(entryKey);
        // Row clicks drive entryRowClick, which enables or disables the delete button for the
        // clicked operation.
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs first because it caches "entityId", which entryRowClick needs when focusRow runs
        // later during binding. It may also hide the toolbar or disable the edit buttons.
        qingExt();

        // A non-empty list cached by the parent under "lastops" takes priority over both the
        // metadata and the context sources below.
        Object value = this.getView().getParentView().getPageCache().get("lastops");
        boolean fromProDesigner = Boolean
                .parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        // With these defaults the version check below sees "0" against "0" and treats them as
        // equal. This happens when the dialog is not opened from the pro designer or no designer
        // entity id is given, so the context path is used.
        String currentEntityVersion = "0";
        long latestEntityVersion = 0L;
        String entityId = "";
        if (fromProDesigner) {
            entityId = (String) this.getView().getFormShowParameter().getCustomParam("designerEntityId");
            if (StringUtils.isNotBlank(entityId)) {
                // 判断版本号是否变更
                currentEntityVersion = (String) this.getView().getFormShowParameter().getCustomParam("lastEntityVersion");
                // Loads the stored design record only to read its current version number.
                DesignEntityMeta data = BusinessDataReader.read(entityId, OrmUtils.getDataEntityType(DesignEntityMeta.class), false);
                latestEntityVersion = data.getVersion();
            }
        }
        List<Map<String, Object>> ops = value == null ? null
                : SerializationUtils.fromJsonStringToList((String) value, Map.class);
        // 版本号不一致时，从实体元数据重新序列化获取操作
        if (ops == null || ops.isEmpty()) {
            Object formContext = this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
            // Example: lastEntityVersion "3" with a stored version of 5 gives "5" against "3".
            // Because they differ, the operations are rebuilt from the entity metadata instead of
            // the possibly stale context.
            if (fromProDesigner
                    && !StringUtils.equals(String.valueOf(latestEntityVersion), currentEntityVersion)) {
                ops = this.getEntityOperateData(entityId);
            } else {
                // Each context element is either a map holding "Operations" or a list whose first
                // map holds it. The loop stops at the first element that yields a non-empty list.
                if (formContext != null && ((List)formContext).size() > 0) {
                    for (Object obj : (List<?>)formContext) {
                        List<Object> list;
                        if (obj instanceof List) {
                            list = (List<Object>) obj;
                            // An empty inner list is skipped when opened from the pro designer.
                            // Otherwise the method returns here, leaving the grid empty and
                            // skipping the toolbar-hiding branch below.
                            if (list == null || list.size() == 0) {
                                if (fromProDesigner) {
                                    continue;// 找下一个
                                }
                                return;
                            }
                            Map<String, Object> opContext = (Map<String, Object>) list.get(0);

                            ops = (List<Map<String, Object>>) opContext.get(OPERATIONS);

                        } else if (obj instanceof Map) {
                            Map<String, Object> map = (Map<String, Object>) obj;
                            ops = (List<Map<String, Object>>) map.get(OPERATIONS);
                        }

                        if (ops != null && ops.size() > 0) {
                            break;
                        }
                    }
                }
            }
        }

        if (ops != null && ops.size() > 0) {
            IDataModel model = this.getModel();
            // All rows are created in one batch and then filled by index, so grid row i always
            // matches ops.get(i).
            model.batchCreateNewEntryRow(entryKey, ops.size());
            int i = 0;
            for (Map<String, Object> op : ops) {
                model.setValue(FTYPE, op.get(OPERATION_TYPE), i);
                model.setValue(FCODE, op.get("Key"), i);
                model.setValue(FNAME, op.get("Name"), i);
                model.setValue("fopid", op.get("Id"), i);
                // PermissionItem is optional here. When it is absent, the row's permission id is
                // left unset.
                if (op.get("PermissionItem") != null) {
                    model.setValue(FPERMISSIONID, ((Map<String, Object>) op.get("PermissionItem")).get("ItemId"), i);
                }
                i++;
            }
            // This JSON copy becomes the working list. getOps deserializes it, and appendOp,
            // editOp and deletRow write it back.
            this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
        } else if (this.getView().getParentView().getFormShowParameter().getFormId()
                .equalsIgnoreCase("ide_billlistcdwdesigner")
                || (this.getView().getParentView().getParentView() != null && this.getView().getParentView()
                .getParentView().getFormShowParameter().getFormId().equalsIgnoreCase("ide_billlistcdwdesigner"))) {
            // Reached only when no operations were found and the parent or grandparent form is
            // ide_billlistcdwdesigner. The toolbar is hidden by setting its "vi" metadata to
            // false.
            Map<String, Object> map = new HashMap<>();
            map.put("vi", false);
            this.getView().updateControlMetadata("advcontoolbarap", map);
        }
    }

    /**
     * Hides the toolbar when a "bizext" parameter is present, then takes the entity id from the
     * first context element and caches it. The "context" parameter must be a non-empty fastjson
     * JSONArray, or the cast or get(0) throws.
     */
    private void qingExt() {

        Object param = this.getView().getFormShowParameter().getCustomParam("bizext");
        if (StringUtils.isNotBlank(param)) {
            Map<String, Object> map = new HashMap<>();
            map.put("vi", false);
            this.getView().updateControlMetadata("advcontoolbarap", map);
        }

        JSONArray context = (JSONArray) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        Object entityContent = context.get(0);
        String id = "";
        if (entityContent instanceof JSONObject) {
            id = ((JSONObject) entityContent).getString("Id");
        } else if (entityContent instanceof JSONArray) {
            // In the nested shape, the id comes from the first map of the first inner list.
            id = (String) ((JSONObject) ((JSONArray) context.get(0)).get(0)).get("Id");
        }
        this.getPageCache().put("entityId", id);

        EntityMetadata metadata = MetadataDao.readMeta(id, MetaCategory.Entity);
        // The extension lock is read for the root entity's "Operations" field. When it is lock,
        // new, edit and delete are disabled for the whole session.
        ExtLockTypeEnum opLockType = ExtensibleDao.getExtLockType(metadata, "Field", metadata.getModelType(),
                metadata.getRootEntity().getPkId(), OPERATIONS);
        if (ExtLockTypeEnum.lock == opLockType) {
            this.getView().setEnable(Boolean.FALSE, new String[] { BTN_NEW, BTN_EDIT, BTN_DELETE });
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        String selectedKey = null;
        // The "value" parameter carries the code of the operation already chosen. When it is
        // absent, selectedKey stays null and no row is focused.
        if (this.getView().getFormShowParameter().getCustomParams().get(VALUE) != null) {
            selectedKey = this.getView().getFormShowParameter().getCustomParams().get(VALUE).toString();
        }

        int rows = this.getModel().getEntryRowCount(entryKey);
        for (int i = 0; i < rows; i++) {
            // Every matching row is focused in turn, so if codes repeat, the last match keeps
            // focus.
            if (this.getModel().getValue(FCODE, i).equals(selectedKey)) {
                this.focusRow(i);
            }
        }

        String formId = this.getView().getFormShowParameter().getParentFormId();
        // When opened from the dropdown items editor, the form that owns the operations is one
        // level further up, so its parent form id is used.
        if ("ide_dropdownitemsedit".equals(formId)) {
            formId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        }
        FormMetadata formMetadata = (FormMetadata) MetadataDao
                .readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        // New and edit are hidden when the form's entity id differs from its own id, or when its
        // model type is QueryListModel.
        if (!StringUtils.equals(formMetadata.getEntityId(), formMetadata.getId())
                || "QueryListModel".equals(formMetadata.getModelType())) {
            this.getView().setVisible(false, new String[] { BTN_NEW, BTN_EDIT });
        }
        if (Boolean
                .parseBoolean(
                        (String) this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"))) {
            // From the pro designer the whole advanced toolbar is hidden, which also removes
            // delete.
            this.getView().setVisible(false,new String[] { "advcontoolbarap" });
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // OK and reset share returnData, which branches on the key it receives.
        if (BTN_OK.equalsIgnoreCase(key)) {
            this.returnData(key);
        } else if (RESET.equalsIgnoreCase(key)) {
            returnData(key);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Lowercasing with the English locale keeps the match independent of the user's locale,
        // for example with Turkish dotted and dotless i.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case BTN_NEW: {
                barItemClick(BTN_NEW);
                break;
            }
            case BTN_EDIT: {
                barItemClick(BTN_EDIT);
                break;
            }
            case BTN_DELETE:
                deletRow();
                break;
            default:
                break;
        }
    }

    /**
     * 删除选中的操作行，并同步更新页面缓存中的操作数据。
     */
    private void deletRow() {
        // The cached list is read before the grid changes, because the keys to remove are taken
        // from the grid rows first.
        List<Map<String, Object>> ops = getOps();
        EntryGrid grid = this.getControl(entryKey);
        int[] indexs = grid.getEntryState().getSelectedRows();
        // Nothing is deleted without a selection. The user only gets a tip.
        if (indexs.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "OperationListEditPlugin_0", "bos-designer-plugin", new Object[0]));
            return;
        }
        List<String> selectedKeys = new ArrayList<String>(10);
        for (int i = 0; i < indexs.length; i++) {
            String key = (String) this.getModel().getValue(FCODE, indexs[i]);
            selectedKeys.add(key);
        }
        if (ops != null) {
            // Cached operations are removed by Key, so every cached entry whose key is selected
            // goes, including duplicates.
            ops.removeIf(op -> {
                return selectedKeys.contains(op.get("Key"));
            });
        }
        getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
        this.getModel().deleteEntryRows(entryKey, indexs);
        // Refreshes the delete button for the row before the first deleted one. When row 0 was the
        // first deleted, the index is -1 and entryRowClick does nothing.
        RowClickEvent evt = new RowClickEvent(this, indexs[0] - 1);
        entryRowClick(evt);
    }

    /**
     * Builds a list of property changes for the parent. The first map sets the edited property to
     * the chosen operation code and nests an "operations" map that rewrites the entity's
     * Operations list. An optional second map renames the form to the operation's name.
     */
    private void returnData(String operation) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Map<String, Object> para = new HashMap<String, Object>(16);
        para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));

        if (BTN_OK.equals(operation)) {
            Map<String, String> op = getSelectedOperation();
            // With no focused row, getSelectedOperation is empty and code, name and permission id
            // are returned as empty strings.
            para.put(VALUE, op.isEmpty() ? "" : op.get(OP_CODE));
            para.put(OP_NAME, op.isEmpty() ? "" : op.get(OP_NAME));
            para.put(OP_PERMISSIONID, op.isEmpty() ? "" : op.get(OP_PERMISSIONID));

            // Confirming gives the parent the current list under "value", and reset clears it. The
            // nested map below still carries the full list in both cases.
            this.getView().getParentView().getPageCache().put(VALUE, SerializationUtils.toJsonString(getOps()));
        } else if (RESET.equals(operation)) {
            para.put(VALUE, null);
            this.getView().getParentView().getPageCache().put(VALUE, null);
        }

        Map<String, Object> oppara = new HashMap<String, Object>(16);
        // Re-read from this page's cache, so additions, edits and deletions made in this session
        // reach the entity's Operations property even on reset.
        List<Map<String, Object>> ops = getOps();
        List<Map<String, Object>> context = (List<Map<String, Object>>) this.getView().getFormShowParameter()
                .getCustomParams().get(CONTEXT);
        // The first context element is either the entity map or a list whose first map is the
        // entity. Its "Id" is the item the Operations change targets.
        Object obj = context.get(0);
        String itemId = null;
        if (obj instanceof List<?>) {
            List<Map<String, Object>> parentForm = (List<Map<String, Object>>) obj;
            itemId = (String) parentForm.get(0).get("Id");
        } else if (obj instanceof Map<?, ?>) {
            Map<String, Object> parentForm = (Map<String, Object>) obj;
            itemId = (String) parentForm.get("Id");
        }
        oppara.put(ITEM_ID, itemId);
        oppara.put(META_TYPE, "entitymeta");
        oppara.put(PROPERTY_NAME, OPERATIONS);
        oppara.put(VALUE, ops);
        // Comma-joined operation names, for example "Save,Submit" for two operations named Save
        // and Submit.
        oppara.put("alias", this.getOperationAlias(ops));
        para.put("operations", oppara);
        result.add(para);

        Object isneedchangenameObject = this.getView().getFormShowParameter().getCustomParams().get("isneedchangename");
        // The rename entry is added when the parameter is absent or parses as true, ignoring case.
        // On reset, OP_NAME was never set, so the value sent is null.
        if (isneedchangenameObject == null || Boolean.parseBoolean(isneedchangenameObject.toString())) {
            Map<String, Object> operateName = new HashMap<String, Object>(16);
            operateName.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
            operateName.put(META_TYPE, "formmeta");
            operateName.put(PROPERTY_NAME, "Name");
            operateName.put(VALUE, para.get(OP_NAME));
            result.add(operateName);
        }

        this.getView().returnDataToParent(result);
        // The operation column editor also gets the full list in its IPageCache under
        // selectedOperations.
        if ("ide_opertioncolumn_item".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            pageCache.put(selectedOperations, SerializationUtils.toJsonString(ops));
        }

        // 将数据返回给表单设计器/移动设计器
        IFormView view = this.getView()
                .getView((String) this.getView().getFormShowParameter().getCustomParam("designerPageId"));
        // Only when a view exists for designerPageId and it has a formdesigner control is the
        // Operations change applied to that designer and the action sent to its view.
        if (view != null) {
            FormDesigner designer = view.getControl("formdesigner");
            if (designer != null) {
                designer.setProperty(oppara);
                this.getView().sendFormAction(view);
            }
        }

        // When the callback targets the mobile sub-designer, the same Operations change is applied
        // to the parent view's subformdesigner control.
        if ("subformdesigner".equals(this.getView().getFormShowParameter().getCloseCallBack().getControlKey())) {
            IFormView mobileFormView = this.getView().getParentView();
            FormDesigner subDesigner = mobileFormView.getControl("subformdesigner");
            if (subDesigner != null) {
                subDesigner.setProperty(oppara);
                this.getView().sendFormAction(mobileFormView);
            }
        }

        // Closing comes last so the parent return, cache writes and designer updates are all
        // issued first.
        this.getView().close();
    }

    /**
     * 获取操作别名 -- 多个通过逗号分隔
     */
    private String getOperationAlias(List<Map<String, Object>> ops) {
        StringBuilder alias = new StringBuilder();
        if (ops != null && !ops.isEmpty()) {
            for (Map<String, Object> op : ops) {
                // The first pass appends the empty builder's own text, so no leading comma
                // appears. A null or empty list yields "".
                alias.append(alias.length() == 0 ? alias.toString() : ",").append(op.get("Name"));
            }
        }
        return alias.toString();
    }

    private Map<String, String> getSelectedOperation() {
        Map<String, String> op = new HashMap<>();
        EntryGrid entryGrid = this.getView().getControl(entryKey);
        // Uses the focused row, not the multi-row selection, so only one operation can be
        // returned.
        int rowIndex = entryGrid.getEntryState().getFocusRow();

        // With no focused row the map stays empty, and callers check isEmpty before reading it.
        if (rowIndex >= 0) {
            op.put(OP_CODE, this.getModel().getValue("FCode", rowIndex).toString());
            op.put(OP_NAME, this.getModel().getValue("FName", rowIndex).toString());
            op.put(OP_PERMISSIONID, this.getModel().getValue("FPermissionId", rowIndex).toString());
        }

        return op;
    }

    private List<Map<String, Object>> getOps() {
        String value = (String) this.getPageCache().get(VALUE);
        // Each call deserializes a new list, so changes to it stay local until the caller writes
        // it back with put. The result is null when nothing has been cached.
        List<Map<String, Object>> ops = value == null ? null : SerializationUtils.fromJsonStringToList(value, Map.class);

        return ops;
    }

    /**
     * Finds the cached operation whose Key equals the given code, ignoring case. It tags that
     * operation with RowKey, the focused row index, so the edit dialog's result can be written
     * back to the same grid row. It returns null when no row is focused, nothing is cached, or no
     * Key matches.
     */
    private Map<String, Object> getCurrentOp(String key) {
        AbstractGrid grid = this.getView().getControl(entryKey);
        int rowKey = grid.getEntryState().getFocusRow();
        if (rowKey < 0) {
            return null;
        }
        List<Map<String, Object>> ops = this.getOps();
        if (ops == null) {
            return null;
        }

        for (Map<String, Object> op : ops) {
            if (key.equalsIgnoreCase((String) op.get("Key"))) {
                op.put(ROW_KEY, rowKey);
                return op;
            }
        }
        return null;
    }

    private void barItemClick(String key) {
        FormShowParameter parameter = new FormShowParameter();
        // Opens the operation editor modally. Its result comes back through closedCallBack with
        // the action id set below.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_operationedit");

        // 以MetaContext参数传递实体元数据上下文
        Object obj = this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        List<?> list = (List<?>) obj;
        // A context whose first element is a map is wrapped in a one-element list. MetaContext
        // then always has a list as its first element, like the nested context shape.
        if (list.get(0) instanceof Map) {
            list = Collections.singletonList(list);
        }
        parameter.setCustomParam("MetaContext", list);
        parameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        parameter.setCustomParam("Ops", this.getOps());

        String buttonOpType = "isEditOp";
        // An explicit formId parameter wins. Otherwise the form that opened this dialog is passed
        // on.
        if (this.getView().getFormShowParameter().getCustomParam("formId") != null) {
            parameter.setCustomParam("formId",
                    this.getView().getFormShowParameter().getCustomParam(FORM_ID));
        } else {
            parameter.setCustomParam("formId", this.getView().getFormShowParameter().getParentFormId());
        }
        if (BTN_NEW.equals(key)) {
            buttonOpType = "isNewOp";
            parameter.setCloseCallBack(new CloseCallBack(this, "new"));
        } else if (BTN_EDIT.equals(key)) {
            Map<String, String> selectedOp = this.getSelectedOperation();
            // Without a focused row the lookup key is "". When getCurrentOp finds nothing, the
            // user gets a tip and no dialog opens.
            Map<String, Object> op = getCurrentOp(selectedOp.isEmpty() ? "" : selectedOp.get(OP_CODE));
            if (op == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "OperationSelectPlugin_0", "bos-designer-plugin", new Object[0]));
                return;
            }
            parameter.setCustomParam("op", op);

            parameter.setCloseCallBack(new CloseCallBack(this, "edit"));
        } else {
            return;
        }

        parameter.setCustomParam("buttonOpType", buttonOpType);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // No returned data means nothing changes.
        if (e.getReturnData() == null) {
            return;
        }
        Map<String, Object> op = (Map<String, Object>) e.getReturnData();

        if (e.getActionId().equals("new")) {
            String opType = (String) op.get(OPERATION_TYPE);
            List<Map<String, Object>> ops = getOps();
            if (ops != null) {
                for (Map<String, Object> operation : ops) {
                    if (opType.equals(operation.get(OPERATION_TYPE))) {
                        String entityId = getPageCache().get("entityId");
                        EntityMetadata entityMetadata = MetadataDao.readMeta(entityId, MetaCategory.Entity);
                        // For each cached operation of the same type, the "repetition" extension
                        // lock is looked up by that operation's Id, and by its Key when the Id
                        // gives "defaults". A lock rejects the new operation before any row is
                        // added.
                        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
                                entityMetadata.getModelType(), (String) operation.get("Id"), "repetition");
                        if ("defaults".equals(lockType.toString())) {
                            lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
                                    entityMetadata.getModelType(), (String) operation.get("Key"), "repetition");

                        }
                        if ("lock".equals(lockType.toString())) {
                            getView().showErrorNotification(String.format(ResManager.loadKDString(
                                            "“%s”操作类型已存在，不允许重复新增。", "OperationSelectPlugin_1", "bos-designer-plugin", new Object[0]),
                                    opType, opType));
                            return;
                        }
                    }
                }
            }
            // The new row goes at the end of the grid, and appendOp adds the operation at the end
            // of the cache, keeping row order and list order aligned.
            int rowIndex = this.getModel().createNewEntryRow(entryKey);
            this.getModel().setValue(FTYPE, opType, rowIndex);
            this.getModel().setValue(FCODE, op.get("Key"), rowIndex);
            this.getModel().setValue(FNAME, op.get("Name"), rowIndex);
            // Unlike the initial fill, a returned operation must carry a PermissionItem map here.
            this.getModel().setValue(FPERMISSIONID, ((Map<String, Object>) op.get("PermissionItem")).get("ItemId"),
                    rowIndex);
            this.appendOp(op);
            this.focusRow(rowIndex);
        } else if (e.getActionId().equals("edit")) {
            // RowKey was placed on the operation by getCurrentOp and comes back through the edit
            // dialog. It names the grid row to overwrite.
            int rowKey = (Integer) op.get(ROW_KEY);
            this.getModel().setValue(FTYPE, op.get(OPERATION_TYPE), rowKey);
            this.getModel().setValue(FCODE, op.get("Key"), rowKey);
            this.getModel().setValue(FNAME, op.get("Name"), rowKey);
            this.getModel().setValue(FPERMISSIONID, ((Map<String, Object>) op.get("PermissionItem")).get("ItemId"),
                    rowKey);
            // RowKey is removed before caching so it does not persist as part of the operation.
            op.remove(ROW_KEY);
            this.editOp(op);
        }
    }

    /**
     * Creates the cached list on first use, then stores the operation at the end.
     */
    private void appendOp(Map<String, Object> op) {
        List<Map<String, Object>> ops = getOps();
        if (ops == null) {
            ops = new ArrayList<Map<String, Object>>();
        }
        ops.add(op);
        this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
    }

    /**
     * Replaces the cached operation whose Id equals the edited one's Id and returns its index.
     * When no Id matches, it returns -1 and leaves the cache unchanged.
     */
    private int editOp(Map<String, Object> opEdit) {
        List<Map<String, Object>> ops = getOps();
        if (ops == null) {
            ops = new ArrayList<Map<String, Object>>();
        }

        int i = 0;
        int index = -1;
        for (Map<String, Object> op : ops) {
            if (opEdit.get("Id").equals(op.get("Id"))) {
                index = i;
                break;
            }
            i++;
        }
        if (index >= 0) {
            ops.set(index, opEdit);
            this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
            return index;
        }
        return index;

    }

    private void focusRow(int i) {
        EntryGrid grid = this.getControl(entryKey);
        // Selects the single row and makes it the focus row. entryRowClick is then called directly
        // so the delete button follows the new focus.
        grid.selectRows(new int[] { i }, i);

        RowClickEvent evt = new RowClickEvent(this, i);
        this.entryRowClick(evt);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Negative rows, such as the -1 passed after deleting row 0, leave the delete button as it
        // is.
        int row = evt.getRow();
        if (row >= 0) {
            // 继承的操作在锁定时不允许删除
            String opId = (String) this.getModel().getValue("fopid", row);
            // The lock is checked with the model type from the "modelType" custom parameter, not
            // the one stored on the entity metadata.
            String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
            String entityId = getPageCache().get("entityId");
            EntityMetadata metadata = MetadataDao.readMeta(entityId, MetaCategory.Entity);
            String pkId = metadata.getRootEntity().getPkId();
            String lockType = ExtensibleDao.getExtLockType(metadata, "Field", modelType, pkId, "Operations")
                    .toString();
            boolean inherit = false;
            List<Map<String, Object>> ops = getOps();
            if (ops != null) {
                for (Map<String, Object> op : ops) {
                    if (opId.equals(op.get("Id"))) {
                        // An operation counts as inherited only when its "Inherit" value is
                        // present and true.
                        inherit = StringUtils.isNotBlank(op.get("Inherit")) && (boolean) op.get("Inherit");
                        break;
                    }
                }
            }
            // Delete stays enabled unless the operation is inherited and the root entity's
            // Operations property is locked with lock or speciallock.
            if (inherit && ("lock".equals(lockType) || "speciallock".equals(lockType))) {
                this.getView().setEnable(Boolean.FALSE, new String[] { BTN_DELETE });

            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] { BTN_DELETE });
            }
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double click on the grid confirms the focused operation, the same as pressing OK.
        if (entryKey.equalsIgnoreCase(((Control) evt.getSource()).getKey())) {
            this.returnData(BTN_OK);
        }
    }

    // 从实体元数据的序列化结果中获取操作列表
    private List<Map<String, Object>> getEntityOperateData(String entityId) {

        EntityMetadata entityMetadata = MetadataDao.readMeta(entityId, MetaCategory.Entity);
        // The binder takes the entity's model type so the serializer resolves that domain's
        // metadata types. The root entity is serialized to a map, and its "Operations" entry is
        // returned, which is null when that key is absent.
        DomainModelBinder binder = new DomainModelBinder(
                DomainModelType.getDomainModelType(entityMetadata.getModelType(), true));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        Map<String, Object> mainEntityJson = ser.serializeToMap(entityMetadata.getRootEntity(), null);
        return (List<Map<String, Object>>) mainEntityJson.get(OPERATIONS);

    }

}
