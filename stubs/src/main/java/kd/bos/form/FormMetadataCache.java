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
        return config;
    }

    public static FormConfig getMobListFormConfig(String number) { return getFormConfig(number); }
}
