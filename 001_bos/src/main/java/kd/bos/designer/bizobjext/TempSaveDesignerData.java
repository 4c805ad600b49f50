/*
 * Test-save variant of designer saving. It overrides only the metadata writer, so the shared save
 * flow runs unchanged. The writer stores the form and entity XML in the extension test columns
 * instead of the formal metadata, marks the row status '1', and clears the extension cache.
 */
package kd.bos.designer.bizobjext;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dao.DesignerData;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.DesignEntityMeta;

/**
 * 业务对象扩展的测试保存：与正式保存做同样的校验，但元数据只写到扩展的测试数据(t_meta_bizobj_ext)，
 * 状态置为已保存未测试(1)，正式元数据不变。
 */
public class TempSaveDesignerData extends DesignerData {

    @Override
    protected MetadataWriter getMetadataWriter(String modelType) {
        // The only override: every save through this class goes through TempMetadataWriter.
        return new TempMetadataWriter(modelType);
    }

    private static class TempMetadataWriter extends MetadataWriter {

        TempMetadataWriter(String modelType) {
            super(modelType);
        }

        @Override
        public Map<String, Object> save(Boolean isDraft, AbstractMetadata[] metas) {
            List<AbstractDesignMeta> designMetas = convertToDesignMeta(metas);
            // The first metadata's Id is the key of the extension row.
            String id = metas[0].getId();
            String formData = null;
            String entityData = null;
            // The XML of a DesignEntityMeta becomes the entity data and every other design meta
            // the form data; if several of one kind occur, the last one wins.
            for (AbstractDesignMeta designMeta : designMetas) {
                if (designMeta instanceof DesignEntityMeta) {
                    entityData = designMeta.getDataXml();
                } else {
                    formData = designMeta.getDataXml();
                }
            }
            // The parameter order fits both the update and the insert statement, so one array
            // serves both.
            Object[] params = new Object[] {formData, entityData, new Date(), RequestContext.get().getCurrUserId(), id};
            int count = DB.update(DBRoute.meta, "update t_meta_bizobj_ext set fformdata_tag = ?, fentitydata_tag = ?, "
                    + "fmodifydate = ?, fmodifier = ?, fstatus = '1' where fid = ?", params);
            // Update-then-insert: an insert happens only when no row with this fid exists yet, and
            // it starts the row unpublished ('0').
            if (count == 0) {
                DB.execute(DBRoute.meta, "insert into t_meta_bizobj_ext(fformdata_tag, fentitydata_tag, fmodifydate, fmodifier, fid, "
                        + "fstatus, fispublished) values (?, ?, ?, ?, ?, '1', '0')", params);
            }
            // The cache is cleared after the write so that later reads load the new test data.
            DesignerDataUtil.clearBizExtCache(id);
            Map<String, Object> result = new HashMap<>(2);
            result.put("success", true);
            result.put("message", ResManager.loadKDString("保存成功。", "MetadataWriter_7", "bos-metadata"));
            return result;
        }
    }
}
