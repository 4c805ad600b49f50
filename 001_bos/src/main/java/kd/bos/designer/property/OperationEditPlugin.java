/*
 * Drives the designer dialog that edits one operation of an entity: it loads the operation map
 * passed in the "op" custom parameter into form fields, and lets the user pick the type,
 * validation rules, services, permission item and service plugins through modal child forms. On OK
 * it rebuilds the map and returns it to the parent. The working copy of the operation is kept as
 * JSON in the page cache under "op": afterCreateNewData seeds it, closedCallBack and
 * propertyChanged update it, and getOperation reads it back and overlays the current field values.
 * Type-specific parameters are edited in a child form embedded in the TabParaSettings container;
 * its page id is cached so createOperationParameter can read its model and closeParameterSettings
 * can close it before another opens. The refresh-fields tree and grid stay in step through a
 * cached list of checked node ids, and ExtensibleDao lock types disable inherited parts when an
 * inherited operation is edited.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.metadata.entity.operation.AuditParameter;
import kd.bos.metadata.entity.operation.CallListParameter;
import kd.bos.metadata.entity.operation.CopyEntryParameter;
import kd.bos.metadata.entity.operation.CopyParameter;
import kd.bos.metadata.entity.operation.DelParameter;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.ExportEntryParam;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.entity.operation.FlowchartParameter;
import kd.bos.metadata.entity.operation.ImportParameter;
import kd.bos.metadata.entity.operation.ImportPreInsFile;
import kd.bos.metadata.entity.operation.JsParameter;
import kd.bos.metadata.entity.operation.NewEntryParameter;
import kd.bos.metadata.entity.operation.NoneParameter;
import kd.bos.metadata.entity.operation.OpenFormParameter;
import kd.bos.metadata.entity.operation.OperationParameter;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.metadata.entity.operation.PrintParameter;
import kd.bos.metadata.entity.operation.PushAndSaveParameter;
import kd.bos.metadata.entity.operation.SaveParameter;
import kd.bos.metadata.entity.operation.StatusConvertParameter;
import kd.bos.metadata.entity.operation.UnAuditParameter;
import kd.bos.metadata.entity.operation.ValidParameter;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.rule.FieldId;

import org.apache.log4j.Logger;

/**
 * Handles button clicks through click, field-tree checks through treeNodeCheck and refresh-field
 * grid row clicks through entryRowClick; each handler reads and writes the page cache, so later
 * events see the state left by earlier ones.
 */
@SuppressWarnings(value = { "unchecked", "rawtypes", "serial" })
public class OperationEditPlugin extends AbstractFormPlugin implements TreeNodeCheckListener, RowClickEventListener {

    // Mixed-case key of the operation-type text edit. The same field appears as FTYPE in lower
    // case, and click compares keys with equalsIgnoreCase, so a button click on this control
    // reaches selectOperateType.
    private static final String F_TYPE = "FType";

    // Mixed-case key of the field that holds the service plugin list as JSON; F_SERVICE_PLUGIN_1
    // is the lower-case spelling used when hiding, showing or clearing the same field.
    private static final String F_SERVICE_PLUGIN = "FServicePlugin";

    // Display text of the chosen permission item; the item map itself is kept as JSON in the
    // fpermission field.
    private static final String F_PERMISSIONDES = "fpermissiondes";

    // Comma-joined names of the operation services, filled by setFServiceDes; the services
    // themselves are kept as JSON in the fservice field.
    private static final String F_SERVICE_DESC = "fservicedesc";

    // Serves both as the key of the tree control and as the page-cache key under which the parsed
    // root TreeNode is stored as JSON for treeNodeCheck.
    private static final String FIELD_TREE = "FieldTree";

    private static final String TAB_REFRESH_FIELDS = "tabrefreshfields";

    private static final String F_VALID_RULEDES = "fvalidruledes";

    // Field holding the operation services (OpBizRules) as a JSON string.
    private static final String F_SERVICE = "fservice";

    private static final String F_SERVICE_PLUGIN_1 = "fserviceplugin";

    private static final String F_SUCCESS_MSG = "fsuccessmsg";

    private static final String F_SAVE_AND_SUBMIT = "fsaveandsubmit";

    private static final String FORM_ID = "formId";

    private static final String FTYPE = "ftype";

    private static final String FCODE = "fcode";

    private static final String FNAME = "fname";



    // Key in the operation map for the list of validation rule maps.
    private static final String VALIDATIONS = "Validations";



    // Field holding the validation rules as JSON; the readable summary lives in fvalidruledes.
    private static final String F_VALID_RULE = "FValidRule";

    private static final String OP_BIZ_RULES = "OpBizRules";

    private static final String PERMISSION_ITEM = "PermissionItem";

    private static final String F_PERMISSION = "fpermission";

    private static final String PARAMETER = "Parameter";

    private static final String META_CONTEXT = "MetaContext";

    // Key in the operation map for the list of field ids refreshed after the operation runs.
    private static final String REFRESH_FIELDS = "RefreshFields";

    private static final String FIELD_NAME = "fieldname";

    // Page-cache key for the JSON list of tree node ids that were checked after the last tree
    // event; treeNodeCheck diffs against it.
    private static final String CHECK_NODES = "checkNodes";

    private static final String VALUE = "value";

    private static final String ITEM_ID = "ItemId";



    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    // Page-cache key holding the page id of the embedded parameter-settings form; its absence
    // means no settings form is open.
    private static final String TAB_PARA_SETTINGS_PAGE_ID = "TabParaSettings_PageId";



    // Wrapper that lets DcJsonSerializer write a FieldId list. getOperation serializes one of
    // these and takes the "Items" entry of the result as the RefreshFields value.
    public static class FieldIdListSerializer {

        /**
         * The attribute tells the serializer that the collection items are FieldId objects.
         */
        @CollectionPropertyAttribute(collectionItemPropertyType = FieldId.class)
        public List<FieldId> getItems() {

            return items;

        }

        public void setItems(List<FieldId> items) {

            this.items = items;

        }

        private List<FieldId> items = new ArrayList<FieldId>();

    }

    // Settings-model field that carries the entry id for entry-level operation types.
    private static final String OPERATE_PARAM = "OperateParam";

    private static final String META_TYPE = "metaType";

    // Key of the refresh-field entry and its grid; each row stores a node id in fieldname and the
    // node text in displayname.
    private static final String REFRESH_FIELDS_1 = "refreshfields";

    private static final String OPERATION_TYPE = "OperationType";

    private static final String DESCRIPTION = "Description";

    private static Logger log = Logger.getLogger(OperationEditPlugin.class);

    // Rule id that lets a push-type parameter pass getOperation's check even when the target bill
    // or rule id is empty.
    private static final String ALL_RULE = "@all";

    private static final String MOBILE_BILL_NUMBER = "mobileBillNumber";

    // Key of both the "op" custom parameter and the page-cache entry that holds the working
    // operation map as JSON.
    private static final String OP = "op";

    // 这些操作类型不显示确认消息
    private static final Set<String> disableComfirmMsgOpId = new HashSet<>();

    static {
        // Operation types in this set get the confirm-message field hidden by setVisible.
        disableComfirmMsgOpId.add("close");
        disableComfirmMsgOpId.add("returndata");
    }



    // Routes clicks on btnok and btnremove, and on the buttons of the five text edits, to click,
    // which dispatches by control key. Tree checks go to treeNodeCheck and grid row clicks go to
    // entryRowClick.
    @Override
    public void registerListener(EventObject e) {

        this.addClickListeners("btnok", "btnremove");

        TextEdit textEdit = this.getView().getControl(F_TYPE);

        textEdit.addButtonClickListener(this);

        textEdit = this.getView().getControl("FValidRuledes");

        textEdit.addButtonClickListener(this);

        textEdit = this.getView().getControl(F_SERVICE_PLUGIN);

        textEdit.addButtonClickListener(this);

        textEdit = this.getView().getControl(F_PERMISSIONDES);

        textEdit.addButtonClickListener(this);

        textEdit = this.getView().getControl(F_SERVICE_DESC);

        textEdit.addButtonClickListener(this);

        TreeView fieldtree = (TreeView)this.getControl(FIELD_TREE);

        fieldtree.addTreeNodeCheckListener(this);

        EntryGrid grid = (EntryGrid)this.getControl(REFRESH_FIELDS_1);

        grid.addRowClickListener(this);

    }

