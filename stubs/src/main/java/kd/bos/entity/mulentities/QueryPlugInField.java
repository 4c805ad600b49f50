// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.mulentities;

/** A plug-in of a query: its class name and status. */
public class QueryPlugInField {
    private String pluginName;
    public String getPluginName() { return pluginName; }
    public void setPluginName(String pluginName) { this.pluginName = pluginName; }
    private String pluginStatus;
    public String getPluginStatus() { return pluginStatus; }
    public void setPluginStatus(String pluginStatus) { this.pluginStatus = pluginStatus; }
}
