// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** An entry whose rows form a tree. */
public class TreeEntryEntity extends EntryEntity {
}
