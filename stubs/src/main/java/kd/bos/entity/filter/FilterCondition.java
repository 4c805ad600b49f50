// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter grid's condition: its rows, the expression built from them, and whether it applies to lists. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();
    private String filter;
    private boolean forList;
    public List<SimpleFilterRow> getFilterRow() { return filterRow; }
    public void setFilterRow(List<SimpleFilterRow> filterRow) { this.filterRow = filterRow; }
    public String getFilter() { return filter; }
    public void setFilter(String filter) { this.filter = filter; }
    public boolean isForList() { return forList; }
    public void setForList(boolean forList) { this.forList = forList; }
}
