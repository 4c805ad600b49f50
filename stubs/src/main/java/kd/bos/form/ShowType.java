// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

public enum ShowType {
    Default, Modal, NonModal, NewWindow, NewTabPage, MainNewTabPage, InContainer, InCurrentForm, Floating, IFrame, NewBrowserPage, ConsoleTab
}
