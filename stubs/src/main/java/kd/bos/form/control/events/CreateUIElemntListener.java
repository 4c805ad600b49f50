// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** Hears a designer dropping an entity item that needs a control made for it. */
public interface CreateUIElemntListener {
    void createUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e);
}
