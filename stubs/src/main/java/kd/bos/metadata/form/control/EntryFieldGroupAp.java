// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

/** A group of entry fields (a multi-row column header) in an entry grid. */
public class EntryFieldGroupAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
