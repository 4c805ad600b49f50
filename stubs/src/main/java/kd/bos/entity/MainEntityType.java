// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** The main entity's type of a form. */
public class MainEntityType extends EntityType {
    public MainEntityType() { }
    public MainEntityType(String name) { super(name); }
}
