/*
 * Lists every field of a form in a grid, one row each, with nine boolean feature flags, lets the
 * user edit them, and returns the changed rows to the parent view. afterCreateNewData rebuilds
 * form metadata from the view parameters and adds rows in a fixed order: header fields, then entry
 * fields (including nested field groups), then card entries. It reads each field's Features from
 * the entity metadata. Lock lists per row are cached in the page cache, and each data bind uses
 * them and the field types to disable cells, recording locked rows per column under "lockMap".
 * Edited row indexes build up under "changeRows", and the OK button turns those rows into Features
 * maps for the parent.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.designer.property.alias.FeaturesConverter;
import kd.bos.entity.Features;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 属性扩展-特性批量编辑页面插件
 */
public class BatchFeaturesEditPlugin extends AbstractFormPlugin implements EntryGridBindDataListener, EntryGridColAllCheckedListener {

    /**
     * Key of the button that ends editing and returns the changed rows.
     */
    private static final String BTN_OK = "ok";
    /**
     * Key of the entry that holds one row per field; it is used both as the model entry name and
     * as the grid control key.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRY_FIELD_ID = "fieldid";
    private static final String ENTRY_FIELD_NAME = "fieldname";
    private static final String ENTRY_FIELD_KEY = "fieldkey";
    private static final String ENTRY_PARENT_FIELD_TYPE = "parentfieldtype";
    private static final String ENTRY_PARENT_FIELD_ID = "parentid";
    private static final String ENTRY_FIELD_TYPE = "fieldtype";
    /**
     * Keys of the nine boolean feature columns; setFieldFeatures fills them from Features and
     * getRowFeatures reads them back under the Features property names.
     */
    private static final String ENTRY_COPYABLE = "copyable";
    private static final String ENTRY_IMPORTABLE = "importable";
    private static final String ENTRY_EXPORTABLE = "exportable";
    private static final String ENTRY_BULKEDITABLE = "bulkeditable";
    private static final String ENTRY_MULTIFILLABLE = "multifillable";
    private static final String ENTRY_SERIESNEWTOTE = "seriesnewtote";
    private static final String ENTRY_CONVERTTOTE = "converttote";
    private static final String ENTRY_ALLOWVOUCHER = "allowvoucher";
    private static final String ENTRY_F7BATCHFILL = "f7batchfill";
    /**
     * 国际化typeId
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String CHANGE_ROWS = "changeRows";


    /**
     * Registers this plugin as bind listener so entryGridBindData can disable cells and edit the
     * row payload each time grid data is sent to the client.
     */
    @Override
    public void initialize() {
        EntryGrid  entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addDataBindListener(this);
    }

