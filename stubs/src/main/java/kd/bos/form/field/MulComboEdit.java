// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
