// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel;

/** A list's model: the type of the entity it lists. */
public interface IListModel {
    kd.bos.entity.MainEntityType getDataEntityType();
}
