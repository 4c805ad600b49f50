// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Print: the print form choice, paging and margins of the Excel export. */
public class PrintParameter extends OperationParameter {
    private boolean showSelectPrintForm;
    @SimplePropertyAttribute(name = "ShowSelectPrintForm")
    public boolean isShowSelectPrintForm() { return showSelectPrintForm; }
    public void setShowSelectPrintForm(Object v) { this.showSelectPrintForm = v != null && Boolean.parseBoolean(v.toString()); }
    private boolean turnoffpaging;
    @SimplePropertyAttribute(name = "Turnoffpaging")
    public boolean isTurnoffpaging() { return turnoffpaging; }
    public void setTurnoffpaging(Object v) { this.turnoffpaging = v != null && Boolean.parseBoolean(v.toString()); }
    private boolean removemargin;
    @SimplePropertyAttribute(name = "Removemargin")
    public boolean isRemovemargin() { return removemargin; }
    public void setRemovemargin(Object v) { this.removemargin = v != null && Boolean.parseBoolean(v.toString()); }
}
