// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import standin.Rows;
import standin.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) { return EntityMetadataCache.getDataEntityType(entityNumber); }

    /**
     * Copies the mobile form template (a bos_formmeta row) under the new number and name into the app's unit:
     * {"success", "formid", "message"}.
     */
    public static Map<String, Object> copyMobleFormMetadata(String templateFormId, String bizAppId, String bizUnitId, String number, LocaleString formName) {
        Map<String, Object> message = new HashMap<>();
        DynamicObject template = Store.get().find("bos_formmeta", templateFormId);
        if (template == null) {
            message.put("success", Boolean.FALSE);
            message.put("message", "template " + templateFormId + " not found");
            return message;
        }
        DynamicObject copy = Rows.copy(template);
        copy.setPkValue(null);
        copy.set("number", number);
        copy.set("name", formName);
        copy.set("bizappid", bizAppId);
        copy.set("isv", kd.bos.isv.ISVService.getISVInfo().getId());
        copy.set("parentid", null);
        Store.get().save("bos_formmeta", copy);
        DynamicObject rel = new DynamicObject(new MainEntityType("bos_devportal_unitrelform"));
        rel.set("bizapp", bizAppId);
        rel.set("bizunit", bizUnitId);
        rel.set("form", copy.getString("id"));
        Store.get().save("bos_devportal_unitrelform", rel);
        message.put("success", Boolean.TRUE);
        message.put("formid", copy.getString("id"));
        return message;
    }
}
