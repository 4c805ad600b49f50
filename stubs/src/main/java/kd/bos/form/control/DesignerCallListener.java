// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import kd.bos.form.control.events.DesignerCallEvent;

/** Hears the designer client's calls to the server (an action id with its parameter). */
public interface DesignerCallListener {
    void doCall(DesignerCallEvent e);
}
