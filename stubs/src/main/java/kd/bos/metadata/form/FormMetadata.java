// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;

/** A form's layout metadata: its items are control appearances; the root one is the form's FormAp. */
public class FormMetadata extends AbstractMetadata {
    private String entityId;
    private List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }

    public List<ControlAp<?>> getItems() { return items; }
    public void setItems(List<ControlAp<?>> items) { this.items = items == null ? new ArrayList<>() : items; }
    @Override protected List<? extends AbstractElement> elements() { return items; }

    public EntityMetadata getEntityMetadata() { return entityMetadata; }
    /** Binds the form's entity: each field and entry control gets its entity item. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) { this.entityMetadata = entityMetadata; if (entityMetadata == null) return; /* the root entity's id is the design's */ if (entityMetadata.getRootEntity() != null && entityMetadata.getRootEntity().getId() == null) entityMetadata.getRootEntity().setId(entityMetadata.getId()); for (ControlAp<?> c : items) { if (c instanceof kd.bos.metadata.form.control.FieldAp) ((kd.bos.metadata.form.control.FieldAp) c).bindField(entityMetadata.getFieldById(((kd.bos.metadata.form.control.FieldAp) c).getFieldId())); if (c instanceof kd.bos.metadata.form.control.EntryAp) ((kd.bos.metadata.form.control.EntryAp) c).bindEntry(entityMetadata.getEntryById(((kd.bos.metadata.form.control.EntryAp) c).getEntryId())); } }

    public ControlAp<?> getItem(String idOrKey) {
        AbstractElement el = getItemById(idOrKey);
        return el instanceof ControlAp ? (ControlAp<?>) el : null;
    }

    public FormAp getRootAp() {
        for (ControlAp<?> el : items) if (el instanceof FormAp) return (FormAp) el;
        return null;
    }
    private java.util.List<kd.bos.metadata.extensible.ExtElement> extElements = new java.util.ArrayList<>();
    public java.util.List<kd.bos.metadata.extensible.ExtElement> getExtElements() { return extElements; }
    public void setExtElements(java.util.List<kd.bos.metadata.extensible.ExtElement> extElements) { this.extElements = extElements; }

    @Override
    public ControlAp<?> getItemById(String idOrKey) { return (ControlAp<?>) super.getItemById(idOrKey); }
    /** Indexes the controls and puts each into its container's items. */
    @Override public void createIndex(boolean rebuild) { super.createIndex(rebuild); for (ControlAp<?> c : items) if (c instanceof ContainerAp) ((ContainerAp<?>) c).getItems().clear(); for (ControlAp<?> c : items) { AbstractElement p = c.getParentId() == null ? null : getItemById(c.getParentId()); if (p instanceof ContainerAp && p != c) ((ContainerAp<?>) p).getItems().add(c); } }
    private String srcBizObjId;
    public String getSrcBizObjId() { return srcBizObjId; }
    public void setSrcBizObjId(String srcBizObjId) { this.srcBizObjId = srcBizObjId; }

    private String id;
    private String key;
    private kd.bos.dataentity.entity.LocaleString name;
    private String modelType;
    private String bizappId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public kd.bos.dataentity.entity.LocaleString getName() { return name; }
    public void setName(kd.bos.dataentity.entity.LocaleString name) { this.name = name; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }

    /**
     * The designer's form of the metadata: id, key, caption, modeltype, bizappid, items (the controls:
     * Id, Key, Name, Type, ParentId, FieldId, Invisible) and entitymeta (Items: Id, Key, Name, Type,
     * ParentId, FieldName, MustInput, and the field kind's own settings).
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", id);
        meta.put("key", key);
        meta.put("caption", name == null ? null : name.toString());
        meta.put("modeltype", modelType);
        meta.put("bizappid", bizappId);
        // the form's header as the designer's content names it
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("Id", id);
        header.put("Key", key);
        header.put("ModelType", modelType);
        header.put("Isv", getIsv());
        header.put("BizappId", bizappId);
        meta.put("formmeta", header);
        List<Object> controls = new ArrayList<>();
        for (ControlAp<?> c : items) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Id", c.getId());
            m.put("Key", c.getKey());
            m.put("Name", c.getName() == null ? null : c.getName().toString());
            m.put("Type", c.getClass().getSimpleName());
            m.put("ParentId", c.getParentId());
            if (c instanceof FieldAp) m.put("FieldId", ((FieldAp) c).getFieldId());
            if (c.isInvisible()) m.put("Invisible", true);
            controls.add(m);
        }
        meta.put("items", controls);
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("Id", entityMetadata.getId());
        entity.put("Key", entityMetadata.getKey());
        List<Object> entityItems = new ArrayList<>();
        for (EntityItem<?> item : entityMetadata.getItems()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Id", item.getId());
            m.put("Key", item.getKey());
            m.put("Name", item.getName() == null ? null : item.getName().toString());
            m.put("Type", item.getClass().getSimpleName());
            m.put("ParentId", item.getParentId());
            if (item instanceof kd.bos.metadata.entity.Entity) m.put("TableName", ((kd.bos.metadata.entity.Entity<?, ?>) item).getTableName());
            if (item instanceof Field) {
                m.put("FieldName", ((Field<?>) item).getFieldName());
                m.put("MustInput", ((Field<?>) item).isMustInput());
            }
            if (item instanceof kd.bos.metadata.entity.commonfield.DecimalField) m.put("Scale", ((kd.bos.metadata.entity.commonfield.DecimalField) item).getScale());
            if (item instanceof kd.bos.metadata.entity.businessfield.BasedataField) {
                m.put("BaseEntityId", ((kd.bos.metadata.entity.businessfield.BasedataField) item).getBaseEntityId());
                m.put("RefProps", String.valueOf(((kd.bos.metadata.entity.businessfield.BasedataField) item).getRefProps()));
            }
            if (item instanceof kd.bos.metadata.entity.businessfield.BasedataPropField) {
                m.put("RefBaseFieldId", ((kd.bos.metadata.entity.businessfield.BasedataPropField) item).getRefBaseFieldId());
                m.put("RefDisplayProp", ((kd.bos.metadata.entity.businessfield.BasedataPropField) item).getRefDisplayProp());
            }
            entityItems.add(m);
        }
        entity.put("Items", entityItems);
        meta.put("entitymeta", entity);
        // as the designer opens it: the form's and the entity's metadata, each item with its kind ("_Type_"), texts in the language
        kd.bos.metadata.domainmodel.DomainModelBinder binder = new kd.bos.metadata.domainmodel.DomainModelBinder(kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType(modelType));
        if (lang != null) binder.setLCId(lang);
        kd.bos.dataentity.serialization.DcJsonSerializer ser = new kd.bos.dataentity.serialization.DcJsonSerializer(binder);
        EntityMetadata bound = entityMetadata;
        entityMetadata = null;
        try {
            meta.put("formmeta", ser.serializeToMap(this, null));
        } finally {
            entityMetadata = bound;
        }
        Map<String, Object> designEntity = ser.serializeToMap(entityMetadata, null);
        for (Object item : (List<Object>) designEntity.getOrDefault("Items", new ArrayList<>())) {
            ((Map<String, Object>) item).put("Type", ((Map<String, Object>) item).get("_Type_"));
        }
        meta.put("entitymeta", designEntity);
        meta.put("modelType", modelType);
        return meta;
    }
    /** The controls as the designer draws them: each item serialized. */
    public java.util.List<java.util.Map<String, Object>> builderDesgnerControls() { java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>(); kd.bos.dataentity.serialization.DcJsonSerializer ser = new kd.bos.dataentity.serialization.DcJsonSerializer(new kd.bos.metadata.domainmodel.DomainModelBinder(kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType(getModelType()))); for (ControlAp<?> c : items) list.add(ser.serializeToMap(c, null)); return list; }
    private boolean runtime;
    /** Whether this is the runtime (deployed) metadata rather than the design. */
    public boolean isRuntime() { return runtime; }
    public void setRuntime(boolean runtime) { this.runtime = runtime; }
}
