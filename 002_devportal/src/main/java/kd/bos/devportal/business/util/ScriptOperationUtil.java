package kd.bos.devportal.business.util;

import java.sql.Timestamp;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 脚本（插件脚本 ide_pluginscript）的操作工具
 */
public class ScriptOperationUtil {

    private ScriptOperationUtil() {
    }

    /**
     * 生成脚本的回收站数据（bos_devp_recyclebin）：删除前的脚本内容存入 deldata
     */
    public static DynamicObject createRecycleBinScriptData(String scriptId, String operation) {
        DynamicObject script = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
        DynamicObject recycleBin = BusinessDataServiceHelper.newDynamicObject("bos_devp_recyclebin");
        if (script == null) {
            return recycleBin;
        }
        JSONObject data = new JSONObject(script.getValues());
        recycleBin.set("delid", scriptId);
        recycleBin.set("delnumber", script.getString("number"));
        recycleBin.set("operation", String.format(ResManager.loadKDString("%s,将脚本删除。", "ScriptOperationUtil_0",
                "bos-devportal-business"), operation));
        recycleBin.set("type", "script");
        recycleBin.set("operator", RequestContext.get().getCurrUserId());
        recycleBin.set("createdate", new Timestamp(System.currentTimeMillis()));
        recycleBin.set("deldata", data.toJSONString());
        return recycleBin;
    }
}
