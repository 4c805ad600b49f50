// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A design-time metadata document: id, key, name, its master (when extended) and model type. */
public class AbstractMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private String masterId;
    private String modelType;
    private String bizappId;
    private String devType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getMasterId() { return masterId == null ? id : masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
}
