// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.list.column;

/** A column of a list: the field it shows. */
public class ColumnDesc extends AbstractColumnDesc {
    private final String fieldKey;
    public ColumnDesc(String fieldKey) { super(fieldKey); this.fieldKey = fieldKey; }
    public String getFieldKey() { return fieldKey; }
}
