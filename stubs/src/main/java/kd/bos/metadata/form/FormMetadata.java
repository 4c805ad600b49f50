// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

/** A form's layout metadata: its items are control appearances; the root one is the form's FormAp. */
public class FormMetadata extends AbstractMetadata {
    private String entityId;
    private List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }

    public List<ControlAp<?>> getItems() { return items; }
    public void setItems(List<ControlAp<?>> items) { this.items = items == null ? new ArrayList<>() : items; }
    @Override protected List<? extends AbstractElement> elements() { return items; }

    public EntityMetadata getEntityMetadata() { return entityMetadata; }
    public void bindEntityMetadata(EntityMetadata entityMetadata) { this.entityMetadata = entityMetadata; }

    public ControlAp<?> getItem(String idOrKey) {
        AbstractElement el = getItemById(idOrKey);
        return el instanceof ControlAp ? (ControlAp<?>) el : null;
    }

    public FormAp getRootAp() {
        for (ControlAp<?> el : items) if (el instanceof FormAp) return (FormAp) el;
        return null;
    }
    private java.util.List<kd.bos.metadata.extensible.ExtElement> extElements = new java.util.ArrayList<>();
    public java.util.List<kd.bos.metadata.extensible.ExtElement> getExtElements() { return extElements; }
    public void setExtElements(java.util.List<kd.bos.metadata.extensible.ExtElement> extElements) { this.extElements = extElements; }
}
