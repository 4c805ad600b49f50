// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** The type of a bill's main data object. */
public class BillEntityType extends MainEntityType {
    public BillEntityType() { }
    public BillEntityType(String name) { super(name); }
}
