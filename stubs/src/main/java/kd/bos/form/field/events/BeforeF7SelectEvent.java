// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Heard before a reference field's picker opens: the filters it will apply. */
public class BeforeF7SelectEvent extends java.util.EventObject {
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;
    public BeforeF7SelectEvent(Object source) { super(source); }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void setCustomQFilters(List<QFilter> filters) { this.customQFilters = filters; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
