// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

/** The parent of a tree base data: a reference to the base data being designed. */
public class ParentBasedataField extends BasedataField {
}
