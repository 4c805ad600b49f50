// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;

/** The designer control of the new portal: its toolbar's listeners hear a user's clicks on its items. */
public class ProFormDesigner extends FormDesigner {
    private final List<DesignerBarListener> barListeners = new ArrayList<>();
    public void addBarListener(DesignerBarListener l) { barListeners.add(l); }
    /** A user's click on a toolbar item of the designer. */
    public void barClick(String itemKey) {
        DesignerBarEvent e = new DesignerBarEvent(this, DesignerBarAction.Click, itemKey);
        for (DesignerBarListener l : new ArrayList<>(barListeners)) l.designerBarClick(e);
    }
}
