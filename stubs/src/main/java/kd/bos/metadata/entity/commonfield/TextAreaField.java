// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

/** A multi-line text field. */
public class TextAreaField extends TextField {
}
