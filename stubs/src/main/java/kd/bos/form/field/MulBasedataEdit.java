// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

/** The edit control of a multi-select base data field. */
public class MulBasedataEdit extends BasedataEdit {
}
