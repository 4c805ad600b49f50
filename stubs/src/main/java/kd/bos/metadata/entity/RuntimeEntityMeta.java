// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** The runtime (deployed) form of an entity's metadata; its rows are the store's bos_runtimeentitymeta. */
public class RuntimeEntityMeta {
}
