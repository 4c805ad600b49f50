// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

/** The tree of a tree list: its root node. */
public interface ITreeModel {
    TreeNode getRoot();
    void setRoot(TreeNode root);
    void setCurrentNodeId(Object nodeId);
    Object getCurrentNodeId();
}
