// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** An operation column of a list: each row shows its operation items. */
public class OperationColumn extends Control {
}
