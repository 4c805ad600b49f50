// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** Hears the click on a property's edit button in a designer. */
public interface PropertyButtonClickListener {
    void click(PropertyEvent e);
}
