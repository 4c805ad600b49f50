// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo field's editor: its choices. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : items;
        record("comboItems", comboItems);
    }
    public List<ComboItem> getComboItems() { return comboItems; }
}
