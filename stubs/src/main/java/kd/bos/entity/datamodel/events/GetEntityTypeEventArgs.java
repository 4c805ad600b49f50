// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

/** The host asks the plug-ins for the form's entity type; a plug-in may give a new one. */
public class GetEntityTypeEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(Object source, MainEntityType originalEntityType) {
        super(source);
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() { return originalEntityType; }
    public MainEntityType getNewEntityType() { return newEntityType; }
    public void setNewEntityType(MainEntityType newEntityType) { this.newEntityType = newEntityType; }
}
