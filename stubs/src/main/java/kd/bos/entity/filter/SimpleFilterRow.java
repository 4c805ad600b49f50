// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A row of a filter grid: field, compare type and values; a locked row is not editable. */
public class SimpleFilterRow {
    private String id;
    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private boolean lock;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public List<FilterValue> getValue() { return value; }
    public void setValue(List<FilterValue> value) { this.value = value; }
    public boolean isLock() { return lock; }
    public void setLock(boolean lock) { this.lock = lock; }
}
