// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

/** A filter grid: its entity, columns, and the condition the user edits (its state). */
public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String number) { record("entityNumber", number); }
    public void setFilterColumns(List<Map<String, Object>> columns) { record("filterColumns", columns.size()); }
    public void setFieldColumns(List<Map<String, Object>> columns) { record("fieldColumns", columns.size()); }
    public void setEncoding() { record("encoding", true); }
    /** Shows the condition in the grid. */
    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        record("value", condition.getFilterRow().size() + " rows");
    }
    public FilterGridState getFilterGridState() { return state; }
    /** The user's edit: the grid now holds these rows. */
    public void edit(FilterCondition condition) {
        condition.setForList(state.condition.isForList());
        state.condition = condition;
    }

    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();
        public FilterCondition getFilterCondition() { return condition; }
    }
}
