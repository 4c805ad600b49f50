// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.cardentry;

/** A flex panel inside a card entry's row. */
public class CardEntryFlexPanelAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
