// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.exception.ErrorInfo;

/**
 * A metadata (form, entity, ...): its id, key, name, model type, developer, and its elements (items), indexed by
 * id and key after createIndex.
 */
public abstract class AbstractMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String modelType;
    private String isv;
    private String bizappId;
    private String parentId;
    private String masterId;
    private String inheritPath;
    private final List<ErrorInfo> buildErrors = new ArrayList<>();
    private final Map<String, AbstractElement> index = new LinkedHashMap<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }

    /** The elements of this metadata (control appearances of a form, items of an entity). */
    protected abstract List<? extends AbstractElement> elements();

    public List<ErrorInfo> getBuildErrors() { return buildErrors; }

    public void createIndex() { createIndex(false); }

    public void createIndex(boolean rebuild) {
        index.clear();
        for (AbstractElement el : elements()) {
            if (el.getId() != null) index.put(el.getId(), el);
            if (el.getKey() != null) index.putIfAbsent(el.getKey(), el);
        }
    }

    /** The element with the id or key (after createIndex; searched when not indexed). */
    public AbstractElement getItemById(String idOrKey) {
        AbstractElement el = index.get(idOrKey);
        if (el != null) return el;
        for (AbstractElement e : elements()) {
            if (idOrKey != null && (idOrKey.equals(e.getId()) || idOrKey.equals(e.getKey()))) return e;
        }
        return null;
    }

    /** The root element: the one without parent. */
    public AbstractElement getRootItem() {
        for (AbstractElement e : elements()) {
            if (e.getParentId() == null || e.getParentId().isEmpty()) return e;
        }
        return elements().isEmpty() ? null : elements().get(0);
    }
    private String devType;
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
    private String modifierId;

    /** The id of the user who saved the design last. */
    public String getModifierId() { return modifierId; }
    public void setModifierId(String modifierId) { this.modifierId = modifierId; }
    private String isvSign;
    private Integer subSysId;
    private Boolean enableGlobalExtLimits;
    private kd.bos.metadata.MetaBuildContext buildContext;
    public String getIsvSign() { return isvSign; }
    public void setIsvSign(String isvSign) { this.isvSign = isvSign; }
    public String getInheritPath() { return inheritPath; }
    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
    public Integer getSubSysId() { return subSysId; }
    public void setSubSysId(Integer subSysId) { this.subSysId = subSysId; }
    public Boolean getEnableGlobalExtLimits() { return enableGlobalExtLimits; }
    public void setEnableGlobalExtLimits(Boolean enable) { this.enableGlobalExtLimits = enable; }
    public void setBuildContext(kd.bos.metadata.MetaBuildContext buildContext) { this.buildContext = buildContext; }
    public void addError(ErrorInfo error) { buildErrors.add(error); }
    /** The metadata as the designer shows it (its serialized map). */
    public java.util.Map<String, Object> buildDesignMeta(String lang) { return new kd.bos.dataentity.serialization.DcJsonSerializer(new kd.bos.metadata.domainmodel.DomainModelBinder(kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType(modelType))).serializeToMap(this, null); }
    /** Takes the stored row's ids (id, parent, master) into the metadata. */
    public void convertFromDesignMeta(kd.bos.metadata.AbstractDesignMeta designMeta) { if (designMeta.getId() != null) setId(designMeta.getId()); if (designMeta.getParentId() != null) setParentId(designMeta.getParentId()); if (designMeta.getMasterId() != null) setMasterId(designMeta.getMasterId()); }
}
