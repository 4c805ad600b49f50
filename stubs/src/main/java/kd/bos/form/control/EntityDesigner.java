// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;

/** The entity designer control: its toolbar (the tabs), the client's calls, and the content it holds. */
public class EntityDesigner extends ProFormDesigner {
    private final List<DesignerBarListener> entityBarListeners = new ArrayList<>();

    @Override
    public void addBarListener(DesignerBarListener l) { entityBarListeners.add(l); }

    public void setEntityDesignerBar(Map<String, Object> bar) { record("entityDesignerBar", JSON.toJSONString(bar)); }

    /** A user's click on the designer's toolbar: the parameters (key, pageId) as the client sends them. */
    public void barClick(Map<String, Object> param) {
        DesignerBarEvent e = new DesignerBarEvent(this, DesignerBarAction.Click, (String) param.get("key"));
        e.setParam(param);
        for (DesignerBarListener l : new ArrayList<>(entityBarListeners)) l.designerBarClick(e);
    }

    @Override
    public void barClick(String itemKey) {
        Map<String, Object> param = new java.util.HashMap<>();
        param.put("key", itemKey);
        barClick(param);
    }

    /** Shows the tab of the id. */
    public void setTabFocus(String tabId) { record("tabFocus", tabId); }
}
