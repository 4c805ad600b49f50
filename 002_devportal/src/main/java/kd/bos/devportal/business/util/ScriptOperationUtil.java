/*
 * Builds the unsaved recycle-bin row for a plugin script by reusing the page utility's snapshot
 * logic, with entity ide_pluginscript and type script.
 */
package kd.bos.devportal.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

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
        // The operation text is placed in front of the localized script-deleted phrase and becomes
        // the row's operation value.
        return BizPageOperationUtil.createRecycleBinData(scriptId, "ide_pluginscript", "script", String.format(
                ResManager.loadKDString("%s,将脚本删除。", "ScriptOperationUtil_0", "bos-devportal-business"), operation));
    }
}
