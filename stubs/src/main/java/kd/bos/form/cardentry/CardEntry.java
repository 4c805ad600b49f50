// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards: rows are clicked and selected as in a grid. */
public class CardEntry extends EntryGrid {
}