    // For forms of query-list model type, switches to the other-controls tab and hides parameter,
    // refresh-field, validation, service, message, log and save-and-submit controls. setVisible
    // calls this last, so these hides override what it showed.
    private void setQueryListModel() {

        if (isQueryListModel()) {

            Tab tab = this.getControl("tabap");

            tab.activeTab("tabothercontrol");

            this.getView().setVisible(false,
                    new String[] {"tabparasettings", TAB_REFRESH_FIELDS, F_VALID_RULEDES, "fvalidrule", F_SERVICE_DESC,
                            F_SERVICE, F_SERVICE_PLUGIN_1, "fconfirmmsg", F_SUCCESS_MSG, "flogenable", F_SAVE_AND_SUBMIT});
        }

    }

    // Resolves the formId custom parameter (a form number) to a metadata id, reads the form
    // metadata and compares its model type with "QueryListModel". Returns false when no formId is
    // passed. Metadata is read again on every call.
    private boolean isQueryListModel() {

        if (getView().getFormShowParameter().getCustomParam(FORM_ID) != null) {
            final String formId = MetadataDao.getIdByNumber(
                    (String)this.getView().getFormShowParameter().getCustomParam(FORM_ID), MetaCategory.Form);
            final FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(formId, MetaCategory.Form);
            return "QueryListModel".equals(formMetadata.getModelType());
        }

        return false;

    }

    // Seeds the form from the passed operation, builds the field tree, restores the refresh-field
    // rows and checks, then caches the checked ids and the working operation map for the later
    // handlers.
    @Override
    public void afterCreateNewData(final EventObject e) {

        // Removes the editor clear button from the validation-rule and service-plugin fields, so
        // their values are not cleared through that button.
        this.deleteTextClearButton(F_VALID_RULEDES);

        this.deleteTextClearButton(F_SERVICE_PLUGIN_1);
        // When an existing operation is edited, the type cannot be changed; a type change would
        // make propertyChanged clear rules, services and permission.
        String buttonOpType = (String)getView().getFormShowParameter().getCustomParam("buttonOpType");
        if ("isEditOp".equals(buttonOpType)) {
            getView().setEnable(Boolean.FALSE, new String[] {FTYPE});
        }

        // The existing operation map, or null when a new operation is being added.
        Map<String, Object> op = (Map)this.getView().getFormShowParameter().getCustomParam("op");

        if (op != null) {

            IDataModel model = this.getModel();

            model.setValue(FTYPE, op.get(OPERATION_TYPE));

            model.setValue(FCODE, op.get("Key"));

            model.setValue(FNAME, op.get("Name"));

            Object validations = op.get(VALIDATIONS);

            // A blank Validations entry becomes an empty list; the field then holds "[]" and the
            // summary is left unchanged.
            List<Map<String, Object>> fvalidRuleList =
                StringUtils.isBlank(validations) ? new ArrayList<Map<String, Object>>() : (List)validations;

            this.getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(fvalidRuleList));

            this.setFValidRuleDes(fvalidRuleList);

            Object opBizRules = op.get(OP_BIZ_RULES);

            // OpBizRules arrives as a JSON string. It is parsed only to build the display names,
            // and the raw string goes into fservice unchanged.
            if (opBizRules != null) {
                List<Map<String, Object>> rules =
                    (List<Map<String, Object>>) (List<?>) SerializationUtils.fromJsonStringToList(opBizRules.toString(), Map.class);

                this.getModel().setValue(F_SERVICE, opBizRules.toString());

                this.setFServiceDes(rules);
            }

            // A blank PermissionItem becomes an empty map, which setFPermissiondes shows as an
            // empty description because it has no ItemId.
            Map<String, Object> permission = StringUtils.isBlank(op.get(PERMISSION_ITEM)) ? new HashMap<String, Object>()
                : (Map)op.get(PERMISSION_ITEM);

            this.getModel().setValue(F_PERMISSION,
                    SerializationUtils.toJsonString(permission != null ? permission : new HashMap<>()));

            this.setFPermissiondes(permission);

            // Plugins are stored as JSON, with an empty array when the map has none.
            Object plugins = op.get("Plugins");

            this.getModel().setValue(F_SERVICE_PLUGIN,
                    SerializationUtils.toJsonString(plugins != null ? plugins : new ArrayList<>()));

            this.getModel().setValue("FConfirmMsg", op.get("ConfirmMsg"));

            this.getModel().setValue("FSuccessMsg", op.get("SuccessMsg"));

            this.getModel().setValue("FLogEnable", op.get("LogEnable"));

            this.getModel().setValue("FOpMessageEnable", op.get("OpMessageEnable"));

            this.getModel().setValue("FSaveAndSubmit", op.get("SaveAndSubmit"));

            // Opens the embedded settings form for the stored type and hands it the stored
            // Parameter map to display.
            this.showParameterSettings(op.get(OPERATION_TYPE), op.get(PARAMETER));

        } else {

            // A new operation starts as a map tagged with "_Type_" = "Operation"; getOperation
            // assigns its Id later.
            op = new HashMap<String, Object>();

            op.put("_Type_", "Operation");

        }

        // MetaContext is a list of lists; its first element is the bill context from which the
        // field tree is built.
        List<List<Map<String, Object>>> context =
            (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);

        List<Map<String, Object>> billContext = context.get(0);

        Map<String, Object> fieldTree = EntityMetadataUtil.getBillFieldTree(billContext);

        // Builds the tree from the map using "Id" for node ids, "Name" for text and "Items" for
        // children, under an unnamed root.
        TreeNode root = TreeNode.Parse("", fieldTree, "Id", "Name", "Items");

        TreeView tree = this.getView().getControl(FIELD_TREE);

        tree.addNode(root);

        // The tree is cached as JSON so treeNodeCheck can look up nodes later without going back
        // to the metadata.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));

        // opId, entityId and modelType come from the custom parameters, with fallbacks to the op
        // map and stored metadata.
        Map<String, Object> valueMap = getValueMap();

        String entityId = (String)valueMap.get("entityId");

        String modelType = (String)valueMap.get("modelType");

