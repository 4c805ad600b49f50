// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.container;

/** A flat panel of an entry grid. */
public class GridFlatPanelAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
