// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Export: whether the list is exported as shown. */
public class ExportParameter extends OperationParameter {
    private boolean byList;
    @SimplePropertyAttribute(name = "ByList")
    public boolean isByList() { return byList; }
    public void setByList(Object v) { this.byList = v != null && Boolean.parseBoolean(v.toString()); }
}
