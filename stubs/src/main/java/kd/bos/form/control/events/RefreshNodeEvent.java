// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** The tree asks for the children of a node to show. */
public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private List<TreeNode> childNodes;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() { return nodeId; }
    public List<TreeNode> getChildNodes() { return childNodes; }
    public void setChildNodes(List<TreeNode> childNodes) { this.childNodes = childNodes; }
}