    /**
     * The OK button drives closeAndReturn, and the column all-check listener lets
     * entryGridColAllChecked replace the grid's own select-all handling.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
        EntryGrid  entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addColAllCheckedListener(this);

    }

    /**
     * Builds one entry row per field, then sets the column header check states and caches the
     * extension lock lists. Row indexes follow the order of the three passes below, and the lock
     * caches refer to rows by those indexes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        PropertyEditHelper helper = new PropertyEditHelper();
        String modelType = helper.getModelType(this.getView());
        List<Map<String, Object>> formMeta = helper.getFormMeta(this.getView());
        List<Map<String, Object>> entityMeta = helper.getEntityMeta(this.getView());
        //转换为实体
        FormMetadata formMetadata = new FormMetadata();
        // Balance models are deserialized with a domain-model binder by wrapping the raw items in
        // a map typed as FormMetadata; every other model type goes through FormMetadataUtil.
        if ("BalanceModel".equals(modelType)) {
            DomainModelBinder binder = new DomainModelBinder(DomainModelTypeFactory.getDomainModelType("BalanceModel", true));
            DcJsonSerializer ser = new DcJsonSerializer(binder);
            Map<String, Object> form = new HashMap<>(2);
            form.put("Items", formMeta);
            form.put("_Type_", "FormMetadata");
            formMetadata = (FormMetadata) ser.deserializeFromMap(form, null);
        } else {
            formMetadata = FormMetadataUtil.getFormMetadata(formMeta);
        }
        formMetadata.createIndex();
        for (ControlAp<?> control : formMetadata.getItems()) {
            // Header pass: plain FieldAp items only, since entry fields and card-entry fields are
            // added by the later passes; the name is the field name inside a localized header
            // label.
            if (control instanceof FieldAp && !(control instanceof EntryFieldAp) && !(control instanceof CardEntryFieldAp)) {
                Features features = getFeatures(entityMeta, control.getId(), modelType);
                setFieldFeatures(control.getId(), String.format(ResManager.loadKDString("单据头·%s", "BatchFeaturesEditPlugin_0", BOS_DESIGNER_PLUGIN), control.getName().toString()), control.getKey(), features, entityMeta);
            }
        }

        for (ControlAp<?> control : formMetadata.getItems()) {
            // Entry pass: each entry's fields are prefixed with the entry name, or with its key
            // when the name is blank, e.g. key "entryentity" and field "Qty" give
            // "entryentity·Qty".
            if (control instanceof EntryAp) {
                for (ControlAp<?> controlAp : ((EntryAp) control).getItems()) {
                    if (controlAp instanceof EntryFieldAp) {
                        Features features = getFeatures(entityMeta, controlAp.getId(), modelType);
                        String s = control.getName().toString();
                        String name = StringUtils.isNotBlank(s) ? s : control.getKey();
                        setFieldFeatures(controlAp.getId(), name + "·" + controlAp.getName().toString(), controlAp.getKey(), features, entityMeta);
                    } else if (controlAp instanceof EntryFieldGroupAp) {
                        String s = control.getName().toString();
                        String name = StringUtils.isNotBlank(s) ? s : control.getKey();
                        addEntryFieldGroup(entityMeta, controlAp, modelType, name);
                    }
                }
            }
        }
        // 卡片分录，只识别卡片分录控件自身的特性，不识别卡片分录中的字段的特性
        for (ControlAp<?> controlAp : formMetadata.getItems()) {
            // Card entries get a single row for the control itself. The prefix comes from scanning
            // all items for the one whose id equals the parent id; the last match wins, and with
            // no match the name starts with "·".
            if (controlAp instanceof CardEntryFieldAp) {
                Features features = getFeatures(entityMeta, controlAp.getId(), modelType);
                String name = "";
                for (ControlAp<?> item : formMetadata.getItems()) {
                    if (item.getId().equals(controlAp.getParentId())) {
                        name = StringUtils.isNotBlank(item.getName().toString()) ? item.getName().toString() : item.getKey();
                    }
                }
                setFieldFeatures(controlAp.getId(), name + "·" + controlAp.getName().toString(), controlAp.getKey(), features, entityMeta);
            }
        }
        // 初始化列全选
        markColumnSelectAllStatus(null);
        // Must run after the rows exist, because it walks the entry rows and stores their indexes.
        putCacheLockInfo();
    }

    /**
     * 递归获取分录字段分组下的字段的特性
     *
     * @param entityMeta
     * @param controlAp
     * @param modelType
     * @param name
     */
    private void addEntryFieldGroup(List<Map<String, Object>> entityMeta, ControlAp<?> controlAp, String modelType, String name) {
        // Recurses into nested groups with the same prefix, so a field at any depth gets a row
        // named "prefix·field".
        for (ControlAp<?> groupFieldAp : ((EntryFieldGroupAp) controlAp).getItems()) {
            if (groupFieldAp instanceof EntryFieldAp) {

                Features features = getFeatures(entityMeta, groupFieldAp.getId(), modelType);
                setFieldFeatures(groupFieldAp.getId(), name + "·" + groupFieldAp.getName().toString(), groupFieldAp.getKey(), features, entityMeta);

            } else if (groupFieldAp instanceof EntryFieldGroupAp) {
                addEntryFieldGroup(entityMeta, groupFieldAp, modelType, name);
            }
        }
    }

