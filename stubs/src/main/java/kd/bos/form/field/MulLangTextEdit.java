// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

/** A multi-language text field: its value in the model is an OrmLocaleValue. */
public class MulLangTextEdit extends TextEdit {
}
