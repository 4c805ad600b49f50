// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;

/** The mobile list control: its settings are recorded; the end of a selection tells the listeners the chosen data. */
public class MobileList extends Control {
    private final List<ListSelectedListener> listeners = new ArrayList<>();

    public void setMulti(boolean multi) { record("multi", multi); }
    public void setBillFormId(String billFormId) { record("billFormId", billFormId); }
    public void setListShowParameter(ListShowParameter parameter) { record("listShowParameter", parameter); }
    public void setPrimaryField(String field) { record("primaryField", field); }
    public void setSecondField(String field) { record("secondField", field); }
    public void setIconField(String field) { record("iconField", field); }
    public void setShowModal(boolean showModal) { record("showModal", showModal); }
    public void setShowSearch(boolean showSearch) { record("showSearch", showSearch); }
    public void setPageRow(int pageRow) { record("pageRow", pageRow); }
    public void setShowFrequent(boolean showFrequent) { record("showFrequent", showFrequent); }
    public void addListSelectedListener(ListSelectedListener l) { listeners.add(l); }

    /** The user ends the selection with these data (the chosen rows). */
    public void endSelect(Object data) {
        EndSelectEvent e = new EndSelectEvent(this, data);
        for (ListSelectedListener l : new ArrayList<>(listeners)) l.endSelect(e);
    }

    /** The user acts on the list: "select" (a row), "back", "item" (opens a row's page), "query" (searches), with these data. */
    public void fire(String event, Object data) {
        for (ListSelectedListener l : new ArrayList<>(listeners)) {
            switch (event) {
                case "select": l.select(new kd.bos.list.events.SelectEvent(this, data)); break;
                case "back": l.backPressed(new kd.bos.list.events.BackPressedEvent(this, data)); break;
                case "item": l.itemSelect(new kd.bos.list.events.ItemSelectEvent(this, data)); break;
                case "query": l.query(new kd.bos.list.events.QueryListEvent(this, data)); break;
                default: throw new IllegalArgumentException("no mobile list event " + event);
            }
        }
    }
}
