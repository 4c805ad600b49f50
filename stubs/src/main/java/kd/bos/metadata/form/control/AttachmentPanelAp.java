// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

/** An attachment panel of a form. */
public class AttachmentPanelAp extends kd.bos.metadata.form.ControlAp<Object> {
    private boolean collapsible;
    public boolean isCollapsible() { return collapsible; }
    public void setCollapsible(boolean collapsible) { this.collapsible = collapsible; }
}
