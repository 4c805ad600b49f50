// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    public void addEnterListener(SearchEnterListener listener) { enterListeners.add(listener); }

    /**
     * A user's search: the text, and the search fields as [{"value": [text]}]; a text given as
     * TEXT@FIELD1,FIELD2 searches those fields ({"fieldName": [FIELD1, FIELD2], "value": [TEXT]}).
     */
    public void search(String text) {
        List<Map<String, Object>> fields = new ArrayList<>();
        if (text.contains("@")) {
            List<String> names = List.of(text.substring(text.lastIndexOf('@') + 1).split(","));
            text = text.substring(0, text.lastIndexOf('@'));
            fields.add(Map.of("fieldName", names, "value", List.of(text)));
        } else {
            fields.add(Map.of("value", List.of(text)));
        }
        SearchEnterEvent e = new SearchEnterEvent(this, text, fields);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) l.search(e);
    }
}
