// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** An item of a drop-down menu: its key, text, icon, the operation it runs, its lock and visibility. */
public class DropdownItem {
    private String id;
    private String key;
    private String text;
    private List<Object> icon;
    private String operationKey;
    private String image;
    private String lock;
    private String visible;

    public DropdownItem() { }

    public DropdownItem(String key, String text, List<Object> icon, String operationKey, String image, String lock, String visible) {
        this.key = key;
        this.text = text;
        this.icon = icon;
        this.operationKey = operationKey;
        this.image = image;
        this.lock = lock;
        this.visible = visible;
    }

    @SimplePropertyAttribute
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    @SimplePropertyAttribute
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    @SimplePropertyAttribute
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public List<Object> getIcon() { return icon; }
    public void setIcon(List<Object> icon) { this.icon = icon; }
    @SimplePropertyAttribute
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    @SimplePropertyAttribute
    public String getLock() { return lock; }
    public void setLock(String lock) { this.lock = lock; }
    @SimplePropertyAttribute
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
    /** An item with its key, name, text, operation and image. */
    public DropdownItem(String key, String name, String text, String operationKey, String image) {
        this.key = key;
        this.text = text;
        this.operationKey = operationKey;
        this.image = image;
    }
    /** The item as the client's control metadata: id, key, text, operation key, lock (l), visibility (vi). */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("id", key);
        map.put("key", key);
        map.put("text", text);
        map.put("opk", operationKey);
        if (lock != null) map.put("l", lock);
        if (visible != null) map.put("vi", visible);
        return map;
    }
    private kd.bos.dataentity.entity.LocaleString title;
    public kd.bos.dataentity.entity.LocaleString getTitle() { return title; }
    public void setTitle(kd.bos.dataentity.entity.LocaleString title) { this.title = title; }
}
