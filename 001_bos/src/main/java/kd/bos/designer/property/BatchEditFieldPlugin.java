/*
 * Backs a designer dialog that shows a form's header fields, entries, entry fields and card-entry
 * fields as rows of one grid, so their visible, lock, copy, must-input and voucher settings can be
 * edited together and then sent back to the parent form. afterCreateNewData reads the parent's
 * form and entity item maps through PropertyEditHelper and calls fieldRule once per control to
 * append a row. entryGridBindData then marks cells as disabled and hides status columns that are
 * disabled in every row. State between requests lives in the page cache as JSON: changeRows
 * (edited row indexes), lockMap (column key to disabled row indexes) and entryIds (ids of entry
 * controls). On Submit, closeAndReturn turns only the rows in changeRows into property maps for
 * the parent, while markColumnSelectAllStatus and setGridColAllValue keep each column's header
 * checkbox in step with the row values.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 表单属性批量编辑
 */
public class BatchEditFieldPlugin extends AbstractFormPlugin implements ClickListener, EntryGridBindDataListener, EntryGridColAllCheckedListener {
    /**
     * Keys of the grid's identifying columns: display order, control key, display label and
     * control id, which closeAndReturn sends back as itemId.
     */
    private static final String KEY_FIELD_SEQ = "fieldseq";
    private static final String KEY_FIELD_KEY = "fieldkey";
    private static final String KEY_FIELD_NAME = "fieldname";
    private static final String KEY_FIELD_ID = "fieldid";
    /**
     * Visible-state column keys, each "v" followed by a status name; buildProperty reads them in
     * this order and strips the prefix to rebuild the Visible value.
     */
    private static final String[] VISIBLE_STATUS = new String[]{"vinit", "vnew", "vedit", "vview", "vsubmit", "vaudit"};
    /**
     * Lock-state column keys that buildProperty reads, in this order, to rebuild the Lock value.
     */
    private static final String[] LOCK_STATUS = new String[]{"lnew", "ledit", "lsubmit", "laudit"};
    /**
     * Page cache key holding the JSON set of row indexes edited by the user; only these rows are
     * returned on submit.
     */
    private static final String CHANGE_ROWS = "changeRows";
    /**
     * Keys of each property-change map returned to the parent form.
     */
    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";

    /**
     * Keys used inside entity item maps and their Features maps, plus the resource project name
     * used for localized labels.
     */
    private static final String ALLOW_VOUCHER = "AllowVoucher";
    private static final String MUST_INPUT = "MustInput";
    private static final String COPY_ABLE = "Copyable";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Grid column keys for the copy, must-input and voucher check columns and for the control type
     * column.
     */
    private static final String KEY_ENABLE_COPY = "enablecopy";
    private static final String KEY_MUST_INPUT = "mustinput";
    private static final String KEY_ALLOW_VOUCHER = "allowvoucher";
    private static final String ENTRY_FIELD_TYPE = "fieldtype";
    /**
     * 批量编辑分录的标识
     */
    String entryKey = "entryap";

    /**
     * Submit and Cancel both route to click, and the data-bind listener makes entryGridBindData
     * run whenever the grid's rows are sent to the client.
     */
    @Override
    public void initialize() {
        Button button = this.getControl("Submit");
        button.addClickListener(this);
        button = this.getControl("Cancel");
        button.addClickListener(this);
        EntryGrid entryGrid = this.getControl(this.entryKey);
        entryGrid.addDataBindListener(this);
    }

