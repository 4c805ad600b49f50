// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;
import java.util.List;

/** The grid of an entry. */
public class EntryGrid extends AbstractGrid {
    private final java.util.List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent>> packageDataListeners = new java.util.ArrayList<>();
    public void addPackageDataListener(java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent> listener) { packageDataListeners.add(listener); }
    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new java.util.ArrayList<>();
    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) { dataBindListeners.add(listener); }
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) { record("cellStyle", styles); }

    public void hideOperateItems(String operationColumnKey, int row, List<String> operationKeys) {
        record("hideOperateItems row " + row + " " + operationColumnKey, operationKeys);
    }
    private final java.util.List<kd.bos.form.control.events.EntryGridColAllCheckedListener> colAllCheckedListeners = new java.util.ArrayList<>();
    public void addColAllCheckedListener(kd.bos.form.control.events.EntryGridColAllCheckedListener l) { colAllCheckedListeners.add(l); }

    /** A user's check of a column's "all" box: the listeners hear it; unless one cancels, every row takes the value. */
    public void colAllChecked(String colKey, boolean checked) {
        kd.bos.form.control.events.EntryGridColAllCheckedEvent e = new kd.bos.form.control.events.EntryGridColAllCheckedEvent(this, colKey, checked);
        for (kd.bos.form.control.events.EntryGridColAllCheckedListener l : new java.util.ArrayList<>(colAllCheckedListeners)) l.entryGridColAllChecked(e);
        if (e.isCancel()) return;
        for (int row = 0; row < getModel().getEntryRowCount(getKey()); row++) getModel().setValue(colKey, checked, row);
    }
    private final java.util.List<kd.bos.form.control.events.ItemClickListener> itemClickListeners = new java.util.ArrayList<>();
    /** Hears clicks on the items (buttons) inside the rows. */
    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) { itemClickListeners.add(listener); }
    /** Custom properties of a row, sent to the client. */
    public void setCustomProperties(String entryKey, int row, java.util.Map<String, Object> props) {
        record("customProperties " + entryKey + " row " + row, props);
    }
    private final java.util.List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new java.util.ArrayList<>();
    /** Hears clicks and double clicks on cells. */
    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) { cellClickListeners.add(listener); }
    private String focusField;
    /** Puts the focus on a cell. */
    public void focusCell(int row, String field) { focusField = field; record("focusCell", row + " " + field); }
    /** The entry whose rows the grid shows. */
    public String getEntryKey() { return entryKey == null ? getKey() : entryKey; }
    private String entryKey;
    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }
    /** Locks these columns of the grid. */
    public void setLock(String... keys) { record("lock", java.util.Arrays.toString(keys)); }
    /**
     * The host binds the entry's rows to the grid: the data sent to the client ("dataindex": each field's place in a
     * row, "cprop" last, a row's client properties; "rows") goes to the bind-data listeners, and the cells they blank
     * (locked cells) are recorded.
     */
    public void bindData() {
        if (dataBindListeners.isEmpty() || getModel() == null) return;
        kd.bos.dataentity.entity.DynamicObjectCollection entries = getModel().getEntryEntity(getEntryKey());
        java.util.Map<String, Integer> dataIndex = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject r : entries) for (String k : r.getValues().keySet()) dataIndex.putIfAbsent(k, dataIndex.size());
        dataIndex.put("cprop", dataIndex.size());
        java.util.List<Object> rows = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject r : entries) {
            java.util.List<Object> row = new java.util.ArrayList<>();
            for (String k : dataIndex.keySet()) row.add("cprop".equals(k) ? new java.util.HashMap<>() : r.get(k));
            rows.add(row);
        }
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("dataindex", dataIndex);
        data.put("rows", rows);
        kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(this, data);
        for (kd.bos.form.control.events.EntryGridBindDataListener l : new java.util.ArrayList<>(dataBindListeners)) l.entryGridBindData(e);
        java.util.List<Object> sent = (java.util.List<Object>) e.getData().get("rows");
        for (int i = 0; sent != null && i < sent.size(); i++) {
            Object blank = ((java.util.Map<?, ?>) ((java.util.List<?>) sent.get(i)).get(dataIndex.get("cprop"))).get("blank");
            if (blank != null) record("locked row " + i, blank);
        }
    }
}
