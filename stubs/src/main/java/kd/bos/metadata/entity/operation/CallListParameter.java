// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Call a list: how it shows. */
public class CallListParameter extends OperationParameter {
    private String showType;
    @SimplePropertyAttribute(name = "ShowType")
    public String getShowType() { return showType; }
    public void setShowType(String v) { this.showType = v; }
}
