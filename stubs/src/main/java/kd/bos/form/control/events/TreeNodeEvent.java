// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;
import java.util.EventObject;

public class TreeNodeEvent extends java.util.EventObject {
    private final Object nodeId;
    private final Object parentNodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }
    public Object getNodeId() { return nodeId; }

    public Object getParentNodeId() { return parentNodeId; }
}
