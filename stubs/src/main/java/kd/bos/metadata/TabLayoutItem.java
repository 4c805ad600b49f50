// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

/** A panel of a tab layout: its key, group and order. */
public class TabLayoutItem {
    private String panelKey;
    private int group;
    private int order;

    public String getPanelKey() { return panelKey; }
    public void setPanelKey(String panelKey) { this.panelKey = panelKey; }
    public int getGroup() { return group; }
    public void setGroup(int group) { this.group = group; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
}
