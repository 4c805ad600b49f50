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
     * A user's search: the text, and the search fields as [{"fieldName": [the fields chosen], "value": [text]}] in
     * mutable lists, as the host sends them; a text given as TEXT@FIELD1,FIELD2 chooses those fields, else none.
     */
    public void search(String text) {
        List<Map<String, Object>> fields = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (text.contains("@")) {
            names.addAll(List.of(text.substring(text.lastIndexOf('@') + 1).split(",")));
            text = text.substring(0, text.lastIndexOf('@'));
        }
        Map<String, Object> field = new java.util.LinkedHashMap<>();
        field.put("fieldName", names);
        field.put("value", new ArrayList<>(List.of(text)));
        fields.add(field);
        SearchEnterEvent e = new SearchEnterEvent(this, text, fields);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) l.search(e);
    }
}
