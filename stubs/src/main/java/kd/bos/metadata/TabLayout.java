// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.List;

/** A form's tab layout: whether it is on, where it splits, and its panels. */
public class TabLayout {
    private boolean enabled;
    private String splitPos;
    private List<TabLayoutItem> tabLayoutItems = new ArrayList<>();

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getSplitPos() { return splitPos; }
    public void setSplitPos(String splitPos) { this.splitPos = splitPos; }
    public List<TabLayoutItem> getTabLayoutItems() { return tabLayoutItems; }
    public void setTabLayoutItems(List<TabLayoutItem> tabLayoutItems) { this.tabLayoutItems = tabLayoutItems; }
}
