// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);
    kd.bos.entity.MainEntityType getDataEntityType();
    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject getEntryRowEntity(String entryKey, int row);
    int getEntryRowCount(String entryKey);
    int createNewEntryRow(String entryKey);
    int[] batchCreateNewEntryRow(String entryKey, int count);
    void deleteEntryData(String entryKey);
    void deleteEntryRow(String entryKey, int row);
    void deleteEntryRows(String entryKey, int[] rows);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int row);
    void beginInit();
    void endInit();
    void setDataChanged(boolean changed);
    boolean getDataChanged();
    Object createNewData();
    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key);
    void moveEntryRowsUp(String entryKey, int[] rows);
    void moveEntryRowsDown(String entryKey, int[] rows);
    /** A variable of the model's context (e.g. server-side filtering and sorting of entries). */
    default void putContextVariable(String key, Object value) { }
    /** The entry's rows that pass the grid's filter; the stand-in grid does not filter. */
    default int getFilterEntryRowCount(String entryKey) { return getEntryRowCount(entryKey); }
    default kd.bos.dataentity.entity.DynamicObject[] getFilterEntryRows(String entryKey, int start, int count) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = getEntryEntity(entryKey);
        int from = Math.min(Math.max(start, 0), rows.size());
        return rows.subList(from, Math.min(rows.size(), from + count)).toArray(new kd.bos.dataentity.entity.DynamicObject[0]);
    }
    Object getContextVariable(String key);
    /** Keeps the model's data in the page cache (the stand-in's model is always current). */
    default void updateCache() { }
    /** Inserts a new row at the index. */
    int insertEntryRow(String entryKey, int row);
    default int[] batchInsertEntryRow(String entryKey, int parentRow, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) rows[i] = insertEntryRow(entryKey, parentRow);
        return rows;
    }
    /** Sets the value of a row of a tree entry (rows are numbered across the whole entry). */
    default void setValue(String key, Object value, int row, int parentRow) { setValue(key, value, row); }

    void setItemValueByID(String key, Object pk);
    void clearNoDataRow();
    void moveEntryRowUp(String entryKey, int row);
    void moveEntryRowDown(String entryKey, int row);
    void setEntryRowTop(String entryKey, int[] rows);
    /** Sets a reference field of an entry row by the referenced object's id. */
    default void setItemValueByID(String key, Object pk, int row) { setValue(key, pk, row); }
    /** Sets a reference field of an entry row by the referenced object's number. */
    default void setItemValueByNumber(String key, String number, int row) { setValue(key, number, row); }
    /** Whether the form's data was created or loaded. */
    default boolean isDataLoaded() { return getDataEntity() != null; }
    /** The store's objects of the type's entity with these ids, by id (ids not found are left out). */
    default java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> loadReferenceDataBatch(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> objects = new java.util.LinkedHashMap<>();
        for (Object pk : pks) {
            kd.bos.dataentity.entity.DynamicObject o = standin.Store.get().find(type.getName(), pk);
            if (o != null) objects.put(pk, o);
        }
        return objects;
    }
}
