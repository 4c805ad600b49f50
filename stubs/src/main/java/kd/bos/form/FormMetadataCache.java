// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;

/** Form configurations read from the forms' metadata rows (bos_formmeta: name, listformid). */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String number) {
        DynamicObject row = MetadataDao.rowByNumber(number);
        if (row == null) return null;
        FormConfig config = new FormConfig();
        config.setCaption(new LocaleString(row.getString("name")));
        config.setListFormId(row.getString("listformid"));
        return config;
    }

    public static FormConfig getMobListFormConfig(String number) { return getFormConfig(number); }
}
