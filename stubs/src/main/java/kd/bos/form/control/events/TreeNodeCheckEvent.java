// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }
    public boolean getChecked() { return checked; }
}
