// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.property.RefProp;

import kd.bos.metadata.entity.commonfield.Field;

/** A reference to base data: the id of the entity it points at. */
public class BasedataField extends Field<Object> implements IBasedataField {
    private String baseEntityId;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    private String displayProp;
    private boolean bizBasedata;
    private final List<RefProp> refProps = new ArrayList<>();
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public boolean isBizBasedata() { return bizBasedata; }
    public void setBizBasedata(boolean bizBasedata) { this.bizBasedata = bizBasedata; }
    public List<RefProp> getRefProps() { return refProps; }
    private java.util.Set<String> runtimeRefProps = new java.util.LinkedHashSet<>(java.util.List.of("number", "name"));
    /** The base data's properties read at runtime: number and name, and those the field names. */
    public java.util.Set<String> getRuntimeRefProps() { return runtimeRefProps; }
    /**
     * The field tree under this field: this field, then the fields of the base data's design as "key.field"
     * (down to the levels asked for, through further base data fields).
     */
    public List<java.util.Map<String, Object>> createEntityTreeNodes(boolean withFields, int levels) {
        List<java.util.Map<String, Object>> nodes = new ArrayList<>();
        java.util.Map<String, Object> root = new java.util.LinkedHashMap<>();
        root.put("Id", getKey());
        root.put("Name", getName() == null ? getKey() : getName().getLocaleValue());
        nodes.add(root);
        if (withFields && levels > 1) addRefNodes(nodes, getKey(), getBaseEntityId(), levels - 1);
        return nodes;
    }
    private static void addRefNodes(List<java.util.Map<String, Object>> nodes, String prefix, String baseEntityId, int levels) {
        String id = kd.bos.metadata.dao.MetadataDao.getIdByNumber(baseEntityId, kd.bos.metadata.dao.MetaCategory.Entity);
        kd.bos.metadata.entity.EntityMetadata meta = (kd.bos.metadata.entity.EntityMetadata) kd.bos.metadata.dao.MetadataDao.readMeta(id == null ? baseEntityId : id, kd.bos.metadata.dao.MetaCategory.Entity);
        if (meta == null) return;
        for (kd.bos.metadata.entity.EntityItem<?> item : meta.getItems()) {
            if (!(item instanceof Field) || item.getKey() == null) continue;
            java.util.Map<String, Object> n = new java.util.LinkedHashMap<>();
            n.put("Id", prefix + "." + item.getKey());
            n.put("Name", item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
            n.put("ParentId", prefix);
            nodes.add(n);
            if (levels > 1 && item instanceof BasedataField) addRefNodes(nodes, prefix + "." + item.getKey(), ((BasedataField) item).getBaseEntityId(), levels - 1);
        }
    }
}
