/*
 * Loads form and entity metadata templates from classpath XML resources and converts metadata
 * objects to and from maps, all through one DomainModelBinder built once from the model type.
 * getEntityMetadata and getFormMetadata each deserialize a fresh object on every call and stamp it
 * with the model type. The form also gets a newly generated string id, so two calls return forms
 * with different ids. Subclasses can swap the XML files by overriding getFormResource and
 * getEntityResource. serializeToMap sets the write-inherit flag on the shared binder, and no shown
 * code clears it, so later uses of getBinder see it set.
 */
package kd.bos.designer.dao;

import java.net.URL;
import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.DBServiceHelper;

public class DynamicFormTemplate implements IFormTemplate {

    private static final String FORM_RESOURCE = "/DynamicForm.xml";
    private static final String ENTITY_RESOURCE = "/DynamicEntity.xml";
    private final String modelType;
    final DomainModelBinder binder;

    public DynamicFormTemplate(String modelType) {
        this.modelType = modelType;
        this.binder = new DomainModelBinder(DomainModelType.getDomainModelType(this.modelType, false));
    }

    protected String getFormResource() {
        return FORM_RESOURCE;
    }

    protected String getEntityResource() {
        return ENTITY_RESOURCE;
    }

    public String getModelType() {
        return this.modelType;
    }

    @Override
    public DomainModelBinder getBinder() {
        return this.binder;
    }

    @Override
    public Map<String, Object> serializeToMap(Object el) {
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        // The flag is set after the serializer is created but before serializing; the serializer
        // holds the same binder, so the flag applies to this call.
        binder.setWriteInheritFlag(true);
        return (Map<String, Object>) ser.serializeToMap(el, null);
    }

    @Override
    public EntityMetadata getEntityMetadata() {
        DcxmlSerializer serXml = new DcxmlSerializer(binder);

        // The leading "/" resolves from the classpath root. Lookup always goes through
        // DynamicFormTemplate.class, even when a subclass overrides the resource name.
        URL entityUrl = DynamicFormTemplate.class.getResource(getEntityResource());
        EntityMetadata entityMeta = (EntityMetadata) serXml.deserialize(entityUrl, null);
        entityMeta.setModelType(this.modelType);
        return entityMeta;
    }

    @Override
    public FormMetadata getFormMetadata() {
        DcxmlSerializer serXml = new DcxmlSerializer(binder);

        URL formUrl = DynamicFormTemplate.class.getResource(getFormResource());
        FormMetadata formMeta = (FormMetadata) serXml.deserialize(formUrl, null);
        // genStringIds asks for one id, and element 0 is that id.
        formMeta.setId(DBServiceHelper.genStringIds("", 1)[0]);
        formMeta.setModelType(this.modelType);
        return formMeta;
    }

    @Override
    public Object deserializeFromMap(Map<String, Object> metaMap, Object baseObject) {
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        return ser.deserializeFromMap(metaMap, baseObject);
    }
}
