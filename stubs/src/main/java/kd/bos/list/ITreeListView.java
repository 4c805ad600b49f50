// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import kd.bos.form.control.TreeView;

/** The tree part of a tree list form: the tree model and the tree control. */
public interface ITreeListView {
    ITreeModel getTreeModel();
    TreeView getTreeView();

    /** Puts the focus back on the root node. */
    void focusRootNode();
    /** Shows the node again (and its list rows). */
    default void refreshTreeNode(String nodeId, boolean selected) { }
}
