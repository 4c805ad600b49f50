// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.subsystem.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** Subsystems (store entity "bos_subsystem": number, libaddress, libname) and the forms' libraries. */
public class SubSystemReader {
    /** {libAddress, libName} of the subsystem, or null. */
    public Map<String, Object> getSubSystem(String number) {
        for (DynamicObject s : Store.get().rows("bos_subsystem")) {
            if (number != null && number.equals(s.getString("number"))) {
                Map<String, Object> map = new HashMap<>(2);
                map.put("libAddress", s.getString("libaddress") == null ? "" : s.getString("libaddress"));
                map.put("libName", s.getString("libname"));
                return map;
            }
        }
        return null;
    }

    /** {libName} of the subsystem a form belongs to (bos_formmeta.subsystem), or null. */
    public Map<String, Object> getLibName(String formNumber) {
        DynamicObject form = kd.bos.metadata.dao.MetadataDao.rowByNumber(formNumber);
        return form == null ? null : getSubSystem(form.getString("subsystem"));
    }
}
