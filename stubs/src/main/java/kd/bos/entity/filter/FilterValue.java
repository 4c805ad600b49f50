// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.filter;

/** One value of a filter row. */
public class FilterValue {
    private Object value;
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