    /**
     * Returns the Features of the first entity item whose Id matches and whose Features value is
     * non-blank. That value may already be a map or may be a JSON string, which is parsed first,
     * and it is deserialized with the model type's serializer. With no match, a new default
     * Features is returned.
     */
    private Features getFeatures(List<Map<String, Object>> listValue, String id, String modelType) {
        Features features = new Features();
        Map<String, Object> feature = new HashMap<>(16);
        for (Map<String, Object> map : listValue) {
            // 特性可能为json字符串或map
            Object vfeatures = map.get("Features");
            if (id.equals(map.get("Id")) && StringUtils.isNotBlank(vfeatures)) {
                feature = vfeatures instanceof Map ? (Map) vfeatures : (Map) SerializationUtils.fromJsonString((String) vfeatures, Map.class);
                features = (Features) new MetadataSerializer(modelType).deserializeFromMap(feature, null);
                break;
            }
        }
        return features;
    }

    /**
     * Looks up the field's type and parent id in the entity metadata, where the last matching item
     * wins, then the parent's type, and appends a row with those values and the nine flags. Fields
     * absent from the entity metadata get empty type and parent strings.
     */
    private void setFieldFeatures(String id, String name, String key, Features features, List<Map<String, Object>> entityMeta) {
        String fieldType = "";
        String parentId = "";
        String parentFieldType = "";
        for (Map e : entityMeta) {
            if (id.equals(e.get("Id"))) {
                fieldType = (String) e.get("_Type_");
                parentId = (String) e.get("ParentId");
            }
        }
        for (Map e : entityMeta) {
            if (e.get("Id").equals(parentId)) {
                parentFieldType = (String) e.get("_Type_");
            }
        }
        // The row values are written between beginInit and endInit, so they load as the row's
        // starting state and are not tracked as edits in changeRows.
        getModel().beginInit();
        int rowIndex = getModel().createNewEntryRow(ENTRY_ENTITY);
        getModel().setValue(ENTRY_FIELD_ID, id, rowIndex);
        getModel().setValue(ENTRY_PARENT_FIELD_TYPE, parentFieldType, rowIndex);
        getModel().setValue(ENTRY_PARENT_FIELD_ID, parentId, rowIndex);
        getModel().setValue(ENTRY_FIELD_NAME, name, rowIndex);
        getModel().setValue(ENTRY_FIELD_KEY, key, rowIndex);
        getModel().setValue(ENTRY_FIELD_TYPE, fieldType, rowIndex);
        getModel().setValue(ENTRY_COPYABLE, features.isCopyable(), rowIndex);
        getModel().setValue(ENTRY_MULTIFILLABLE, features.isMultiFillable(), rowIndex);
        getModel().setValue(ENTRY_F7BATCHFILL, features.isF7BatchFill(), rowIndex);
        getModel().setValue(ENTRY_IMPORTABLE, features.isImportable(), rowIndex);
        getModel().setValue(ENTRY_EXPORTABLE, features.isExportable(), rowIndex);
        getModel().setValue(ENTRY_SERIESNEWTOTE, features.isSeriesNewTote(), rowIndex);
        getModel().setValue(ENTRY_BULKEDITABLE, features.isBulkEditable(), rowIndex);
        getModel().setValue(ENTRY_CONVERTTOTE, features.isConvertTote(), rowIndex);
        getModel().setValue(ENTRY_ALLOWVOUCHER, features.isAllowvoucher(), rowIndex);
        getModel().endInit();

    }

