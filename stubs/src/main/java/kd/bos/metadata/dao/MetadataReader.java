// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.AbstractMetadata;

public class MetadataReader {
    public AbstractMetadata readMeta(String id, IDataEntityType designType, boolean withInherit) {
        boolean entity = designType != null && designType.getName() != null && designType.getName().contains("entity");
        return MetadataDao.readMeta(id, entity ? MetaCategory.Entity : MetaCategory.Form);
    }
    private String modelType;
    public MetadataReader() { }
    public MetadataReader(Boolean runtime) { }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public kd.bos.dataentity.serialization.DcxmlSerializer getDcxmlSerializer(Object ctx) { return new kd.bos.dataentity.serialization.DcxmlSerializer(new kd.bos.metadata.domainmodel.DomainModelBinder(kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType(modelType))); }
    public AbstractMetadata readMeta(String id, kd.bos.dataentity.metadata.IDataEntityType designType, boolean runtime, boolean withInherit) { return readMeta(id, designType, withInherit); }
}
