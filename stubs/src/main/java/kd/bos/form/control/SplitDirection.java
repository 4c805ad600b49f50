// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** A side of a split container. */
public enum SplitDirection { left, right, up, down }
