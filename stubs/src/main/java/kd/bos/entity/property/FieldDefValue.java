// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

/** A field's designed default value (plain value or a date expression such as "now"). */
public class FieldDefValue {
    private Object value;

    public FieldDefValue() { }
    public FieldDefValue(Object value) { this.value = value; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
