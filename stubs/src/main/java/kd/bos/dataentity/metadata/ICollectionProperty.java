// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
