// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {
    /** The business organisations to choose from: the store's "bos_org" rows as {"value": id, "text": name}. */
    public static List<Map<String, String>> getOrgBizSelectorList() {
        List<Map<String, String>> list = new ArrayList<>();
        for (DynamicObject org : Store.get().rows("bos_org")) {
            Map<String, String> m = new HashMap<>();
            m.put("value", org.getString("id"));
            m.put("text", org.getString("name"));
            list.add(m);
        }
        return list;
    }
}
