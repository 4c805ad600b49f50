// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.list.column;

/** A column of a list. */
public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key) { this.key = key; }

    public String getKey() { return key; }
    public String getFieldKey() { return key; }
}
