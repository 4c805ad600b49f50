// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.CreateUIElemntByEntityItemEvent;
import kd.bos.form.control.events.CreateUIElemntListener;

/** The designer control: the metadata content it shows and the elements the program adds to it. */
public class FormDesigner extends Control {
    private Map<String, Object> content;
    private final List<CreateUIElemntListener> createListeners = new ArrayList<>();

    public Map<String, Object> getContent() { return content; }

    /** Opens the designer on the content (model type and metadata). */
    public void open(String modelType, Map<String, Object> content) {
        this.content = content;
        record("open " + modelType, content == null ? null : content.get("id"));
    }

    public void addCreateUIElemntListener(CreateUIElemntListener listener) { createListeners.add(listener); }

    /** A user drops an entity item on a container: the listeners hear it. */
    public void dropEntityItem(Map<String, Object> item, Map<String, Object> container) {
        CreateUIElemntByEntityItemEvent e = new CreateUIElemntByEntityItemEvent(this, item, container);
        for (CreateUIElemntListener l : new ArrayList<>(createListeners)) l.createUIElemntByEntityItem(e);
    }

    /** Adds an element to a container of the designer. */
    public void createUIElement(Map<String, Object> element, Map<String, Object> container) {
        record("createUIElement in " + (container == null ? null : container.get("Id")), element);
    }

    public void setProperty(Map<String, Object> property) { record("setProperty", property); }

    public void setProperty(List<Map<String, Object>> properties) { record("setProperty", properties); }
}
