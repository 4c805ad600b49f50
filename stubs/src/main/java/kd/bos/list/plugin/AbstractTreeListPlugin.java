// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * The base of tree list plug-ins (a tree "treeview" beside a list "billlistap"). Before the data is
 * bound the plug-in builds the tree (initializeTree) and gives the list's data provider; the list
 * then shows the rows of the root node. A click on a node: the plug-in hears treeNodeClick, then the
 * list asks buildTreeListFilter for the node's filters and loads its rows again.
 */
public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    private static final String TREE = "treeview";
    private static final String LIST = "billlistap";
    /** The tree model (root node, current node) is the view's: it outlives the plug-ins of a request. */
    private java.util.Map<String, Object> tree() { return ((standin.StandInView) getView()).treeModel(); }
    private TreeNode root() { return (TreeNode) tree().get("root"); }
    private void current(Object nodeId) { tree().put("current", nodeId); }
    private final ITreeModel treeModel = new ITreeModel() {
        public TreeNode getRoot() { return root(); }
        public void setRoot(TreeNode node) { tree().put("root", node); }
        public Object getCurrentNodeId() { return tree().get("current"); }
        public void setCurrentNodeId(Object nodeId) { current(nodeId); }
        /** The tree is built again from the plug-in (its root node). */
        public void refreshNode(Object nodeId) { initializeTree(new EventObject(AbstractTreeListPlugin.this)); }
    };

    private final ITreeListView treeListView = new ITreeListView() {
        public ITreeModel getTreeModel() { return treeModel; }
        public TreeView getTreeView() { return getView().getControl(TREE); }
        /** The root node becomes the focused one: the list's next refresh shows the root's rows. */
        public void focusRootNode() {
            if (root() == null || getTreeView() == null) return;
            getTreeView().focusNode(root());
            current(root().getId());
            BillList list = getView().getControl(LIST);
            if (list != null) list.setFilters(nodeFilters(root().getId()));
        }
        public void refreshTreeNode(String nodeId, boolean selected) { current(nodeId); loadList(nodeId); }
    };

    public ITreeListView getTreeListView() { return treeListView; }
    public ITreeModel getTreeModel() { return treeModel; }

    public void initializeTree(EventObject e) { }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) { }

    public void refreshNode(RefreshNodeEvent e) { }

    @Override
    public void treeNodeClick(TreeNodeEvent e) { }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getView().getControl(TREE);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
            // the tree list view: after the plug-in, it shows the rows of the clicked node
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) { current(evt.getNodeId()); loadList(evt.getNodeId()); }
            });
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initializeTree(e);
        // the tree control shows the tree model's root
        TreeView treeView = getView().getControl(TREE);
        if (treeView != null && root() != null && root().getId() != null && treeView.findNode(root().getId()) == null) treeView.addNode(root());
        BillList list = getView().getControl(LIST);
        if (list == null) return;
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(list);
        beforeCreateListDataProvider(args);
        list.setListDataProvider(args.getListDataProvider());
        loadList(root() == null ? null : root().getId());
    }

    private void loadList(Object nodeId) {
        BillList list = getView().getControl(LIST);
        if (list == null) return;
        list.setFilters(nodeFilters(nodeId));
        list.refresh();
    }

    private List<QFilter> nodeFilters(Object nodeId) {
        BuildTreeListFilterEvent filterEvent = new BuildTreeListFilterEvent(this, nodeId);
        buildTreeListFilter(filterEvent);
        return new ArrayList<>(filterEvent.getQFilters());
    }

    /** The filters of the focused node: the list view's rows (those a user picks) are the node's. */
    public List<QFilter> currentNodeFilters() { return tree().get("current") == null ? new ArrayList<>() : nodeFilters(tree().get("current")); }
    /** The tree's toolbar is set up. */
    public void initTreeToolbar(EventObject e) { }
}
