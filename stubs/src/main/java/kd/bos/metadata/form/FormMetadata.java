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

    @Override
    public ControlAp<?> getItemById(String idOrKey) { return (ControlAp<?>) super.getItemById(idOrKey); }

    public ControlAp<?> getItem(String idOrKey) {
        AbstractElement el = getItemById(idOrKey);
        return el instanceof ControlAp ? (ControlAp<?>) el : null;
    }

    public FormAp getRootAp() {
        for (ControlAp<?> el : items) if (el instanceof FormAp) return (FormAp) el;
        return null;
    }
    /** Indexes the controls and puts each into its container's items. */
    @Override public void createIndex(boolean rebuild) { super.createIndex(rebuild); for (ControlAp<?> c : items) if (c instanceof ContainerAp) ((ContainerAp<?>) c).getItems().clear(); for (ControlAp<?> c : items) { AbstractElement p = c.getParentId() == null ? null : getItemById(c.getParentId()); if (p instanceof ContainerAp && p != c) ((ContainerAp<?>) p).getItems().add(c); } }
    /** Binds the form's entity: each field and entry control gets its entity item. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) { this.entityMetadata = entityMetadata; if (entityMetadata == null) return; for (ControlAp<?> c : items) { if (c instanceof kd.bos.metadata.form.control.FieldAp) ((kd.bos.metadata.form.control.FieldAp) c).bindField(entityMetadata.getFieldById(((kd.bos.metadata.form.control.FieldAp) c).getFieldId())); if (c instanceof kd.bos.metadata.form.control.EntryAp) ((kd.bos.metadata.form.control.EntryAp) c).bindEntry(entityMetadata.getEntryById(((kd.bos.metadata.form.control.EntryAp) c).getEntryId())); } }
    private String srcBizObjId;
    public String getSrcBizObjId() { return srcBizObjId; }
    public void setSrcBizObjId(String srcBizObjId) { this.srcBizObjId = srcBizObjId; }
}
