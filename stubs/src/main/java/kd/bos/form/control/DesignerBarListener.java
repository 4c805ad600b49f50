// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

public interface DesignerBarListener {
    void designerBarClick(kd.bos.form.control.events.DesignerBarEvent e);
}
