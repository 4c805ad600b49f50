// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

/** formmeta becomes the form's metadata, entitymeta its entity, bound to the form. */
public class FormMetadataConverter extends MetadataConverter {
    @SuppressWarnings("unchecked")
    public kd.bos.metadata.AbstractMetadata convertTo(Map<String, Object> content) {
        // the stand-in's own design map (with its controls under "items") before the designer's content
        if (content.get("items") == null) return content.get("formmeta") instanceof Map ? designerContent(content) : null;
        FormMetadata meta = new FormMetadata();
        meta.setId((String) content.get("id"));
        meta.setKey((String) content.get("key"));
        meta.setName(content.get("caption") == null ? null : new LocaleString(content.get("caption").toString()));
        meta.setModelType((String) content.get("modeltype"));
        meta.setBizappId((String) content.get("bizappid"));
        if (content.get("formmeta") instanceof Map) meta.setIsv((String) ((Map<String, Object>) content.get("formmeta")).get("Isv"));
        if (content.get("formmeta") instanceof Map && ((Map<String, Object>) content.get("formmeta")).get("EntityId") != null) meta.setEntityId((String) ((Map<String, Object>) content.get("formmeta")).get("EntityId"));
        // the inheritance the header carries: parent, inherit path, kind of development, master
        if (content.get("formmeta") instanceof Map) {
            Map<String, Object> header = (Map<String, Object>) content.get("formmeta");
            meta.setParentId((String) header.get("ParentId"));
            meta.setInheritPath((String) header.get("InheritPath"));
            if (header.get("DevType") != null) meta.setDevType(String.valueOf(header.get("DevType")));
            meta.setMasterId((String) header.get("MasterId"));
        }
        Map<String, Object> entity = (Map<String, Object>) content.get("entitymeta");
        EntityMetadata em = entity == null ? new EntityMetadata() : (EntityMetadata) new MetadataSerializer(meta.getModelType()).deserializeFromMap(entity, null);
        meta.bindEntityMetadata(em);
        for (Map<String, Object> m : (List<Map<String, Object>>) content.get("items")) {
            String type = String.valueOf(m.get("Type"));
            ControlAp<?> c = newControl(type);
            c.setId((String) m.get("Id"));
            c.setKey((String) m.get("Key"));
            c.setName(m.get("Name") == null ? null : new LocaleString(m.get("Name").toString()));
            c.setParentId((String) m.get("ParentId"));
            c.setInvisible(Boolean.TRUE.equals(m.get("Invisible")));
            if (c instanceof FieldAp) {
                ((FieldAp) c).setFieldId((String) m.get("FieldId"));
                Object field = em.getItemById(String.valueOf(m.get("FieldId")));
                if (field instanceof kd.bos.metadata.entity.commonfield.Field) ((FieldAp) c).setField((kd.bos.metadata.entity.commonfield.Field<?>) field);
            }
            meta.getItems().add(c);
        }
        return meta;
    }

    protected String typeOf() { return "FormMetadata"; }

    /** The form designer's content: formmeta (a serialized form metadata) and entitymeta (its entity). */
    @SuppressWarnings("unchecked")
    private kd.bos.metadata.AbstractMetadata designerContent(Map<String, Object> content) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        kd.bos.metadata.domainmodel.DomainModelBinder binder = new kd.bos.metadata.domainmodel.DomainModelBinder(
                kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType((String) formMeta.get("ModelType"), true));
        kd.bos.dataentity.serialization.DcJsonSerializer ser = new kd.bos.dataentity.serialization.DcJsonSerializer(binder);
        Map<String, Object> form = new java.util.LinkedHashMap<>(formMeta);
        form.putIfAbsent("_Type_", typeOf());
        kd.bos.metadata.AbstractMetadata meta = (kd.bos.metadata.AbstractMetadata) ser.deserializeFromMap(form, null);
        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        if (meta instanceof FormMetadata && entityMeta != null) {
            Map<String, Object> entity = new java.util.LinkedHashMap<>(entityMeta);
            entity.putIfAbsent("_Type_", "EntityMetadata");
            ((FormMetadata) meta).bindEntityMetadata((EntityMetadata) ser.deserializeFromMap(entity, null));
        }
        return meta;
    }

    /** A control of the type the design map names (a host control class), else a plain control. */
    private static ControlAp<?> newControl(String type) {
        Class<?> c = new DomainModelBinder(null).bindToType(type);
        if (c != null && ControlAp.class.isAssignableFrom(c)) {
            try {
                return (ControlAp<?>) c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // a control without a plain constructor: a plain control
            }
        }
        return new ControlAp<Object>();
    }
}
