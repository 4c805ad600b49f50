// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(java.util.EventObject e) { }
    default void entryGridBindData(EntryGridBindDataEvent e) { }
}
