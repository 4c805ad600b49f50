// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

import java.util.Date;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMeta extends kd.bos.metadata.DesignMeta {
    private String modifierId;
    private Date modifyDate;
    private String modelType;

    public String getModifierId() { return modifierId; }
    public void setModifierId(String modifierId) { this.modifierId = modifierId; }
    public Date getModifyDate() { return modifyDate; }
    public void setModifyDate(Date modifyDate) { this.modifyDate = modifyDate; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
}
