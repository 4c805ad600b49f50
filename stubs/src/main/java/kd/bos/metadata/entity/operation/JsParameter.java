// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Run a script: its code. */
public class JsParameter extends OperationParameter {
    private String jsCode;
    @SimplePropertyAttribute(name = "JsCode")
    public String getJsCode() { return jsCode; }
    public void setJsCode(String v) { this.jsCode = v; }
}
