// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A control that holds other controls. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() { return items; }
    /** Controls added at run time (their client metadata). */
    public void addControls(List<java.util.Map<String, Object>> controls) { record("addControls", com.alibaba.fastjson.JSON.toJSONString(controls)); }
}
