/*
 * Runs a dialog that edits a list's custom sort order. Sortable columns are read from the list
 * form metadata passed in the "context" parameter and offered in the "field" combo, and any
 * existing sort passed in "value" is loaded into the "entryentity" rows. On OK the rows are
 * checked against the same sortable column set. They are then turned into FieldSort maps plus a
 * joined alias string and returned to the parent view. fillComboEdit and getSortFieldLocaleString
 * both go through getBillListColumnAp and filterField, so the combo and the checks see identical
 * columns. Cancel closes without returning anything.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.FieldSort;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ApproverListColumnAp;
import kd.bos.metadata.list.DynamicTextListColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListOperationColumnAp;
import kd.bos.metadata.list.MergeListColumnAp;
import kd.bos.metadata.list.VoucherNoListColumnAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.mservice.svc.picture.IPictureListColumnAp;

public class FieldSortConfigPlugin extends AbstractFormPlugin {

    /**
     * Resource project name passed to ResManager when the localized error messages are loaded.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * VALUE and CONTEXT are custom parameter keys read through PropertyEditHelper, and VALUE is
     * also the key of the returned list. FIELD and SORT_TYPE are entry row fields. FIELD_NAME,
     * SORT_TYPE1 and TYPE are the keys inside each sort map.
     */
    private static final String VALUE = "value";
    private static final String CONTEXT = "context";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FIELD = "field";
    private static final String SORT_TYPE = "sorttype";
    private static final String FIELD_NAME = "FieldName";
    private static final String SORT_TYPE1 = "SortType";
    private static final String TYPE = "_Type_";
    /**
     * GRIDVIEW is the key of the grid control whose direct children are the list columns; the FSEQ
     * column is always kept out of the sortable set.
     */
    private static final String GRIDVIEW = "gridview";
    private static final String FSEQ = "fseq";

    @Override
    public void registerListener(EventObject e) {
        // These two keys are the only ones click acts on; any other key falls through the switch
        // with no effect.
        this.addClickListeners(new String[] { "btnok" });
        this.addClickListeners(new String[] { "btncancel" });
        super.registerListener(e);
    }

    @SuppressWarnings("unchecked")
	@Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The key is lowercased with a fixed locale, so "btnOK" or "BTNOK" still match the
        // lowercase cases.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                this.returnDataToParentAndClose();
                break;
            case "btncancel":
                this.getView().close();
                break;
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        PropertyEditHelper helper = new PropertyEditHelper();
        // Combo items are set before any row receives a field value.
        this.fillComboEdit(helper);
        List<Map<String, Object>> fieldSorts = (List<Map<String, Object>>) helper.getParamValue(this.getView(), VALUE);
        if (fieldSorts != null && !fieldSorts.isEmpty()){
            // Blank rows are cleared first, and then exactly one row is created per stored map, so
            // row i pairs with map i. For example, two stored maps fill rows 0 and 1 in the same
            // order.
            this.getModel().clearNoDataRow();
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY,fieldSorts.size());
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
            int i = 0;
            for (Map<String, Object> fieldSort : fieldSorts) {
                // Stored maps use the FieldName and SortType keys, which map onto the row fields
                // field and sorttype.
                dynamicObjectCollection.get(i).set(FIELD, fieldSort.get(FIELD_NAME));
                dynamicObjectCollection.get(i).set(SORT_TYPE, fieldSort.get(SORT_TYPE1));
                i++;
            }
        }

        super.afterCreateNewData(e);
    }

    /**
     * Each column that filterField keeps becomes one combo item, with the column name as caption
     * and its list field id as value. The set skips any id already added.
     */
    @SuppressWarnings("unchecked")
    private void fillComboEdit(PropertyEditHelper helper) {
        List<ComboItem> comboItems = new ArrayList<>();
        List<ControlAp<?>> billListColumnAp = getBillListColumnAp(helper);
        // 附件字段
        Set<String> attachmentFieldKey = new HashSet<>();
        EntityMetadata entityMetadata = FormTreeBuilder.deserializeEntityMetadata(helper.getEntityMeta(getView()));
        for (EntityItem<?> item : entityMetadata.getItems()) {
            if (item instanceof IAttachmentField) {
                attachmentFieldKey.add(item.getKey());
            }
        }
        List<ControlAp<?>> canSortField = new ArrayList<>();
        canSortField = filterField(billListColumnAp, attachmentFieldKey);
        Set<String> isOnComboEdit = new HashSet<>();
        if (!canSortField.isEmpty()) {
            for (ControlAp<?> ap : canSortField) {
                String listFieldId = ((ListColumnAp) ap).getListFieldId();
                if (isOnComboEdit.add(listFieldId)) {
                    comboItems.add(new ComboItem(ap.getName(), ((ListColumnAp) ap).getListFieldId()));
                }
            }
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(FIELD);
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Returns only the direct children of the gridview control; columns nested in merge columns or
     * groups are reached later by filterField. Without a context parameter the result is empty.
     */
    private List<ControlAp<?>> getBillListColumnAp(PropertyEditHelper helper) {
        List<Map<String, Object>> context = (List<Map<String, Object>>) helper.getParamValue(this.getView(), CONTEXT);
        List<ControlAp<?>> billListColumnAp = new ArrayList<>();
        if (context != null) {
            FormMetadata listMetadata = FormTreeBuilder.deserialzeFormMetadata(context);
            listMetadata.createIndex();
            String gridviewId = listMetadata.getItem(GRIDVIEW).getId();
            for (ControlAp<?> item : listMetadata.getItems()) {
                if (gridviewId.equals(item.getParentId())){
                    billListColumnAp.add(item);
                }
            }
        }
        return billListColumnAp;
    }

    /**
     * Recurses into a merge column or column group and adds qualifying nested columns to the
     * shared canSortField list, so nested and top-level columns end up in one flat list. Here the
     * attachment check compares the whole list field id, not only its first segment.
     */
    private void traverseGetSubControlAp(ControlAp<?> ap, List<ControlAp<?>> canSortField, Set<String> attachmentFieldKey) {
        List<ControlAp<?>> subControlAps = ((ContainerAp) ap).getItems();
        for (ControlAp<?> subControlAp : subControlAps) {
            if (isListColumn(subControlAp)) {
                continue;
            }
            if (subControlAp instanceof MergeListColumnAp || subControlAp instanceof ListColumnGroupAp) {
                traverseGetSubControlAp(subControlAp, canSortField, attachmentFieldKey);
            } else if (subControlAp instanceof ListColumnAp && !FSEQ.equals(((ListColumnAp) subControlAp).getListFieldId())
                    && !attachmentFieldKey.contains(((ListColumnAp) subControlAp).getListFieldId())) {
                // A later column with the same list field id replaces the earlier one and moves to
                // the end of the list, which keeps ids unique in canSortField.
                canSortField.removeIf(item -> ((ListColumnAp) subControlAp).getListFieldId().equals(((ListColumnAp) item).getListFieldId()));
                canSortField.add(subControlAp);
            }
        }
    }

    /**
     * Walks the grid's columns in order and skips the types matched by isListColumn, the fseq
     * column and attachment columns. Container columns are expanded recursively.
     */
    private List<ControlAp<?>> filterField(List<ControlAp<?>> billListColumnAp, Set<String> attachmentFieldKey) {
        List<ControlAp<?>> canSortField = new ArrayList<>();
        for (ControlAp<?> ap : billListColumnAp) {
            if (isListColumn(ap)) {
                continue;
            }
            if (ap instanceof MergeListColumnAp || ap instanceof ListColumnGroupAp) {
                traverseGetSubControlAp(ap, canSortField, attachmentFieldKey);
            } else if (ap instanceof ListColumnAp && !FSEQ.equals(((ListColumnAp) ap).getListFieldId()) && !isAttachmentField(ap, attachmentFieldKey)) {
                // Same replace-and-append rule as in the recursion. For example, top-level columns
                // A, B followed by a group that contains A give [B, A].
                canSortField.removeIf(item -> ((ListColumnAp) ap).getListFieldId().equals(((ListColumnAp) item).getListFieldId()));
                canSortField.add(ap);
            }
        }
        return canSortField;
    }

    /**
     * 忽略附件字段
     */
    private boolean isAttachmentField(ControlAp<?> controlAp, Set<String> attachmentFieldKey) {
        // Only the part before the first dot is compared, so a path such as "attach.name" counts
        // as the attachment field "attach".
        String listFieldId = ((ListColumnAp) controlAp).getListFieldId();
        String[] splitListFieldId = listFieldId.split("\\.");
        if (attachmentFieldKey.contains(splitListFieldId[0])) {
            return true;
        }
        return false;
    }

    /**
     * Each failed check returns early. The dialog then stays open with the notification shown by
     * that check, and nothing is sent to the parent.
     */
    private void returnDataToParentAndClose() {
        Map<String, Object> fieldLocaleStrings = getSortFieldLocaleString();
        boolean hasDeletadField = hasDeletedField(fieldLocaleStrings);
        if (hasDeletadField){
            return;
        }
        Map<String, Object> para = new HashMap<>(16);
        StringBuilder sortAlias = new StringBuilder();
        List<Map<String, Object>> value = returnValueData(fieldLocaleStrings, sortAlias);
        if (value == null) {
            return;
        }
        // With no valid rows the "value" key is left out entirely rather than set to an empty
        // list.
        if (!value.isEmpty()) {
            para.put(VALUE, value);
        }
        // itemId, metaType and propertyName are copied unchanged from the dialog's custom
        // parameters into the result.
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("alias", sortAlias.toString());
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * 检查实体已删除的字段是否被排序
     */
    private boolean hasDeletedField(Map<String, Object> fieldLocaleStrings) {
        // Every row whose field id is missing from the current sortable columns adds one message
        // entry. A HashSet drops repeated entries, and the joined message has no fixed order.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Set<String> errorMsg = new HashSet<>();
        Map<String, Object> cacheBaseDataField = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (StringUtils.isNotBlank(dynamicObject.getString("field"))){
                String fieldId = dynamicObject.getString("field");
                Map<String, String> fieldName = (Map<String,String>)fieldLocaleStrings.get(fieldId);
                if (fieldName == null) {
                    // Entity metadata is deserialized again for each missing field.
                    EntityMetadata entityMetadata = FormTreeBuilder.deserializeEntityMetadata(new PropertyEditHelper().getEntityMeta(getView()));
                    String[] fieldIdArray = fieldId.split("\\.");
                    // A dotted id is a path under a base data field, so its first segment is
                    // looked up as a BasedataField. Its tree nodes are built to a depth equal to
                    // the segment count (for example 2 for "customer.name"). The Id-to-Name pairs
                    // go into the cache, so later ids under the same base field skip this step.
                    if (fieldIdArray.length > 1) {
                        if (StringUtils.isNotBlank(cacheBaseDataField.get(fieldId))) {
                            // Each entry is the cached caption followed by the id, wrapped in
                            // Chinese quotation marks.
                            errorMsg.add("“" + cacheBaseDataField.get(fieldId) + fieldId + "”");
                            continue;
                        }
                        BasedataField basedataField = (BasedataField)entityMetadata.getFieldByKey(fieldIdArray[0]);
                        if (basedataField == null) {
                            // The base data field itself no longer exists, so the entry shows only
                            // the id.
                            errorMsg.add("“" + fieldId + "”");
                            continue;
                        }
                        List<Map<String, Object>> entityTreeNodes = basedataField.createEntityTreeNodes(true, fieldIdArray.length);
                        for (Map<String, Object> entityTreeNode : entityTreeNodes) {
                            cacheBaseDataField.put(entityTreeNode.get("Id").toString(), entityTreeNode.get("Name"));
                        }
                        errorMsg.add("“" + cacheBaseDataField.get(fieldId) + fieldId + "”");
                    } else {
                        // A plain key shows the entity field's localized name before the id, or no
                        // name at all if the field is gone.
                        errorMsg.add("“" + (entityMetadata.getFieldByKey(fieldId) == null ? "" : entityMetadata.getFieldByKey(fieldId).getName().getLocaleValue()) + fieldId + "”");
                    }
                }
            }
        }
        if (!errorMsg.isEmpty()) {
            // The %s placeholder receives all entries joined with "、". Returning true stops the
            // caller from sending any data.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("自定义排序字段%s不存在，请在【排序设置】中删除该字段。",
                            "FieldSortConfigPlugin_1", BOS_DESIGNER_PLUGIN), String.join("、", errorMsg)));
            return true;
        }
        return false;
    }

    /**
     * Builds one map per row that has both a field and a sort type, in row order, and appends each
     * field's caption to sortAlias. Rows missing either value, or whose field is not sortable, are
     * skipped. A second row with the same field shows an error and returns null.
     */
    private List<Map<String, Object>> returnValueData(Map<String, Object> fieldLocaleStrings, StringBuilder sortAlias) {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Map<String, Object>> value = new ArrayList<>();
        List<Object> isContainField = new ArrayList<>();
        Map<String, Object> fieldSortValue = null;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (StringUtils.isNotBlank(dynamicObject.getString("field")) && StringUtils.isNotBlank(dynamicObject.getString("sorttype"))) {
                String field = dynamicObject.getString("field");
                Map<String, String> fieldName = (Map<String,String>)fieldLocaleStrings.get(field);
                if (fieldName != null){
                    // 如果是多语fieldName有多个语种，这里只会取到同一个语种
                    LocaleString fieldLocaleString = LocaleString.fromMap(fieldName);
                    if (!isContainField.contains(field)) {
                        isContainField.add(field);
                        fieldSortValue = new HashMap<>();
                        fieldSortValue.put(FIELD_NAME, field);
                        fieldSortValue.put(SORT_TYPE1, dynamicObject.getString(SORT_TYPE));
                        // _Type_ holds the simple class name "FieldSort".
                        fieldSortValue.put(TYPE, FieldSort.class.getSimpleName());
                        value.add(fieldSortValue);
                        // The first caption is appended after an empty string and later ones after
                        // "; ". For example, Date then Amount gives "Date; Amount".
                        sortAlias.append(sortAlias.length() == 0 ? sortAlias.toString() : "; ").append(fieldLocaleString.getLocaleValue());
                    } else {
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("%s 字段排序重复，请删除重复字段。",
                                        "FieldSortConfigPlugin_0", BOS_DESIGNER_PLUGIN), fieldLocaleString.getLocaleValue()));
                        return null;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Recomputes the same column set as the combo and maps each list field id to its column name.
     * Callers cast that name to a language-to-text map.
     */
    private Map<String, Object> getSortFieldLocaleString() {
        PropertyEditHelper helper = new PropertyEditHelper();
        Set<String> attachmentFieldKey = new HashSet<>();
        EntityMetadata entityMetadata = FormTreeBuilder.deserializeEntityMetadata(helper.getEntityMeta(getView()));
        for (EntityItem<?> item : entityMetadata.getItems()) {
            if (item instanceof IAttachmentField) {
                attachmentFieldKey.add(item.getKey());
            }
        }
        List<ControlAp<?>> canSortField = filterField(getBillListColumnAp(helper), attachmentFieldKey);
        Map<String, Object> fieldLocaleStrings = new HashMap<>(canSortField.size());
        for (ControlAp<?> ap : canSortField) {
            fieldLocaleStrings.put(((ListColumnAp)ap).getListFieldId(), ap.getName());
        }
        return fieldLocaleStrings;
    }

    /**
     * True for picture, dynamic text, operation, voucher number and approver columns. Both filter
     * paths skip these without recursing into them.
     */
    private boolean isListColumn(ControlAp<?> ap) {
        if (ap instanceof IPictureListColumnAp || ap instanceof DynamicTextListColumnAp ||
                ap instanceof ListOperationColumnAp || ap instanceof VoucherNoListColumnAp || ap instanceof ApproverListColumnAp) {
            return true;
        }
        return false;
    }

}
