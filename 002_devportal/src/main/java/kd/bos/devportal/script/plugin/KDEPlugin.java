/*
 * Adds a script to a page's plugin entries in bos_formmeta. bindScriptPlugin loads the page by its
 * id and returns without change when the page does not exist or already lists the script.
 * Otherwise it appends one enabled script row and updates the page.
 */
package kd.bos.devportal.script.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 脚本插件注册：把脚本插件登记到页面元数据的插件列表中
 */
public class KDEPlugin {

    /**
     * 把脚本绑定到页面（页面元数据 bos_formmeta 的插件分录 plugins 中加一行），已绑定时不重复加
     *
     * @param scriptId 脚本id
     * @param formId 页面id
     * @param appId 页面所属应用id
     * @param source 注册来源
     */
    public void bindScriptPlugin(String scriptId, String formId, String appId, String source) {
        DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta");
        if (form == null) {
            return;
        }
        DynamicObjectCollection plugins = form.getDynamicObjectCollection("plugins");
        for (DynamicObject plugin : plugins) {
            // The duplicate check compares scriptid only, so binding the same script again with
            // another app or source changes nothing.
            if (scriptId.equals(plugin.getString("scriptid"))) {
                return;
            }
        }
        DynamicObject plugin = plugins.addNew();
        plugin.set("scriptid", scriptId);
        plugin.set("type", "script");
        plugin.set("appid", appId);
        plugin.set("source", source);
        plugin.set("enabled", Boolean.TRUE);
        SaveServiceHelper.update(new DynamicObject[] { form });
    }
}
