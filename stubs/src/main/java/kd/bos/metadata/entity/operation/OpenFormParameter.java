// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Open a form: the form, its model type, how and where it shows, the mobile bill. */
public class OpenFormParameter extends OperationParameter {
    private String form;
    @SimplePropertyAttribute(name = "Form")
    public String getForm() { return form; }
    public void setForm(String v) { this.form = v; }
    private String modelType;
    @SimplePropertyAttribute(name = "ModelType")
    public String getModelType() { return modelType; }
    public void setModelType(String v) { this.modelType = v; }
    private String showType;
    @SimplePropertyAttribute(name = "ShowType")
    public String getShowType() { return showType; }
    public void setShowType(String v) { this.showType = v; }
    private String targetKey;
    @SimplePropertyAttribute(name = "TargetKey")
    public String getTargetKey() { return targetKey; }
    public void setTargetKey(String v) { this.targetKey = v; }
    private String mobileBillNumber;
    @SimplePropertyAttribute(name = "MobileBillNumber")
    public String getMobileBillNumber() { return mobileBillNumber; }
    public void setMobileBillNumber(String v) { this.mobileBillNumber = v; }
}
