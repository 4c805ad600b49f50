// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;


/** A print template's metadata. */
public class PrintMetadata extends FormMetadata {
}
