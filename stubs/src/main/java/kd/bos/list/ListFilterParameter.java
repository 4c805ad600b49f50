// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> filters = new ArrayList<>();
    public void setFilter(QFilter filter) { filters.clear(); filters.add(filter); }

    public List<QFilter> getQFilters() { return qFilters; }
    @Override public String toString() { return filters.toString(); }
    private String qFilter;
    public String getQFilter() { return qFilter; }
    public void setQFilter(String qFilter) { this.qFilter = qFilter; }
    private List<QFilter> qFilters = new ArrayList<>();
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
}
