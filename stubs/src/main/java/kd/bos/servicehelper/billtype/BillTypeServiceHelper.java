// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import standin.Exports;
import standin.Store;

/** Bill types: rows of bos_billtype (id, number, name, bizappid). */
public class BillTypeServiceHelper {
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
