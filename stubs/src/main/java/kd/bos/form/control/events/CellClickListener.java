// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** Hears clicks and double clicks on grid cells. */
public interface CellClickListener {
    void cellClick(CellClickEvent evt);
    void cellDoubleClick(CellClickEvent evt);
}
