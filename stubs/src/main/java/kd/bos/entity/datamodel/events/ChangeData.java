// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;
    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
    public int getRowIndex() { return rowIndex; }
    public DynamicObject getDataEntity() { return dataEntity; }
    public Object getOldValue() { return oldValue; }
    public Object getNewValue() { return newValue; }
}
