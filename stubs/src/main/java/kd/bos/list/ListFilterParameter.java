// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters a list opens with. */
public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
}
