// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mservice.svc.attach;

/** A field holding attachments (stored in the entity's attachment tables). */
public interface IAttachmentField {
    /** The table of the field's attachments. */
    String getTableName();

    kd.bos.dataentity.entity.LocaleString getName();
}
