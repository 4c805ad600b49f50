// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field's metadata: its caption and its value. */
public class ComboItem {
    private LocaleString caption;
    private String value;
    private int seq;
    private String imageKey;
    private boolean itemVisible = true;
    public ComboItem() { }
    public ComboItem(int seq, LocaleString caption, String value) { this(seq, caption, value, null, true); }
    public ComboItem(int seq, LocaleString caption, Object value, Object imageKey, boolean itemVisible) {
        this.seq = seq;
        this.caption = caption;
        this.value = value == null ? null : value.toString();
        this.imageKey = imageKey == null ? null : imageKey.toString();
        this.itemVisible = itemVisible;
    }
    @kd.bos.dataentity.entity.SimplePropertyAttribute
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    @kd.bos.dataentity.entity.SimplePropertyAttribute
    public String getImageKey() { return imageKey; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
    @kd.bos.dataentity.entity.SimplePropertyAttribute
    public boolean isItemVisible() { return itemVisible; }
    public void setItemVisible(boolean itemVisible) { this.itemVisible = itemVisible; }
    @kd.bos.dataentity.entity.SimplePropertyAttribute
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    @kd.bos.dataentity.entity.SimplePropertyAttribute
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
