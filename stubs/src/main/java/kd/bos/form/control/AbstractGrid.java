// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/** A grid on an entry: its focus row, its selected rows and its row click listeners. */
public class AbstractGrid extends Control {
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private GridState state = new GridState();

    public void addRowClickListener(RowClickEventListener listener) { rowClickListeners.add(listener); }

    public GridState getEntryState() { return state; }
    public void clearEntryState() { state = new GridState(); }

    public int[] getSelectRows() { return state.getSelectedRows(); }

    public void selectRows(int row) { selectRows(new int[] {row}); }
    public void selectRows(int row, boolean focus) { selectRows(new int[] {row}); }
    public void selectRows(int[] rows) {
        state.selectedRows = rows.clone();
        if (rows.length > 0) state.focusRow = rows[0];
        record("selectRows", Arrays.toString(rows));
    }

    public void setRowLock(boolean lock, int[] rows) { record("setRowLock " + lock, Arrays.toString(rows)); }

    public void setColumnProperty(String column, String property, Object value) { record("setColumnProperty " + column + "." + property, value); }

    /** A user's click on a row: it becomes the focus and the selection; the listeners hear it. */
    public void rowClick(int row) {
        state.focusRow = row;
        state.selectedRows = new int[] {row};
        getModel().setEntryCurrentRowIndex(key, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) l.entryRowClick(new RowClickEvent(this, row));
    }

    /** A user's double click on a row. */
    public void rowDoubleClick(int row) {
        rowClick(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) l.entryRowDoubleClick(new RowClickEvent(this, row));
    }

    /** The grid's state on the client: the focus row and the selected rows. */
    public static class GridState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];

        public int getFocusRow() { return focusRow; }
        public int[] getSelectedRows() { return selectedRows.clone(); }
    }
}
