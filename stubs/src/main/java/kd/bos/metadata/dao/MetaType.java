// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

/** The kinds of metadata a log record is about. */
public enum MetaType {
    Form(0), List(1), MobForm(2), MobList(3), App(4);
    private final String value;

    MetaType(int value) { this.value = String.valueOf(value); }
    public String getValue() { return value; }
    MetaType(String value) { this.value = value; }
}
