// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;

/** Writes metadata to the store (see MetadataDao): a form with its entity, or an entity alone. */
public class MetadataWriter {
    private final String modelType;

    public MetadataWriter(String modelType) { this.modelType = modelType; }

    /** {success, message} or {success:false, errors}. */
    public Map<String, Object> save(Boolean isDraft, AbstractMetadata[] metas) {
        Map<String, Object> result = new HashMap<>(4);
        DcJsonSerializer ser = new DcJsonSerializer(new DomainModelBinder(DomainModelType.getDomainModelType(modelType, true)));
        FormMetadata form = null;
        EntityMetadata entity = null;
        for (AbstractMetadata m : metas) {
            if (m instanceof FormMetadata) form = (FormMetadata) m; else if (m instanceof EntityMetadata) entity = (EntityMetadata) m;
        }
        // a form that owns its entity (the same id) is saved with it
        if (entity == null && form != null && form.getEntityMetadata() != null && form.getId() != null
                && form.getId().equals(form.getEntityMetadata().getId())) entity = form.getEntityMetadata();
        AbstractMetadata main = form != null ? form : entity;
        if (main == null || main.getId() == null) {
            result.put("success", false);
            result.put("errors", new ArrayList<>());
            return result;
        }
        MetadataDao.save(main.getId(), main.getKey(), modelType,
                form == null ? null : ser.serializeToMap(form, null), entity == null ? null : ser.serializeToMap(entity, null));
        if (main.getName() != null || main.getBizappId() != null || main.getIsv() != null) {
            kd.bos.dataentity.entity.DynamicObject row = MetadataDao.row(main.getId());
            if (main.getName() != null) row.set("name", main.getName().toString());
            if (main.getBizappId() != null) row.set("bizappid", main.getBizappId());
            if (main.getIsv() != null) row.set("isv", main.getIsv());
        }
        // the design's columns the host keeps beside it: its entity, kind of development, inheritance, last change
        kd.bos.dataentity.entity.DynamicObject row = MetadataDao.row(main.getId());
        row.set("basedatafield", new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_formmeta"),
                form != null && form.getEntityId() != null ? form.getEntityId() : main.getId()));
        if (main.getDevType() != null || row.get("type") == null) row.set("type", main.getDevType() == null ? "0" : main.getDevType());
        if (main.getParentId() != null) row.set("parentid", new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(MetadataDao.FORM_META), main.getParentId()));
        if (main.getMasterId() != null) row.set("masterid", main.getMasterId());
        if (main.getInheritPath() != null) row.set("inheritpath", main.getInheritPath());
        row.set("modifierid", kd.bos.context.RequestContext.get().getCurrUserId());
        row.set("modifydate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        if (row.get("enable") == null) row.set("enable", "1");
        MetadataDao.syncDesignTable(row);
        MetadataDao.syncEntityDesignTable(row);
        // the host's entity object list (bos_entityobject) is its saved entity designs: kept in step
        if (entity != null) {
            kd.bos.dataentity.entity.DynamicObject obj = standin.Store.get().find("bos_entityobject", entity.getId());
            if (obj == null) obj = new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_entityobject"), entity.getId());
            obj.set("number", entity.getKey());
            obj.set("name", row.getString("name"));
            obj.set("bizappid", row.getString("bizappid"));
            obj.set("modeltype", modelType);
            standin.Store.get().save("bos_entityobject", obj);
        }
        plugIn.saveRuntimeMeta(Boolean.TRUE.equals(isDraft), metas);
        result.put("success", true);
        result.put("message", ResManager.loadKDString("保存成功。", "MetadataWriter_7", "bos-metadata"));
        result.put("errors", new ArrayList<>());
        return result;
    }

    /** The metadata as stored design XML. */
    public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata[] metas) {
        DcxmlSerializer ser = new DcxmlSerializer(new DomainModelBinder(DomainModelType.getDomainModelType(modelType, true)));
        List<AbstractDesignMeta> list = new ArrayList<>();
        for (AbstractMetadata m : metas) {
            if (m == null) continue;
            AbstractDesignMeta d = m instanceof EntityMetadata ? new DesignEntityMeta() : new DesignFormMeta();
            d.setId(m.getId());
            d.setNumber(m.getKey());
            d.setDataXml(ser.serializeToString(m, null));
            // the design keeps the developer and development type of its metadata, as a deploy file carries them
            ((kd.bos.metadata.DesignMeta) d).setIsv(m.getIsv());
            ((kd.bos.metadata.DesignMeta) d).setDevType(m.getDevType());
            d.setParentId(m.getParentId());
            d.setMasterId(m.getMasterId());
            list.add(d);
        }
        return list;
    }
    public Map<String, Object> save(AbstractMetadata[] metas) { return save(Boolean.FALSE, metas); }
    /** Hears the save; writers may replace it. */
    protected FormmetaDaoPlugin plugIn = new FormmetaDaoPlugin();
}
