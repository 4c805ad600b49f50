// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** The copy operation: whether related entities and empty rows are copied. */
public class CopyParameter extends OperationParameter {
    private boolean isCopyRelateEntity;
    @SimplePropertyAttribute(name = "IsCopyRelateEntity")
    public boolean getIsCopyRelateEntity() { return isCopyRelateEntity; }
    public void setIsCopyRelateEntity(Object v) { this.isCopyRelateEntity = v != null && Boolean.parseBoolean(v.toString()); }
    private boolean copyEmptyRow;
    @SimplePropertyAttribute(name = "CopyEmptyRow")
    public boolean isCopyEmptyRow() { return copyEmptyRow; }
    public void setCopyEmptyRow(boolean v) { this.copyEmptyRow = v; }
}
