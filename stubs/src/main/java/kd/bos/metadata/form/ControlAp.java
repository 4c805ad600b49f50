// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

/** The appearance of a control in a form's layout. */
public class ControlAp<T> extends AbstractElement {
    private boolean hidden;
    private String fieldName;

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    private int index;
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
}
