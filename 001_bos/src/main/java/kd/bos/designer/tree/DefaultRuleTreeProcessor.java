/*
 * Reads the designer items from the page's custom context, makes the first item the root, then
 * runs two passes over the list. The first pass attaches every other entity under the node
 * registered for its ParentId and registers it in turn. The second pass attaches each keyed
 * non-entity item to its entity's node. Subclasses reuse getEntityItems and the static helpers.
 */
package kd.bos.designer.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

/**
 * 表单规则的字段树：根节点为单据，其下为单据头字段和单据体（单据体下为其字段）；
 * 基础资料字段下另有编码、名称两个属性节点（标识如 org.number）。
 * 节点文本为“名称(标识)”，节点标识为字段标识。
 */
public class DefaultRuleTreeProcessor implements IRuleTreeProcessor {

    protected static final String CONTEXT = "context";
    private static final String TYPE = "_Type_";

    @Override
    public TreeNode initTree(IFormView view) {
        List<Map<String, Object>> items = getEntityItems(view);
        // With no items an empty map is used as root, so the root key is "" and its text is "()".
        Map<String, Object> rootItem = items.isEmpty() ? new HashMap<String, Object>() : items.get(0);
        String rootKey = str(rootItem.get("Key"));
        TreeNode root = new TreeNode("", rootKey, text(rootItem));
        Map<String, TreeNode> entityNodes = new HashMap<>();
        Map<String, String> entityKeys = new HashMap<>();
        // Registering the root under its Id lets items whose ParentId equals that Id attach to it.
        entityNodes.put(str(rootItem.get("Id")), root);
        for (Map<String, Object> item : items) {
            if (item != rootItem && isEntity(item)) {
                // Entities are placed in list order, so an entity listed before its own parent
                // entity, or with an unregistered ParentId, falls back under the root.
                TreeNode parent = entityNodes.getOrDefault(str(item.get("ParentId")), root);
                TreeNode node = new TreeNode(parent.getId(), str(item.get("Key")), text(item));
                parent.addChild(node);
                entityNodes.put(str(item.get("Id")), node);
                entityKeys.put(str(item.get("Id")), str(item.get("Key")));
            }
        }
        for (Map<String, Object> item : items) {
            if (item == rootItem || isEntity(item) || item.get("Key") == null) {
                continue;
            }
            TreeNode parent = entityNodes.get(str(item.get("ParentId")));
            // A field whose ParentId is not a registered entity is dropped, not added to the root.
            if (parent == null) {
                continue;
            }
            String key = str(item.get("Key"));
            TreeNode node = new TreeNode(parent.getId(), key, text(item));
            if (isBasedata(item)) {
                // For a base data field with key org and name Org this adds org.number with text
                // Org.编码(org.number), and org.name likewise; their parent id is the field key.
                node.addChild(new TreeNode(key, key + ".number", str(item.get("Name")) + ".编码(" + key + ".number)"));
                node.addChild(new TreeNode(key, key + ".name", str(item.get("Name")) + ".名称(" + key + ".name)"));
            }
            parent.addChild(node);
        }
        return root;
    }

    /**
     * 上下文中的实体元素：上下文为列表的列表时取第一个列表
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getEntityItems(IFormView view) {
        Object context = view.getFormShowParameter().getCustomParam(CONTEXT);
        if (!(context instanceof List) || ((List<Object>) context).isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> list = (List<Object>) context;
        // Only the first element decides the shape; when it is a list, the first inner list is
        // taken as the entity items.
        if (list.get(0) instanceof List) {
            return (List<Map<String, Object>>) list.get(0);
        }
        return (List<Map<String, Object>>) context;
    }

    protected static boolean isEntity(Map<String, Object> item) {
        String type = str(item.get(TYPE));
        // A missing type becomes "", which never ends in Entity.
        return type.endsWith("Entity");
    }

    protected static boolean isBasedata(Map<String, Object> item) {
        String type = str(item.get(TYPE));
        return type.endsWith("BasedataField") || "OrgField".equals(type) || "UnitField".equals(type)
                || "CurrencyField".equals(type) || "MaterielField".equals(type) || "AssistantField".equals(type);
    }

    protected static String text(Map<String, Object> item) {
        return str(item.get("Name")) + "(" + str(item.get("Key")) + ")";
    }

    protected static String str(Object value) {
        // Mapping null to "" keeps every key and text built by these helpers free of the string
        // null.
        return value == null ? "" : value.toString();
    }
}
