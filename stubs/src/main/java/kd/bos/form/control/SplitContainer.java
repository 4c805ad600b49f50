// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** A container split in panels that fold away. */
public class SplitContainer extends Control {
    /** Folds (true) or unfolds (false) the panel on that side. */
    public void changeFlexStatus(SplitDirection direction, boolean collapse) { record("flex " + direction, collapse); }
}
