// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The list is about to load the rows of the focused tree node: plug-ins add its filters. */
public class BuildTreeListFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final List<QFilter> filters = new ArrayList<>();

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() { return nodeId; }
    public void addQFilter(QFilter filter) { filters.add(filter); }
    public List<QFilter> getQFilters() { return filters; }
    private boolean cancel;
    /** The plug-in built the node's filter itself: the host adds none of its own. */
    /** The plug-in built the node's filter itself. */
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    /** Cancelled: the list keeps its rows. */
    public boolean isCancel() { return cancel; }
}
