// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** One operation item shown in an operation column cell. */
public class OperationColItem {
    private String id;
    private int showStyle;
    private LocaleString operationName;
    private String operationKey;
    private String icon;
    private boolean visible = true;
    private boolean locked;
    private String foreColor;
    private String fontSize;
    private String permissionId;

    public OperationColItem(String operationKey) { this.operationKey = operationKey; }
    public OperationColItem() { }
    public OperationColItem(String id, int showStyle, LocaleString operationName, String operationKey, String icon, boolean visible, String foreColor, String fontSize) {
        this.id = id;
        this.showStyle = showStyle;
        this.operationName = operationName;
        this.operationKey = operationKey;
        this.icon = icon;
        this.visible = visible;
        this.foreColor = foreColor;
        this.fontSize = fontSize;
    }
    @SimplePropertyAttribute(name = "id")
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    @SimplePropertyAttribute(name = "showStyle")
    public int getShowStyle() { return showStyle; }
    public void setShowStyle(int showStyle) { this.showStyle = showStyle; }
    @SimplePropertyAttribute(name = "operationName")
    public LocaleString getOperationName() { return operationName; }
    public void setOperationName(LocaleString operationName) { this.operationName = operationName; }
    @SimplePropertyAttribute(name = "operationKey")
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    @SimplePropertyAttribute(name = "icon")
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    @SimplePropertyAttribute(name = "visible")
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    @SimplePropertyAttribute(name = "foreColor")
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    @SimplePropertyAttribute(name = "fontSize")
    public String getFontSize() { return fontSize; }
    public void setFontSize(String fontSize) { this.fontSize = fontSize; }
    @SimplePropertyAttribute(name = "permissionId")
    public String getPermissionId() { return permissionId; }
    public void setPermissionId(String permissionId) { this.permissionId = permissionId; }
}
