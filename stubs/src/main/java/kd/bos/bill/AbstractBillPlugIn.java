// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.bill;

/** The base of bill plug-ins. */
public class AbstractBillPlugIn extends kd.bos.form.plugin.AbstractFormPlugin {

    public void afterCopyData(java.util.EventObject e) { }
    public void beforeFieldPostBack(kd.bos.form.events.BeforeFieldPostBackEvent e) { }
}
