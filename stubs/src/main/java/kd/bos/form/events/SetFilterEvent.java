// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A list's plug-ins add their filters and order before the list reads its rows. */
public class SetFilterEvent extends EventObject {
    private final List<QFilter> customQFilters = new ArrayList<>();
    private String orderBy;
    public SetFilterEvent(Object source) { super(source); }
    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public String getOrderBy() { return orderBy; }
    /** The list's filters: what a plug-in adds here filters the rows. */
    public List<QFilter> getQFilters() { return customQFilters; }
    /** Replaces the plug-ins' filters. */
    public void setCustomQFilters(List<QFilter> filters) {
        List<QFilter> copy = new ArrayList<>(filters);
        customQFilters.clear();
        customQFilters.addAll(copy);
    }
    private final List<QFilter> qFilters = new ArrayList<>();
}
