/*
 * Builds EntityMetadata from a map. It creates a serializer for the map's "ModelType" and stores
 * it in the inherited serializer field, replacing it on each call. It sets the binder to zh_CN,
 * inherit flags and default-value serialization, then deserializes the map and casts the result to
 * EntityMetadata.
 */
package kd.bos.newdevportal.entity.designer;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.converter.MetadataConverter;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.EntityMetadata;

class EntityMetaConverter extends MetadataConverter {

	@Override
	public AbstractMetadata convertTo(Map<String, Object> content) {
		serializer = new MetadataSerializer(String.valueOf(content.get("ModelType")));

		DomainModelBinder binder = (DomainModelBinder) serializer.getBinder();

		binder.setLCId("zh_CN");
		binder.setWriteInheritFlag(true);
		binder.setSerializeDefaultValue(true);
		binder.setInheritFix(true);
		
		return (EntityMetadata) serializer.deserializeFromMap(content, null);
	}
}
