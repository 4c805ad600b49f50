// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** Hears the calls the client designer makes to the server (an action with its parameter). */
public interface DesignerCallListener {
    void doCall(kd.bos.form.control.events.DesignerCallEvent e);
}
