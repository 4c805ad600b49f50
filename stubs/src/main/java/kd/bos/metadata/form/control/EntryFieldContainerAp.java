// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

/** A container of fields in one entry grid cell. */
public class EntryFieldContainerAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