    /**
     * The column select-all listener is registered so entryGridColAllChecked handles header
     * checkbox clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl(this.entryKey);
        entryGrid.addColAllCheckedListener(this);
    }

    /**
     * Adds the edited row to changeRows, because closeAndReturn ignores rows missing from that
     * set, and then refreshes the header checkbox of the edited column.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so its row index is the one recorded.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String columnName = e.getProperty().getName();
        String changeRows = this.getPageCache().get(BatchEditFieldPlugin.CHANGE_ROWS);
        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            // The page cache stores only strings, so the set is round-tripped through JSON on
            // every change.
            changeRowsSet = (Set<Integer>) SerializationUtils.fromJsonString(changeRows, Set.class);
        }
        if (changeRowsSet == null) {
            changeRowsSet = new HashSet<Integer>();
        }
        changeRowsSet.add(rowIndex);
        this.getPageCache().put(BatchEditFieldPlugin.CHANGE_ROWS, SerializationUtils.toJsonString(changeRowsSet));

        markColumnSelectAllStatus(columnName);
    }

    /**
     * Works out each Boolean column's header state. It collects all Boolean property names of the
     * entry row type, clears the header of columnName (or of every Boolean column when columnName
     * is null), drops every column that is false in any row, and checks the headers still left.
     * Example: rows (vnew=true, lnew=true) and (vnew=true, lnew=false) leave only vnew, so only
     * the vnew header gets checked.
     */
    private void markColumnSelectAllStatus(String columnName) {
        DynamicObjectCollection cols = this.getModel().getEntryEntity(this.entryKey);
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType()
                .findProperty(this.entryKey);
        // A ConcurrentHashMap is used because entries are removed from this map inside its own
        // forEach below, which a plain HashMap would reject with ConcurrentModificationException.
        Map<String, String> allCheckedCol = new ConcurrentHashMap<String, String>();
        for (IDataEntityProperty prop :
                entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
            if (prop instanceof BooleanProp) {
                allCheckedCol.put(prop.getName(), prop.getName());
            }
        }

        for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
            if (columnName != null) {
                if (columnName.equals(ctlKey.getKey())) {
                    setGridColAllValue(this.entryKey, columnName, false);
                }
            } else {
                setGridColAllValue(this.entryKey, ctlKey.getKey(), false);
            }
        }

        for (DynamicObject dym : cols) {
            allCheckedCol.forEach((k, v) -> {
                // Property names are lower-cased before being read from the row, so they match the
                // row's field keys.
                if (!dym.getBoolean(k.toLowerCase())) {
                    allCheckedCol.remove(k);
                }
            });
        }

