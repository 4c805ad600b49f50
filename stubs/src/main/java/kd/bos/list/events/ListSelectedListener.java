// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

/** Hears a mobile list: a row selected, back pressed, an item (page) selected, a search, the end of selection. */
public interface ListSelectedListener {
    default void select(SelectEvent event) { }
    default void backPressed(BackPressedEvent event) { }
    default void itemSelect(ItemSelectEvent event) { }
    default void query(QueryListEvent event) { }
    void endSelect(EndSelectEvent event);
}
