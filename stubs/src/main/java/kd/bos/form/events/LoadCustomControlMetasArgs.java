// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** The host asks the plug-ins for the metadata of controls they add at run time (getItems). */
public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) { super(source); }

    public List<Map<String, Object>> getItems() { return items; }
}
