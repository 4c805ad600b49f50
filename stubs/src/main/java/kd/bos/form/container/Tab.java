// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

/** A tab container: the program activates one of its pages. */
public class Tab extends Control {
    private String currentTab;
    public void activeTab(String tabKey) { currentTab = tabKey; record("activeTab", tabKey); }
    public String getCurrentTab() { return currentTab; }
}
