// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class OperationType {
    private String id;
    private LocaleString name;
    private boolean disable;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public boolean isDisable() { return disable; }
    public void setDisable(boolean disable) { this.disable = disable; }
}
