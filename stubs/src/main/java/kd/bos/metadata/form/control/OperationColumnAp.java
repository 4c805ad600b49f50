// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

/** An operation column of an entry grid. */
public class OperationColumnAp extends kd.bos.metadata.form.ControlAp<Object> {
}
