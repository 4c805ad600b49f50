// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) { }
    default void entryRowDoubleClick(RowClickEvent evt) { }
}
