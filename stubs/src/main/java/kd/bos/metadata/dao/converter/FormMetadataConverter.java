// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/** formmeta becomes the form's metadata, entitymeta its entity, bound to the form. */
public class FormMetadataConverter extends MetadataConverter {
    @SuppressWarnings("unchecked")
    @Override
    public AbstractMetadata convertTo(Map<String, Object> content) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType((String) formMeta.get("ModelType"), true));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        Map<String, Object> form = new java.util.LinkedHashMap<>(formMeta);
        form.putIfAbsent("_Type_", typeOf());
        AbstractMetadata meta = (AbstractMetadata) ser.deserializeFromMap(form, null);
        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        if (meta instanceof FormMetadata && entityMeta != null) {
            Map<String, Object> entity = new java.util.LinkedHashMap<>(entityMeta);
            entity.putIfAbsent("_Type_", "EntityMetadata");
            ((FormMetadata) meta).bindEntityMetadata((EntityMetadata) ser.deserializeFromMap(entity, null));
        }
        return meta;
    }

    protected String typeOf() { return "FormMetadata"; }
}
