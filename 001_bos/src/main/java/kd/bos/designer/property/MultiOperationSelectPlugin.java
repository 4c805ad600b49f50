/*
 * Backs a picker form that lists operations in an entry grid and lets the user tick several of
 * them for network mutual-exclusion control. On new data the rows are built from the first context
 * element's Operations list and pre-ticked from the value parameter. After binding, rows inherited
 * from a parent entity that carry a lock are disabled, and their row indexes are cached as JSON
 * under lock_cache. Row clicks and the header select-all both read that cache so locked rows keep
 * their tick, and check changes recompute the header tick through a client-side grid call.
 * Confirming returns the ticked operations and an alias to the parent view, then closes the form.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.property.alias.NetCtrlOperationConverter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

/**
 * 功能 :网络互斥操作多选
 */
public class MultiOperationSelectPlugin extends AbstractFormPlugin implements EntryGridColAllCheckedListener, RowClickEventListener {
    private static final String ENTRY_KEY = "entryentity";
    //为获得列表操作传值使用
    private static final String OPERATION_KEY = "OperationKey";
    private static final String FCODE = "fcode";
    //可扩展的标识
    private static final String IS_EXT = "2";
    /**
     * Boolean column holding each row's selection; it is also the cell that gets disabled on
     * locked rows.
     */
    private static final String IS_CHECK = "ischeck";

    @Override
    public void initialize() {
        // Registers listeners so header select-all goes to entryGridColAllChecked, row clicks go
        // to entryRowClick and the OK button goes to click.
        this.addClickListeners("btnok");
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addColAllCheckedListener(this);
        entryGrid.addRowClickListener(this);
    }

    private void lockExtensibleEntryRow(){
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        // Without itemId nothing is locked and lock_cache is never written, so the later handlers
        // treat every row as free.
        if(StringUtils.isBlank(entityId)){
            return;
        }
        EntityMetadata entityMetadata =(EntityMetadata) MetadataDao.readMeta(entityId,MetaCategory.Entity);
        String devType =  entityMetadata.getDevType();
        if(IS_EXT.equals(devType)){
            // IDs of network-control operations inherited from the parent entity; only these rows
            // can be locked, so operations added by the extension itself always stay editable.
            Set<String> oriOpIds = ExtensibleDao.getBasePropIds(this.getPageCache(), MetaCategory.Entity, entityId,
                    entityMetadata.getParentId(), "NetworkControl", false, null);
            Set<Integer> lockRows = new HashSet<>(10);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_KEY);
            for (DynamicObject dynamicObject : entryEntity) {
                String opId = (String) dynamicObject.getString("fid");
                if(oriOpIds.contains(opId)){
                    ExtLockTypeEnum extLockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
                            entityMetadata.getModelType(), opId, "network");
                    // A plain lock freezes the row whatever its tick, while speciallock freezes it
                    // only when it is already ticked, so an inherited ticked operation cannot be
                    // unticked but an unticked one can still be picked.
                    if("lock".equals(extLockType.toString()) || ("speciallock".equals(extLockType.toString()) && dynamicObject.getBoolean(IS_CHECK))){
                        Object obj= dynamicObject.get("seq");
                        // seq is 1-based and may arrive as Integer or String; for example seq 3
                        // becomes row index 2, the 0-based form used by setEnable, getValue and
                        // the event handlers.
                        Integer row  = ((obj instanceof Integer) ?((Integer) obj).intValue() - 1 : Integer.parseInt(((String) obj)) - 1 );
                        lockRows.add(row);
                    }
                }
            }

            if(!lockRows.isEmpty()){
                // Stored in the page cache so the select-all and row-click handlers can skip
                // exactly these rows; nothing is stored when no row is locked.
                this.getPageCache().put("lock_cache",SerializationUtils.toJsonString(lockRows));
                for (Integer row : lockRows) {
                    getView().setEnable(Boolean.FALSE, row, IS_CHECK);
                }
            }

