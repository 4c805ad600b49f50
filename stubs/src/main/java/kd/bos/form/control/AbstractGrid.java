// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** A grid of entry rows: row clicks and hyperlink clicks go to the listeners. */
public class AbstractGrid extends Control {
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) { rowClickListeners.add(listener); }
    public void addHyperClickListener(HyperLinkClickListener listener) { hyperLinkListeners.add(listener); }

    /** A user's click on a row. */
    public void rowClick(int row) {
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) l.entryRowClick(new RowClickEvent(this, row));
    }

    /** A user's click on a hyperlink cell. */
    public void hyperLinkClick(String field, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) l.hyperLinkClick(new HyperLinkClickEvent(this, field, row));
    }
}
