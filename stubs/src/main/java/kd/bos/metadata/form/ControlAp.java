// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;
import kd.bos.dataentity.entity.LocaleString;

/** The appearance of a control in a form's layout. */
public class ControlAp<T> extends AbstractElement {
    private boolean hidden;
    private String fieldName;

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    private int index;
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    private boolean invisible;
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    private String backColor;
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
    private int grow;
    public int getGrow() { return grow; }
    public void setGrow(int grow) { this.grow = grow; }
    private int shrink;
    public int getShrink() { return shrink; }
    public void setShrink(int shrink) { this.shrink = shrink; }
    private kd.bos.metadata.form.Style style;
    public kd.bos.metadata.form.Style getStyle() { return style; }
    public void setStyle(kd.bos.metadata.form.Style style) { this.style = style; }
    private int fontSize;
    public int getFontSize() { return fontSize; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    private String foreColor;
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    private kd.bos.dataentity.entity.LocaleString width;
    public kd.bos.dataentity.entity.LocaleString getWidth() { return width; }
    public void setWidth(kd.bos.dataentity.entity.LocaleString width) { this.width = width; }
    private kd.bos.dataentity.entity.LocaleString height;
    public kd.bos.dataentity.entity.LocaleString getHeight() { return height; }
    public void setHeight(kd.bos.dataentity.entity.LocaleString height) { this.height = height; }

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    /** The control as the client builds it at run time: its type, key, id and caption (and a link's URL). */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("type", getClass().getSimpleName());
        m.put("key", getKey());
        m.put("id", getId());
        m.put("name", getName() == null ? null : getName().toString());
        if (this instanceof kd.bos.metadata.form.control.HyperlinkAp) m.put("url", ((kd.bos.metadata.form.control.HyperlinkAp) this).getLinkUrl());
        return m;
    }
    private String visible;
    private String lock;
    /** The statuses (new, edit, view, ...) in which the control shows / is locked, comma separated. */
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
    /** The statuses the control is locked in, comma-joined. */
    public String getLock() { return lock; }
    public void setLock(String lock) { this.lock = lock; }
    /** The runtime control of this appearance. */
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.Control c = new kd.bos.form.control.Control();
        c.setKey(key);
        return c;
    }
}
