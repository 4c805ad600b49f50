/*
 * Drives a form-designer tab that lists the edited form's fields and entries in a grid, with one
 * checkbox column per visibility status and per lock status, and turns those checks back into
 * Visible and Lock property settings. refreshEntryData walks the form metadata tree through
 * fillEntryData and fieldRule to build one row per matching control; a search first snapshots
 * every row into the page cache, so rows hidden by the filter keep their edits. Checkbox edits
 * arrive through propertyChanged and entryGridColAllChecked and mark the tab unsynchronized.
 * getTabPageData emits the edits when the designer switches, closes or merges tabs. The page cache
 * holds all shared state: the filter, the snapshot, changed rows, per-column locked rows and the
 * sync flag.
 */
package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.mvc.form.IFormController;
import kd.bos.newdevportal.designer.AbstractFormDesignerTabPlugin;
import kd.bos.newdevportal.designer.DesignerTabCloseEvent;
import kd.bos.newdevportal.designer.DesignerTabRefreshEvent;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;

public class BatchEditFieldPlugin extends AbstractFormDesignerTabPlugin implements ClickListener, SearchEnterListener,
        EntryGridBindDataListener, EntryGridColAllCheckedListener {

    private static final String KEY_FIELD_KEY = "fieldkey";
    private static final String KEY_FIELD_NAME = "fieldname";
    private static final String KEY_FIELD_ID = "fieldid";

    /**
     * Visibility checkbox column keys; each is "v" plus a status name, and buildProperty drops the
     * first letter to rebuild the status list, e.g. "vedit" becomes "edit".
     */
    private static final String[] VISIBLE_STATUS = {"vinit", "vnew", "vedit", "vview", "vsubmit", "vaudit"};

    /**
     * Lock checkbox column keys written by buildProperty; "lview" is not among them, so that
     * column is never turned into part of a Lock value here.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String[] LOCK_STATUS = {"lnew", "ledit", "lsubmit", "laudit"};

    /**
     * PageCache中存储的修改过的行index数据
     */
    private static final String CHANGE_ROWS = "changeRows";


    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * Key shared by the grid control and by the model entry entity it shows, so the same string
     * addresses both the view and the data.
     */
    String entryKey = "entryap";

    private static final String ENTRY_FIELD_TYPE = "fieldtype";

    @Override
    public void initialize() {
        // The search box feeds search(), and the grid's bind-data hook lets entryGridBindData
        // adjust cells and columns each time rows are sent to the client.
        Search searchEdit = getControl("searchap");
        searchEdit.addEnterListener(this);
        EntryGrid entryGrid = getControl(entryKey);
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl(this.entryKey);
        entryGrid.addColAllCheckedListener(this);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Field types whose rows get every lock column, including "lview", marked as locked in the
        // lockMap cache below.
        ArrayList<String> list = new ArrayList<>(Arrays.asList("ModifierField", "CreateDateField", "ModifyDateField",
                "UserAvatarField", "BasedataPropField", "BaseUnitqtyField", "PrintCountField", "BillStatusField", "CreaterField"));
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(this.entryKey);
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return;
        }

        // Counts rows in entity order; after the loop it equals the total row count and is
        // compared with each column's locked-row count.
        int row = 0;
        boolean isFieldAp;
        for (DynamicObject dynamicObject : dynamicObjects) {
            isFieldAp = dynamicObject.getBoolean("isfieldap");
            // Rows built from a FieldAp always get their "lview" cell locked; entry rows do not.
            if (isFieldAp) {
                this.setLockMapCache("lview", row);
            }

            String fieldType = dynamicObject.getString("fieldtype");
            if (list.contains(fieldType)) {
                this.setLockMapCache("lnew", row);
                this.setLockMapCache("ledit", row);
                this.setLockMapCache("lview", row);
                this.setLockMapCache("lsubmit", row);
                this.setLockMapCache("laudit", row);
            }
            // RadioGroupField rows get every lock column and every visibility column locked.
            if ("RadioGroupField".equals(fieldType)) {
                this.setLockMapCache("lnew", row);
                this.setLockMapCache("ledit", row);
                this.setLockMapCache("lview", row);
                this.setLockMapCache("lsubmit", row);
                this.setLockMapCache("laudit", row);

                this.setLockMapCache("vinit", row);
                this.setLockMapCache("vnew", row);
                this.setLockMapCache("vedit", row);
                this.setLockMapCache("vview", row);
                this.setLockMapCache("vsubmit", row);
                this.setLockMapCache("vaudit", row);
            }

            row++;
        }

        EntryGrid entryGrid = getView().getControl(this.entryKey);
        // lockMap is JSON in the page cache: column key to the list of row indexes locked in that
        // column, built up by setLockMapCache.
        String lock = this.getPageCache().get("lockMap");
        if(StringUtils.isNotBlank(lock)){
            Map<String, List<Integer>> lockMap =  SerializationUtils.fromJsonString(lock,Map.class);
            Map<String,Object> data = e.getData();
            Map<String, Integer> dataIndex = (Map<String, Integer>) data.get("dataindex");
            //取出cprop的index
            Integer intcprop = dataIndex.get("cprop");

            List<Object> rows = (List<Object>) data.get("rows");
            // For each row i, every column whose locked list contains i is appended to that row's
            // "blank" list, creating the list on first use. Example: lockMap {"lview":[0,2]} adds
            // "lview" to the blank list of rows 0 and 2 only.
            for(int i =0;i<rows.size();i++){
                List<Object> rowObjList = (List<Object>) rows.get(i);
                //取出cprop对象
                Map<Object,Object> cpropMap = (Map<Object, Object>) rowObjList.get(intcprop);
                for(Map.Entry<String, List<Integer>> entry : lockMap.entrySet()){
                    if(entry.getValue() != null && entry.getValue().contains(i)){
                        List<String> blankList = (List<String>) cpropMap.get("blank");
                        if(blankList == null){
                            blankList = new ArrayList<>();
                            cpropMap.put("blank",blankList);
                        }
                        blankList.add(entry.getKey());
                    }
                }
            }
            e.getData().put("rows",rows);
            // A column whose locked-row count equals the total row count is hidden ("vi" false),
            // unless a search is in progress; any other column is shown. Example: 3 rows with
            // lview locked in rows 0, 1 and 2 hides lview; locked in only 0 and 2 shows it.
            for (Map.Entry<String, List<Integer>> lockEntryMap : lockMap.entrySet()){
                if(row == lockEntryMap.getValue().size()){
                    //不存在查询情况下设置为false
                    String search = this.getPageCache().get("search");
                    if(StringUtils.isBlank(search)){
                        entryGrid.setColumnProperty(lockEntryMap.getKey(), "vi", false);
                    }
                }else{
                    entryGrid.setColumnProperty(lockEntryMap.getKey(), "vi", true);
                }
            }
        }
    }

    /**
     * Reads the cached lockMap, adds row i to the set for this column and writes the whole map
     * back as JSON. The set drops duplicates, so binding the same rows again does not grow the
     * list. A blank cache starts a new map.
     */
    private void setLockMapCache(String feature, int i) {
        Map<String, Set<Integer>> lockMap = new HashMap<>(16);
        Set<Integer> rows = new HashSet<>(10);
        String lock = this.getPageCache().get("lockMap");
        if(StringUtils.isNotBlank(lock)){
            lockMap = SerializationUtils.fromJsonString(lock,Map.class);
            if(lockMap.get(feature) != null){
                rows = new HashSet<>(lockMap.get(feature));
            }
        }
        rows.add(i);
        lockMap.put(feature,rows);
        this.getPageCache().put("lockMap",SerializationUtils.toJsonString(lockMap));
    }

    /**
     * Only the first change in the change set is used. Its row index joins the "changeRows" set in
     * the page cache. The tab is then marked unsynchronized so the next tab switch or close sends
     * the data. Finally the changed column's select-all header is recomputed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String columnName = e.getProperty().getName();
        String changeRows = this.getPageCache().get("changeRows");

        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            //从缓存中取出已更改行
            changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
        }
        if (changeRowsSet == null) {
            changeRowsSet = new HashSet<>();
        }
        changeRowsSet.add(rowIndex);
        this.getPageCache().put("changeRows", SerializationUtils.toJsonString(changeRowsSet));
        //有数据需要保存，设为false
        this.setSynchronized(false);
        this.markColumnSelectAllStatus(columnName);
    }

    /**
     * Calls the client-side grid method setGridColAllValue with {"c": column key, "v": checked},
     * which sets that column's select-all header checkbox without touching row values.
     */
    private void setGridColAllValue(String entrygrid,String colKey,boolean checked){
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("c", colKey);
        ret.put("v", checked);
        clientViewProxy.invokeControlMethod(entrygrid, "setGridColAllValue", new Object[]{ret});
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        this.getPageCache().put("lockMap",null);
        this.getPageCache().put("filterValue",searchEnterEvent.getText());
        this.getPageCache().put("search","true");
        this.refreshEntryData(false);
        this.getView().updateView(entryKey);
        this.getPageCache().put("search",null);

    }


    /**
     * Page cache key for the snapshot of every row's status values: JSON map of field id to
     * {"visible": ..., "lock": ...}, each value a comma-joined status list.
     */
    private static String CACHE_KEY_MODELDATA = "entrydata";

    /**
     * Merges the current rows into the existing snapshot, so rows dropped by an earlier filter
     * stay in it while visible rows overwrite their own entries. With no rows the snapshot is left
     * as is.
     */
    private void cachePageData() {
        int count = getModel().getEntryRowCount(entryKey);

        if (count > 0) {
            String cacheDataStr = this.getPageCache().get(CACHE_KEY_MODELDATA);
            Map<String, Map<String, String>> data;
            data = StringUtils.isNotBlank(cacheDataStr)
                    ? SerializationUtils.fromJsonString(cacheDataStr, Map.class) : new HashMap<>(count);
            Map<String, String> para;
            String id, visible, lock;
            for (int i = 0; i < count; i++) {
                DynamicObject obj = getModel().getEntryRowEntity(entryKey, i);
                para = new HashMap<>();
                id = obj.getString(KEY_FIELD_ID);
                visible = buildProperty(obj, false);
                lock = buildProperty(obj, true);
                para.put("visible", visible);
                para.put("lock", lock);
                data.put(id, para);
            }
            this.getPageCache().put(CACHE_KEY_MODELDATA, SerializationUtils.toJsonString(data));
        }
    }

    /**
     * Returns the snapshot entry for one field id, or null when there is no snapshot or the id is
     * not in it.
     */
    private Map<String, String> getCacheData(String itemId) {
        String cacheDataStr = this.getPageCache().get(CACHE_KEY_MODELDATA);
        Map<String, Map<String, String>> data;
        data = StringUtils.isNotBlank(cacheDataStr)
                ? SerializationUtils.fromJsonString(cacheDataStr, Map.class) : new HashMap<>(3);
        return data.get(itemId);
    }

    private void cleatCachePageData() {
        this.getPageCache().remove(CACHE_KEY_MODELDATA);
    }

    /**
     * Hands the same Visible/Lock property list used for tab sync back to the parent view, then
     * closes this view.
     */
    public void closeAndReturn() {
        getView().returnDataToParent(getTabPageData());
        getView().close();
    }

    /**
     * 获取编辑列表页签的页面数据
     *
     * @return 页面数据
     */
    private List<Map<String, Object>> getTabPageData() {
        // Each field yields two entries, a Visible one and a Lock one, each holding itemId,
        // metaType "formmeta", propertyName and a comma-joined status value.
        List<Map<String, Object>> paras = new ArrayList<>(10);
        // The string read here is the entry-data snapshot under CACHE_KEY_MODELDATA, not the
        // changed-row set.
        String changeRows = this.getPageCache().get(CACHE_KEY_MODELDATA);

        Map<String, Map<String, String>> cacheDatas = new HashMap<>(10);
        if (StringUtils.isNotBlank(changeRows)) {
            cacheDatas = SerializationUtils.fromJsonString(changeRows, Map.class);
        }
        DynamicObjectCollection entryDatas = getModel().getEntryEntity(entryKey);
        Map<String, Object> para;
        for (DynamicObject obj : entryDatas) {
            para = new HashMap<>();
            String itemId = obj.getString(KEY_FIELD_ID);
            // 当前显示的行以分录数据为准，不再取缓存
            cacheDatas.remove(itemId);

            para.put(ITEM_ID, itemId);
            para.put(META_TYPE, "formmeta");
            para.put(PROPERTY_NAME, "Visible");
            String visible = "";
            visible = buildProperty(obj, false);
            para.put(VALUE, visible);
            paras.add(para);
            para = new HashMap<>();
            para.put(ITEM_ID, itemId);
            para.put(META_TYPE, "formmeta");
            para.put(PROPERTY_NAME, "Lock");
            String lock = buildProperty(obj, true);
            para.put(VALUE, lock);
            paras.add(para);
        }

        // 被查询过滤掉的行取缓存中的数据
        for (Map.Entry<String, Map<String, String>> it : cacheDatas.entrySet()) {
            para = new HashMap<>();
            String itemId = it.getKey();
            para.put(ITEM_ID, itemId);
            para.put(META_TYPE, "formmeta");
            para.put(PROPERTY_NAME, "Visible");
            String visible = it.getValue().get("visible");
            para.put(VALUE, visible);
            paras.add(para);

            para = new HashMap<>(16);
            para.put(ITEM_ID, itemId);
            para.put(META_TYPE, "formmeta");
            para.put(PROPERTY_NAME, "Lock");
            String lock = it.getValue().get("lock");
            para.put(VALUE, lock);
            paras.add(para);
        }

        return paras;
    }

    /**
     * Loads the metadata of the form being designed, using this view's show parameter and the meta
     * view id from the base class.
     */
    private FormMetadata getEditMeta() {
        return getFormMeta(getView().getFormShowParameter(), this.getMetaViewId());
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // A new data load clears the filter and the snapshot, rebuilds every row from metadata,
        // then recomputes every select-all header.
        this.getPageCache().put("filterValue", "");
        this.refreshEntryData(true);
        this.markColumnSelectAllStatus(null);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // For a form whose model type is DynamicFormModel, the view-lock, submit and audit columns
        // are hidden; for any other model type they are shown.
        if (StringUtils.equals("DynamicFormModel", getFormModelType(getView().getFormShowParameter()))) {
            getView().setVisible(false, "lview", "lsubmit", "laudit", "vsubmit", "vaudit");
        } else {
            getView().setVisible(true, "lview", "lsubmit", "laudit", "vsubmit", "vaudit");
        }
    }

    /**
     * Recursive walk of the layout tree. The form root resets the prefix to empty. An entry
     * container sets a localized entry prefix and adds its own row when it passes the filter. Each
     * FieldAp child gets a row, with a separate localized prefix for flat fields.
     */
    private void fillEntryData(ContainerAp containerAp, String prefix) {

        List<ControlAp<?>> controlAps = containerAp.getItems();
        List<ContainerAp<?>> containerAps = new ArrayList<>(10);
        List<EntryAp> entryAps = new ArrayList<>(10);
        if (containerAp instanceof FormAp) {
            prefix = "";
        } else if (containerAp instanceof EntryAp) {
            prefix = ResManager.loadKDString("单据体·", "BatchEditFieldPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN);
            String entryPrefix = ResManager.loadKDString("单据体名·", "BatchEditFieldPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN);
            if (showControlData(containerAp, entryPrefix)) {
                fieldRule(containerAp.getId(), entryPrefix + containerAp.getName().toString(),
                        containerAp.getKey(), containerAp.getVisible(), containerAp.getLock(), containerAp);
            }
        }
        for (ControlAp item : controlAps) {

            // The prefix goes only into the row name and the filter test; nested containers still
            // receive the container-level prefix, not the flat-field one.
            String checkPrefix = prefix;
            if (item instanceof FlatFieldAp) {
                checkPrefix = ResManager.loadKDString("平铺视图·", "BatchEditFieldPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN);
            }
            if (item instanceof FieldAp) {
                if (showControlData(item, checkPrefix)) {
                    fieldRule(item.getId(), checkPrefix + item.getName().toString(),
                            item.getKey(), item.getVisible(), item.getLock(), item);
                }
            }
            if (item instanceof EntryAp) {
                entryAps.add((EntryAp) item);
            } else if (item instanceof ContainerAp) {
                containerAps.add((ContainerAp) item);
            }
        }
        // 先处理普通容器，再处理单据体
        for (ContainerAp cap : containerAps) {
            fillEntryData(cap, prefix);
        }
        for (EntryAp eap : entryAps) {
            fillEntryData((ContainerAp) eap, prefix);
        }
    }

    /**
     * With init false the current rows are snapshotted before deleteEntryData wipes them; doing it
     * the other way round would lose unsaved checkbox edits. With init true the snapshot is
     * dropped and rows come only from metadata.
     */
    private void refreshEntryData(boolean init) {
        if (init) {
            this.cleatCachePageData();
        } else {
            this.cachePageData();
        }
        getModel().deleteEntryData(entryKey);
        FormMetadata formMetadata = this.getEditMeta();

        formMetadata.createIndex();

        fillEntryData((ContainerAp<?>) formMetadata.getRootAp(), "");
    }

    /**
     * Collects every boolean column of the entry row type. It clears the header of the given
     * column, or of all boolean columns when columnName is null. Each column where any row is
     * false is then removed. The remaining columns get a checked header, but only when the grid
     * has rows.
     */
    private void markColumnSelectAllStatus(String columnName) {
        DynamicObjectCollection cols = getModel().getEntryEntity(entryKey);
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().findProperty(entryKey);
        // A ConcurrentHashMap lets the forEach below remove keys while iterating; a plain HashMap
        // would throw ConcurrentModificationException there.
        Map<String, String> allCheckedCol = new ConcurrentHashMap<>();
        for (IDataEntityProperty prop : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
            if (prop instanceof BooleanProp) {
                allCheckedCol.put(prop.getName(), prop.getName());
            }
        }

        for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
            if (null != columnName) {
                if (columnName.equals(ctlKey.getKey())) {
                    this.setGridColAllValue(entryKey, columnName, false);
                }
            } else {
                this.setGridColAllValue(entryKey, ctlKey.getKey(), false);
            }
        }

        for (DynamicObject dym : cols) {
            allCheckedCol.forEach((k, v) -> {
                // Row values are read by the lowercased property name. Example: vedit true in all
                // three rows keeps it, so its header ends checked; one false row removes it and
                // the header stays cleared.
                if (!dym.getBoolean(k.toLowerCase())) {
                    allCheckedCol.remove(k);
                }
            });
        }
        if (0 < cols.size()) {
            for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
                this.setGridColAllValue(entryKey, ctlKey.getKey(), true);
            }
        }
    }

    /**
     * A blank filter shows every control. Otherwise a control matches if its key equals the filter
     * ignoring case, or its name contains the filter in lower case. It also matches if the prefix
     * plus its lowercased name contains the filter. Example: filter "AMOUNT" matches key "amount".
     * A control with a null name can match only by key.
     */
    private boolean showControlData(ControlAp<?> controlAp, String prefix) {
        String filterValue = this.getPageCache().get("filterValue");
        if (StringUtils.isBlank(filterValue)) {
            return true;
        }
        if (filterValue.equalsIgnoreCase(controlAp.getKey())
                || (
                controlAp.getName() != null && (controlAp.getName().toString().toLowerCase().contains(filterValue.toLowerCase())
                        || (prefix + controlAp.getName().toString().toLowerCase()).contains(filterValue.toLowerCase()))
        )
        ) {
            return true;
        }
        return false;
    }

    /**
     * Adds one grid row for a control. The field type comes from the field class's simple name for
     * a FieldAp, or from the control class otherwise, and is what entryGridBindData matches
     * against. Visibility and lock strings come from the metadata unless the snapshot holds this
     * id, in which case the cached values win.
     */
    private void fieldRule(String id, String name, String key, String visible, String lock, ControlAp controlAp) {
        FormMetadata formMetadata = getEditMeta();

        ControlAp<?> item = formMetadata.getItem(id);
        String fieldType = "";
        if (item instanceof FieldAp) {
            fieldType = ((FieldAp) item).getField().getClass().getSimpleName();
        } else {
            fieldType = item.getClass().getSimpleName();
        }
        // All writes for the new row sit between beginInit and endInit; endInit must be reached
        // after the last setValue of the row.
        getModel().beginInit();
        int rowIndex = getModel().createNewEntryRow(entryKey);
        getModel().setValue(KEY_FIELD_ID, id, rowIndex);
        getModel().setValue(KEY_FIELD_NAME, name, rowIndex);
        getModel().setValue(KEY_FIELD_KEY, key, rowIndex);
        getModel().setValue(ENTRY_FIELD_TYPE, fieldType, rowIndex);

        // 缓存中有修改过的值时优先使用
        Map<String, String> cacheData = this.getCacheData(id);
        if (cacheData != null) {
            visible = cacheData.get("visible");
            lock = cacheData.get("lock");
        }

        if (StringUtils.isNotBlank(visible)) {
            // Each status becomes a "v" column key, e.g. "init,edit" sets vinit and vedit. These
            // keys are set without checking that the column exists.
            String[] visibleStatus = visible.split(",");
            for (String status : visibleStatus) {
                getModel().setValue(buildVisibleKey(status), true, rowIndex);
            }
        }
        if (StringUtils.isNotBlank(lock)) {
            String[] lockStatus = lock.split(",");
            for (String status : lockStatus) {
                // Lock statuses are set only when the model has a matching "l" column, so a status
                // without a column is skipped silently.
                String lockType = buildLockKey(status);
                if (getModel().getProperty(lockType) != null) {
                    getModel().setValue(lockType, true, rowIndex);
                }
            }
        }

        // Stored per row so entryGridBindData can lock the view-lock cell for field rows; rows for
        // entry containers keep false.
        boolean isFieldAp = false;

        if (controlAp instanceof FieldAp) {
            isFieldAp = true;
        }
        getModel().setValue("isfieldap", isFieldAp, rowIndex);
        getModel().endInit();
    }


    private static String buildVisibleKey(String status) {
        return String.format("v%s", status);
    }

    private static String buildLockKey(String status) {
        return String.format("l%s", status);
    }


    /**
     * Drops the one-letter column prefix, e.g. "laudit" gives "audit"; this assumes keys of at
     * least one character.
     */
    private static String getStatus(String fieldKey) {
        return fieldKey.substring(1);
    }

    /**
     * 获取控件属性值
     */
    private String buildProperty(DynamicObject propEditRow, boolean isLock) {
        List<String> status = new ArrayList<>();
        String[] statusKeys = null;

        if (isLock) {
            statusKeys = LOCK_STATUS;
        } else {
            statusKeys = VISIBLE_STATUS;
        }
        for (String statusKey : statusKeys) {
            if (propEditRow.getBoolean(statusKey)) {
                status.add(getStatus(statusKey));
            }
        }
        return status.stream().collect(Collectors.joining(","));
    }

    @Override
    protected void fireSwitchTabEvent(SwitchDesignerTabEvent e) {
        // When nothing changed since the last sync the event is left untouched; otherwise the
        // property actions are attached and the tab is marked synchronized.
        if (isSynchronized()) {
            return;
        }

        e.addSetPropActionData(getUnsynchronizedData());
        // 默认在属性值设置完成后都进行同步？
        setSynchronized(true);
    }

    @Override
    protected void fireRefreshTabEvent(DesignerTabRefreshEvent e) {
        // Without a form controller service there is nothing to reload, and no refresh-finished
        // action is sent.
        IFormController formController = getView().getService(IFormController.class);
        if (null == formController) {
            return;
        }
        // 重新加载数据，并刷新对应列表
        formController.loadData();
        // 发送刷新完成Action
        e.getMainDesignView().sendFormAction(this.getView());
    }

    @Override
    protected void fireTabCloseEvent(DesignerTabCloseEvent e) {
        // A forced close, or a close while another tab has focus, goes to the base handling.
        // Otherwise pending edits are attached to the close event once and the tab is marked
        // synchronized.
        if (e.isForce() || !isFocusCurrentTab()) {
            super.fireTabCloseEvent(e);
            return;
        }

        if (isSynchronized()) {
            return;
        }

        e.addSetPropActionData(this.getUnsynchronizedData());
        setSynchronized(true);
    }

    @Override
    protected void fireMergeTabDataEvent(MergeDesignerTabDataEvent e) {
        // Only the focused tab merges its Visible/Lock list into the designer content, so
        // background tabs do not overwrite it.
        if (isFocusCurrentTab()) {
            mergeFormMeta(e.getProDesignerContent(), this.getTabPageData());
        }
    }

    /**
     * The flag is a string in the page cache, so a missing value parses as false. A model with no
     * loaded data counts as synchronized, which keeps a tab that never loaded from sending an
     * empty or partial list.
     */
    private boolean isSynchronized() {
        // 如果状态丢失直接认为已经同步了，
        return Boolean.parseBoolean(getView().getPageCache().get("synchronized")) || !this.getView().getModel().isDataLoaded();
    }

    private void setSynchronized(boolean sign) {
        // saveChanges writes the flag at once, so the next request sees the new sync state.
        getView().getPageCache().put("synchronized", String.valueOf(sign));
        getView().getPageCache().saveChanges();
    }

    /**
     * Returns an empty list when synchronized, else the full tab data; the data list is built only
     * when it will be sent.
     */
    private List<Map<String, Object>> getUnsynchronizedData() {
        if (isSynchronized()) {
            return Collections.emptyList();
        } else {
            return getTabPageData();
        }
    }

    @Override
    protected String getTabId() {
        return "batchedit";
    }

    /**
     * Replaces the grid's own select-all handling. Every row gets the header's new value except
     * rows listed as locked for that column. Only rows whose value actually changes are written
     * and recorded. Example: 4 rows with lockMap["ledit"] = [1,3] and ledit checked updates rows 0
     * and 2 at most.
     */
    public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
        e.setCancel(true);
        EntryGrid entryGrid = getControl(this.entryKey);
        int startIndex = 0;
        int endIndex = entryGrid.getModel().getEntryRowCount(this.entryKey);

        String locks = this.getPageCache().get("lockMap");
        Map<String,List<Integer>> lockMap = null;
        if (StringUtils.isNotBlank(locks)) {
            lockMap = SerializationUtils.fromJsonString(locks,Map.class);
        }

        // With no cached lockMap, or no locked rows for this column, every row is updated.
        List<Integer> rows = lockMap == null ? null : lockMap.get(e.getColKey());

        Set<Integer> rowSet = new HashSet<>(16);
        if(rows != null){
            for (int i = startIndex; i < endIndex; i++) {
                if(!rows.contains(i)){
                    boolean oldValue = (boolean) getModel().getValue(e.getColKey(), i);
                    if (!(oldValue == e.isChecked())) {
                        getModel().setValue(e.getColKey(), e.isChecked(), i);
                        rowSet.add(i);
                    }
                }
            }
        }else{
            for (int i = startIndex; i < endIndex; i++) {
                boolean oldValue = (boolean) getModel().getValue(e.getColKey(), i);
                if (!(oldValue == e.isChecked())) {
                    getModel().setValue(e.getColKey(), e.isChecked(), i);
                    rowSet.add(i);
                }
            }
        }


        String changeRows = this.getPageCache().get("changeRows");
        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
        }
        if (changeRowsSet == null) {
            changeRowsSet = new HashSet<>();
        }
        // The changed rows join those recorded by propertyChanged. The grid is then refreshed, and
        // the header is set to the requested state, since the default handling was cancelled.
        changeRowsSet.addAll(rowSet);
        this.getPageCache().put("changeRows", SerializationUtils.toJsonString(changeRowsSet));
        this.getView().updateView(entryKey);
        this.setGridColAllValue(entryKey, e.getColKey(), e.isChecked());
    }
}
