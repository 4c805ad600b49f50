// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The built filter: its expression text and the fields a field compare may name. */
public class FilterObject {
    private final List<FilterField> compareFields = new ArrayList<>();
    private String filter;
    public void addCompareFileds(List<FilterField> fields) { compareFields.addAll(fields); }
    public List<FilterField> getCompareFields() { return compareFields; }
    public String getFilter() { return filter; }
    void setFilter(String filter) { this.filter = filter; }
}
