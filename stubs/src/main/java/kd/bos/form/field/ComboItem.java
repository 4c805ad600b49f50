// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo: its caption and its value. */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem() { }
    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    private boolean itemVisible = true;
    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) { this(caption, value); this.itemVisible = itemVisible; }
    public boolean isItemVisible() { return itemVisible; }
    public void setItemVisible(boolean itemVisible) { this.itemVisible = itemVisible; }

    @Override
    public String toString() { return value + "=" + caption; }
    private String id;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    private boolean disable;
    public boolean isDisable() { return disable; }
    public void setDisable(boolean disable) { this.disable = disable; }
}
