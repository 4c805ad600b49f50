// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree: its parent id, id, text and children. */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() { }
    public TreeNode(String id) { this.id = id; }
    public TreeNode(String parentid, String id, String text) { this.parentid = parentid; this.id = id; this.text = text; }

    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public boolean getIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }

    public void addChild(TreeNode child) {
        if (children == null) children = new ArrayList<>();
        children.add(child);
    }
    public void addChildren(List<TreeNode> nodes) {
        if (children == null) children = new ArrayList<>();
        children.addAll(nodes);
    }
    /** This node or the descendant with the id; null when none. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId != null && nodeId.equals(id)) return this;
        if (children != null) for (TreeNode c : children) { TreeNode n = c.getTreeNode(nodeId); if (n != null) return n; }
        return null;
    }
    /** Removes the descendant with the id. */
    public void deleteChildNode(String nodeId) {
        if (children == null) return;
        children.removeIf(c -> nodeId.equals(c.getId()));
        for (TreeNode c : children) c.deleteChildNode(nodeId);
    }
    @Override public String toString() { return id + (children == null ? "" : children.toString()); }
}
