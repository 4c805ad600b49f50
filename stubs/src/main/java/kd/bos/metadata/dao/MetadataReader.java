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
    /** [name, locale design XML] of a form, empty when unknown. */
    public java.util.List<String> readFormMetaLangValues(String id) { return langValues(id, MetaCategory.Form); }
    public java.util.List<String> readEntityMetaLangValues(String id) { return langValues(id, MetaCategory.Entity); }
    private java.util.List<String> langValues(String id, MetaCategory category) { java.util.List<String> list = new java.util.ArrayList<>(); AbstractMetadata meta = MetadataDao.readMeta(id, category); if (meta == null) return list; list.add(meta.getName() == null ? MetadataDao.getNumberById(id) : meta.getName().toString()); list.add("<" + meta.getClass().getSimpleName() + "><Name>" + (meta.getName() == null ? "" : meta.getName().toString()) + "</Name></" + meta.getClass().getSimpleName() + ">"); return list; }
    /** [number, entityId, modelType, subSysId, parentId, type, design XML, inheritPath, isv, version, bizAppId, masterId], empty when unknown. */
    public java.util.List<Object> readMetaValues(String id, MetaCategory category) { java.util.List<Object> list = new java.util.ArrayList<>(); kd.bos.dataentity.entity.DynamicObject r = MetadataDao.row(id); AbstractMetadata meta = MetadataDao.readMeta(id, category); if (r == null || meta == null) return list; list.add(r.getString("number")); list.add(r.getString("entityid") == null ? id : r.getString("entityid")); list.add(r.getString("modeltype")); list.add(meta.getSubSysId() == null ? null : String.valueOf(meta.getSubSysId())); list.add(r.getString("parentid_id")); list.add(r.getString("type")); list.add(new kd.bos.dataentity.serialization.DcxmlSerializer(new kd.bos.metadata.domainmodel.DomainModelBinder(kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType(r.getString("modeltype")))).serializeToString(meta, null)); list.add(meta.getInheritPath()); list.add(r.getString("isv")); list.add(r.getLong("version")); list.add(r.getString("bizappid")); list.add(r.getString("masterid")); return list; }
    /** The entity design with the id. */
    public AbstractMetadata readEntityMetaByFormId(String id) { return MetadataDao.readMeta(id, MetaCategory.Entity); }
}
