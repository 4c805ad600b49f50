// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo property: its value and name. */
public class ValueMapItem {
    private String value;
    private LocaleString name;

    public ValueMapItem() { }
    public ValueMapItem(String imageKey, String value, LocaleString name) { this.imageKey = imageKey; this.value = value; this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    private String imageKey;
    private boolean itemVisible = true;
    public String getImageKey() { return imageKey; }
    public boolean isItemVisible() { return itemVisible; }
    public void setItemVisible(boolean itemVisible) { this.itemVisible = itemVisible; }
}
