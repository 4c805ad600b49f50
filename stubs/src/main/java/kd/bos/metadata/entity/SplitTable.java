// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** A table an entity's fields are split into: the entity's table with the suffix. */
public class SplitTable {
    private String suffix;

    public String getSuffix() { return suffix; }
    public void setSuffix(String suffix) { this.suffix = suffix; }
}
