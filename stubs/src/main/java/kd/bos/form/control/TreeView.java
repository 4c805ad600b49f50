// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/** A tree: the nodes the program added, the nodes a user checked, and its click listeners. */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final TreeState state = new TreeState();

    /** What a user checked in the tree. */
    public class TreeState {
        private final List<String> checked = new ArrayList<>();
        public List<String> getCheckedNodeIds() { return new ArrayList<>(checked); }
        /** The checked nodes: id, parentid, text, isParent. */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked) {
                TreeNode n = find(id);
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
    }

    public void addTreeNodeClickListener(TreeNodeClickListener l) { listeners.add(l); }
    public TreeState getTreeState() { return state; }
    public void addNode(TreeNode node) { roots.add(node); record("addNode", node); }
    public void updateNode(TreeNode node) { record("updateNode", node); }
    public void deleteAllNodes() { roots.clear(); state.checked.clear(); record("deleteAllNodes", ""); }
    public void deleteNodes(List<String> ids) {
        for (String id : ids) { roots.removeIf(r -> id.equals(r.getId())); for (TreeNode r : roots) r.deleteChildNode(id); }
        state.checked.removeAll(ids);
        record("deleteNodes", ids);
    }
    public void setRootVisible(boolean visible) { }
    public void showNode(String id) { record("showNode", id); }
    public void expand(String id) { record("expand", id); }
    public void uncheckNode(String id) { state.checked.remove(id); }

    public TreeNode find(String id) {
        for (TreeNode r : roots) { TreeNode n = r.getTreeNode(id); if (n != null) return n; }
        return null;
    }

    /** A user's checking of these nodes (replacing what was checked). */
    public void check(List<String> ids) {
        state.checked.clear();
        state.checked.addAll(ids);
        record("checked", ids);
    }

    /** A user's click on a node: the listeners hear treeNodeClick. */
    public void nodeClick(String id) {
        TreeNode n = find(id);
        TreeNodeEvent e = new TreeNodeEvent(this, n == null ? null : n.getParentid(), id);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) l.treeNodeClick(e);
    }
}
