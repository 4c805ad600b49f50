// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import java.util.EventObject;

public interface BeforeBindDataListener {
    void beforeBindData(EventObject e);
}
