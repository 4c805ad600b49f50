// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

/** An attachment panel. */
public class AttachmentPanelAp extends kd.bos.metadata.form.ControlAp<Object> {
}
