// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class QtyField extends DecimalField {
    private String unitFieldId;
    public String getUnitFieldId() { return unitFieldId; }
    public void setUnitFieldId(String unitFieldId) { this.unitFieldId = unitFieldId; }
}
