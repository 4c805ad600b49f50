// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;

/** A custom list control whose rows the plug-in supplies. */
public class BizCustomList extends Control {
    private final List<IFormPlugin> listeners = new ArrayList<>();
    public void addCustomListListener(IFormPlugin listener) { listeners.add(listener); }
}
