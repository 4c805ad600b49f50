// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

/** A user's click on a control. */
public class ClickEvent extends java.util.EventObject {
    public ClickEvent(Object source) { super(source); }
}
