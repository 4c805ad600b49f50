// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private final String text;
    private final List<Map<String, Object>> searchFields;
    public SearchEnterEvent(Object source, String text, List<Map<String, Object>> searchFields) {
        super(source);
        this.text = text;
        this.searchFields = searchFields;
    }
    public String getText() { return text; }
    public List<Map<String, Object>> getSearchFields() { return searchFields; }
}
