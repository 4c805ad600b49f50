// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.container;

/** A field set panel of a form. */
public class FieldsetPanelAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
