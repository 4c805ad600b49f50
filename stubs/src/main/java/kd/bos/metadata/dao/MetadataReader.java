// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.AbstractMetadata;

public class MetadataReader {
    public AbstractMetadata readMeta(String id, IDataEntityType designType, boolean withInherit) {
        boolean entity = designType != null && designType.getName() != null && designType.getName().contains("entity");
        return MetadataDao.readMeta(id, entity ? MetaCategory.Entity : MetaCategory.Form);
    }
}
