// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

/** A form's layout metadata. */
public class FormMetadata extends AbstractMetadata {
}
