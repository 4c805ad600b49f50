/*
 * Keeps an F7 selected list in line with the checked leaves of a field tree. Every entry point,
 * whether opening, a check event or a remove click, ends in refreshSelectedList. That method
 * rebuilds the whole list from the tree's current checked state instead of patching it. The view,
 * tree, list and root are fixed at construction and shared by all calls.
 */
package kd.bos.designer.property.validrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;

/**
 * 校验规则参数页的字段选择：字段树上勾选的字段与已选字段列表保持一致。
 * 只有字段（树的叶子节点）算作已选字段，实体节点不算。
 */
public class SelectedFieldsHelper {

    private final IFormView view;
    private final TreeView treeView;
    private final F7SelectedList selectedList;
    private final TreeNode root;

    public SelectedFieldsHelper(IFormView view, TreeView treeView, F7SelectedList selectedList, TreeNode root) {
        this.view = view;
        this.treeView = treeView;
        this.selectedList = selectedList;
        this.root = root;
    }

    /**
     * 打开时按已保存的字段标识勾选字段树，并列出已选字段；树上找不到的标识略过
     */
    public void initSelectedFields(List<String> fieldIds) {
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        for (String id : fieldIds) {
            // Ids not found in the tree are skipped. When none match, the tree is left unchanged,
            // but the list is still refreshed.
            TreeNode node = root.getTreeNode(id, 5);
            if (node != null) {
                nodes.add(node);
            }
        }
        if (!nodes.isEmpty()) {
            treeView.checkNodes(nodes);
        }
        refreshSelectedList();
    }

    /**
     * 勾选或取消勾选树节点后，已选字段列表随树上勾选的字段更新
     */
    public void onTreeNodeCheck(boolean checked) {
        // checked is not read: the list is always rebuilt from the tree state, so the result is
        // the same either way.
        refreshSelectedList();
    }

    /**
     * 在已选字段列表中移除一个字段（参数为字段标识）或全部移除（无参数），树上同步取消勾选
     */
    public void onSelectedListRemoveClick(F7SelectedListRemoveEvent e) {
        if (e.getParam() != null) {
            treeView.uncheckNode(e.getParam().toString());
        } else {
            // With no parameter, every checked node is unchecked, parent nodes included.
            treeView.uncheckNodes(treeView.getTreeState().getCheckedNodeIds());
        }
        refreshSelectedList();
    }

    /**
     * 树上勾选的字段标识
     */
    public List<String> getSelectedFields() {
        List<String> fields = new ArrayList<String>();
        for (String id : treeView.getTreeState().getCheckedNodeIds()) {
            TreeNode node = root.getTreeNode(id, 5);
            // Only leaves below the root are kept; checked parent nodes are left out.
            if (node != null && isField(node)) {
                fields.add(id);
            }
        }
        return fields;
    }

    private boolean isField(TreeNode node) {
        // The root never counts as a field, even when it has no children.
        return node != root && (node.getChildren() == null || node.getChildren().isEmpty());
    }

    private void refreshSelectedList() {
        List<ValueTextItem> items = new ArrayList<ValueTextItem>();
        for (String id : getSelectedFields()) {
            TreeNode node = root.getTreeNode(id, 5);
            // The text is the parent's text, a dot, then the field's text, so parent Entry and
            // field Qty give Entry.Qty. Fields directly under the root, or whose parent is not
            // found, show only their own text.
            TreeNode parent = root.getTreeNode(node.getParentid(), 5);
            String text = parent == null || parent == root ? node.getText() : parent.getText() + "." + node.getText();
            items.add(new ValueTextItem(id, text));
        }
        // Clearing first means entries for unchecked fields do not remain in the list.
        selectedList.removeAllItems();
        selectedList.addItems(items);
    }
}
