// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;

/** Form configurations read from the forms' metadata rows (bos_formmeta: name, listformid). */
public class FormMetadataCache {
    /** The form's configuration by number, or null when no form has it; its entity is the basedatafield form's number. */
    public static FormConfig getFormConfig(String formNumber) {
        DynamicObject row = MetadataDao.rowByNumber(formNumber);
        if (row == null) return null;
        FormConfig config = new FormConfig();
        String entityId = row.getString("basedatafield");
        String entityNumber = entityId == null ? null : MetadataDao.getNumberById(entityId);
        config.setEntityTypeId(entityNumber == null ? "empty" : entityNumber);
        config.setAppId(row.getString("bizappid"));
        String plugins = row.getString("plugins");
        if (plugins != null) config.getPlugins().addAll(com.alibaba.fastjson.JSON.parseArray(plugins, kd.bos.entity.plugin.Plugin.class));
        return config;
    }

    /** The mobile list form configuration of the entity: its mobile list form, "bos_moblist" when it has none of its own. */
    public static FormConfig getMobListFormConfig(String number) {
        FormConfig config = getFormConfig(number);
        if (config != null && config.getListFormId() == null) config.setListFormId("bos_moblist");
        return config;
    }
    /** The list form configuration of the entity: its list form, and "bos_listf7" to pick from. */
    public static FormConfig getListFormConfig(String entityNumber) {
        FormConfig config = getFormConfig(entityNumber);
        if (config == null) config = new FormConfig();
        if (config.getListFormId() == null) config.setListFormId("bos_list");
        config.setF7ListFormId("bos_listf7");
        return config;
    }
    /** The root container of the form with the number, or null when no form has it. */
    public static kd.bos.form.container.FormRoot getRootControl(String formNumber) {
        if (MetadataDao.rowByNumber(formNumber) == null) return null;
        kd.bos.form.container.FormRoot root = new kd.bos.form.container.FormRoot();
        root.setKey(formNumber);
        return root;
    }
}
