// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens a list of an entity (the bill form): the list form is "bos_list" unless set. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;

    public ListShowParameter() { setFormId("bos_list"); }

    public String getBillFormId() { return billFormId; }
    /** The list opens under its bill form's id, so the host finds the list's definition (forms/&lt;billFormId&gt;.json). */
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; setFormId(billFormId); }

    private boolean lookUp;
    private boolean multiSelect;

    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter listFilterParameter) { this.listFilterParameter = listFilterParameter; }
    @Override public String toString() { return "list of " + billFormId + " filter " + listFilterParameter; }
    private int f7Style;
    private Object selectedRow;
    public int getF7Style() { return f7Style; }
    public void setF7Style(int f7Style) { this.f7Style = f7Style; }
    public Object getSelectedRow() { return selectedRow; }
    public void setSelectedRow(Object selectedRow) { this.selectedRow = selectedRow; }
}