    /**
     * Locks are applied in this order: the entity-level lock first, then the per-type locks for
     * each row. Each per-type lock disables a cell and adds its row to the column's list in
     * lockMap. The row counter is the index of the row in the entry collection, which is the same
     * index used by the lock caches.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        lockNotEditableFeatures();
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRY_ENTITY);
        if (dynamicObjects == null) {
            return;
        }
        int row = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String fieldType = dynamicObject.getString(ENTRY_FIELD_TYPE);
            String parentFieldType = dynamicObject.getString(ENTRY_PARENT_FIELD_TYPE);
            String parentId = dynamicObject.getString(ENTRY_PARENT_FIELD_ID);
            String fieldId = dynamicObject.getString(ENTRY_FIELD_ID);
            // 复制特性禁用
            lockCopyable(fieldType, row);
            // 系列生成及换版保留禁用
            lockSeriesNewTote(fieldType, row);
            // F7批量填充禁用
            lockF7BatchFill(isLockF7BatchFill(fieldType, parentId), row);
            // 版本转换保留禁用
            lockConvertTote(fieldType, row);
            // 导入导出禁用
            lockImportableExportable(fieldType, row);
            // 多行填充禁用
            lockMultifillable(parentFieldType, fieldType, row);
            byParentFieldTypeLock(parentFieldType, row);
            row++;
        }
        // The cached lockMap is applied to the outgoing payload: each payload row at position i
        // takes, into the "blank" list of its cprop cell map, every column whose locked rows
        // contain i. The list is created when it is missing.
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        String lock = this.getPageCache().get("lockMap");
        if (StringUtils.isNotBlank(lock)) {
            Map<String, List<Integer>> lockMap = SerializationUtils.fromJsonString(lock, Map.class);
            Map<String, Object> data = e.getData();
            Map<String, Integer> dataIndex = (Map<String, Integer>) data.get("dataindex");
            Integer intcprop = dataIndex.get("cprop");
            List<Object> rows = (List<Object>) data.get("rows");
            for (int i = 0; i < rows.size(); i++) {
                List<Object> rowObjList = (List<Object>) rows.get(i);
                Map<Object, Object> cpropMap = (Map<Object, Object>) rowObjList.get(intcprop);
                for (Map.Entry<String, List<Integer>> entry : lockMap.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().contains(i)) {
                        List<String> blankList = (List<String>) cpropMap.get("blank");
                        if (blankList == null) {
                            blankList = new ArrayList<>();
                            cpropMap.put("blank", blankList);
                        }
                        blankList.add(entry.getKey());
                    }
                }
            }
            e.getData().put("rows", rows);
            // 整列都被锁定时隐藏该列
            for (Map.Entry<String, List<Integer>> lockEntryMap : lockMap.entrySet()) {
                // A column is hidden when its locked-row count equals the row count. For example,
                // with 5 rows and copyable locked on rows 0 to 4, the sizes are 5 and 5, so the
                // column is hidden. The stored rows are de-duplicated sets, so repeated locks of
                // one cell do not inflate the count.
                if (row == lockEntryMap.getValue().size()) {
                    entryGrid.setColumnProperty(lockEntryMap.getKey(), "vi", false);
                }
            }
        }
        // 设置名称和key列固定
        entryGrid.setColumnProperty(ENTRY_FIELD_NAME, "isFixed", true);
        entryGrid.setColumnProperty(ENTRY_FIELD_KEY, "isFixed", true);

    }

    /**
     * For each row, reads the extension lock type of that field's Features property and sorts the
     * row index into the lock, unlock or special-lock list. Rows with any other lock type go into
     * no list. isUnLockColumn is true as soon as one row is unlocked. The lists are stored as JSON
     * for lockNotEditableFeatures.
     */
    private void putCacheLockInfo() {
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRY_ENTITY);
        if (dynamicObjects == null) {
            return;
        }
        List<Integer> lockRows = new ArrayList<>(1);
        List<Integer> unlockRows = new ArrayList<>(1);
        List<Integer> specialLockRows = new ArrayList<>(1);

