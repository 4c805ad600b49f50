// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads the entity objects of an app: the store's rows of bos_entityobject with bizappid = the app. */
public class EntityObjectReader {
    public static Map<Object, DynamicObject> loadEntityObjectsInApp(String appId, List<String> selectFields, QFilter[] filters) {
        QFilter[] all = new QFilter[(filters == null ? 0 : filters.length) + 1];
        all[0] = new QFilter("bizappid", "=", appId);
        if (filters != null) System.arraycopy(filters, 0, all, 1, filters.length);
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_entityobject", String.join(",", selectFields), all)) {
            result.put(row.get("id"), row);
        }
        return result;
    }

    /** The nodes of the app's entity objects that meet the filters: id the entity's number, text its name. */
    public static java.util.List<kd.bos.entity.tree.TreeNode> buildBillNodesInApp(String appId, QFilter[] filters) {
        java.util.List<kd.bos.entity.tree.TreeNode> nodes = new java.util.ArrayList<>();
        for (DynamicObject row : loadEntityObjectsInApp(appId, java.util.Arrays.asList("id", "number", "name"), filters).values()) {
            kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode(appId, row.getString("number"), row.getString("name"));
            node.setData("entity");
            nodes.add(node);
        }
        return nodes;
    }
}
