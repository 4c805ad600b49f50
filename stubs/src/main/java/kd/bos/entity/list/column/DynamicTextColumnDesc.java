// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.list.column;

/** A text column whose value the plug-in formats. */
public class DynamicTextColumnDesc extends AbstractColumnDesc {
    public DynamicTextColumnDesc(String key) { super(key); }
}
