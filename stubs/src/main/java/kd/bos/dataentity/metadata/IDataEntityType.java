// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata;

/** The type of a data entity: its name. */
public interface IDataEntityType {
    String getName();
}
