// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

/** The filter a list is opened with. */
public class ListFilterParameter {
    private String qFilter;
    public String getQFilter() { return qFilter; }
    public void setQFilter(String qFilter) { this.qFilter = qFilter; }
}
