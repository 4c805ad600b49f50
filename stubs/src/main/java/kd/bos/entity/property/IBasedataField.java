// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

/** A base-data field: the referenced entity's type and id. */
public interface IBasedataField {
    kd.bos.dataentity.metadata.IDataEntityType getComplexType();
    String getBaseEntityId();
    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
