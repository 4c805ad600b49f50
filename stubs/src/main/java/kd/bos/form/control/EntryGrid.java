// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
