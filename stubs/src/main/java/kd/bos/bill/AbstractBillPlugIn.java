// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.bill;

public class AbstractBillPlugIn {

    public void afterCopyData(java.util.EventObject e) { }
    public void beforeFieldPostBack(kd.bos.form.events.BeforeFieldPostBackEvent e) { }
}
