/*
 * Builds recycle-bin rows that keep a snapshot of a record before it is deleted, and opens a debug
 * page in a new window. createRecycleBinFormData fixes the entity to bos_formmeta and the type to
 * form, then hands off to createRecycleBinData, which ScriptOperationUtil also uses. The row is
 * returned unsaved, so the caller must persist it. The method must be called before the record is
 * deleted, because the snapshot is loaded at call time.
 */
package kd.bos.devportal.business.util;

import java.sql.Timestamp;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 页面（表单元数据 bos_formmeta）的操作工具
 */
public class BizPageOperationUtil {

    private BizPageOperationUtil() {
    }

    /**
     * 生成表单的回收站数据（bos_devp_recyclebin）：删除前的表单元数据存入 deldata
     */
    public static DynamicObject createRecycleBinFormData(String formId, String operation) {
        return createRecycleBinData(formId, "bos_formmeta", "form", String.format(ResManager.loadKDString("%s,将页面删除。",
                "BizPageOperationUtil_0", "bos-devportal-business"), operation));
    }

    /**
     * 回收站数据（bos_devp_recyclebin）：实体 entity 中 id 的数据删除前的内容存入 deldata
     */
    static DynamicObject createRecycleBinData(String id, String entity, String type, String operation) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        DynamicObject recycleBin = BusinessDataServiceHelper.newDynamicObject("bos_devp_recyclebin");
        // A missing record yields a new, empty row instead of null, so the caller sees a row whose
        // delid is unset.
        if (row == null) {
            return recycleBin;
        }
        recycleBin.set("delid", id);
        recycleBin.set("delnumber", row.getString("number"));
        recycleBin.set("operation", operation);
        recycleBin.set("type", type);
        recycleBin.set("operator", RequestContext.get().getCurrUserId());
        recycleBin.set("createdate", new Timestamp(System.currentTimeMillis()));
        // Every loaded property value of the record is written out as one JSON string, so the full
        // content before deletion is kept.
        recycleBin.set("deldata", new JSONObject(row.getValues()).toJSONString());
        return recycleBin;
    }

    /**
     * 在新窗口打开调试页面：页面配置已按 debugPageId 缓存
     */
    public static void debugPage(String debugPageId, AbstractFormPlugin plugin) {
        // index.html is appended straight onto the domain context URL, so that URL is expected to
        // end with a path separator.
        plugin.getView().openUrl(UrlService.getDomainContextUrl() + "index.html?pageId=" + debugPageId);
    }
}
