// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

/** The tree of a tree list: its root node. */
public interface ITreeModel {
    TreeNode getRoot();
    void setRoot(TreeNode root);
    /** The focused node's id. */
    void setCurrentNodeId(Object id);
    /** The node the user chose last. */
    default Object getCurrentNodeId() { return null; }
    /** Builds the node's children again. */
    default void refreshNode(Object nodeId) { }
}
