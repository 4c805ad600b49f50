// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.container;

/** A flex panel of a form. */
public class FlexPanelAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
