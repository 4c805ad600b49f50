// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/** A tree control: the nodes added, the focus node, the checked nodes and the listeners. */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState state = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener l) { clickListeners.add(l); }
    public void addTreeNodeCheckListener(TreeNodeCheckListener l) { checkListeners.add(l); }
    public void addTreeNodeQueryListener(TreeNodeQueryListener l) { queryListeners.add(l); }

    public void addNode(TreeNode node) {
        if (node == null) return;
        roots.removeIf(r -> r.getId() != null && r.getId().equals(node.getId()));
        roots.add(node);
        record("addNode", node.getId() + " " + node.getText() + " (" + count(node) + " nodes)");
    }
    public void addNodes(List<TreeNode> nodes) { for (TreeNode n : nodes) addNode(n); }
    public void deleteAllNodes() { roots.clear(); state.checked.clear(); record("deleteAllNodes", ""); }
    public void deleteNodes(List<String> ids) {
        for (String id : ids) {
            roots.removeIf(r -> id.equals(r.getId()));
            for (TreeNode r : roots) removeChild(r, id);
            state.checked.remove(id);
        }
        record("deleteNodes", ids);
    }
    /** Replaces the node of the same id (a root, or a node below one). */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) if (roots.get(i).getId() != null && roots.get(i).getId().equals(node.getId())) roots.set(i, node);
        record("updateNode", node.getId() + " " + node.getText());
    }
    public void setMulti(boolean multi) { this.multi = multi; }
    public boolean isMulti() { return multi; }
    public void setRootVisible(boolean visible) { record("rootVisible", visible); }
    public void expand(String nodeId) { record("expand", nodeId); }
    public void showNode(String nodeId) { record("showNode", nodeId); }
    public void focusNode(TreeNode node) {
        state.focus(node == null ? null : node.getId(), node);
        record("focusNode", state.focusNodeId);
    }
    public void checkNode(TreeNode node) { state.checked.add(node.getId()); record("checkNode", node.getId()); }
    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) state.checked.add(n.getId());
        record("checkNodes", state.checked);
    }
    public void uncheckNode(String nodeId) { state.checked.remove(nodeId); record("uncheckNode", nodeId); }
    public void uncheckNodes(List<String> nodeIds) { state.checked.removeAll(new ArrayList<>(nodeIds)); record("uncheckNodes", nodeIds); }

    public TreeState getTreeState() { return state; }

    /** The node with the id among the nodes added. */
    public TreeNode findNode(String id) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(id, Integer.MAX_VALUE);
            if (n != null) return n;
        }
        return null;
    }

    /** A user's click on a node: it gets the focus, the listeners hear treeNodeClick. */
    public void nodeClick(String nodeId) {
        TreeNode node = findNode(nodeId);
        state.focus(nodeId, node);
        TreeNodeEvent e = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) l.treeNodeClick(e);
    }

    /** A user's double click on a node: a click, then the listeners hear treeNodeDoubleClick. */
    public void nodeDoubleClick(String nodeId) {
        nodeClick(nodeId);
        TreeNode node = findNode(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) l.treeNodeDoubleClick(e);
    }

    /** A user checks nodes of a tree whose plug-in reads the checked nodes on OK. */
    public void check(List<String> ids) { state.checked.addAll(ids); }

    /** A user's check (or uncheck) of a node: the listeners hear treeNodeCheck. */
    public void nodeCheck(String nodeId, boolean checked) {
        if (checked) state.checked.add(nodeId); else state.checked.remove(nodeId);
        TreeNode node = findNode(nodeId);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) l.treeNodeCheck(e);
    }

    private static int count(TreeNode n) {
        int c = 1;
        if (n.getChildren() != null) for (TreeNode k : n.getChildren()) c += count(k);
        return c;
    }

    private static void removeChild(TreeNode node, String id) {
        if (node.getChildren() == null) return;
        node.getChildren().removeIf(c -> id.equals(c.getId()));
        for (TreeNode c : node.getChildren()) removeChild(c, id);
    }

    /** The tree's state on the client. */
    public class TreeState {
        private final Set<String> checked = new LinkedHashSet<>();
        private String focusNodeId;
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() { return focusNode; }
        public String getFocusNodeId() { return focusNodeId; }
        public List<String> getCheckedNodeIds() { return new ArrayList<>(checked); }
        public List<String> getSelectedNodeId() { return new ArrayList<>(checked); }

        /** The checked nodes: id, parentid, text, isParent. */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked) {
                TreeNode n = findNode(id);
                if (n == null) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", n.getId());
                m.put("parentid", n.getParentid());
                m.put("text", n.getText());
                m.put("isParent", n.getChildren() != null && !n.getChildren().isEmpty());
                list.add(m);
            }
            return list;
        }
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

        private void focus(String nodeId, TreeNode node) {
            focusNodeId = nodeId;
            focusNode = null;
            if (nodeId != null) {
                focusNode = new LinkedHashMap<>();
                focusNode.put("id", nodeId);
                focusNode.put("parentid", node == null ? null : node.getParentid());
                focusNode.put("text", node == null ? null : node.getText());
            }
        }
    }
    /** The program clicks a node for the user: the client answers with the node click event. */
    public void treeNodeClick(String parentId, String nodeId) {
        record("treeNodeClick", nodeId);
        nodeClick(nodeId);
    }
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private Map<String, Object> focusNode;

    private TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode n = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (n != null) return n;
        }
        return null;
    }
    public void updateNodes(List<TreeNode> nodes) { for (TreeNode n : nodes) updateNode(n); }
    /** Checks these nodes only, not their children. */
    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        for (TreeNode n : nodes) state.checked.add(n.getId());
        record("checkNodesWithoutChild", nodes.size());
    }
}
