// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

/** The root appearance of a list form. */
public class ListFormAp extends kd.bos.metadata.form.FormAp {
}
