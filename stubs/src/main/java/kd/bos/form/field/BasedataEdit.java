// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectEvent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/** A base data field's editor: its filter and F7 listeners. */
public class BasedataEdit extends FieldEdit {
    private QFilter qFilter;
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void setQFilter(QFilter filter) { qFilter = filter; record("qFilter", filter); }
    public QFilter getQFilter() { return qFilter; }
    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { f7Listeners.add(l); }


    @Override public void click() {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getProperty());
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) l.beforeF7Select(e);
        if (!e.isCancel()) record("f7 filters", e.getCustomQFilters());
        super.click();
    }
    private final java.util.List<kd.bos.form.field.events.BeforeF7ViewDetailListener> viewDetailListeners = new java.util.ArrayList<>();
    public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener l) { viewDetailListeners.add(l); }
}
