// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** View the flow chart: the entity and its bill id field. */
public class FlowchartParameter extends OperationParameter {
    private String entityName;
    @SimplePropertyAttribute(name = "EntityName")
    public String getEntityName() { return entityName; }
    public void setEntityName(String v) { this.entityName = v; }
    private String billIdField;
    @SimplePropertyAttribute(name = "BillIdField")
    public String getBillIdField() { return billIdField; }
    public void setBillIdField(String v) { this.billIdField = v; }
}
