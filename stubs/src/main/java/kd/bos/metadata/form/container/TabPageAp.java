// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;

/** A tab page of a tab control, with its operation menu items. */
public class TabPageAp extends kd.bos.metadata.form.ContainerAp<Object> {
    private List<DropdownItem> tabPageOperationItems = new ArrayList<>();
    public List<DropdownItem> getTabPageOperationItems() { return tabPageOperationItems; }
    public void setTabPageOperationItems(List<DropdownItem> items) { this.tabPageOperationItems = items; }
}
