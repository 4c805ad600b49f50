// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

/** The parent reference of a group (tree) base data: a base-data property onto its own type. */
public class ParentBasedataProp extends BasedataProp {
    public ParentBasedataProp(String name) { super(name); }
    public ParentBasedataProp() { this(null); }
}
