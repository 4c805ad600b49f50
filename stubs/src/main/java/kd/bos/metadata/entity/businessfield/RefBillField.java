// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** A reference to a bill: the id of the bill entity it points at. */
public class RefBillField extends Field<Object> {
    private String billEntityId;
    public String getBillEntityId() { return billEntityId; }
    public void setBillEntityId(String billEntityId) { this.billEntityId = billEntityId; }
}
