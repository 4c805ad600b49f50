// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** The values of new entry rows: field names, then one value array per row. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    public void addField(String field) { fields.add(field); }
    public void addRow(Object... values) { rows.add(values); }
    public List<String> getFields() { return fields; }
    public int getCount() { return rows.size(); }
    public Object get(int row, int field) { Object[] r = rows.get(row); return field < r.length ? r[field] : null; }
}
