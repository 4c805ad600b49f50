// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.extensible;

import java.util.ArrayList;
import java.util.List;

/** The extension settings of one kind of element ("Field", "BizRule", "Operation", "FormRule"). */
public class ExtElement {
    private String type;
    private List<Item> items = new ArrayList<>();
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public List<Item> getItems() { return items; }
    public void setItems(List<Item> items) { this.items = items; }
}
