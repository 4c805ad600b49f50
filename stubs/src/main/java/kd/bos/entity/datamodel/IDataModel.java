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
    DynamicObjectType getDataEntityType();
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
    void putContextVariable(String key, Object value);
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
}
