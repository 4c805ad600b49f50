// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    public void setFilter(QFilter filter) { qFilters.clear(); qFilters.add(filter); }

    public List<QFilter> getQFilters() { return qFilters; }
    @Override public String toString() { return qFilters.toString(); }
    private String qFilter;
    public String getQFilter() { return qFilter; }
    public void setQFilter(String qFilter) { this.qFilter = qFilter; }
    private List<QFilter> qFilters = new ArrayList<>();
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    private String orderBy;
    public ListFilterParameter() { }
    public ListFilterParameter(List<QFilter> qFilters, String orderBy) { this.qFilters = qFilters; this.orderBy = orderBy; }
    public String getOrderBy() { return orderBy; }
}