        int row = 0;
        // 是否存在解锁的字段
        boolean isUnLockColumn = false;
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 得到特性的扩展锁
            ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityId, "Field", modelType, dynamicObject.getString(ENTRY_FIELD_ID), "Features");
            // 如果锁定添加队列
            if (ExtLockTypeEnum.lock.equals(lockType)) {
                lockRows.add(row);
                // 如果解锁添加到队列
            } else if (ExtLockTypeEnum.unlock.equals(lockType)) {
                isUnLockColumn = true;
                unlockRows.add(row);
            } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                specialLockRows.add(row);
            }
            row++;
        }
        this.getPageCache().put("isUnLockColumn_cache", String.valueOf(isUnLockColumn));
        this.getPageCache().put("lockRows_cache", SerializationUtils.toJsonString(lockRows));
        this.getPageCache().put("unlockRows_cache", SerializationUtils.toJsonString(unlockRows));
        this.getPageCache().put("specialLockRows_cache", SerializationUtils.toJsonString(specialLockRows));
    }

    /**
     * Acts only when the entity's own "BatchFeaturesEdit" lock is a special lock; the lock, unlock
     * and no-lock results leave every cell as it is. It relies on the row lists that
     * putCacheLockInfo cached during afterCreateNewData.
     */
    private void lockNotEditableFeatures() {
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        // 未指定实体时不处理
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        //从扩展锁的队列里判断是否禁止编辑特性
        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), entityId, "BatchFeaturesEdit");
        // 如果为特殊锁
        if (ExtLockTypeEnum.speciallock.equals(lockType)) {
            List<Integer> lockRows = SerializationUtils.fromJsonStringToList(this.getPageCache().get("lockRows_cache"), Integer.class);
            List<Integer> specialLockRows = SerializationUtils.fromJsonStringToList(this.getPageCache().get("specialLockRows_cache"), Integer.class);
            // 存在解锁的字段时逐行禁用
            if ("true".equals(this.getPageCache().get("isUnLockColumn_cache"))) {
                for (Integer lockRow : lockRows) {
                    this.getView().setEnable(false, lockRow, new String[]{ENTRY_COPYABLE, ENTRY_IMPORTABLE, ENTRY_EXPORTABLE, ENTRY_BULKEDITABLE, ENTRY_MULTIFILLABLE, ENTRY_SERIESNEWTOTE, ENTRY_CONVERTTOTE, ENTRY_ALLOWVOUCHER, ENTRY_F7BATCHFILL});
                }
                for (Integer specialLockRow : specialLockRows) {
                    this.getView().setEnable(false, specialLockRow, new String[]{ENTRY_COPYABLE, ENTRY_IMPORTABLE, ENTRY_BULKEDITABLE, ENTRY_MULTIFILLABLE, ENTRY_SERIESNEWTOTE, ENTRY_CONVERTTOTE, ENTRY_ALLOWVOUCHER, ENTRY_F7BATCHFILL});
                }
            } else {
                // Without unlocked fields, row -1 disables the eight non-export columns on every
                // row, and the fully locked rows are then row-locked as a whole.
                this.getView().setEnable(false, -1, new String[]{ENTRY_COPYABLE, ENTRY_IMPORTABLE, ENTRY_BULKEDITABLE, ENTRY_MULTIFILLABLE, ENTRY_SERIESNEWTOTE, ENTRY_CONVERTTOTE, ENTRY_ALLOWVOUCHER, ENTRY_F7BATCHFILL});
                // 如果存在锁定的行
                if (lockRows.size() > 0) {
                    // 转换为行号数组
                    Integer[] integers = lockRows.toArray(new Integer[lockRows.size()]);
                    // setRowLock takes an int array, so the boxed row list is unboxed here.
                    int[] rows = Arrays.stream(integers).mapToInt(Integer::valueOf).toArray();
                    // 禁用行
                    grid.setRowLock(true, rows);
                }
            }
        }
    }


    /**
     * Attachment count fields cannot be copyable; the cell is disabled, and the row is recorded so
     * bind and select-all handle it too.
     */
    private void lockCopyable(String fieldType, int row) {
        if ("AttachmentCountField".equals(fieldType)) {
            this.getView().setEnable(false, row, new String[]{ENTRY_COPYABLE});
            setLockMapCache(ENTRY_COPYABLE, row);
        }
    }

    /**
     * Adds one row index to a column's locked set in the cached lockMap and writes the map back as
     * JSON. Values come back from JSON as collections, so they are copied into a HashSet first and
     * duplicates collapse. For example, {"copyable":[2]} plus ("copyable", 2) stays [2], and
     * ("importable", 4) adds "importable":[4].
     */
    private void setLockMapCache(String feature, int i) {
        Map<String, Set<Integer>> lockMap = new HashMap<>(16);
        Set<Integer> rows = new HashSet<>(10);
        String lock = this.getPageCache().get("lockMap");
        // 缓存里对应的数据
        if (StringUtils.isNotBlank(lock)) {
            lockMap = SerializationUtils.fromJsonString(lock, Map.class);
            if (lockMap.get(feature) != null) {
                rows = new HashSet<>(lockMap.get(feature));
            }
        }
        rows.add(i);
        lockMap.put(feature, rows);
        this.getPageCache().put("lockMap", SerializationUtils.toJsonString(lockMap));
    }

    /**
     * A field whose parent is any entry kind loses series-new-tote. A field whose parent type is
     * blank, null, BalanceEntity or MainEntity loses both multi-fill and F7 batch fill.
     */
    private void byParentFieldTypeLock(String parentFieldType, int row) {
        if ("EntryEntity".equals(parentFieldType) || "SubEntryEntity".equals(parentFieldType)
                || "TreeEntryEntity".equals(parentFieldType) || "JsonSubEntryEntity".equals(parentFieldType)) {
            this.getView().setEnable(false, row, new String[]{ENTRY_SERIESNEWTOTE});
            setLockMapCache(ENTRY_SERIESNEWTOTE, row);
        }
        if ("".equals(parentFieldType) || parentFieldType == null || "BalanceEntity".equals(parentFieldType) || "MainEntity".equals(parentFieldType)) {
            this.getView().setEnable(false, row, new String[]{ENTRY_MULTIFILLABLE, ENTRY_F7BATCHFILL});
            setLockMapCache(ENTRY_MULTIFILLABLE, row);
            setLockMapCache(ENTRY_F7BATCHFILL, row);
        }
    }

    /**
     * A header-level large text field loses multi-fill. byParentFieldTypeLock may lock the same
     * cell, but the set in lockMap keeps one entry.
     */
    private void lockMultifillable(String parentFieldType, String fieldType, int row) {
        if (("".equals(parentFieldType) || parentFieldType == null) && "LargeTextField".equals(fieldType)) {
            this.getView().setEnable(false, row, new String[]{ENTRY_MULTIFILLABLE});
            setLockMapCache(ENTRY_MULTIFILLABLE, row);
        }
    }

    /**
     * Base data property fields and rich text fields lose both import and export.
     */
    private void lockImportableExportable(String fieldType, int row) {
        if ("BasedataPropField".equals(fieldType) || "RichTextField".equals(fieldType)) {
            this.getView().setEnable(false, row, new String[]{ENTRY_IMPORTABLE, ENTRY_EXPORTABLE});
            setLockMapCache(ENTRY_IMPORTABLE, row);
            setLockMapCache(ENTRY_EXPORTABLE, row);
        }
    }

    /**
     * Picture fields lose the version-conversion keep flag.
     */
    private void lockConvertTote(String fieldType, int row) {
        if ("PictureField".equals(fieldType)) {
            this.getView().setEnable(false, row, new String[]{ENTRY_CONVERTTOTE});
            setLockMapCache(ENTRY_CONVERTTOTE, row);
        }
    }

    /**
     * Returning true leaves the F7 batch-fill cell editable; returning false makes lockF7BatchFill
     * disable it. The first list in the "context" parameter holds entity items. A field whose
     * parent id matches the first of those items returns false. Otherwise only the listed
     * base-data-like types return true, e.g. a BasedataField in an entry stays editable and a
     * TextField does not.
     */
    private boolean isLockF7BatchFill(String fieldType, String parentId) {
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        List<Map<String, Object>> entities = formContext.get(0);
        Optional<Map<String, Object>> optional = entities.stream().filter(item -> item.get("Id").equals(parentId)).findFirst();
        if (optional.isPresent() && optional.get() != null) {
            Object id = optional.get().get("Id");
            if (StringUtils.isNotBlank(id) && entities.get(0).get("Id").equals(id)) {
                return false;
            }
        }
        switch (fieldType) {
            case "BasedataField":
            case "UserField":
            case "OrgField":
            case "AssistantField":
            case "CreaterField":
            case "MaterielField":
            case "CurrencyField":
            case "UnitField":
            case "AdminDivisionField":
                return true;
            default:
                return false;
        }
    }

    /**
     * Disables and records the F7 batch-fill cell when isLockF7BatchFill returned false.
     */
    private void lockF7BatchFill(boolean lockF7BatchFill, int row) {
        if (!lockF7BatchFill) {
            this.getView().setEnable(false, row, new String[]{ENTRY_F7BATCHFILL});
            setLockMapCache(ENTRY_F7BATCHFILL, row);
        }
    }

    /**
     * Large text and radio fields lose series-new-tote; every other type falls through unchanged.
     */
    private void lockSeriesNewTote(String fieldType, int row) {
        switch (fieldType) {
            case "LargeTextField":
            case "RadioField":
                this.getView().setEnable(false, row, new String[]{ENTRY_SERIESNEWTOTE});
                setLockMapCache(ENTRY_SERIESNEWTOTE, row);
                break;
        }
    }

    /**
     * 标记列全选状态
     *
     * @param columnName 列名称
     */
    private void markColumnSelectAllStatus(String columnName) {
        // Collects the entry's boolean columns, clears the header check of the named column (or of
        // all columns when the name is null), and drops every column that has a false cell in some
        // row. The remaining all-true columns are then checked, whatever column was named. For
        // example, copyable true in all 3 rows leaves copyable checked. With zero rows, all checks
        // stay cleared.
        DynamicObjectCollection cols = getModel().getEntryEntity(ENTRY_ENTITY);
        EntryProp entryProp = (EntryProp) getModel().getDataEntityType().findProperty(ENTRY_ENTITY);
        // 支持全选判断的列
        Map<String, String> allCheckedCol = new ConcurrentHashMap<String, String>();
        for (IDataEntityProperty prop : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
            if (prop instanceof BooleanProp) {
                allCheckedCol.put(prop.getName(), prop.getName());
            }
        }
        // 默认设置列全选非高亮状态
        for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
            if (columnName != null) {
                // 如果方法中的列名和控件名关联
                if (columnName.equals(ctlKey.getKey())) {
                    setGridColAllValue(ENTRY_ENTITY, columnName, false);
                }
            } else {
                // 未指定列时设置全部列为非高亮状态
                setGridColAllValue(ENTRY_ENTITY, ctlKey.getKey(), false);
            }
        }
        // 遍历每一行，如果该列的任何一行的值为 false 移除
        for (DynamicObject dym : cols) {
            allCheckedCol.forEach((k, v) -> {
                // Row values are read under the lowercased property name.
                if (!dym.getBoolean(k.toLowerCase())) {
                    allCheckedCol.remove(k);
                }
            });
        }
        // 当集合中还存在于集合的元素时，即该列都为勾选时，设置当前列勾选高亮状态
        if (cols.size() > 0) {
            for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
                setGridColAllValue(ENTRY_ENTITY, ctlKey.getKey(), true);
            }
        }
    }

    /**
     * 设置列表高亮
     *
     * @param entryGrid 列表编码
     * @param colKey    列编码
     * @param checked   勾选状态
     */
    private void setGridColAllValue(String entryGrid, String colKey, boolean checked) {
        // Sends the client a "setGridColAllValue" call for the grid, with "c" as the column key
        // and "v" as the checked state of its header box.
        final IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("c", colKey);
        ret.put("v", checked);
        clientViewProxy.invokeControlMethod(entryGrid, "setGridColAllValue", ret);
    }


    /**
     * Records the edited row in the cached changeRows set, so closeAndReturn returns it, and
     * refreshes the header check of the edited column. Only the first entry of the change set
     * supplies the row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 记录变化的行并刷新列全选状态
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String columnName = e.getProperty().getName();
        String changeRows = (String) this.getPageCache().get("changeRows");
        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
        }
        if (changeRowsSet == null) {
            changeRowsSet = new HashSet<>();
        }
        changeRowsSet.add(rowIndex);
        // 存放当前变化的队列
        this.getPageCache().put("changeRows", SerializationUtils.toJsonString(changeRowsSet));

        markColumnSelectAllStatus(columnName);

    }

    @Override
    public void click(EventObject e) {
        final Button button = (Button) e.getSource();
        // 根据按钮标识处理回填逻辑
        if (BTN_OK.equals(button.getKey().toLowerCase())) {
            closeAndReturn();
        }
    }

    /**
     * Builds one parameter map per changed row, holding the field id, the caller's metaType, the
     * property name "Features", the flag map and its alias from FeaturesConverter. With no
     * recorded changes, an empty list is returned. The view closes after handing the list to the
     * parent.
     */
    private void closeAndReturn() {
        // 获取当前已修改的行
        String changeRows = (String) this.getPageCache().get("changeRows");
        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
        }
        List<Map<String, Object>> paras = new ArrayList<>(10);
        if (changeRowsSet != null) {
            for (Integer rowIndex : changeRowsSet) {
                DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                Map<String, Object> para = new HashMap<>(5);
                // itemId为字段ID
                para.put("itemId", rowEntity.getString(ENTRY_FIELD_ID));
                para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
                para.put("propertyName", "Features");
                para.put("value", getRowFeatures(rowEntity));
                para.put("alias", (new FeaturesConverter()).convert(getRowFeatures(rowEntity)));
                paras.add(para);
            }
        }
        this.getView().returnDataToParent(paras);
        this.getView().close();
    }

    /**
     * Produces a map typed "_Type_" Features with the flags as strings under the Features property
     * names, the same shape getFeatures deserializes; AllowVoucher is the key for the allowvoucher
     * column.
     */
    private Map<String, Object> getRowFeatures(DynamicObject rowEntity) {
        Map<String, Object> features = new HashMap<>();
        features.put("_Type_", "Features");
        // 这里获取的value直接是String
        features.put("Copyable", rowEntity.getString(ENTRY_COPYABLE));
        features.put("MultiFillable", rowEntity.getString(ENTRY_MULTIFILLABLE));
        features.put("F7BatchFill", rowEntity.getString(ENTRY_F7BATCHFILL));
        features.put("Importable", rowEntity.getString(ENTRY_IMPORTABLE));
        features.put("Exportable", rowEntity.getString(ENTRY_EXPORTABLE));
        features.put("SeriesNewTote", rowEntity.getString(ENTRY_SERIESNEWTOTE));
        features.put("BulkEditable", rowEntity.getString(ENTRY_BULKEDITABLE));
        features.put("ConvertTote", rowEntity.getString(ENTRY_CONVERTTOTE));
        features.put("AllowVoucher", rowEntity.getString(ENTRY_ALLOWVOUCHER));

        return features;
    }


    /**
     * Cancels the grid's own select-all handling and sets the column to the header's state on
     * every row outside that column's locked set in lockMap. A value is written only where it
     * differs, and those rows go into changeRows. For example, with 4 rows, copyable locked on row
     * 1 and all unchecked, checking sets rows 0, 2 and 3.
     */
    @Override
    public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
        e.setCancel(true);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // 起始行下标
        int startIndex = 0;
        // 结束下标为当前分录的表格的总行数
        int endIndex = entryGrid.getModel().getEntryRowCount(ENTRY_ENTITY);
        String locks = this.getPageCache().get("lockMap");
        Map<String, List<Integer>> lockMap = SerializationUtils.fromJsonString(locks, Map.class);
        List<Integer> rows = lockMap.get(e.getColKey());
        // 存放当前变化行的数据
        Set<Integer> rowSet = new HashSet<>(16);
        // The bulk writes are bracketed in beginInit and endInit, and the rows they change are
        // added to changeRows explicitly below.
        getModel().beginInit();
        if (rows != null) {
            for (int i = startIndex; i < endIndex; i++) {
                if (!rows.contains(i)) {
                    boolean oldValue = (boolean) getModel().getValue(e.getColKey(), i);
                    if (oldValue != e.isChecked()) {
                        //将各行单元格的值设为全选框的勾选状态
                        getModel().setValue(e.getColKey(), e.isChecked(), i);
                        rowSet.add(i);
                    }
                }
            }
        } else {
            for (int i = startIndex; i < endIndex; i++) {
                boolean oldValue = (boolean) getModel().getValue(e.getColKey(), i);
                if (oldValue != e.isChecked()) {
                    //将各行单元格的值设为全选框的勾选状态
                    getModel().setValue(e.getColKey(), e.isChecked(), i);
                    rowSet.add(i);
                }
            }
        }
        getModel().endInit();

        String changeRows = (String) this.getPageCache().get("changeRows");
        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
        }
        if (changeRowsSet == null) {
            changeRowsSet = new HashSet<>();
        }
        changeRowsSet.addAll(rowSet);
        // 存放当前变化的队列
        this.getPageCache().put("changeRows", SerializationUtils.toJsonString(changeRowsSet));
        // The grid is refreshed so the client shows the new values, and the header box is set to
        // the state the user clicked.
        getView().updateView(ENTRY_ENTITY);
        setGridColAllValue(ENTRY_ENTITY, e.getColKey(), e.isChecked());
    }

}
