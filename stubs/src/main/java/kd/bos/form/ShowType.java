// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

public enum ShowType {
    Default(0), Modal(6), NonModal(5), NewWindow(2), NewTabPage(1), MainNewTabPage(7), InContainer(3), InCurrentForm(8),
    Floating(4), IFrame(11), NewBrowserPage(10), ConsoleTab(9);

    private final int value;

    ShowType(int value) { this.value = value; }
    public int getValue() { return value; }
}
