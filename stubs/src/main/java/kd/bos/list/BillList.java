// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import kd.bos.form.control.Control;

/** The list control of a list form. */
public class BillList extends Control {
    public void refresh() { record("refresh", ""); }
}
