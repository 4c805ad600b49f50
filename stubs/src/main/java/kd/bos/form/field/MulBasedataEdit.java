// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

/** A multi-select base data field's editor: its value is the rows of the picked base data. */
public class MulBasedataEdit extends BasedataEdit {
}
