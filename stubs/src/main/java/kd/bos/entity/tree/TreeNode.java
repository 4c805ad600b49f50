// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree control: id, parent id, text, data and children. */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() { }
    public TreeNode(String parentid, String id, String text) { this.parentid = parentid; this.id = id; this.text = text; }

    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }

    public void addChild(TreeNode child) {
        if (children == null) children = new ArrayList<>();
        children.add(child);
    }

    /** The node with the id in this subtree, searched down to the given depth. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) return this;
        if (children == null || depth <= 0) return null;
        for (TreeNode c : children) {
            TreeNode n = c.getTreeNode(nodeId, depth - 1);
            if (n != null) return n;
        }
        return null;
    }

    @Override
    public String toString() { return id + ":" + text + (children == null ? "" : children.toString()); }
    private boolean isOpened;
    private boolean disabled;

    public TreeNode(String parentid, String id, String text, boolean hasChildren, Object data) {
        this(parentid, id, text);
        this.data = data;
        if (hasChildren) children = new ArrayList<>();
    }
    public boolean isIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) children = new ArrayList<>();
        children.addAll(nodes);
    }

    /** Builds the tree of a map: the node's id and text from the keys, its children from the items key. */
    @SuppressWarnings("unchecked")
    public static TreeNode Parse(String parentId, java.util.Map<String, Object> map, String idKey, String textKey, String itemsKey) {
        Object items = map.get(itemsKey);
        TreeNode node = new TreeNode(parentId, (String) map.get(idKey), (String) map.get(textKey), items != null, map);
        if (items instanceof List) {
            for (java.util.Map<String, Object> item : (List<java.util.Map<String, Object>>) items) {
                node.addChild(Parse(node.getId(), item, idKey, textKey, itemsKey));
            }
        }
        return node;
    }
    private boolean expend;
    public boolean isExpend() { return expend; }
    public void setExpend(boolean expend) { this.expend = expend; }

    /** This node or the descendant with the id. */
    public TreeNode getTreeNode(String id) { return getTreeNode(id, Integer.MAX_VALUE); }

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
    public boolean getIsOpened() { return isOpened; }
    /** The level of the node with the id, this node being at the level given; 0 when it is not below this one. */
    public int getNodeLevel(String nodeId, int level) {
        if (nodeId != null && nodeId.equals(getId())) return level;
        if (getChildren() != null) for (TreeNode c : getChildren()) { int l = c.getNodeLevel(nodeId, level + 1); if (l > 0) return l; }
        return 0;
    }
    public TreeNode(String parentid, String id, String text, Object data) { this(parentid, id, text); setData(data); }
    /** Adds the child at the position among the children. */
    public void addChild(int index, TreeNode child) {
        if (children == null) children = new java.util.ArrayList<>();
        children.add(Math.max(0, Math.min(index, children.size())), child);
    }
    private boolean checkable = true;

    public boolean isCheckable() { return checkable; }
    public void setCheckable(boolean checkable) { this.checkable = checkable; }

    public TreeNode(String id) { this.id = id; }
    /** Removes the descendant with the id. */
    public void deleteChildNode(String nodeId) {
        if (children == null) return;
        children.removeIf(c -> nodeId.equals(c.getId()));
        for (TreeNode c : children) c.deleteChildNode(nodeId);
    }
    private String longNumber;
    /** The numbers of the node and its parents, joined. */
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    private String longText;
    /** The texts of the node and its parents, joined. */
    public String getLongText() { return longText; }
    public void setLongText(String longText) { this.longText = longText; }
    /** A leaf: as set, else a node without children. */
    public boolean isLeaf() { return leaf != null ? leaf : children == null; }
    private String color;
    /** The node's text color (e.g. "#1BA854"). */
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }

    /** A node without a children list (one with an empty list has children not loaded yet). */
    private Boolean leaf;
    public void setLeaf(boolean leaf) { this.leaf = leaf; }
    /** Calls the action on this node and on its descendants down to the given depth. */
    public void iterate(int depth, java.util.function.Consumer<TreeNode> action) {
        action.accept(this);
        if (children == null || depth <= 0) return;
        for (TreeNode c : new ArrayList<>(children)) c.iterate(depth - 1, action);
    }
    private String type;
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
