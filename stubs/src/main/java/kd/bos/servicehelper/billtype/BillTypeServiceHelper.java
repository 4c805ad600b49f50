// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.billtype;

import kd.bos.dataentity.entity.DynamicObject;

/** Bill types (bos_billtype): each names the form it belongs to (billformid). */
public class BillTypeServiceHelper {
    /** Points the bill types of the old form number at the new one. */
    public static void updateBillTypeFormId(String newFormId, String oldFormId) {
        for (DynamicObject t : standin.Store.get().rows("bos_billtype")) {
            if (oldFormId != null && oldFormId.equals(t.getString("billformid"))) t.set("billformid", newFormId);
        }
    }
}
