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
    /** The designer's types (form, list, mobile form, mobile list): the toolbar's switch between them. */
    private static final java.util.Set<String> TYPES = java.util.Set.of("formmeta", "listmeta", "mobmeta", "moblistmeta");
    /**
     * A user's click on a toolbar item of the designer: the listeners hear it first as before-click (one may stop it);
     * a switch of the designer's type they hear as a type change.
     */
    public void barClick(String itemKey) {
        DesignerBarEvent e = new DesignerBarEvent(this, DesignerBarAction.Click, itemKey);
        if (TYPES.contains(itemKey)) {
            for (DesignerBarListener l : new ArrayList<>(barListeners)) l.designerTypeChange(e);
            return;
        }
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
    /** "open" [modelType, refresh, views]: the client holds each view's data ({id, data, ...}) under its id. */
    @SuppressWarnings("unchecked")
    @Override
    public void clientMethod(String method, Object... args) {
        if (!"open".equals(method) || args.length < 3 || !(args[2] instanceof List)) return;
        java.util.Map<String, Object> views = new java.util.LinkedHashMap<>();
        for (Object v : (List<Object>) args[2]) {
            if (v instanceof java.util.Map) views.put(String.valueOf(((java.util.Map<String, Object>) v).get("id")), ((java.util.Map<String, Object>) v).get("data"));
        }
        content = views;
    }
    /** A property set on an item of the form view (its data holds "formmeta" and "entitymeta"). */
    @SuppressWarnings("unchecked")
    @Override
    public void setProperty(java.util.Map<String, Object> para) {
        java.util.Map<String, Object> views = content;
        Object formView = views == null ? null : views.get("formmeta");
        if (!(formView instanceof java.util.Map)) {
            super.setProperty(para);
            return;
        }
        content = (java.util.Map<String, Object>) formView;
        try {
            super.setProperty(para);
        } finally {
            content = views;
        }
    }
}
