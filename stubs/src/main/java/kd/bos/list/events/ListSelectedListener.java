// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

/** Hears a mobile list's selection. */
public interface ListSelectedListener {
    void endSelect(EndSelectEvent event);
}
