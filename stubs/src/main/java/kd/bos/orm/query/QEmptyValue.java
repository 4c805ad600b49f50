// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.query;

/** The empty value a filter compares with. */
public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();
    private QEmptyValue() { }
    @Override public String toString() { return "''"; }
}
