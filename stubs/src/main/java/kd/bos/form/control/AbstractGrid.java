// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** A grid on an entry: its focus row, its selected rows and its row click listeners. */
public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private EntryGridState state = new EntryGridState();
    public void addRowClickListener(RowClickEventListener l) { rowClickListeners.add(l); }

    public EntryGridState getEntryState() { return state; }
    public void clearEntryState() { state = new EntryGridState(); }
    public int[] getSelectRows() { return state.getSelectedRows(); }

    public void selectRows(int row) { selectRows(new int[] {row}, row); }
    public void selectRows(int row, boolean focus) { selectRows(new int[] {row}, row); }
    /** Selects the rows that exist in the entry (the client cannot select a row it does not show). */
    public void selectRows(int[] rows) {
        int count = getModel().getEntryRowCount(key);
        rows = java.util.Arrays.stream(rows).filter(r -> r >= 0 && r < count).toArray();
        state.selectedRows = rows.clone();
        if (rows.length > 0) state.focusRow = rows[0];
        record("selectRows", Arrays.toString(rows));
    }
    public void setRowLock(boolean lock, int[] rows) { record("setRowLock " + lock, Arrays.toString(rows)); }

    public void setColumnProperty(String field, String property, Object value) { record("column " + field + "." + property, value); }

    /** A user's click on a row: it becomes focused and selected, the listeners hear entryRowClick. */
    public void rowClick(int row) {
        state.focusRow = row;
        state.selectedRows = new int[] {row};
        if (getModel() != null) getModel().setEntryCurrentRowIndex(getKey(), row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) l.entryRowClick(e);
    }

    /** A user's double click on a row: a click, then the listeners hear entryRowDoubleClick. */
    public void rowDoubleClick(int row) {
        rowClick(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) l.entryRowDoubleClick(new RowClickEvent(this, row));
    }

    /** The grid's state on the client: the focus row and the selected rows. */
    public static class GridState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];

        public int getFocusRow() { return focusRow; }
        public void setFocusRow(int row) { focusRow = row; }
        public int[] getSelectedRows() { return selectedRows.clone(); }

        public void selectRow(int row) {
            focusRow = row;
            selectedRows = new int[] {row};
        }

    }
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    public void addHyperClickListener(HyperLinkClickListener l) { hyperListeners.add(l); }
    public void selectRows(int[] rows, int focusRow) {
        int count = getModel().getEntryRowCount(key);
        state.selectedRows = rows == null ? new int[0] : java.util.Arrays.stream(rows).filter(r -> r >= 0 && r < count).toArray();
        state.focusRow = focusRow;
        record("selectRows", Arrays.toString(state.selectedRows) + " focus " + focusRow);
    }

    /** A user's selection of rows (as with the check boxes of a grid). */
    public void select(int[] rows) {
        state.selectedRows = rows;
        state.focusRow = rows.length == 0 ? -1 : rows[0];
        if (getModel() != null && rows.length > 0) getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
    }

    /** A user's click on a hyperlink cell. */
    public void hyperLinkClick(String field, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) l.hyperLinkClick(e);
    }

    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) { record("cellStyle", styles); }

    /** The grid's state on the client: focused row and selected rows. */
    public static class EntryGridState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];

        public int getFocusRow() { return focusRow; }
        public void setFocusRow(int row) { focusRow = row; }
        public int[] getSelectedRows() { return selectedRows; }
        public void selectRow(int row) { focusRow = row; selectedRows = new int[] {row}; }
    }
}
