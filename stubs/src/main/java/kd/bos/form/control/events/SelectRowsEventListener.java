// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** Hears a grid's selection of rows. */
public interface SelectRowsEventListener {
    default void selectRows(SelectRowsEvent evt) { }
}
