// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;

/** A form's layout metadata: its items are control appearances; the root one is the form's FormAp. */
public class FormMetadata extends AbstractMetadata {
    private String entityId;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }

    public ControlAp<?> getItem(String idOrKey) {
        AbstractElement el = getItemById(idOrKey);
        return el instanceof ControlAp ? (ControlAp<?>) el : null;
    }

    public FormAp getRootAp() {
        for (AbstractElement el : items) if (el instanceof FormAp) return (FormAp) el;
        return null;
    }
}
