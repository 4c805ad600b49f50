// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** The edit control of a combo field: the items it offers. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getComboItems() { return items; }

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
        List<String> values = new ArrayList<>();
        for (ComboItem item : items) values.add(item.getValue() + ":" + item.getCaption());
        record("comboItems", values);
    }
    private List<ComboItem> comboItems = new ArrayList<>();
}
