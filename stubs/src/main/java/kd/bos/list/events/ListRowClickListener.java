// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

/** Hears the clicks on a list's rows (a list plug-in is one). */
public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) { }
    default void listRowDoubleClick(ListRowClickEvent evt) { }
}
