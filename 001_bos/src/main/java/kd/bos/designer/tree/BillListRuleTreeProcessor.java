/*
 * Builds the field tree for list client rules: the root comes from the first entity item of the
 * custom context, and its only children are the list columns of the context's second list, each
 * identified by the field id it shows.
 */
package kd.bos.designer.tree;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

/**
 * 单据列表客户端规则的字段树：根节点为单据，其下为列表的列（上下文第二个列表中的列表列），
 * 节点标识为列所显示的字段标识。
 */
public class BillListRuleTreeProcessor extends DefaultRuleTreeProcessor {

    @SuppressWarnings("unchecked")
    @Override
    public TreeNode initTree(IFormView view) {
        List<Map<String, Object>> items = getEntityItems(view);
        Map<String, Object> rootItem = items.isEmpty() ? null : items.get(0);
        TreeNode root = rootItem == null ? new TreeNode("", "", "") : new TreeNode("", str(rootItem.get("Key")), text(rootItem));
        Object context = view.getFormShowParameter().getCustomParam(CONTEXT);
        // Without a second context entry the tree is just the root, with no column children.
        if (!(context instanceof List) || ((List<Object>) context).size() < 2) {
            return root;
        }
        for (Map<String, Object> column : (List<Map<String, Object>>) ((List<Object>) context).get(1)) {
            String type = str(column.get("_Type_"));
            Object fieldId = column.get("ListFieldId");
            // Other element types and columns without a ListFieldId are skipped; a column named
            // Bill No with field id billno becomes node billno with text Bill No(billno).
            if (!type.endsWith("ListColumnAp") || fieldId == null) {
                continue;
            }
            String key = fieldId.toString();
            root.addChild(new TreeNode(root.getId(), key, str(column.get("Name")) + "(" + key + ")"));
        }
        return root;
    }
}
