// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

/** A toolbar item of a form's layout: the operation it runs and its drop-down items. */
public class BarItemAp extends ControlAp<BarItemAp> {
    private String operationKey;
    private List<DropdownItem> dropdownItems = new ArrayList<>();
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public List<DropdownItem> getDropdownItems() { return dropdownItems; }
    public void setDropdownItems(List<DropdownItem> dropdownItems) { this.dropdownItems = dropdownItems; }
}
