/*
 * Per-model template that supplies initial entity and form metadata, a domain binder, and
 * conversion between metadata objects and designer maps.
 */
package kd.bos.designer.dao;

import java.util.Map;

import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * 某一模型类型的表单模板：新表单、新实体的初始元数据，以及该模型下元数据与设计器数据(Map)的互转。
 */
public interface IFormTemplate {

    DomainModelBinder getBinder();

    Map<String, Object> serializeToMap(Object el);

    Object deserializeFromMap(Map<String, Object> metaMap, Object baseObject);

    EntityMetadata getEntityMetadata();

    FormMetadata getFormMetadata();
}
