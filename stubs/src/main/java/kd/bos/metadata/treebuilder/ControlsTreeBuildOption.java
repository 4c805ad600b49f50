// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.treebuilder;

/** Which controls a form's control tree shows; outKey: node ids are the controls' keys. */
public class ControlsTreeBuildOption extends BuildOption {
    private boolean outKey;

    public boolean isOutKey() { return outKey; }
    public void setOutKey(boolean outKey) { this.outKey = outKey; }
}
