// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<Object> {

    private String refBaseFieldId;
    public String getRefBaseFieldId() { return refBaseFieldId; }
    public void setRefBaseFieldId(String refBaseFieldId) { this.refBaseFieldId = refBaseFieldId; }
    private String refDisplayProp;
    public String getRefDisplayProp() { return refDisplayProp; }
    public void setRefDisplayProp(String prop) { this.refDisplayProp = prop; }
}
