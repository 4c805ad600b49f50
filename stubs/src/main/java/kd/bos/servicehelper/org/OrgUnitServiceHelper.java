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

    /** The org of the param's id (0: the first org without a parent) as a tree node with its children, or null. */
    public static kd.bos.entity.tree.TreeNode getTreeRootNodeById(kd.bos.org.model.OrgTreeParam p) {
        for (DynamicObject org : orgs(p)) {
            boolean root = p.getId() == 0 ? org.get("parent") == null || "0".equals(org.getString("parent")) : p.getId() == org.getLong("id");
            if (!root) continue;
            kd.bos.entity.tree.TreeNode node = node(org, p);
            List<kd.bos.entity.tree.TreeNode> children = getTreeChildren(p.getId() == 0 ? withId(p, org.getLong("id")) : p);
            node.setChildren(children.isEmpty() ? null : children);
            return node;
        }
        return null;
    }

    /** The child orgs of the param's id (0: every org of the query, as a list), in range and passing the filters. */
    public static List<kd.bos.entity.tree.TreeNode> getTreeChildren(kd.bos.org.model.OrgTreeParam p) {
        List<DynamicObject> all = orgs(p);
        List<kd.bos.entity.tree.TreeNode> nodes = new ArrayList<>();
        for (DynamicObject org : all) {
            if (p.getId() != 0 && !String.valueOf(p.getId()).equals(org.getString("parent"))) continue;
            kd.bos.entity.tree.TreeNode node = node(org, p);
            if (p.getId() != 0 && all.stream().anyMatch(o -> org.getString("id").equals(o.getString("parent")))) node.setChildren(new ArrayList<>());
            nodes.add(node);
        }
        return nodes;
    }

    private static List<DynamicObject> orgs(kd.bos.org.model.OrgTreeParam p) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject org : Store.get().rows("bos_org")) {
            if (p.getOrgRangeList() != null && !p.getOrgRangeList().contains(org.getLong("id"))) continue;
            if (!kd.bos.orm.query.QFilter.testAll(org, p.getCustomFilterList().toArray(new kd.bos.orm.query.QFilter[0]))) continue;
            list.add(org);
        }
        String order = p.getOrderBy();
        if (order != null && !order.isEmpty()) list.sort(java.util.Comparator.comparing(o -> String.valueOf(o.get(order.split(" ")[0]))));
        return list;
    }

    private static kd.bos.org.model.OrgTreeParam withId(kd.bos.org.model.OrgTreeParam p, long id) {
        kd.bos.org.model.OrgTreeParam q = new kd.bos.org.model.OrgTreeParam();
        q.setId(id);
        q.setOrgRangeList(p.getOrgRangeList());
        q.getCustomFilterList().addAll(p.getCustomFilterList());
        q.setOrderBy(p.getOrderBy());
        return q;
    }

    private static kd.bos.entity.tree.TreeNode node(DynamicObject org, kd.bos.org.model.OrgTreeParam p) {
        String name = p.getNameProperty() == null || p.getNameProperty().isEmpty() ? "name" : p.getNameProperty();
        kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode(org.getString("parent"), org.getString("id"), org.getString(name));
        node.setLongNumber(org.getString("longnumber"));
        return node;
    }
}
