// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) { }
    default void click(EventObject evt) { }
}
