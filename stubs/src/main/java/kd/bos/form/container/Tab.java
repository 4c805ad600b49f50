// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.container;

public class Tab extends kd.bos.form.control.Control {
    public void activeTab(String tabKey) { record("activeTab", tabKey); }
}
