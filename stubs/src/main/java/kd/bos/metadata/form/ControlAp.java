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
    /** The control as the client draws it: its key, type and name. */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        if (name != null) map.put("name", name.toString());
        return map;
    }
    /** The runtime control of this appearance. */
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.Control c = new kd.bos.form.control.Control();
        c.setKey(key);
        return c;
    }
}
