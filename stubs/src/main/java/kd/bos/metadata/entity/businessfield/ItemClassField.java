// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** A base data field of several types: the field that holds the type. */
public class ItemClassField extends Field<Object> {
    private String typeFieldId;
    public String getTypeFieldId() { return typeFieldId; }
    public void setTypeFieldId(String typeFieldId) { this.typeFieldId = typeFieldId; }
}
