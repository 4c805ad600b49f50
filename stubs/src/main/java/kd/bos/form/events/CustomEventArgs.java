// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A custom event the client sends to a form: its key, event name and arguments. */
public class CustomEventArgs extends EventObject {
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() { return key; }
    public String getEventName() { return eventName; }
    public String getEventArgs() { return eventArgs; }
}
