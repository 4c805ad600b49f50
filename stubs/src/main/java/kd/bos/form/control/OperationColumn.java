// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** An entry grid's column of row operation buttons. */
public class OperationColumn extends Control {
}
