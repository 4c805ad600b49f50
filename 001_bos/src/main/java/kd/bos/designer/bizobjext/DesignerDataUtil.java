/*
 * Static helpers that move an extension through its status values. Opening a test preview builds
 * the test runtime metadata and a bos_bizextpreview dialog. Publishing is allowed only from status
 * "2"; extDeploy saves the design metadata under test mode, then marks the row published. Each
 * status write updates t_meta_bizobj_ext directly and then clears the bos_bizextmeta cache for
 * that id.
 */
package kd.bos.designer.bizobjext;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.BizObjExtMeta;
import kd.bos.metadata.extensible.BizObjExtPreviewService;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.datamanager.DataEntityCacheManager;

public class DesignerDataUtil {
    public static FormShowParameter createTestViewShowParameter(String id, String showType, String previewLang) {
        BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(id,
                OrmUtils.getDataEntityType(BizObjExtMeta.class), false);
        // Built for this id before the dialog parameter is returned, so it is in place when the
        // preview form loads.
        BizObjExtPreviewService.buildTestRuntimeMeta(id);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_bizextpreview");
        // These parameter names are the ones BizobjectExtPreviewPlugin reads: designer picks the
        // preview kind, and modelType gates the PC list preview.
        formShowParameter.setCustomParam("designer", showType);
        formShowParameter.setCustomParam("id", id);

        formShowParameter.setCustomParam("modelType", bizObjExtMeta.getModelType());
        formShowParameter.setCustomParam("preview_lang", previewLang);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("MobListMeta".equals(showType) || "MobMeta".equals(showType)) {
            // Mobile previews run without the dialog title bar.
            formShowParameter.setShowTitle(false);
        }
        return formShowParameter;
    }

    public static void createDeployShowParameter(AbstractFormPlugin formPlugin, String id, String callBackId) {
        BizObjExtMeta meta = (BizObjExtMeta) BusinessDataReader.read(id,
                OrmUtils.getDataEntityType(BizObjExtMeta.class), false);

        // Status gate: "3" means already published, "0" or "1" means not yet tested, "2" opens the
        // publish tip whose close fires callBackId on formPlugin, and any other value reports an
        // unknown state.
        if (meta.getStatus().equals("3")) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("本次修改已发布，无需再次发布。","DesignerDataUtil_0", "bos-designer-plugin"));
            return;
        }
        if (meta.getStatus().equals("1") || meta.getStatus().equals("0")) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("请先完成模拟测试，再执行发布。","DesignerDataUtil_1", "bos-designer-plugin"));
            return;
        }
        if (meta.getStatus().equals("2")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_bizobjext_publishtip");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, callBackId));
            formPlugin.getView().showForm(formShowParameter);

            return;
        }
        formPlugin.getView().showErrorNotification(ResManager.loadKDString("轻扩展数据未知状态。","DesignerDataUtil_2", "bos-designer-plugin"));
    }

    public static Map<String, Object> extDeploy(String id) {
        Map<String, Object> result;
        // Test mode covers both reads and the save, and the finally block turns it off even if
        // reading or saving throws.
        BizObjExtPreviewService.startTestMode(id);
        try {
        BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(id,
                OrmUtils.getDataEntityType(BizObjExtMeta.class), false);

        MetadataReader metadataReader = new MetadataReader();

        FormMetadata formMetadata = (FormMetadata) metadataReader.readMeta(id,
                OrmUtils.getDataEntityType(DesignFormMeta.class), true);


        MetadataWriter metadataWriter = new MetadataWriter(bizObjExtMeta.getModelType());

        // When the form's id equals its entity id, the entity metadata is read from the same id
        // and saved with the form in one call; otherwise only the form is saved.
        if (formMetadata.getId().equals(formMetadata.getEntityId())) {
            EntityMetadata entityMetadata = (EntityMetadata) metadataReader.readMeta(id,
                    OrmUtils.getDataEntityType(DesignEntityMeta.class), true);

            result = metadataWriter.save(new AbstractMetadata[]{formMetadata, entityMetadata});
        } else {
            result = metadataWriter.save(new AbstractMetadata[]{formMetadata});
        }

        } finally {
            BizObjExtPreviewService.endTestMode();
        }

        // Marks the extension as published only when the save succeeded.
        if ((Boolean) result.get("success")) {
            updatePublishStatus(id);
        }
        return result;
    }

    static void updatePublishStatus(String id) {
        // Sets status "3" and fispublished '1', the values createDeployShowParameter and the data
        // collection query check, and stamps the current user and time.
        String sql = "update t_meta_bizobj_ext set fstatus = '3',fispublished = '1', fmodifydate = ? ,fmodifier = ?   where fid = ? ";
        DB.execute(DBRoute.meta, sql, new Object[]{new Date(), RequestContext.get().getCurrUserId(), id});
        clearBizExtCache(id);
    }

    static void updateStatus(String id, String status) {
        // Used by the preview dialog to set status "2" after a successful test.
        String sql = "update t_meta_bizobj_ext set fstatus =  ?  ,fmodifydate = ? ,fmodifier = ? where fid = ? ";
        DB.execute(DBRoute.meta, sql, new Object[]{status,new Date(), RequestContext.get().getCurrUserId(), id});
        clearBizExtCache(id);
    }

    public static void clearBizExtCache(Object id) {
        IDataEntityType type = EntityMetadataCache.getDataEntityType("bos_bizextmeta");
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        // Both the filter cache and the entry for this primary key are dropped, so later reads of
        // bos_bizextmeta see the new status.
        cacheManager.removeByFilterDt();
        cacheManager.removeByPrimaryKey(new Object[]{id});
    }
}
