// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** The entry that records, for a bill's entry, the source rows it was pushed from. */
public class LinkEntryEntity extends EntryEntity {
}
