// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemListeners = new ArrayList<>();
    public void addItemClickListener(ItemClickListener listener) { if (!itemListeners.contains(listener)) itemListeners.add(listener); }

    /** A user's click on a toolbar item. */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemListeners)) l.beforeItemClick(before);
        if (before.isCancel()) return;
        for (ItemClickListener l : new ArrayList<>(itemListeners)) l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        if (runsOperation(itemKey)) view.invokeOperation(itemKey);
    }

    /** Whether the form definition lists the item under this toolbar's "ops": items that run the operation of their key. */
    private boolean runsOperation(String itemKey) {
        if (!(view instanceof standin.StandInView)) return false;
        com.alibaba.fastjson.JSONObject def = ((standin.StandInView) view).def().controls.get(key);
        return def != null && def.getJSONArray("ops") != null && def.getJSONArray("ops").contains(itemKey);
    }
    /** Removes the items with these keys from the toolbar on the client. */
    public void deleteControls(String[] keys) { record("deleteControls", java.util.Arrays.asList(keys)); }
    /** Adds items (as the client builds them) to the toolbar. */
    public void addControls(java.util.List<java.util.Map<String, Object>> items) {
        java.util.List<Object> keys = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> item : items) keys.add(item.get("key"));
        record("addControls", keys);
    }
}
