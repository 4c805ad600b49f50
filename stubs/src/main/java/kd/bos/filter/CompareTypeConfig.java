// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

/** Which fields a compare type applies to: its compare type fields. */
public class CompareTypeConfig {
    private List<CompareTypeField> compareTypeFields = new ArrayList<>();

    public List<CompareTypeField> getCompareTypeFields() { return compareTypeFields; }
    public void setCompareTypeFields(List<CompareTypeField> compareTypeFields) { this.compareTypeFields = compareTypeFields; }
    public void addCompareTypeField(CompareTypeField field) { compareTypeFields.add(field); }
}
