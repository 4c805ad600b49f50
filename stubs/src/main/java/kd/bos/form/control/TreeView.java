// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

/** A tree control: the nodes added, the focus node, the checked nodes and the click listeners. */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private Map<String, Object> focusNode;
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) { nodeClickListeners.add(listener); }

    public void addNode(TreeNode node) {
        roots.add(node);
        record("addNode", node.getId() + " (" + count(node) + " nodes)");
    }

    public void setMulti(boolean multi) { this.multi = multi; }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
        record("checkNode", node.getId());
    }

    public void uncheckNodes(List<String> ids) { checked.removeAll(ids); record("uncheckNodes", ids); }

    public TreeState getTreeState() { return new TreeState(); }

    /** A user's click on a node: it becomes the focus; the listeners hear it. */
    public void nodeClick(String nodeId) {
        TreeNode node = find(nodeId);
        focusNode = new LinkedHashMap<>();
        focusNode.put("id", nodeId);
        focusNode.put("parentid", node == null ? null : node.getParentid());
        focusNode.put("text", node == null ? null : node.getText());
        TreeNodeEvent e = new TreeNodeEvent(this, focusNode.get("parentid"), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) l.treeNodeClick(e);
    }

    /** A user's double click on a node. */
    public void nodeDoubleClick(String nodeId) {
        nodeClick(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, focusNode.get("parentid"), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) l.treeNodeDoubleClick(e);
    }

    /** A user checks (or, when multi-select is off, selects) nodes. */
    public void check(List<String> ids) { checked.addAll(ids); }

    private TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode n = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (n != null) return n;
        }
        return null;
    }

    private static int count(TreeNode node) {
        int n = 1;
        if (node.getChildren() != null) for (TreeNode c : node.getChildren()) n += count(c);
        return n;
    }

    /** The tree's state on the client. */
    public class TreeState {
        public Map<String, Object> getFocusNode() { return focusNode; }
        public String getFocusNodeId() { return focusNode == null ? null : (String) focusNode.get("id"); }
        public List<String> getCheckedNodeIds() { return new ArrayList<>(checked); }
        public List<String> getSelectedNodeId() { return new ArrayList<>(checked); }
        /** The checked nodes as the client reports them: id, parentid, text, isParent. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked) {
                TreeNode n = findNode(id);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id);
                m.put("parentid", n == null ? null : n.getParentid());
                m.put("text", n == null ? null : n.getText());
                m.put("isParent", n != null && n.getChildren() != null && !n.getChildren().isEmpty());
                list.add(m);
            }
            return list;
        }
    }
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    public void addTreeNodeCheckListener(TreeNodeCheckListener l) { checkListeners.add(l); }
    public void addTreeNodeQueryListener(TreeNodeQueryListener l) { queryListeners.add(l); }
    public void addNodes(List<TreeNode> nodes) { for (TreeNode n : nodes) addNode(n); }
    public void deleteAllNodes() { roots.clear(); checked.clear(); record("deleteAllNodes", ""); }
    public void updateNode(TreeNode node) { record("updateNode", node.getId() + " " + node.getText()); }
    public boolean isMulti() { return multi; }
    public void setRootVisible(boolean visible) { record("rootVisible", visible); }
    public void expand(String nodeId) { record("expand", nodeId); }
    public void showNode(String nodeId) { record("showNode", nodeId); }
    public void focusNode(TreeNode node) {
        focusNode = new LinkedHashMap<>();
        focusNode.put("id", node == null ? null : node.getId());
        record("focusNode", focusNode.get("id"));
    }
    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) checked.add(n.getId());
        record("checkNodes", checked);
    }
    public void uncheckNode(String nodeId) { checked.remove(nodeId); record("uncheckNode", nodeId); }

    /** The node with the id among the nodes added. */
    public TreeNode findNode(String id) { return find(id); }

    /** A user's check (or uncheck) of a node: the listeners hear treeNodeCheck. */
    public void nodeCheck(String nodeId, boolean checked) {
        if (checked) this.checked.add(nodeId); else this.checked.remove(nodeId);
        TreeNode node = findNode(nodeId);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) l.treeNodeCheck(e);
    }
}
