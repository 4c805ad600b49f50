// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.billtype;

import kd.bos.dataentity.entity.DynamicObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import standin.Exports;
import standin.Store;

/** Bill types (bos_billtype): each names the form it belongs to (billformid). */
public class BillTypeServiceHelper {
    /** Points the bill types of the old form number at the new one. */
    public static void updateBillTypeFormId(String newFormId, String oldFormId) {
        for (DynamicObject t : standin.Store.get().rows("bos_billtype")) {
            if (oldFormId != null && oldFormId.equals(t.getString("billformid"))) t.set("billformid", newFormId);
        }
    }
    public static List<Map<String, Object>> getBillTypesByAppId(List<String> appIds) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : Store.get().rows("bos_billtype")) {
            if (appIds.contains(row.getString("bizappid"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", row.getPkValue());
                m.put("name", row.getString("name"));
                m.put("number", row.getString("number"));
                list.add(m);
            }
        }
        return list;
    }

    public static List<BillTypeFile> exportBillTypeByIds(List<String> ids) {
        List<BillTypeFile> files = new ArrayList<>();
        for (String id : ids) {
            DynamicObject row = Store.get().find("bos_billtype", id);
            if (row != null) files.add(new BillTypeFile("billtype_" + row.getString("number"), Exports.insertLines("t_bas_billtype", row)));
        }
        return files;
    }
}
