// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container: selecting a page tells the listeners. */
public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener l) { listeners.add(l); }

    /** The page shown: the one selected last, else (as the host opens a tab) its first page. */
    public String getCurrentTab() { return currentTab != null || getItems().isEmpty() ? currentTab : getItems().get(0).getKey(); }

    public void activeTab(String tabKey) { currentTab = tabKey; record("activeTab", tabKey); }

    /** A user's click on a tab page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) l.tabSelected(new TabSelectEvent(this, tabKey));
    }
    private final List<kd.bos.form.control.events.ItemClickListener> itemClickListeners = new ArrayList<>();
    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener l) { itemClickListeners.add(l); }
    /** A click on an item of a tab page's operation menu. */
    public void itemClick(String itemKey) {
        for (kd.bos.form.control.events.ItemClickListener l : new ArrayList<>(itemClickListeners)) l.itemClick(new kd.bos.form.control.events.ItemClickEvent(this, itemKey, itemKey));
    }
}