            //固定勾选列
            EntryGrid entryGrid=(EntryGrid)getView().getControl("entryentity");
            entryGrid.setColumnProperty(IS_CHECK, "isFixed", true);

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> ctx = (List) this.getView().getFormShowParameter().getCustomParam("context");
        // An empty context list returns before any row is created, leaving the grid empty.
        if (ctx.isEmpty()) {
            return;
        }
        //列表操作
        List<Map<String, Object>> operations = (List<Map<String, Object>>) ctx.get(0).get("Operations");
        IDataModel model = this.getModel();
        // Rows are created in one batch and filled by position, so rows[i] holds the i-th
        // operation in list order.
        int[] rows = model.batchCreateNewEntryRow(ENTRY_KEY, operations.size());
        Set<String> operationSet = new HashSet<>();
        //传过来的已选操作
        Object values = this.getView().getFormShowParameter().getCustomParam("value");
        //第一次进来没有值
        if (values instanceof List) {
            List<Map<String, Object>> oprationChecks = (List<Map<String, Object>>) values;
            oprationChecks.forEach(op -> operationSet.add((String) op.get("Id")));
        }
        int i = 0;
        for (Map<String, Object> op : operations) {
            model.setValue("fid", op.get("Id"), rows[i]);
            model.setValue(FCODE, op.get("Key"), rows[i]);
            model.setValue("fname", op.get("Name"), rows[i]);
            model.setValue("ftype", op.get("OperationType"), rows[i]);
            // Ticks are matched by operation Id, so duplicate Ids in value make no difference.
            boolean isCheck = operationSet.contains(op.get("Id"));
            model.setValue(IS_CHECK, isCheck, rows[i]);
            i++;
        }
        //如果有已选，计算标头的全选状态
        markColumnSelectAllStatus(IS_CHECK);
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_KEY);
        //屏蔽勾选列的筛选排序
        grid.setColumnProperty(IS_CHECK, "filter", false);
        grid.setColumnProperty(IS_CHECK, "sort", false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Locking runs after binding, once the rows filled in afterCreateNewData exist, so their
        // fid, seq and tick can be read.
        lockExtensibleEntryRow();
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> para = new HashMap<>(16);
            para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
            para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
            para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
            List<Map<String, Object>> operations = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_KEY);
            Set<Integer> checkRows = new HashSet<>(16);
            for (DynamicObject dynamicObject : entryEntity) {
                // Ticked rows are collected as 0-based indexes (seq minus one) so their values can
                // be read back through model.getValue.
                Integer row = ((Integer) dynamicObject.get("seq")).intValue() - 1;
                boolean isCheck =dynamicObject.getBoolean(IS_CHECK);
                if(isCheck){
                    checkRows.add(row);
                }
            }
            IDataModel model = this.getModel();
            for (Integer row : checkRows) {
                Map<String, Object> op = new HashMap<>();
                String id = (String) model.getValue("fid", row);
                // A row without fid gets a fresh Uuid16, so every returned operation carries an
                // Id.
                op.put("Id", StringUtils.isBlank(id) ? Uuid16.create().toString() : id);
                op.put("_Type_", "NetCtrlOperation");
                op.put("GroupId", "default_netctrl");
                // OperationKey and Key both carry the row's fcode.
                op.put(OPERATION_KEY, model.getValue(FCODE, row));
                op.put("Key", op.get(OPERATION_KEY));
                operations.add(op);
            }
            para.put("value", operations);
            //构造一个别名
            para.put("alias", new NetCtrlOperationConverter().convert(operations));
            // itemId, metaType and propertyName from the show parameters are echoed back alongside
            // the selection.
            this.getView().returnDataToParent(para);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every property change re-derives the header state for the changed column.
        String columnName = e.getProperty().getName();
        //选择行数变化，改变
        markColumnSelectAllStatus(columnName);

    }

    //根据各行勾选情况刷新标头全选状态
    private void markColumnSelectAllStatus(String columnName) {
        // Works in three passes: clear the header for the named column (or for every Boolean
        // column when columnName is null), drop each Boolean column that has an unticked row, then
        // tick the header of the columns that remain.
        DynamicObjectCollection cols = getModel().getEntryEntity(ENTRY_KEY);
        //需要从数据类型中获取复选框的key
        EntryProp entryProp = (EntryProp) getModel().getDataEntityType().findProperty(ENTRY_KEY);
        // ConcurrentHashMap lets the row loop remove keys while forEach is still iterating the
        // same map.
        Map<String, String> allCheckedCol = new ConcurrentHashMap<>();
        for (IDataEntityProperty prop : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
            if (prop instanceof BooleanProp) {
                allCheckedCol.put(prop.getName(), prop.getName());
            }
        }
        //初始化所有的列为标头未选
        for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
            if (columnName != null) {
                if (!columnName.equals(ctlKey.getKey()))
                    continue;
                setGridColAllValue(columnName, false);
            } else {
                setGridColAllValue(ctlKey.getKey(), false);
            }
        }
        //计算出所有列都选中的列名
        for (DynamicObject dym : cols) {
            allCheckedCol.forEach((k, v) -> {
                // A single unticked row removes the column; for example rows ticked true, false,
                // true drop ischeck, so its header stays cleared.
                if (!dym.getBoolean(k.toLowerCase())) {
                    allCheckedCol.remove(k);
                }
            });
        }
        //选择总行数大于0的时候，才刷新标头全选
        if (cols.size() > 0) {
            for (Map.Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
                setGridColAllValue(ctlKey.getKey(), true);
            }
        }

    }

    private void setGridColAllValue(String colKey, boolean checked) {
        // Sends a map with c as the column key and v as the checked flag to the client grid's
        // setGridColAllValue method.
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("c", colKey);
        ret.put("v", checked);
        clientViewProxy.invokeControlMethod(ENTRY_KEY, "setGridColAllValue", new Object[]{ret});
    }

    /**
     * Applies a header select-all in the model: every row not listed in lock_cache is set to the
     * header value, and locked rows keep their current tick.
     */
    public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
        //屏蔽前端服务执行自己的全选框逻辑，筛选条件下全选变成依据分页条件的全选，改变了与标头状态不一致
        e.setCancel(true);
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        int startIndex = 0;
        int endIndex = entryGrid.getModel().getEntryRowCount(ENTRY_KEY);
        String lock_cache = this.getPageCache().get("lock_cache");
        List<Integer> rows = new ArrayList<>(10);
        if (StringUtils.isNotBlank(lock_cache)) {
            rows = SerializationUtils.fromJsonString(lock_cache, List.class);
        }
        Set<Integer> updateRows = new HashSet<>(10);
        // Row writes happen between beginInit and endInit, and only rows whose value actually
        // changed are collected, so each of them is refreshed explicitly with updateView
        // afterwards.
        this.getModel().beginInit();
        // rows holds the 0-based indexes written by lockExtensibleEntryRow; without a cached list
        // the loop covers every row.
        if (rows != null && !rows.isEmpty()) {
            for (int i = startIndex; i < endIndex; i++) {
                if (!rows.contains(i)) {
                    boolean oldValue = (Boolean) this.getModel().getValue(e.getColKey(), i);
                    if (oldValue != e.isChecked()) {
                        this.getModel().setValue(e.getColKey(), e.isChecked(), i);
                        updateRows.add(i);
                    }
                }
            }
        } else {
            for (int i = startIndex; i < endIndex; i++) {
                boolean oldValue = (Boolean) this.getModel().getValue(e.getColKey(), i);
                if (oldValue != e.isChecked()) {
                    this.getModel().setValue(e.getColKey(), e.isChecked(), i);
                    updateRows.add(i);
                }
            }
        }
        this.getModel().endInit();
        for (Integer row : updateRows) {
            this.getView().updateView(IS_CHECK, row.intValue());
        }
        // The header is set straight to the clicked state rather than recomputed from the rows.
        setGridColAllValue(e.getColKey(), e.isChecked());
    }

    /**
     * 行单击事件
     */
    public void entryRowClick(RowClickEvent evt) {
        String lock_cache = this.getPageCache().get("lock_cache");
        List<Integer> lockList = new ArrayList<>(10);
        if (StringUtils.isNotBlank(lock_cache)) {
            lockList = SerializationUtils.fromJsonString(lock_cache, List.class);
        }
        int row=evt.getRow();
        // Clicking anywhere on a row toggles its tick, except on locked rows and for negative row
        // indexes.
        if (lockList.contains(row) || row < 0)
            return;
        boolean isCheck =(boolean) this.getModel().getValue(IS_CHECK,row);
        if(isCheck){
            this.getModel().setValue(IS_CHECK,false,row);
        }else{
            this.getModel().setValue(IS_CHECK,true,row);
        }
    }

}
