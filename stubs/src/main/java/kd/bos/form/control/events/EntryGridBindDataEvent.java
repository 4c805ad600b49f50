// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** The grid's rows were bound to the client. */
public class EntryGridBindDataEvent extends EventObject {
    public EntryGridBindDataEvent(Object source) { super(source); }
}