        String opId = (String)valueMap.get("opId");

        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);

        // The lock type for refresh fields decides, through isLockTreeNode, which tree nodes are
        // disabled.
        ExtLockTypeEnum lockTypeRefresh =
            ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "refreshfieldsafterop");

        Set<String> oriFields = new HashSet<>(10);

        // For an existing operation, these are the refresh-field ids of the base operation; for a
        // new one the set stays empty.
        if (StringUtils.isNotBlank(opId)) {
            oriFields = ExtensibleDao.getBaseOperationPropIds(getView().getPageCache(), entityId, opId, REFRESH_FIELDS);
        }

        List<Map<String, Object>> fieldIds = new ArrayList<Map<String, Object>>();

        List<TreeNode> checkNodes = new ArrayList<TreeNode>();

        List<String> checkNodeIds = new ArrayList<String>();

        // Rebuilds the grid from the saved field ids: existing rows are deleted first, so each
        // saved leaf id gets exactly one row.
        if (op.containsKey(REFRESH_FIELDS) && op.get(REFRESH_FIELDS) instanceof List) {

            fieldIds = (List<Map<String, Object>>)op.get(REFRESH_FIELDS);

            IDataModel model = this.getModel();

            model.deleteEntryData("refreshFields");

            for (Map<String, Object> fieldId : fieldIds) {

                TreeNode node = root.getTreeNode((String)fieldId.get("Id"), 16);

                if (node != null) {

                    // Disabling applies to every node that is found, whether it is a branch or a
                    // leaf.
                    node.setDisabled(
                            isLockTreeNode((String)fieldId.get("Id"), entityMetadata, lockTypeRefresh, oriFields));

                    // Only leaf nodes become grid rows and checked nodes. For example, saved ids
                    // [a, entry1] where entry1 has children produce a single row and check for a.
                    if (node.getChildren() == null) {

                        checkNodes.add(node);

                        checkNodeIds.add(node.getId());

                        int rowindex = model.createNewEntryRow("refreshFields");

                        model.setValue(FIELD_NAME, node.getId(), rowindex);

                        model.setValue("displayname", node.getText(), rowindex);

                    }

                }

            }

            // All collected leaves are checked in one call after the loop, so the tree matches the
            // grid.
            tree.checkNodes(checkNodes);

        }

        // The cached checked ids are the baseline that treeNodeCheck diffs against; it is an empty
        // list when the op has no refresh fields.
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));

        // The working copy of the operation; getOperation starts from it, so keys this form does
        // not edit, such as Id, are kept.
        this.getPageCache().put(OP, SerializationUtils.toJsonString(op));

    }

    // Sends a metadata update {"item": {"showClearButton": false}} to the named control to hide
    // its clear button.
    private void deleteTextClearButton(String buttonKey) {
        Map<String, Object> editor = new HashMap<String, Object>();
        Map<String, Object> item = new HashMap<String, Object>();
        editor.put("showClearButton", false);
        item.put("item", editor);
        this.getView().updateControlMetadata(buttonKey, item);

    }

    // Visibility is computed first, and in edit mode the extension locks are applied after it, so
    // lock-driven enabling and disabling has the final say.
    @Override
    public void afterBindData(final EventObject e) {

        super.afterBindData(e);

        setVisible();
        if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))) {
            setExtLock();
        }
    }


    /**
     * 设置mde编辑页锁定
     */
    private void setExtLock() {
        // Applies only to an inherited operation ("Inherit" true) of an entity whose dev type is
        // "2" that has an operation id. Each lockable feature is looked up with ExtensibleDao, and
        // its controls are disabled on "lock" and enabled otherwise.
        Map<String, Object> currentOp = (Map)this.getView().getFormShowParameter().getCustomParam("op");
        boolean inherit = (StringUtils.isNotBlank(currentOp.get("Inherit")) && (Boolean)currentOp.get("Inherit")) ? true
            : false;
        Map<String, Object> valueMap = getValueMap();
        String entityId = (String)valueMap.get("entityId");
        String modelType = (String)valueMap.get("modelType");
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        if (!inherit || !"2".equals(entityMetadata.getDevType())) {
            return;
        }
        String opId = (String)valueMap.get("opId");
        if (StringUtils.isBlank(opId)) {
            return;
        }


        ExtLockTypeEnum lockType =
            ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "permission");
        if ("lock".equals(lockType.toString())) {
            getView().setEnable(Boolean.FALSE, new String[] {F_PERMISSIONDES});
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {F_PERMISSIONDES});
        }

        ExtLockTypeEnum lockTypeMsg =
            ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "operationprompt");
        if ("lock".equals(lockTypeMsg.toString())) {
            getView().setEnable(Boolean.FALSE, new String[] {"fconfirmmsg", F_SUCCESS_MSG});
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {"fconfirmmsg", F_SUCCESS_MSG});
        }

        ExtLockTypeEnum lockTypeLog =
            ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "writeoperationlog");
        if ("lock".equals(lockTypeLog.toString())) {
            getView().setEnable(Boolean.FALSE, new String[] {"flogenable"});
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {"flogenable"});
        }

        ExtLockTypeEnum lockTypeReason =
            ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "recordoperationreason");
        if ("lock".equals(lockTypeReason.toString())) {
            getView().setEnable(Boolean.FALSE, new String[] {"fopmessageenable"});
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {"fopmessageenable"});

        }
        // Caches the base operation's refresh fields so entryRowClick can block removal of those
        // rows.
        Set<String> oriRefreshFields =
            ExtensibleDao.getBaseOperationPropIds(getView().getPageCache(), entityId, opId, REFRESH_FIELDS);
        getPageCache().put("oriRefreshFields", SerializationUtils.toJsonString(oriRefreshFields));
        ExtLockTypeEnum lockTypeRefresh =
            ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "refreshfieldsafterop");
        TreeView treeView = (TreeView)this.getControl("fieldtree");
        // "lock" makes the tree single-select and disables removal. "speciallock" keeps
        // multi-select and leaves btnremove to entryRowClick, which decides row by row. Any other
        // type allows both.
        if ("lock".equals(lockTypeRefresh.toString())) {
            treeView.setMulti(Boolean.FALSE);
            getView().setEnable(Boolean.FALSE, new String[] {"btnremove"});
        } else if ("speciallock".equals(lockTypeRefresh.toString())) {
            treeView.setMulti(Boolean.TRUE);
        } else {
            treeView.setMulti(Boolean.TRUE);
            getView().setEnable(Boolean.TRUE, new String[] {"btnremove"});
        }
    }

    // Dispatches on the control key without regard to case; btnok saves, btnremove removes grid
    // rows, and each text-edit button opens its dialog.
    @Override
    public void click(EventObject evt) {

        String key = ((Control)evt.getSource()).getKey();

        if ("btnok".equalsIgnoreCase(key)) {

            this.returnDataToParentAndClose();

        } else if (FTYPE.equalsIgnoreCase(key)) {

            this.selectOperateType();

        } else if (F_VALID_RULEDES.equalsIgnoreCase(key)) {

            this.selectValidRules();

        } else if (F_PERMISSIONDES.equalsIgnoreCase(key)) {

            this.selectPermission();

        } else if (F_SERVICE_PLUGIN.equalsIgnoreCase(key)) {

            this.selectServicePlugins();

        } else if ("btnremove".equalsIgnoreCase(key)) {

            this.removeRefreshFields();

        } else if (F_SERVICE_DESC.equalsIgnoreCase(key)) {

            this.selectService();

        }

    }

    // The model changes here run between beginInit and endInit so they raise no further change
    // events. Clearing the permission text drops the permission item from both the field and the
    // cached op. Changing the type drops rules, services, permission and plugins. OpBizRules
    // reaches the returned map only through the cached op, so removing it here is what keeps
    // services from the previous type out.
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyChangeName = e.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(propertyChangeName, F_PERMISSIONDES)) {
            if (StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
                // 权限清空后，同步清除权限项
                getModel().beginInit();
                getModel().setValue(F_PERMISSION, null);
                getModel().endInit();
                Map<String, Object> op = (Map)SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
                op.remove(PERMISSION_ITEM);
                op.remove("PermissionItemId");
                getPageCache().put(OP, SerializationUtils.toJsonString(op));
            }
        } else if (StringUtils.equalsIgnoreCase(propertyChangeName, FTYPE)) {
            getModel().beginInit();
            getModel().setValue(F_VALID_RULE, null);
            getModel().setValue(F_SERVICE, null);
            getModel().setValue(F_PERMISSION, null);
            getModel().setValue(F_VALID_RULEDES, null);
            getModel().setValue(F_PERMISSIONDES, null);
            getModel().setValue(F_SERVICE_PLUGIN_1, null);
            getModel().endInit();
            Map<String, Object> op = (Map)SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
            op.remove(VALIDATIONS);
            op.remove(OP_BIZ_RULES);
            op.remove(PERMISSION_ITEM);
            op.remove("PermissionItemId");
            getPageCache().put(OP, SerializationUtils.toJsonString(op));
        }

    }

    // Null return data means the child dialog was closed without a result, and nothing changes.
    // Otherwise the action id set in each select method chooses the branch.
    @SuppressWarnings("deprecation")
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {

        if (evt.getReturnData() == null) {

            return;

        }

        String actionId = evt.getActionId();

        if ("selectOperateType".equalsIgnoreCase(actionId)) {

            // The type selector returns FType, FCode and FName. The settings form is rebuilt with
            // no parameter, so fields of the previous type's parameter are not carried over.
            Map<String, Object> op = (Map<String, Object>)evt.getReturnData();

            this.getModel().setValue(FTYPE, op.get("FType"));

            this.getModel().setValue(FCODE, op.get("FCode"));

            this.getModel().setValue(FNAME, op.get("FName"));

            this.showParameterSettings(op.get("FType"), null);

            setVisible();
        } else if ("selectServicePlugins".equalsIgnoreCase(actionId)) {

            // The plugin editor returns a map whose "value" entry is the plugin list.
            Map<String, Object> ret = (Map<String, Object>)evt.getReturnData();

            List<Map<String, Object>> plugins = (List<Map<String, Object>>)ret.get(VALUE);

            this.getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins));

        } else if ("setValidRules".equalsIgnoreCase(actionId)) {

            // Validation rules are written to the field as JSON and into the cached op. A blank
            // result gives an empty list for the summary, which then leaves the old summary text
            // in place.
            Map<String, Object> op =
                (Map<String, Object>)SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);

            this.getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(evt.getReturnData()));

            this.setFValidRuleDes(StringUtils.isBlank(evt.getReturnData()) ? new ArrayList<Map<String, Object>>()
                : (List<Map<String, Object>>)evt.getReturnData());

            op.put(VALIDATIONS, evt.getReturnData());

            getPageCache().put(OP, SerializationUtils.toJsonString(op));

        } else if ("selectPermitems".equals(actionId)) {

            Map<String, Object> op =
                (Map<String, Object>)SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);

            if (!op.containsKey(PERMISSION_ITEM) || op.get(PERMISSION_ITEM) == null
                || !(op.get(PERMISSION_ITEM) instanceof Map)) {

                op.put(PERMISSION_ITEM, new HashMap<>());

            }

            // The permission dialog returns {"value": itemMap}; the item's ItemId is also copied
            // to PermissionItemId in the cached op.
            Map<String, Object> permitems = (Map<String, Object>)evt.getReturnData();

            Map<String, Object> listPermitems = (Map<String, Object>)permitems.get(VALUE);

            this.setFPermissiondes(listPermitems);

            this.getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(listPermitems));

            op.put(PERMISSION_ITEM, listPermitems);

            Object itemId = listPermitems.get(ITEM_ID);

            op.put("PermissionItemId", itemId);

            getPageCache().put(OP, SerializationUtils.toJsonString(op));

        } else if ("operationService".equals(actionId)) {
            // The service list goes into the cached op, the display names and the fservice JSON
            // field.
            Map<String, Object> op =
                (Map<String, Object>)SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
            op.put(OP_BIZ_RULES, evt.getReturnData());
            getPageCache().put(OP, SerializationUtils.toJsonString(op));
            setFServiceDes((List<Map<String, Object>>)evt.getReturnData());
            this.getModel().setValue(F_SERVICE, SerializationUtils.toJsonString(evt.getReturnData()));
        }
    }

    // Joins the Description of each rule with ", ", using "" for a missing one. For example,
    // descriptions "A", null and "B" give "A", then "A, ", then "A, , B". A blank list leaves the
    // field as it was. The write runs inside init, so no change event fires, and updateView pushes
    // the value to the client.
    public void setFValidRuleDes(List<Map<String, Object>> fvalidRuleList) {

        if (!StringUtils.isBlank(fvalidRuleList)) {

            String fvalidruledes = "";

            for (Map<String, Object> map : fvalidRuleList) {

                String des = map.get(DESCRIPTION) == null ? "" : (String)map.get(DESCRIPTION);

                fvalidruledes += (StringUtils.isBlank(fvalidruledes) ? des : ", " + des);

            }

            this.getModel().beginInit();

            this.getModel().setValue(F_VALID_RULEDES, fvalidruledes);

            this.getModel().endInit();

            this.getView().updateView(F_VALID_RULEDES);

        }

    }

    // Joins the Name of each service with ", " in the same way as setFValidRuleDes. It writes
    // without beginInit and does not call updateView. A blank list leaves the field unchanged.
    public void setFServiceDes(List<Map<String, Object>> fserviceList) {

        if (!StringUtils.isBlank(fserviceList)) {
            String val = "";
            for (Map<String, Object> element : fserviceList) {
                String des = element.get("Name") == null ? "" : element.get("Name").toString();
                val += (StringUtils.isBlank(val) ? des : ", " + des);
            }
            this.getModel().setValue(F_SERVICE_DESC, val);

        }

    }

    // Shows the name of the permission item from its ItemId, or "" otherwise. Writing inside
    // beginInit and endInit matters: a blank value would otherwise trigger the propertyChanged
    // branch that clears the permission item.
    public void setFPermissiondes(Map<String, Object> permission) {

        this.getModel().beginInit();

        if (permission != null && permission.containsKey(ITEM_ID)) {
            List<String> permissionIds = new ArrayList<>();
            permissionIds.add((String)permission.get(ITEM_ID));
            Map<String, String> permissionMap = getPermItemsByIds(permissionIds);

            this.getModel().setValue(F_PERMISSIONDES, permissionMap.get("name"));
        } else {
            this.getModel().setValue(F_PERMISSIONDES, "");
        }

        this.getModel().endInit();

        this.getView().updateView(F_PERMISSIONDES);

    }

    // Loads perm_permitem objects through the business data cache and keeps each name under the
    // single key "name", so with several ids the last one loaded wins. An id that is not found
    // yields an empty map, so the caller gets null for "name".
    private Map<String, String> getPermItemsByIds(List<String> ids) {
        Map<String, String> permItems = new HashMap<String, String>(16);
        if (ids == null || ids.size() <= 0) {
            return permItems;
        }
        Map<Object, DynamicObject> loadFromCache =
            BusinessDataReader.loadFromCache(ids.toArray(), EntityMetadataCache.getDataEntityType("perm_permitem"));

        for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            permItems.put("name", dynamicObject.get("name").toString());
        }
        return permItems;
    }

    // Builds the operation map to return, starting from the cached op and overlaying the field
    // values. It returns null after showing an error when a push-type parameter lacks a target
    // bill or rule, and it lets createOperationParameter's KDBizException propagate.
    private Map<String, Object> getOperation() {

        Map<String, Object> op =
            (Map<String, Object>)SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);

        String opType = (String)this.getModel().getValue(FTYPE);

        IDataModel model = this.getModel();

        op.put(OPERATION_TYPE, opType);

        // An existing Id is kept so returnDataToParentAndClose can tell this operation apart from
        // others with the same key; a new operation gets a fresh Uuid16 id.
        if (!op.containsKey("Id")) {

            op.put("Id", Uuid16.create().toString());

        }

        op.put("Key", model.getValue(FCODE));

        op.put("Name", model.getValue(FNAME));

        Object plugins = model.getValue(F_SERVICE_PLUGIN);

        op.put("Plugins", StringUtils.isBlank(plugins) ? new ArrayList<Map<String, String>>()
            : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));

        Object confirmMsg = model.getValue("FConfirmMsg");

        op.put("ConfirmMsg", confirmMsg == null ? "" : confirmMsg.toString());

        Object successMsg = model.getValue("FSuccessMsg");

        op.put("SuccessMsg", successMsg == null ? "" : successMsg.toString());

        Object logEnable = model.getValue("FLogEnable");

        op.put("LogEnable", logEnable == null ? Boolean.FALSE : (Boolean)logEnable);

        Object opMsg = model.getValue("FOpMessageEnable");

        op.put("OpMessageEnable", opMsg == null ? Boolean.FALSE : (Boolean)opMsg);

        // SaveAndSubmit is written only for submit; for other types whatever the cached op already
        // held is kept.
        if ("submit".equals(opType)) {
            Object saveAndSubmit = model.getValue("FSaveAndSubmit");
            op.put("SaveAndSubmit", saveAndSubmit == null ? Boolean.FALSE : (Boolean)saveAndSubmit);
        }

        OperationParameter parameter = this.createOperationParameter(opType);

        if (parameter instanceof PushAndSaveParameter) {

            String targetBill = ((PushAndSaveParameter)parameter).getTargetBill();

            String ruleId = ((PushAndSaveParameter)parameter).getRuleId();

            // An error is raised when the target bill or the rule id is empty, unless the rule id
            // is "@all". For example, an empty target with rule "@all" passes, while target "X"
            // with an empty rule fails.
            if (!((StringUtils.isEmpty(targetBill) || StringUtils.isEmpty(ruleId)) && !ALL_RULE.equals(ruleId))) {
            } else {

                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择下推目标单和转换规则。", "OperationEditPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));

                return null;

            }

        }

        List<IDataEntityType> dts = new ArrayList<IDataEntityType>(10);

        // The parameter object is converted to a plain map with DcJsonSerializer so it can travel
        // inside the operation map.
        op.put(PARAMETER, new DcJsonSerializer(new ListDcxmlBinder(false, dts)).serializeToMap(parameter, null));

        Object validtions = model.getValue(F_VALID_RULE);

        op.put(VALIDATIONS, StringUtils.isBlank(validtions) ? new ArrayList<Map<String, String>>()
            : SerializationUtils.fromJsonStringToList(validtions.toString(), Map.class));

        Object permission = model.getValue(F_PERMISSION);

        op.put(PERMISSION_ITEM, StringUtils.isBlank(permission) ? new HashMap<String, Object>()
            : (Map<String, Object>)SerializationUtils.fromJsonString(permission.toString(), Map.class));

        // Refresh fields are read from the tree's checked ids, not from the grid rows. Each id is
        // wrapped as a FieldId and serialized, and the "Items" list is taken from the result, or
        // an empty list when it is absent.
        TreeView treeView = (TreeView)this.getView().getControl(FIELD_TREE);

        List<String> selNodeIds = treeView.getTreeState().getCheckedNodeIds();

        List<FieldId> selFields = new ArrayList<FieldId>(10);

        for (String id : selNodeIds) {

            selFields.add(new FieldId(id));

        }

        FieldIdListSerializer refreshFieldsJson = new FieldIdListSerializer();

        refreshFieldsJson.setItems(selFields);

        Object items = new DcJsonSerializer(new ListDcxmlBinder(false, dts)).serializeToMap(refreshFieldsJson, null)
            .get("Items");

        op.put(REFRESH_FIELDS, items == null ? new ArrayList<>() : items);

        return op;

    }

    // Reads the embedded settings form's model and builds the parameter object for the given type.
    // With no settings page cached it returns NoneParameter. Types without a case use the settings
    // form's own parameter plugin.
    private OperationParameter createOperationParameter(String opType) {

        String pageId = this.getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);

        if (StringUtils.isBlank(pageId)) {

            return new NoneParameter();

        }

        IFormView settingsFormView = this.getView().getView(pageId);

        IDataModel settingsModel = settingsFormView.getService(IDataModel.class);

        OperationParameter parameter = null;

        switch (opType) {

            // unsubmit and draft take the status field, the status value and the after-operation
            // from the settings form, with null for empty values.
            case "unsubmit":
            case "draft":

                SaveParameter saveParameter = new SaveParameter();

                Object statusField = settingsModel.getValue("OperateStatusField");

                saveParameter.setStatusFieldId(statusField == null ? null : statusField.toString());

                Object status = settingsModel.getValue("OperateStatus");

                saveParameter.setValue(status == null ? null : status.toString());

                Object afterOperation = settingsModel.getValue("AfterOperation");

                saveParameter.setAfterOperation(afterOperation == null ? null : afterOperation.toString());

                parameter = saveParameter;

                break;

            case "submit":

                SaveParameter saveParameter2 = new SaveParameter();

                Object statusField2 = settingsModel.getValue("OperateStatusField");

                saveParameter2.setStatusFieldId(statusField2 == null ? null : statusField2.toString());

                Object status2 = settingsModel.getValue("OperateStatus");

                saveParameter2.setValue(status2 == null ? null : status2.toString());

                Object afterOperation2 = settingsModel.getValue("AfterOperation");

                saveParameter2.setAfterOperation(afterOperation2 == null ? null : afterOperation2.toString());

                // Submit also records the chosen save operation as a map {"key": saveOpKey} when
                // one is set.
                if (settingsModel.getValue("saveop") != null) {
                    String saveOpKey = settingsModel.getValue("saveop").toString();
                    Map<String, Object> saveOp = new HashMap<>();
                    saveOp.put("key", saveOpKey);
                    saveParameter2.setSaveOpSetting(saveOp);
                }

                parameter = saveParameter2;

                break;

            // Save keeps only the after-operation and the status field id; no status value is set.
            case "save":
                SaveParameter saveParameter3 = new SaveParameter();
                Object afterOperation3 = settingsModel.getValue("AfterOperation");
                saveParameter3.setAfterOperation(afterOperation3 == null ? null : afterOperation3.toString());
                saveParameter3.setStatusFieldId((String)settingsModel.getValue("OperateStatusField"));

                parameter = saveParameter3;

                break;

            // Enable and disable read their status field and value from settings fields named
            // statuscouvertfield and statuscovertname.
            case "enable":
            case "disable":

                SaveParameter enableParameter = new SaveParameter();

                Object enableStatusField = settingsModel.getValue("statuscouvertfield");

                enableParameter.setStatusFieldId(enableStatusField == null ? null : enableStatusField.toString());

                Object sta = settingsModel.getValue("statuscovertname");

                enableParameter.setValue(sta == null ? null : sta.toString());

                parameter = enableParameter;

                break;

            case "audit":

                AuditParameter auditParameter = new AuditParameter();

                auditParameter.setStatusFieldId(settingsModel.getValue("AuditStatusField"));

                auditParameter.setValue(settingsModel.getValue("AuditStatus"));

                auditParameter.setCommentFieldId(settingsModel.getValue("AuditCommentField"));

                parameter = auditParameter;

                break;

            case "unaudit":

                UnAuditParameter unAuditParameter = new UnAuditParameter();

                unAuditParameter.setStatusFieldId(settingsModel.getValue("UnAuditStatusField"));

                unAuditParameter.setValue(settingsModel.getValue("UnAuditStatus"));

                unAuditParameter.setCommentFieldId(settingsModel.getValue("UnAuditCommentFiel"));

                parameter = unAuditParameter;

                break;

            case "copy":

                CopyParameter copyParameter = new CopyParameter();

                copyParameter.setIsCopyRelateEntity(settingsModel.getValue("IsCopyRelateEntity"));

                // CopyEmptyRow 可能为空，为空时按 false 处理
                copyParameter.setCopyEmptyRow(settingsModel.getValue("CopyEmptyRow") != null
                    && Boolean.parseBoolean(settingsModel.getValue("CopyEmptyRow").toString()));

                parameter = copyParameter;

                break;

            case "delete":

                DelParameter delParameter = new DelParameter();

                delParameter.setOperationKey(settingsModel.getValue("AfterDelCtrlField"));

                delParameter.setListDelScope(settingsModel.getValue("ListDelScope"));

                // draftvalidreference is copied only when the settings model has that property, so
                // settings forms without it keep the parameter's default.
                if (settingsFormView.getModel().getProperty("draftvalidreference") != null) {
                    delParameter
                        .setDraftValidReference((Boolean)settingsFormView.getModel().getValue("draftvalidreference"));
                }

                parameter = delParameter;

                break;

            case "statusconvert":

                StatusConvertParameter statusParameter = new StatusConvertParameter();

                statusParameter.setStatusFieldId((String)settingsModel.getValue("StatusFieldId"));

                statusParameter.setValue((String)settingsModel.getValue("Status"));

                statusParameter.setFullBillOperate((Boolean)settingsModel.getValue("IsFullBillOperate"));

                parameter = statusParameter;

                break;

            case "newentry":

                NewEntryParameter newEntryParameter = new NewEntryParameter();

                newEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));

                parameter = newEntryParameter;

                break;

            case "switchentryview":

                EntryOpParameter entryParameter = new EntryOpParameter();

                entryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));

                parameter = entryParameter;

                break;

            case "deleteentry":

                Object afterDelRowFocus = settingsModel.getValue("AfterDelRowFocus");

                EntryOpParameter deleteEntryParameter = new EntryOpParameter();

                deleteEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));

                // Only the value "lostFocus" is passed on; any other choice leaves the parameter's
                // default.
                if ("lostFocus".equals(afterDelRowFocus)) {

                    deleteEntryParameter.setAfterDelRowFocus("lostFocus");

                }

                parameter = deleteEntryParameter;

                break;

            // These entry operations carry nothing but the target entry id.
            case "insertentry":
            case "firstentry":
            case "nextentry":
            case "previousentry":
            case "lastentry":
            case "moveentrydown":
            case "moveentryup":
            case "batchfillentry":
            case "configuregrid":
                EntryOpParameter entryOpParameter = new EntryOpParameter();
                entryOpParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
                parameter = entryOpParameter;
                break;

            case "batchcopyentry":
            case "copyentryrow":

                CopyEntryParameter copyEntryParameter = new CopyEntryParameter();

                copyEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));

                copyEntryParameter.setIsCopyRelateEntity(settingsModel.getValue("IsCopyRelateEntity"));

                parameter = copyEntryParameter;

                break;

            // The script text is read from the code editor control, not from the settings model.
            case "runscript":

                JsParameter jsParameter = new JsParameter();

                CodeEdit codeEdit = (CodeEdit)settingsFormView.getControl("codeeditap");

                jsParameter.setJsCode(codeEdit.getText());

                parameter = jsParameter;

                break;

            case "viewflowchart":

                FlowchartParameter flowchartParam = new FlowchartParameter();

                flowchartParam.setEntityName((String)settingsModel.getValue("entitykey"));

                flowchartParam.setBillIdField((String)settingsModel.getValue("idfield"));

                parameter = flowchartParam;

                break;

            case "openform":

                OpenFormParameter openFormParam = new OpenFormParameter();

                // The form field holds a referenced DynamicObject, and its "id" is stored; any
                // other value stores an empty form id.
                if (settingsModel.getValue("form") instanceof DynamicObject) {
                    openFormParam.setForm(((DynamicObject)settingsModel.getValue("form")).getString("id"));
                } else {
                    openFormParam.setForm("");
                }
                openFormParam.setModelType((String)settingsModel.getValue("modeltype"));
                openFormParam.setShowType((String)settingsModel.getValue("showtype"));
                openFormParam.setTargetKey((String)settingsModel.getValue("targetkey"));
                openFormParam.setMobileBillNumber((String)settingsModel.getValue(MOBILE_BILL_NUMBER));

                parameter = openFormParam;

                break;

            case "calllist":

                CallListParameter callListParam = new CallListParameter();

                callListParam.setShowType((String)settingsModel.getValue("showtype"));

                parameter = callListParam;

                break;

            case "importdata":

                ImportParameter importParameter = new ImportParameter();

                String pluginsJSON = (String)settingsModel.getValue("plugins");
                importParameter.setPlugins(pluginsJSON);

                // Rows with a blank preinsfile are skipped; each kept row becomes a file entry
                // with its enabled flag.
                DynamicObjectCollection rows = (DynamicObjectCollection)settingsModel.getEntryEntity("entryentity");
                List<ImportPreInsFile> files = new ArrayList<ImportPreInsFile>();
                for (DynamicObject obj : rows) {
                    String preinsfile = obj.getString("preinsfile");
                    if (StringUtils.isNotBlank(preinsfile)) {
                        files.add(new ImportPreInsFile(preinsfile, obj.getBoolean("enabled")));
                    }
                }

                importParameter.setPreInsFiles(files);

                parameter = importParameter;

                break;

            case "exportentry":

                ExportEntryParam exportEntryParam = new ExportEntryParam();
                String exportEntryPluginsJSON = (String)settingsModel.getValue("plugins");
                exportEntryParam.setPlugins(exportEntryPluginsJSON);
                exportEntryParam.setEntryId(settingsModel.getValue(OPERATE_PARAM));

                parameter = exportEntryParam;
                break;

            case "exportlist":
                ExportParameter exportParameter = new ExportParameter();
                exportParameter.setByList(settingsModel.getValue("byList"));

                parameter = exportParameter;

                break;

            case "valid":
            case "invalid":

                ValidParameter validParameter = new ValidParameter();

                validParameter.setStatusFieldId(settingsModel.getValue("statusconvertfield"));

                validParameter.setValue(settingsModel.getValue("statusconvertname"));

                validParameter.setKeepLink((Boolean)settingsModel.getValue("keeplink"));

                parameter = validParameter;

                break;
            case "print":

                PrintParameter printParameter = new PrintParameter();

                printParameter.setShowSelectPrintForm(settingsModel.getValue("showSelectPrintForm"));

                parameter = printParameter;

                break;
            case "printexportexcel":

                PrintParameter printexportexcelParameter = new PrintParameter();
                printexportexcelParameter.setTurnoffpaging(settingsModel.getValue("turnoffpaging"));
                printexportexcelParameter.setRemovemargin(settingsModel.getValue("removemargin"));
                parameter = printexportexcelParameter;
                break;

            // push, pushandsave and every type without its own case use the
            // AbstractOpParameterPlugin of the settings form. With no such plugin the result is
            // NoneParameter. If the plugin's check fails, the message it wrote into the builder is
            // thrown as a KDBizException, which aborts getOperation.
            case "push":
            case "pushandsave":

            default:

                AbstractOpParameterPlugin<?> plugin = this.getOpParameterPlug(settingsFormView);

                if (plugin == null) {

                    parameter = new NoneParameter();

                } else {

                    StringBuilder sBuilder = new StringBuilder();

                    if (!plugin.check(sBuilder)) {

                        final String errMsg = sBuilder.toString();
                        throw new KDBizException(errMsg);

                    }

                    parameter = plugin.get();

                }

        }

        return parameter;

    }

    // Opens the operation-service list modally with the current fservice JSON, the metadata
    // context and the meta type; its result comes back to closedCallBack as "operationService". In
    // edit mode the operation, entity and model-type ids are passed as well.
    private void selectService() {
        Map<String, Object> para = new HashMap<>();
        List<List<Map<String, Object>>> context =
            (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
        para.put(FORM_ID, "ide_opbizrulelist");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "operationService"));
        showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
        showParameter.setCustomParam(OP_BIZ_RULES, getModel().getValue(F_SERVICE));
        showParameter.setCustomParam(META_CONTEXT, context);
        showParameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))) {
            Map<String, Object> valueMap = getValueMap();
            showParameter.setCustomParam("opId", valueMap.get("opId"));
            showParameter.setCustomParam("entityId", valueMap.get("entityId"));
            showParameter.setCustomParam("modelType", valueMap.get("modelType"));
        }
        this.getView().showForm(showParameter);
    }

    // Deletes the selected grid rows, unchecks the matching tree nodes and recaches the checked
    // ids so treeNodeCheck's baseline stays correct. It then replays a click on the row above the
    // first selected row to refresh btnremove; for example, removing rows [3, 5] clicks row 2,
    // while removing row 0 clicks nothing.
    private void removeRefreshFields() {

        AbstractGrid grid = (AbstractGrid)this.getView().getControl(REFRESH_FIELDS_1);

        int[] rows = grid.getEntryState().getSelectedRows();

        if (rows == null || rows.length == 0) {

            this.getView().showTipNotification(
                ResManager.loadKDString("请选择移除的行", "OperationEditPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));

        } else {

            IDataModel model = this.getModel();

            List<String> nodeIds = new ArrayList<String>();

            for (int row : rows) {

                // Negative row indexes are skipped when field names are collected.
                if (row >= 0) {

                    nodeIds.add((String)model.getValue(FIELD_NAME, row));

                }

            }

            model.deleteEntryRows(REFRESH_FIELDS_1, rows);

            TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);

            tree.uncheckNodes(nodeIds);

            this.getPageCache().put(CHECK_NODES,
                    SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));

            if (rows[0] - 1 >= 0) {

                RowClickEvent evt = new RowClickEvent(this, rows[0] - 1);

                this.entryRowClick(evt);

            }

        }

    }

    // Builds the operation and stops with a tip when getOperation returned null or the type is
    // empty. It also stops when another operation in "Ops" has the same Key but a different Id; an
    // unchanged key on the same operation passes because the Ids match. Otherwise it returns the
    // map, closes the dialog and closes the embedded settings page.
    private void returnDataToParentAndClose() {

        List<Map<String, Object>> ops = (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParam("Ops");

        Map<String, Object> data = this.getOperation();

        if (data == null || StringUtils.isEmpty((String)data.get(OPERATION_TYPE))) {

            this.getView().showTipNotification(ResManager.loadKDString("操作类型为空，请选择操作类型",
                    "OperationEditPlugin_3", "bos-designer-plugin", new Object[0]));

            return;

        }

        if (ops != null) {

            for (Map<String, Object> op : ops) {

                if (op.get("Key").equals(data.get("Key")) && !op.get("Id").equals(data.get("Id"))) {

                    this.getView().showTipNotification(
                            ResManager.loadKDString("操作编码已存在，请修改。", "OperationEditPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));

                    return;

                }

            }

        }

        this.getView().returnDataToParent(data);

        this.getView().close();

        this.closeParameterSettings();

    }

    // Opens the type selector modally with only the bill context, the first element of
    // MetaContext; the result arrives as "selectOperateType".
    private void selectOperateType() {

        List<List<Map<String, Object>>> context =
            (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);

        log.info("--------弹出选择操作类型窗口");

        FormShowParameter parameter = new FormShowParameter();

        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("ide_operationtypeselect");

        parameter.setCustomParam(META_CONTEXT, context.get(0));

        parameter.setCloseCallBack(new CloseCallBack(this, "selectOperateType"));

        this.getView().showForm(parameter);

    }

    // Passes the current plugin list parsed from JSON, or an empty list when none is set, together
    // with the formId and a script filter of "operate", and hides the event tab.
    @SuppressWarnings("deprecation")
    private void selectServicePlugins() {

        log.info("--------弹出插件编辑器窗口");

        FormShowParameter parameter = new FormShowParameter();

        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("ide_plugins");
        if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))) {
            Map<String, Object> valueMap = getValueMap();
            parameter.setCustomParam("opId", valueMap.get("opId"));
        }
        Object plugins = this.getModel().getValue(F_SERVICE_PLUGIN);

        parameter.setCustomParam(VALUE, plugins != null && !StringUtils.isBlank(plugins.toString())
            ? SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class) : new ArrayList<Map<String, Object>>());

        parameter.setCustomParam(FORM_ID, this.getView().getFormShowParameter().getCustomParam(FORM_ID));

        parameter.setCustomParam("scriptfiltertype", "operate");

        parameter.setCustomParam("showeventtab", Boolean.FALSE);

        parameter.setCloseCallBack(new CloseCallBack(this, "selectServicePlugins"));

        this.getView().showForm(parameter);

    }

    // Passes the current rules JSON, the metadata context, the meta type and the operation. When
    // no "op" parameter was given, a map holding only the current OperationType is sent instead.
    @SuppressWarnings("deprecation")
    private void selectValidRules() {

        log.info("--------弹出校验规则设置窗口");

        List<List<Map<String, Object>>> context =
            (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);

        FormShowParameter parameter = new FormShowParameter();

        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("ide_validrules");
        if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))) {
            Map<String, Object> valueMap = getValueMap();
            parameter.setCustomParam("opId", valueMap.get("opId"));
            parameter.setCustomParam("entityId", valueMap.get("entityId"));
            parameter.setCustomParam("modelType", valueMap.get("modelType"));
        }
        parameter.setCustomParam("Rules", this.getModel().getValue(F_VALID_RULE));

        parameter.setCustomParam(META_CONTEXT, context);

        parameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));

        Object op = this.getView().getFormShowParameter().getCustomParams().get(OP);
        if (op == null) {
            op = new LinkedHashMap<String, Object>();
            ((Map)op).put(OPERATION_TYPE, this.getModel().getValue(FTYPE));
        }
        parameter.setCustomParam(OP, op);

        parameter.setCloseCallBack(new CloseCallBack(this, "setValidRules"));

        this.getView().showForm(parameter);

    }

    // Passes the current permission JSON and, as the choices, the PermissionItems entry of the
    // first map in the first context list.
    private void selectPermission() {

        List<List<Map<String, Object>>> context =
            (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);

        FormShowParameter parameter = new FormShowParameter();

        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("ide_permitemsselect");

        parameter.setCustomParam("selectedPermitems", this.getModel().getValue(F_PERMISSION));

        parameter.setCustomParam(VALUE, context.get(0).get(0).get("PermissionItems"));

        parameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));

        parameter.setCloseCallBack(new CloseCallBack(this, "selectPermitems"));

        this.getView().showForm(parameter);

    }

    // Replaces the embedded settings form for the given type. The type's setting form is used, or
    // ide_nonepara when it has none, and the form is shown in the TabParaSettings container. For
    // an inherited operation whose parameter is locked, the form opens read-only. Query-list forms
    // get no settings form. The new page id is cached for createOperationParameter.
    private void showParameterSettings(Object opType, Object parameter) {

        if (this.isQueryListModel()) {

            return;

        }

        this.closeParameterSettings();

        String formid = "ide_nonepara";

        // opType is converted with toString, so callers must pass a non-null type.
        OperationType operationType = OperationTypeCache.LoadSingle(opType.toString());

        if (operationType != null && StringUtils.isNotBlank(operationType.getSettingFormId())) {

            formid = operationType.getSettingFormId();

        }

        if (formid != null) {

            List<Map<String, Object>> formContext =
                (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);

            FormShowParameter paraSettings = new FormShowParameter();

            paraSettings.getOpenStyle().setShowType(ShowType.InContainer);

            paraSettings.getOpenStyle().setTargetKey("TabParaSettings");

            paraSettings.setFormId(formid);

            paraSettings.setCustomParam(META_CONTEXT, formContext);

            paraSettings.setCustomParam(PARAMETER, parameter);

            paraSettings.setCustomParam("OpType", opType);


            String btnOpType = (String)getView().getFormShowParameter().getCustomParam("buttonOpType");
            if ("isEditOp".equals(btnOpType)) {
                Map<String, Object> curOp = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("op");
                boolean inherit = (StringUtils.isNotBlank(curOp.get("Inherit")) && (Boolean)curOp.get("Inherit")) ? true
                    : false;
                if (inherit) {
                    Map<String, Object> valueMap = getValueMap();
                    String opId = (String)valueMap.get("opId");
                    String entityId = (String)valueMap.get("entityId");
                    String modelType = (String)valueMap.get("modelType");
                    ExtLockTypeEnum lockType =
                        ExtensibleDao.getExtLockType(entityId, "Operation", modelType, opId, "parameter");
                    if ("lock".equals(lockType.toString())) {
                        paraSettings.setStatus(OperationStatus.VIEW);
                    }
                }
            }
            this.getView().showForm(paraSettings);

            this.getView().updateView("tabparasettings");

            this.getPageCache().put(TAB_PARA_SETTINGS_PAGE_ID, paraSettings.getPageId());

        }

    }

    // Closes the embedded settings view and sends the close action to the client, then drops the
    // cached page id, so createOperationParameter falls back to NoneParameter until another
    // settings form is shown.
    private void closeParameterSettings() {

        String pageId = this.getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);

        if (pageId != null) {

            IFormView view = this.getView().getView(pageId);

            view.close();

            this.getView().sendFormAction(view);

            this.getPageCache().remove(TAB_PARA_SETTINGS_PAGE_ID);

        }

    }

    // Sets visibility from the current type. Entity operations show the rule, service, plugin,
    // refresh-field and success-message controls, and other types hide them. The type's
    // formValidate flag can bring the rule summary back, and the confirm message is hidden for the
    // listed types. The query-list rules are applied last.
    private void setVisible() {

        String opTypeId = (String)this.getModel().getValue(FTYPE);

        if (!StringUtils.isBlank(opTypeId) && OperationTypeCache.isEntityOperation(opTypeId)) {

            this.getView().setVisible(true, new String[] {F_VALID_RULEDES});

            this.getView().setVisible(true, new String[] {F_SERVICE});

            this.getView().setVisible(true, new String[] {F_SERVICE_PLUGIN_1});

            this.getView().setVisible(true, new String[] {F_SERVICE_DESC});

            this.getView().setVisible(true, new String[] {TAB_REFRESH_FIELDS});

            this.getView().setVisible(true, new String[] {F_SUCCESS_MSG});

            if (!"submit".equals(opTypeId)) {

                this.getView().setVisible(false, new String[] {F_SAVE_AND_SUBMIT});

            } else {

                this.getView().setVisible(true, new String[] {F_SAVE_AND_SUBMIT});

                // For submit, the save-and-submit box is disabled when it is unchecked and "Ops"
                // holds at least two save operations. For example, two save ops with the box
                // unchecked reach saveOp 2 and disable it, while a single save op leaves it
                // enabled.
                List<Map<String, Object>> ops =
                    (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParam("Ops");

                if (!CollectionUtils.isEmpty(ops)) {

                    int saveOp = 0;

                    for (Map<String, Object> operate : ops) {

                        Object opType = operate.get(OPERATION_TYPE);

                        if ("save".equals(opType)) {

                            saveOp++;

                            boolean isTrue = this.getModel().getValue(F_SAVE_AND_SUBMIT) != null
                                && (Boolean)this.getModel().getValue(F_SAVE_AND_SUBMIT);

                            if (!isTrue && saveOp != 1) {
                                this.getView().setEnable(Boolean.valueOf(false), new String[] {F_SAVE_AND_SUBMIT});
                                break;
                            }

                        }

                    }

                }

            }

        } else {

            this.getView().setVisible(false, new String[] {F_VALID_RULEDES});

            this.getView().setVisible(false, new String[] {F_SERVICE});

            this.getView().setVisible(false, new String[] {F_SERVICE_PLUGIN_1});

            this.getView().setVisible(false, new String[] {F_SERVICE_DESC});

            this.getView().setVisible(false, new String[] {TAB_REFRESH_FIELDS});

            this.getView().setVisible(false, new String[] {F_SUCCESS_MSG});

            this.getView().setVisible(false, new String[] {F_SAVE_AND_SUBMIT});
            // calllist and useroption also hide the operation-message switch.
            if ("calllist".equals(opTypeId) || "useroption".equals(opTypeId)) {
                this.getView().setVisible(false, new String[] {"fopmessageenable"});
            }

        }
        // If several loaded types match the id without regard to case, the last match decides the
        // flag; an empty type leaves it false.
        boolean formValidate = false;
        if (!StringUtils.isEmpty(opTypeId)) {
            OperationTypes opTypes = OperationTypeLoader.loadAll();
            for (OperationType oType : opTypes.getOpTypes()) {
                if (opTypeId.equalsIgnoreCase(oType.getId())) {
                    formValidate = oType.isFormValidate();
                }
            }
        }

        if (formValidate) {
            this.getView().setVisible(true, new String[] {F_VALID_RULEDES});
        }

        // 消息确认框非以下这些操作才显示
        this.getView().setVisible(!disableComfirmMsgOpId.contains(opTypeId), new String[] {"fconfirmmsg"});

        setQueryListModel();
    }

    // Diffs the tree's checked ids against the cached baseline. On a check, each newly checked
    // leaf gets a grid row; for example, baseline [a] and current [a, b, c] with c a branch add
    // one row for b. On an uncheck, rows for leaves that dropped out are deleted. The baseline is
    // then replaced by the current checked ids.
    public void treeNodeCheck(final TreeNodeCheckEvent evt) {

        TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);

        TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);

        List<String> currChecks = new ArrayList<String>(tree.getTreeState().getCheckedNodeIds());

        List<String> checkNodes = (List<String>)SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);

        IDataModel model = this.getModel();

        if (evt.getChecked()) {

            currChecks.removeAll(checkNodes);

            for (String id : currChecks) {

                TreeNode node = root.getTreeNode(id, 16);

                if (node != null && node.getChildren() == null) {

                    int row = model.createNewEntryRow(REFRESH_FIELDS_1);

                    model.setValue(FIELD_NAME, node.getId(), row);

                    model.setValue("displayname", node.getText(), row);

                }

            }

        } else {

            // The ids removed by this uncheck are the baseline ids that are no longer checked.
            checkNodes.removeAll(currChecks);

            for (int i = 0; i < checkNodes.size(); i++) {

                TreeNode node = root.getTreeNode(checkNodes.get(i), 16);

                // Branch ids are removed from the list, and the index steps back one so the
                // element shifted into this slot is still examined.
                if (node != null && node.getChildren() != null) {

                    checkNodes.remove(i);

                    i--;

                }

            }

            int[] rows = new int[checkNodes.size()];

            int j = 0;

            // Rows are scanned from last to first, and the indexes of rows whose field name is
            // among the removed ids are collected.
            for (int i = model.getEntryRowCount(REFRESH_FIELDS_1) - 1; i >= 0; i--) {

                if (checkNodes.contains(model.getValue(FIELD_NAME, i))) {

                    rows[j++] = i;

                }

            }

            model.deleteEntryRows(REFRESH_FIELDS_1, rows);

        }

        this.getPageCache().put(CHECK_NODES,
                SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));

    }

    // Returns the first plugin of the settings view that is an AbstractOpParameterPlugin, or null
    // when the view, its plugin proxy or such a plugin is absent.
    private AbstractOpParameterPlugin<?> getOpParameterPlug(IFormView view) {

        if (view == null) {

            return null;

        }

        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);

        if (proxy != null) {

            for (IFormPlugin plugin : proxy.getPlugIns()) {

                if (plugin instanceof AbstractOpParameterPlugin) {

                    return (AbstractOpParameterPlugin<?>)plugin;

                }

            }

        }

        return null;

    }

    // Resolves the three ids used for extension-lock lookups. opId comes from the custom
    // parameter, else from the "op" map's Id. entityId comes from the parameter, else from the
    // formId number. modelType comes from the parameter, else from the entity metadata. For a new
    // operation opId stays null.
    private Map<String, Object> getValueMap() {
        Map<String, Object> valueMap = new HashMap<>(3);
        // 处理参数
        String opId = (String)getView().getFormShowParameter().getCustomParam("opId");
        if (StringUtils.isBlank(opId)) {
            Map<String, Object> op = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("op");
            if (op != null) {
                opId = (String)op.get("Id");
            }
        }
        String entityId = (String)getView().getFormShowParameter().getCustomParam("entityId");
        if (StringUtils.isBlank(entityId)) {
            String formNum = (String)getView().getFormShowParameter().getCustomParam("formId");
            entityId = MetadataDao.getIdByNumber(formNum, MetaCategory.Entity);
        }
        String modelType = (String)getView().getFormShowParameter().getCustomParam("modelType");
        if (StringUtils.isBlank(modelType)) {
            modelType = MetadataDao.readMeta(entityId, MetaCategory.Entity).getModelType();
        }
        valueMap.put("opId", opId);
        valueMap.put("entityId", entityId);
        valueMap.put("modelType", modelType);
        return valueMap;
    }

    // Ignores negative rows. When setExtLock has cached the base operation's refresh fields,
    // removal is disabled for a row whose field belongs to the base operation and enabled
    // otherwise; without that cache it is always enabled.
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int evtRow = evt.getRow();
        if (evtRow < 0) {
            return;
        }
        String fields = getPageCache().get("oriRefreshFields");
        if (StringUtils.isNotBlank(fields)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(REFRESH_FIELDS_1);
            String curField = entryEntity.get(evtRow).getString(FIELD_NAME);
            Set<String> oriFields = (Set<String>)SerializationUtils.fromJsonString(fields, Set.class);
            if (oriFields.contains(curField)) {
                getView().setEnable(Boolean.FALSE, new String[] {"btnremove"});
            } else {
                getView().setEnable(Boolean.TRUE, new String[] {"btnremove"});
            }
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {"btnremove"});
        }
    }

    // Returns true only for an inherited operation of a dev-type "2" entity that has an Id, when
    // the refresh lock type is "speciallock" and the field is among the base operation's refresh
    // fields; in every other case it returns false.
    private boolean isLockTreeNode(String curFieldId, EntityMetadata entityMetadata, ExtLockTypeEnum lockTypeRefresh,
        Set<String> oriFields) {
        boolean lock = false;
        Map<String, Object> currentOp = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("op");
        boolean inherit =
            (StringUtils.isNotBlank(currentOp.get("Inherit")) && (Boolean)currentOp.get("Inherit")) ? true : false;

        if (!inherit || !"2".equals(entityMetadata.getDevType())) {
            return lock;
        }
        String opId = (String)currentOp.get("Id");
        if (StringUtils.isBlank(opId)) {
            return lock;
        }
        if (StringUtils.isNotBlank(oriFields) && "speciallock".equals(lockTypeRefresh.toString())
            && oriFields.contains(curFieldId)) {
            lock = true;
        }
        return lock;
    }

}
