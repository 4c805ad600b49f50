// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/** A container in a form's layout: the controls placed in it. */
public class ContainerAp<T extends ControlAp<?>> extends ControlAp<Object> {
    private List<T> items = new ArrayList<>();

    public List<T> getItems() { return items; }
    public void setItems(List<T> items) { this.items = items == null ? new ArrayList<>() : items; }
}
