// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.filter;

public class FilterGridViewAp extends kd.bos.metadata.form.ContainerAp<Object> {
    private boolean newFilter;
    public boolean isNewFilter() { return newFilter; }
    public void setNewFilter(boolean newFilter) { this.newFilter = newFilter; }
}
