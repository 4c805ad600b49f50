// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.form.control.events.PropertyButtonClickListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.CreateUIElemntByEntityItemEvent;

/**
 * The form designer control. Its content is what the client designer holds (set by open, changed by setProperty);
 * what the program sends to the client is recorded.
 */
public class FormDesigner extends Control {
    protected Map<String, Object> content;
    protected final List<CreateUIElemntListener> createUIElemntListeners = new ArrayList<>();
    protected final List<PropertyButtonClickListener> propertyButtonClickListeners = new ArrayList<>();
    protected final List<ShortCutKeyListener> shortCutKeyListeners = new ArrayList<>();
    protected final List<AfterAddControlListener> afterAddControlListeners = new ArrayList<>();

    public Map<String, Object> getContent() { return content; }
    public void setContent(Map<String, Object> content) { this.content = content; }

    public void open(String modelType, Map<String, Object> metadata) {
        this.content = metadata;
        record("open " + modelType, metadata == null ? null : metadata.get("id"));
    }

    /** Sets a property of an item: {itemId, metaType, propertyName, value}; the content's item takes the value. */
    @SuppressWarnings("unchecked")
    public void setProperty(Map<String, Object> para) {
        record("setProperty", JSON.toJSONString(para));
        if (content == null || para == null) return;
        Object meta = content.get(String.valueOf(para.get("metaType")));
        Object items = meta instanceof Map ? ((Map<String, Object>) meta).get("Items") : meta;
        if (items instanceof List) {
            for (Object item : (List<Object>) items) {
                if (item instanceof Map && String.valueOf(para.get("itemId")).equals(String.valueOf(((Map<String, Object>) item).get("Id")))) {
                    ((Map<String, Object>) item).put(String.valueOf(para.get("propertyName")), para.get("value"));
                }
            }
        }
    }

    public void sendFieldProsLock(Map<String, Object> locks) { record("fieldProsLock", JSON.toJSONString(locks)); }

    public void createUIElement(Map<String, Object> item, Map<String, Object> container) {
        record("createUIElement " + (container == null ? null : container.get("Id")), JSON.toJSONString(item));
    }

    public void removeUIElements(String containerId) { record("removeUIElements", containerId); }

    public void showErrors(Object errors) { record("showErrors", JSON.toJSONString(errors)); }

    public void addCreateUIElemntListener(CreateUIElemntListener l) { createUIElemntListeners.add(l); }
    public void addPropertyButtonClickListener(PropertyButtonClickListener l) { propertyButtonClickListeners.add(l); }
    public void addShortCutKeyListener(ShortCutKeyListener l) { shortCutKeyListeners.add(l); }
    public void addAfterAddControlListener(AfterAddControlListener l) { afterAddControlListeners.add(l); }

    /** A user's click on a property's edit button. */
    public void propertyButtonClick(PropertyEvent e) {
        for (PropertyButtonClickListener l : new ArrayList<>(propertyButtonClickListeners)) l.click(e);
    }

    /** A user drops an entity item on a container: the listeners hear it. */
    public void dropEntityItem(Map<String, Object> item, Map<String, Object> container) {
        CreateUIElemntByEntityItemEvent e = new CreateUIElemntByEntityItemEvent(this, item, container);
        for (CreateUIElemntListener l : new ArrayList<>(createUIElemntListeners)) l.createUIElemntByEntityItem(e);
    }

    public void setProperty(List<Map<String, Object>> properties) { record("setProperty", properties); }
    public void resetSideBar(String[] bars) { record("resetSideBar", String.join(",", bars)); }
    /** Sends the designer's whole content back to the client: it becomes the content. */
    public void postBack(Map<String, Object> content) {
        this.content = content;
        record("postBack", content == null ? null : content.get("id"));
    }
    /** The client designer ran a method the server invoked on it (nothing the content keeps by default). */
    public void clientMethod(String method, Object... args) { }
}
