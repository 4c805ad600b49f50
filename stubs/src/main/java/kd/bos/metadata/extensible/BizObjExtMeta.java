// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.extensible;

import java.util.Date;

/** A business object extension (table t_meta_bizobj_ext): its model type, status and design data. */
public class BizObjExtMeta {
    private String id;
    private String modelType;
    private String status;
    private String formdata;
    private String entitydata;
    private long modifierId;
    private Date modifyDate;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getFormdata() { return formdata; }
    public void setFormdata(String formdata) { this.formdata = formdata; }
    public String getEntitydata() { return entitydata; }
    public void setEntitydata(String entitydata) { this.entitydata = entitydata; }
    public long getModifierId() { return modifierId; }
    public void setModifierId(long modifierId) { this.modifierId = modifierId; }
    public Date getModifyDate() { return modifyDate; }
    public void setModifyDate(Date modifyDate) { this.modifyDate = modifyDate; }
}
