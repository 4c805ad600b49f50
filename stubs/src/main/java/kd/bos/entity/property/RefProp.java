// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

/** A property of a referenced base data object that a field also loads. */
public class RefProp {
    private String name;
    public RefProp() { }
    public RefProp(String name) { this.name = name; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
