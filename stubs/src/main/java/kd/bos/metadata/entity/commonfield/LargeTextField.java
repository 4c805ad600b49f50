// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

/** A large text field. */
public class LargeTextField extends TextField {
}
