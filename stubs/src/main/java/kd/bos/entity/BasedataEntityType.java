// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** The type of a base-data entity. */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() { }
    public BasedataEntityType(String name) { super(name); }
}
