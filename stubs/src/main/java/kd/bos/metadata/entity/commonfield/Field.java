// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/** A field of an entity: its column and whether it must be filled. */
public class Field<T> extends EntityItem<T> {
    private String fieldName;
    private boolean mustInput;
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
