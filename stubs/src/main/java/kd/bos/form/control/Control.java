// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import standin.StandInView;

/** A control of a form: its key, its view, its click listeners and what is set on it. */
public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public IDataModel getModel() { return model != null ? model : view.getModel(); }

    public void addClickListener(ClickListener listener) { clickListeners.add(listener); }

    /** A user's click: the listeners hear beforeClick, then click unless one cancelled. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) l.beforeClick(before);
        if (before.isCancel()) return;
        for (ClickListener l : new ArrayList<>(clickListeners)) l.click(new kd.bos.form.control.events.ClickEvent(this));
    }

    /** Writes what the program set on this control into the view's transcript. */
    protected void record(String what, Object value) {
        if (!(view instanceof StandInView)) return;
        ((StandInView) view).record(what + " " + key + " = " + value);
        ((StandInView) view).action(what, key, value); // sent to the client with the response
    }
    private IDataModel model;
    /** The data model the control edits (its view's model unless one is set). */
    public void setModel(IDataModel model) { this.model = model; }

    /** The program puts the focus on this control. */
    public void focus() { record("focus", true); }
}