        // With no rows nothing is removed above, so this guard keeps every header unchecked on an
        // empty grid.
        if (cols.size() > 0) {
            for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
                setGridColAllValue(this.entryKey, ctlKey.getKey(), true);
            }
        }
    }

    /**
     * 设置表格列头全选框的勾选状态
     */
    private void setGridColAllValue(String entryGrid, String colKey, boolean checked) {
        // Calls the client-side grid method through IClientViewProxy with c as the column key and
        // v as the state. Only the header checkbox changes; no row value in the model is touched.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("c", colKey);
        ret.put("v", checked);
        clientViewProxy.invokeControlMethod(entryGrid, "setGridColAllValue", ret);
    }

    @Override
    public void click(EventObject e) {
        Button button = (Button) e.getSource();
        // The button key is lower-cased with the English locale, so both the "Submit" and "Cancel"
        // controls match their lower-case cases.
        switch (button.getKey().toLowerCase(Locale.ENGLISH)) {
            case "submit":
                // Submit returns the edited data before closing, while Cancel closes without
                // returning anything.
                this.closeAndReturn();
                break;
            case "cancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭页面，并传递相关数据
     */
    public void closeAndReturn() {
        // For every row in changeRows, builds up to four maps: Visible, Lock, Features and
        // MustInput or EntryMustInput. Visible and Lock take their metaType from the show
        // parameters, and the other two use "entitymeta". Rows that were never edited produce
        // nothing.
        List<Map<String, Object>> paras = new ArrayList<>();
        // When the "context" custom parameter is a List, its element at index 1 is read below as
        // the entity item maps passed to getFeatrue.
        Object object = this.getView().getFormShowParameter().getCustomParams().get("context");

        String entryIds = this.getPageCache().get("entryIds");
        String changeRows = this.getPageCache().get(BatchEditFieldPlugin.CHANGE_ROWS);
        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            changeRowsSet = (Set<Integer>) SerializationUtils.fromJsonString(changeRows, Set.class);
        }
        if (changeRowsSet != null) {
            for (Integer rowIndex : changeRowsSet) {
                DynamicObject obj = this.getModel().getEntryRowEntity(this.entryKey, rowIndex);
                Map<String, Object> para = new HashMap<String, Object>();
                para.put(BatchEditFieldPlugin.ITEM_ID, obj.get(BatchEditFieldPlugin.KEY_FIELD_ID));
                para.put(BatchEditFieldPlugin.META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(BatchEditFieldPlugin.META_TYPE));
                para.put(BatchEditFieldPlugin.PROPERTY_NAME, "Visible");
                String visible = "";
                // Visible becomes a comma-joined status list, for example "new,edit" when only
                // vnew and vedit are checked.
                visible = this.buildProperty(obj, false);
                para.put(BatchEditFieldPlugin.VALUE, visible);
                paras.add(para);

                para = new HashMap<String, Object>();
                para.put(BatchEditFieldPlugin.ITEM_ID, obj.get(BatchEditFieldPlugin.KEY_FIELD_ID));
                para.put(BatchEditFieldPlugin.META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(BatchEditFieldPlugin.META_TYPE));
                para.put(BatchEditFieldPlugin.PROPERTY_NAME, "Lock");
                String lock = "";
                lock = this.buildProperty(obj, true);
                para.put(BatchEditFieldPlugin.VALUE, lock);
                paras.add(para);

                para = new HashMap<String, Object>();
                para.put(BatchEditFieldPlugin.ITEM_ID, obj.get(BatchEditFieldPlugin.KEY_FIELD_ID));
                para.put(BatchEditFieldPlugin.META_TYPE, "entitymeta");

                para.put(BatchEditFieldPlugin.PROPERTY_NAME, "Features");

                Map<String, Object> features = new HashMap<String, Object>();
                // When the copy value is present, the existing Features of this control are loaded
                // first so that other feature keys travel with the new Copyable value.
                if (obj.get(BatchEditFieldPlugin.KEY_ENABLE_COPY) != null) {
                    if (object instanceof List) {
                        List<Map<String, Object>> listValue = (List<Map<String, Object>>) ((List<Object>) object).get(1);
                        features = this.getFeatrue(listValue, obj.getString(BatchEditFieldPlugin.KEY_FIELD_ID));
                        features.put(BatchEditFieldPlugin.COPY_ABLE, obj.get(BatchEditFieldPlugin.KEY_ENABLE_COPY));
                    } else {
                        features.put(BatchEditFieldPlugin.COPY_ABLE, obj.get(BatchEditFieldPlugin.KEY_ENABLE_COPY));
                    }
                }
                // AllowVoucher is added on its own; when both values are null, Features is still
                // sent, as an empty map.
                if (obj.get(BatchEditFieldPlugin.KEY_ALLOW_VOUCHER) != null) {
                    features.put(BatchEditFieldPlugin.ALLOW_VOUCHER, obj.get(BatchEditFieldPlugin.KEY_ALLOW_VOUCHER));
                }
                para.put(BatchEditFieldPlugin.VALUE, features);
                paras.add(para);

                para = new HashMap<String, Object>();
                para.put(BatchEditFieldPlugin.ITEM_ID, obj.get(BatchEditFieldPlugin.KEY_FIELD_ID));
                para.put(BatchEditFieldPlugin.PROPERTY_NAME, "MustInput");
                // Ids of entry controls were cached in afterCreateNewData, and matching rows
                // switch the property name to EntryMustInput.
                if (StringUtils.isNotBlank(entryIds)) {
                    List<String> ids = (List<String>) SerializationUtils.fromJsonString(entryIds, List.class);
                    for (String entryId : ids) {
                        if (obj.get(BatchEditFieldPlugin.KEY_FIELD_ID).equals(entryId)) {
                            para.put(BatchEditFieldPlugin.PROPERTY_NAME, "EntryMustInput");
                            break;
                        }
                    }
                }
                para.put(BatchEditFieldPlugin.META_TYPE, "entitymeta");
                // Unlike the other three maps, the must-input map is added only when the row has a
                // non-null value.
                if (obj.get(BatchEditFieldPlugin.KEY_MUST_INPUT) != null) {
                    para.put(BatchEditFieldPlugin.VALUE, obj.get(BatchEditFieldPlugin.KEY_MUST_INPUT));
                    paras.add(para);
                }
            }
        }
        this.getView().returnDataToParent(paras);
        this.getView().close();
    }

    /**
     * Builds the rows in three passes: header fields (FieldAp controls that are neither entry nor
     * card-entry fields), then each EntryAp followed by its EntryFieldAp children, then card-entry
     * fields labelled with their parent's name. Row indexes follow this order, and changeRows and
     * lockMap both refer to those indexes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        PropertyEditHelper helper = new PropertyEditHelper();
        List<Map<String, Object>> formItems = helper.getFormMeta(this.getView());
        List<Map<String, Object>> entityItems = helper.getEntityMeta(this.getView());
        final List<String> entryIds = new ArrayList<String>();

        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(formItems);
        formMetadata.createIndex();

        // 单据头字段
        for (ControlAp<?> control : formMetadata.getItems()) {
            if (control instanceof FieldAp) {
                if (control instanceof EntryFieldAp) {
                    continue;
                }
                if (control instanceof CardEntryFieldAp) {
                    continue;
                }
                Map<String, Object> featrue = this.getFeatrue(entityItems, control.getId());
                // A missing Copyable or AllowVoucher feature defaults to false, so field rows
                // always get these cells enabled.
                Boolean isCopyAble = featrue.get(BatchEditFieldPlugin.COPY_ABLE) == null ? Boolean.FALSE : (Boolean) featrue.get(BatchEditFieldPlugin.COPY_ABLE);
                Boolean mustInput = getMustInput(entityItems, control.getId());
                Boolean isVoucher = featrue.get(BatchEditFieldPlugin.ALLOW_VOUCHER) == null ? Boolean.FALSE : (Boolean) featrue.get(BatchEditFieldPlugin.ALLOW_VOUCHER);
                this.fieldRule(control.getId(), String.format(ResManager.loadKDString("单据头·%s",
                        "BatchEditFieldPlugin_0", BatchEditFieldPlugin.BOS_DESIGNER_PLUGIN), control.getName().toString()), control.getKey(), control.getVisible(), control.getLock(), isCopyAble, mustInput, isVoucher, control, entityItems);
            }
        }

        // 分录
        for (ControlAp<?> control : formMetadata.getItems()) {
            if (control instanceof EntryAp) {
                Boolean entryMustInput = getMustInput(entityItems, control.getId());
                // Entry rows pass null for copy and voucher, so fieldRule disables those two cells
                // for them.
                this.fieldRule(control.getId(), String.format(ResManager.loadKDString("单据体名·%s",
                        "BatchEditFieldPlugin_3", BatchEditFieldPlugin.BOS_DESIGNER_PLUGIN), control.getName().toString()), control.getKey(), control.getVisible(), control.getLock(), null, entryMustInput, null, control, entityItems);
                entryIds.add(control.getId());
                for (ControlAp<?> controlAp : ((EntryAp) control).getItems()) {
                    String s = control.getName().toString();
                    // The prefix of the entry-field label is the entry's caption, or the entry key
                    // when that caption is blank.
                    String name = (StringUtils.isNotBlank(s) ? s : control.getKey());
                    if (controlAp instanceof EntryFieldAp) {
                        Map<String, Object> featrue = this.getFeatrue(entityItems, controlAp.getId());
                        Boolean isCopyAble = featrue.get(BatchEditFieldPlugin.COPY_ABLE) == null ? Boolean.FALSE : (Boolean) featrue.get(BatchEditFieldPlugin.COPY_ABLE);
                        Boolean mustInput = this.getMustInput(entityItems, controlAp.getId());
                        Boolean isVoucher = featrue.get(BatchEditFieldPlugin.ALLOW_VOUCHER) == null ? Boolean.FALSE : (Boolean) featrue.get(BatchEditFieldPlugin.ALLOW_VOUCHER);
                        this.fieldRule(controlAp.getId(), name + "·" + controlAp.getName().toString(), controlAp.getKey(), controlAp.getVisible(), controlAp.getLock(), isCopyAble, mustInput, isVoucher, controlAp, entityItems);
                    }
                }
            }
        }

        for (ControlAp<?> controlAp : formMetadata.getItems()) {
            if (controlAp instanceof CardEntryFieldAp) {
                Map<String, Object> featrue = this.getFeatrue(entityItems, controlAp.getId());
                Boolean isCopyAble = featrue.get(BatchEditFieldPlugin.COPY_ABLE) == null ? Boolean.FALSE : (Boolean) featrue.get(BatchEditFieldPlugin.COPY_ABLE);
                Boolean mustInput = this.getMustInput(entityItems, controlAp.getId());
                Boolean isVoucher = featrue.get(BatchEditFieldPlugin.ALLOW_VOUCHER) == null ? Boolean.FALSE : (Boolean) featrue.get(BatchEditFieldPlugin.ALLOW_VOUCHER);
                String name = "";
                // 找到父控件的名称
                for (ControlAp<?> item : formMetadata.getItems()) {
                    if (item.getId().equals(controlAp.getParentId())) {
                        name = (StringUtils.isNotBlank(item.getName().toString()) ? item.getName().toString() : item.getKey());
                    }
                }
                this.fieldRule(controlAp.getId(), name + "·" + controlAp.getName().toString(), controlAp.getKey(), controlAp.getVisible(), controlAp.getLock(), isCopyAble, mustInput, isVoucher, controlAp, entityItems);
            }
        }
        // 移动端表单隐藏凭证、必录、复制列
        if (formMetadata.getRootAp() instanceof MobileBillFormAp
                || formMetadata.getRootAp() instanceof MobileFormAp) {
            this.getView().setVisible(false, new String[]{KEY_ALLOW_VOUCHER, KEY_MUST_INPUT, KEY_ENABLE_COPY});
        }
        // Cached so that closeAndReturn can tell entry rows apart and send EntryMustInput for
        // them.
        this.getPageCache().put("entryIds", SerializationUtils.toJsonString(entryIds));

        // Passing null refreshes the headers of all Boolean columns, based on the rows just
        // created.
        markColumnSelectAllStatus(null);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 读取父表单元数据，表单与实体不一致时不显示allowvoucher、mustinput、enablecopy三个元素。
        String formId = this.getView().getFormShowParameter().getParentFormId();
        // The parent form number is resolved to a metadata id and then read as form metadata, so
        // its form id and entity id can be compared.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        if (!StringUtils.equals(formMetadata.getEntityId(), formMetadata.getId())) {
            this.getView().setVisible(false, new String[]{KEY_ALLOW_VOUCHER, KEY_MUST_INPUT, KEY_ENABLE_COPY});
        }
        EntryGrid grid = (EntryGrid) this.getView().getControl(this.entryKey);
        // 固定字段名称、键两列
        grid.setColumnProperty(BatchEditFieldPlugin.KEY_FIELD_NAME, "isFixed", true);
        grid.setColumnProperty(BatchEditFieldPlugin.KEY_FIELD_KEY, "isFixed", true);
    }

    /**
     * Works in two phases. First it records in lockMap which status cells each row must have
     * disabled, based on isfieldap and the control type. Then it writes those column keys into
     * each outgoing row's cprop "blank" list and hides any column whose disabled-row count equals
     * the row count. Example: with three rows that are all field rows, lview has three disabled
     * rows and row is 3, so the lview column is hidden.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 1.作为特殊类型，初始化的时候锁定所有属性
        ArrayList<String> list = new ArrayList<>(Arrays.asList("ModifierField", "CreateDateField", "ModifyDateField", "UserAvatarField", "BasedataPropField", "BaseUnitqtyField", "PrintCountField", "BillStatusField", "CreaterField"));
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(this.entryKey);
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return;
        }
        int row = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 字段行禁用查看状态的锁定
            boolean isFieldAp = dynamicObject.getBoolean("isfieldap");
            if (isFieldAp) {
                // Field rows get their lview cell disabled, while entry rows keep it.
                setLockMapCache("lview", row);
            }

            String fieldType = dynamicObject.getString(ENTRY_FIELD_TYPE);
            // 如果含有固定类型，锁定所有状态
            if (list.contains(fieldType)) {
                setLockMapCache("lnew", row);
                setLockMapCache("ledit", row);
                setLockMapCache("lview", row);
                setLockMapCache("lsubmit", row);
                setLockMapCache("laudit", row);
            }
            // 2.如果属性类型为单选框，禁用所有锁定和可见状态
            if ("RadioGroupField".equals(fieldType)) {
                setLockMapCache("lnew", row);
                setLockMapCache("ledit", row);
                setLockMapCache("lview", row);
                setLockMapCache("lsubmit", row);
                setLockMapCache("laudit", row);
                setLockMapCache("vinit", row);
                setLockMapCache("vnew", row);
                setLockMapCache("vedit", row);
                setLockMapCache("vview", row);
                setLockMapCache("vsubmit", row);
                setLockMapCache("vaudit", row);
            }

            // Counts model rows; this count is compared below with each column's number of
            // disabled rows.
            row++;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(this.entryKey);
        String lock = this.getPageCache().get("lockMap");
        // 如果含有禁用的行，对这些行设置禁用状态
        if (StringUtils.isNotBlank(lock)) {
            Map<String, List<Integer>> lockMap = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(lock, Map.class);

            // cprop持有临时数据，并不保存到模型中
            Map<String, Object> data = e.getData();
            Map<String, Integer> dataIndex = (Map<String, Integer>) data.get("dataindex");
            // dataindex maps column names to positions inside each row list, and the cprop
            // position locates the per-row property map.
            Integer intcprop = dataIndex.get("cprop");
            List<Object> rows = (List<Object>) data.get("rows");
            // The position i in the outgoing rows is matched against the model row indexes stored
            // in lockMap.
            for (int i = 0; i < rows.size(); i++) {
                List<Object> rowObjList = (List<Object>) rows.get(i);
                Map<Object, Object> cpropMap = (Map<Object, Object>) rowObjList.get(intcprop);
                for (Map.Entry<String, List<Integer>> entry : lockMap.entrySet()) {
                    if (entry.getValue() == null) {
                        continue;
                    }
                    if (entry.getValue().contains(i)) {
                        List<String> blankList = (List<String>) cpropMap.get("blank");
                        if (blankList == null) {
                            blankList = new ArrayList<>();
                            cpropMap.put("blank", blankList);
                        }
                        blankList.add(entry.getKey());
                    }
                }
            }
            // 修改完成之后需要重新设置
            e.getData().put("rows", rows);
            // 如果某一状态所有行都被禁用，隐藏该状态列
            for (Map.Entry<String, List<Integer>> lockEntryMap : lockMap.entrySet()) {
                // A column is hidden only when its disabled-row count equals the total row count.
                if (row == lockEntryMap.getValue().size()) {
                    entryGrid.setColumnProperty(lockEntryMap.getKey(), "vi", false);
                }
            }
        }
    }

    /**
     * Read-modify-write of the cached lockMap: it parses the JSON, copies the row set for this
     * column, adds the row and writes the map back. Because sets are used, marking the same cell
     * twice has no further effect.
     */
    private void setLockMapCache(String feature, int rowIndex) {
        Map<String, Set<Integer>> lockMap = new HashMap<>(16);
        Set<Integer> rows = new HashSet<>(10);
        String lock = this.getPageCache().get("lockMap");
        if (StringUtils.isNotBlank(lock)) {
            lockMap = (Map<String, Set<Integer>>) SerializationUtils.fromJsonString(lock, Map.class);
            if (lockMap.get(feature) != null) {
                rows = new HashSet<>(lockMap.get(feature));
            }
        }
        rows.add(rowIndex);
        lockMap.put(feature, rows);
        this.getPageCache().put("lockMap", SerializationUtils.toJsonString(lockMap));
    }

    /**
     * 查找特性
     */
    public Map<String, Object> getFeatrue(List<Map<String, Object>> listValue, String id) {
        // Returns the Features of the first item whose Id matches and whose Features is not blank.
        // A JSON string is parsed into a new map, and a Map value is returned without copying.
        // When nothing matches, a new empty map is returned.
        Map<String, Object> featureCopyAble = new HashMap<>();
        for (Map<String, Object> map : listValue) {
            Object vfeatures = map.get("Features");
            if (id.equals(map.get("Id")) && StringUtils.isNotBlank(vfeatures)) {
                featureCopyAble = (vfeatures instanceof Map<?, ?>) ? (Map<String, Object>) vfeatures :
                        SerializationUtils.fromJsonString((String) vfeatures, Map.class);
                break;
            }
        }
        return featureCopyAble;
    }

    /**
     * 查找必填属性
     */
    public Boolean getMustInput(List<Map<String, Object>> listValue, String id) {
        // Returns false when no item matches or its value is blank. Returns null for
        // BasedataPropField and UserAvatarField items, so fieldRule disables their must-input
        // cell. The first matching non-blank value ends the search.
        Boolean mustInput = false;
        for (Map<String, Object> map : listValue) {
            // Entry controls keep the flag under EntryMustInput, so that key is read when
            // MustInput is absent.
            Object mustInputObj = map.get(BatchEditFieldPlugin.MUST_INPUT) != null ? map.get(BatchEditFieldPlugin.MUST_INPUT) : map.get("EntryMustInput");
            if (id.equals(map.get("Id"))) {
                if ("BasedataPropField".equals(map.get("_Type_")) || "UserAvatarField".equals(map.get("_Type_"))) {
                    mustInput = null;
                } else if (StringUtils.isNotBlank(mustInputObj)) {
                    mustInput = (Boolean) mustInputObj;
                    break;
                }
            }
        }
        return mustInput;
    }

    /**
     * Appends one row for a control. Its type is the _Type_ of the matching entity item (the last
     * match wins, and it stays empty when none matches). A null copy, voucher or must-input
     * argument disables that cell instead of setting a value. The visible and lock strings are
     * split on commas and each status is prefixed, so visible "new,edit" checks vnew and vedit.
     */
    private void fieldRule(String id, String name, String key, String visible, String lock, Boolean featureCopyAble, Boolean mustInput, Boolean isVoucher, ControlAp control, List<Map<String, Object>> entityItems) {
        String fieldType = "";
        for (Map e : entityItems) {
            if (id.equals(e.get("Id"))) {
                fieldType = (String) e.get("_Type_");
            }
        }
        // Writing inside beginInit/endInit keeps these initial values from being handled as user
        // edits in propertyChanged, which would otherwise add every row to changeRows.
        this.getModel().beginInit();
        final int rowIndex = this.getModel().createNewEntryRow(this.entryKey);
        this.getModel().setValue(BatchEditFieldPlugin.KEY_FIELD_ID, id, rowIndex);
        this.getModel().setValue(BatchEditFieldPlugin.KEY_FIELD_NAME, name, rowIndex);
        this.getModel().setValue(BatchEditFieldPlugin.KEY_FIELD_KEY, key, rowIndex);
        this.getModel().setValue(ENTRY_FIELD_TYPE, fieldType, rowIndex);
        if (featureCopyAble == null) {
            final FieldEdit field = (FieldEdit) this.getView().getControl("enablecopy");
            // Disables only this row's cell in the column, leaving other rows editable.
            field.setEnable(null, false, rowIndex);
        } else {
            this.getModel().setValue(BatchEditFieldPlugin.KEY_ENABLE_COPY, featureCopyAble, rowIndex);
        }
        if (isVoucher == null) {
            final FieldEdit field = (FieldEdit) this.getView().getControl("allowvoucher");
            field.setEnable(null, false, rowIndex);
        } else {
            this.getModel().setValue(BatchEditFieldPlugin.KEY_ALLOW_VOUCHER, isVoucher, rowIndex);
        }
        if (mustInput == null) {
            final FieldEdit field = (FieldEdit) this.getView().getControl("mustinput");
            field.setEnable(null, false, rowIndex);
        } else {
            this.getModel().setValue(BatchEditFieldPlugin.KEY_MUST_INPUT, mustInput, rowIndex);
        }
        if (StringUtils.isNotBlank(visible)) {
            String[] visibleStatus = visible.split(",");
            for (String status : visibleStatus) {
                this.getModel().setValue(BatchEditFieldPlugin.buildVisibleKey(status), true, rowIndex);
            }
        }
        if (StringUtils.isNotBlank(lock)) {
            String[] lockStatus = lock.split(",");
            for (String status : lockStatus) {
                this.getModel().setValue(BatchEditFieldPlugin.buildLockKey(status), true, rowIndex);
            }
        }

        // Stored so that entryGridBindData can disable the lview cell of field rows.
        boolean isFieldAp = false;
        if (control instanceof FieldAp) {
            isFieldAp = true;
        }
        this.getModel().setValue("isfieldap", isFieldAp, rowIndex);
        this.getModel().endInit();
    }

    /**
     * 通过状态名称获取状态的完整名称
     *
     * @param status 状态
     * @return String
     */
    private static String buildVisibleKey(String status) {
        // Example: "new" gives the column key "vnew".
        return String.format("v%s", status);
    }

    private static String buildLockKey(String status) {
        // Example: "edit" gives the column key "ledit".
        return String.format("l%s", status);
    }

    private static String getStatus(String fieldKey) {
        // Drops the one-character prefix, so "lsubmit" gives "submit".
        return fieldKey.substring(1);
    }

    /**
     * 构建可见或锁定属性的值
     *
     * @param propEditRow 分录行
     * @param isLock 是否构建锁定属性
     * @return 逗号分隔的状态列表
     */
    private String buildProperty(DynamicObject propEditRow, boolean isLock) {
        List<String> status = new ArrayList<>();
        String[] statusKeys = null;
        if (isLock) {
            statusKeys = BatchEditFieldPlugin.LOCK_STATUS;
        } else {
            statusKeys = BatchEditFieldPlugin.VISIBLE_STATUS;
        }
        // Keys are walked in array order, so the output order is fixed; for example, vnew and
        // vview checked give "new,view", and none checked gives an empty string.
        for (String statusKey : statusKeys) {
            if (propEditRow.getBoolean(statusKey)) {
                status.add(getStatus(statusKey));
            }
        }
        return status.stream().collect(Collectors.joining(","));
    }

    @Override
    public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
        // Cancels the default header handling and sets values here instead, which lets cells
        // disabled in lockMap be skipped.
        e.setCancel(true);
        EntryGrid entryGrid = this.getControl(this.entryKey);
        final int startIndex = 0;
        final int endIndex = entryGrid.getModel().getEntryRowCount(this.entryKey);

        String locks = this.getPageCache().get("lockMap");
        Map<String, List<Integer>> lockMap = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(locks, Map.class);
        // These are the rows disabled for the clicked column; when there are none, every row is
        // updated.
        List<Integer> rows = lockMap.get(e.getColKey());
        Set<Integer> rowSet = new HashSet<>(16);
        // Values are set in init mode, so propertyChanged does not run for each row; the changed
        // rows are collected in rowSet instead.
        this.getModel().beginInit();
        if (rows != null) {
            for (int i = startIndex; i < endIndex; i++) {
                if (!rows.contains(i)) {
                    boolean oldValue = (boolean) this.getModel().getValue(e.getColKey(), i);
                    // Only rows whose value actually changes are written and recorded, so
                    // untouched rows stay out of changeRows.
                    if (oldValue != e.isChecked()) {
                        this.getModel().setValue(e.getColKey(), e.isChecked(), i);
                        rowSet.add(i);
                    }
                }
            }
        } else {
            for (int i = startIndex; i < endIndex; i++) {
                boolean oldValue = (boolean) this.getModel().getValue(e.getColKey(), i);
                if (oldValue != e.isChecked()) {
                    this.getModel().setValue(e.getColKey(), e.isChecked(), i);
                    rowSet.add(i);
                }
            }
        }

        this.getModel().endInit();
        String changeRows = this.getPageCache().get(BatchEditFieldPlugin.CHANGE_ROWS);
        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            changeRowsSet = (Set<Integer>) SerializationUtils.fromJsonString(changeRows, Set.class);
        }
        if (changeRowsSet == null) {
            changeRowsSet = new HashSet<Integer>();
        }

        // Merges the rows flipped by this click into the cached edit set, so closeAndReturn sends
        // them back.
        changeRowsSet.addAll(rowSet);
        this.getPageCache().put(BatchEditFieldPlugin.CHANGE_ROWS, SerializationUtils.toJsonString(changeRowsSet));
        // Pushes the updated model values to the client grid.
        this.getView().updateView(this.entryKey);
        // The header is set straight to the clicked state rather than recomputed by
        // markColumnSelectAllStatus.
        setGridColAllValue(this.entryKey, e.getColKey(), e.isChecked());
    }
}
