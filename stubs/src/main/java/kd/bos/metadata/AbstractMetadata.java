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
    private boolean inheritPath;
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
}
