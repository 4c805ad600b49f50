// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;

/** Reads an entity's metadata back from the designer's form of it (FormMetadata.buildDesignMeta's "entitymeta"). */
public class MetadataSerializer {
    private final String modelType;
    private final DomainModelBinder binder;
    public MetadataSerializer(String modelType) {
        this.modelType = modelType;
        this.binder = new DomainModelBinder(new kd.bos.metadata.domainmodel.DomainModelType(modelType));
    }
    public DomainModelBinder getBinder() { return binder; }

    @SuppressWarnings("unchecked")
    public Object deserializeFromMap(Map<String, Object> content, Object target) {
        // a metadata object as serializeToMap wrote it (its "_Type_" names the class)
        if (content != null && content.get("_Type_") != null) return new kd.bos.dataentity.serialization.DcJsonSerializer(binder).deserializeFromMap(content, target);
        // one object of the design (e.g. a field's Features) by its "_Type_"
        if (content.get("Items") == null && content.get("_Type_") != null) return new kd.bos.dataentity.serialization.DcJsonSerializer(binder).deserializeFromMap(content, target);
        // a map of another element (its "_Type_"): read by its properties
        if (content.get("_Type_") != null && !"EntityMetadata".equals(content.get("_Type_"))) return new kd.bos.dataentity.serialization.DcJsonSerializer(binder).deserializeFromMap(content, target);
        EntityMetadata meta = target instanceof EntityMetadata ? (EntityMetadata) target : new EntityMetadata();
        meta.setId((String) content.get("Id"));
        meta.setKey((String) content.get("Key"));
        for (Map<String, Object> m : (List<Map<String, Object>>) content.get("Items")) {
            // the designer's items name their kind "_Type_"
            String type = String.valueOf(m.get("Type") != null ? m.get("Type") : m.get("_Type_"));
            EntityItem<?> item;
            if ("EntryEntity".equals(type)) item = new EntryEntity();
            else if (type.endsWith("Entity")) item = new MainEntity();
            else item = FormMetadataItems.newField(type);
            item.setId((String) m.get("Id"));
            item.setKey((String) m.get("Key"));
            item.setName(m.get("Name") == null ? null : new LocaleString(m.get("Name").toString()));
            item.setParentId((String) m.get("ParentId"));
            if (item instanceof Field) {
                ((Field<?>) item).setFieldName((String) m.get("FieldName"));
                ((Field<?>) item).setMustInput(Boolean.TRUE.equals(m.get("MustInput")));
            }
            meta.getItems().add(item);
        }
        return meta;
    }
    /** A metadata object (form, entity, control, rule) as the designer's map. */
    public Map<String, Object> serializeToMap(Object metadata) {
        return new kd.bos.dataentity.serialization.DcJsonSerializer(binder).serializeToMap(metadata, null);
    }
}
