// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

public class MobileListFormAp extends kd.bos.metadata.form.FormAp {
    private String f7ListFormId;
    private String listFormId;
    private String showType;
    public String getF7ListFormId() { return f7ListFormId; }
    public void setF7ListFormId(String f7ListFormId) { this.f7ListFormId = f7ListFormId; }
    public String getListFormId() { return listFormId; }
    public void setListFormId(String listFormId) { this.listFormId = listFormId; }
    public String getShowType() { return showType; }
    public void setShowType(String showType) { this.showType = showType; }
}
