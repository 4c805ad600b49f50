// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.filter;

public class FilterColumnAp extends kd.bos.metadata.form.ControlAp<Object> {
    /** Takes the designer item's properties (Key, Name, FieldName, ...) into this column. */
    public void setProperties(java.util.Map<String, Object> item) { kd.bos.dataentity.serialization.DcJsonSerializer.applyProperties(this, item); }
}
