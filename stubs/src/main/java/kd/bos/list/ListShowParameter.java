// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** What a list form is opened with: the list form and the bill whose rows it lists. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
}
