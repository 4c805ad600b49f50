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
    private String settingFormId;
    private boolean formValidate;
    /** The form that edits the operation's parameters. */
    public String getSettingFormId() { return settingFormId; }
    public void setSettingFormId(String settingFormId) { this.settingFormId = settingFormId; }
    /** Whether the operation checks the form's data (must-input fields). */
    public boolean isFormValidate() { return formValidate; }
    public void setFormValidate(boolean formValidate) { this.formValidate = formValidate; }
}
