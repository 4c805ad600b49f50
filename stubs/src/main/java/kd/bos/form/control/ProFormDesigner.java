// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;

/** The designer control of the new portal: its toolbar's listeners hear a user's clicks on its items. */
public class ProFormDesigner extends FormDesigner {
    private final List<DesignerBarListener> barListeners = new ArrayList<>();
    public void addBarListener(DesignerBarListener l) { barListeners.add(l); }
    /** A user's click on a toolbar item of the designer: the listeners hear it first as before-click (one may stop it). */
    public void barClick(String itemKey) {
        DesignerBarEvent e = new DesignerBarEvent(this, DesignerBarAction.Click, itemKey);
        for (DesignerBarListener l : new ArrayList<>(barListeners)) l.beforeDesignerBarClick(e);
        if ("false".equals(e.getParam().get("doNextStep"))) return;
        for (DesignerBarListener l : new ArrayList<>(barListeners)) l.designerBarClick(e);
    }

    private final List<DesignerCallListener> callListeners = new ArrayList<>();
    public void addCallListener(DesignerCallListener l) { callListeners.add(l); }
    /** The designer client calls the server with an action id and its parameter. */
    public void call(String actionId, Object param) {
        kd.bos.form.control.events.DesignerCallEvent e = new kd.bos.form.control.events.DesignerCallEvent(this, actionId, param);
        for (DesignerCallListener l : new ArrayList<>(callListeners)) l.doCall(e);
    }
    /** The designer's toolbar: its type options, menus and help link. */
    public void setProFormDesignerBar(java.util.Map<String, Object> properties) { record("designerBar", com.alibaba.fastjson.JSON.toJSONString(properties)); }
}
