// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree control: id, parent id, text, children. */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean expend;
    private Object data;

    public TreeNode() { }
    public TreeNode(String parentid, String id, String text) { this.parentid = parentid; this.id = id; this.text = text; }

    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }
    public boolean isIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public boolean isExpend() { return expend; }
    public void setExpend(boolean expend) { this.expend = expend; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    public void addChild(TreeNode child) {
        if (children == null) children = new ArrayList<>();
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) { for (TreeNode n : nodes) addChild(n); }

    /** This node or the descendant with the id. */
    public TreeNode getTreeNode(String id) { return getTreeNode(id, Integer.MAX_VALUE); }

    /** This node or the descendant with the id, looked for at most depth levels down. */
    public TreeNode getTreeNode(String id, int depth) {
        if (id != null && id.equals(this.id)) return this;
        if (children == null || depth <= 0) return null;
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNode(id, depth - 1);
            if (found != null) return found;
        }
        return null;
    }

    /** The nodes below this one whose text holds the search text, at most max of them, into list. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String text, int max) {
        if (children == null) return list;
        for (TreeNode c : children) {
            if (list.size() >= max) break;
            if (c.getText() != null && c.getText().contains(text)) list.add(c);
            c.getTreeNodeListByText(list, text, max);
        }
        return list;
    }
}
