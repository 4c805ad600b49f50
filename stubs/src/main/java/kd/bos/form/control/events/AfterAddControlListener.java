// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** Hears a control added in a designer. */
public interface AfterAddControlListener {
    void afterAddControl(AfterAddControlEvent e);
}
