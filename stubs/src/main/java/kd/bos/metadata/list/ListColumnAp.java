// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

/** A column of a list: the field it shows. */
public class ListColumnAp extends kd.bos.metadata.form.ControlAp<Object> {
    private String listFieldId;

    public String getListFieldId() { return listFieldId; }
    public void setListFieldId(String listFieldId) { this.listFieldId = listFieldId; }
    /** Takes the designer item's properties (Key, Name, FieldName, ...) into this column. */
    public void setProperties(java.util.Map<String, Object> item) { kd.bos.dataentity.serialization.DcJsonSerializer.applyProperties(this, item); }
}
