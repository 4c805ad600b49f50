// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** Hears an entity item dropped on a designer container. */
public interface CreateUIElemntListener {
    void createUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e);
}
