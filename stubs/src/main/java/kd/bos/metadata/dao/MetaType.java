// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

/** The kinds of metadata a log record is about. */
public enum MetaType {
    Form(1), App(2);

    private final int value;

    MetaType(int value) { this.value = value; }

    public int getValue() { return value; }
}
