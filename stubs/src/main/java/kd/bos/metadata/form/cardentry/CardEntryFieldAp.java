// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.cardentry;

/** The appearance of a field in a card entry. */
public class CardEntryFieldAp extends kd.bos.metadata.form.control.FieldAp {
}
