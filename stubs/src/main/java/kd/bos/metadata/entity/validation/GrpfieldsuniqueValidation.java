// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class GrpfieldsuniqueValidation extends AbstractValidation {
    private boolean isCheckEmptyValue;
    private boolean isCheckAllEntity;
    private boolean isCheckMultilang;
    private LocaleString customPromp;
    private boolean checkadata;

    public boolean getIsCheckEmptyValue() { return isCheckEmptyValue; }
    public void setIsCheckEmptyValue(boolean v) { isCheckEmptyValue = v; }
    public boolean getIsCheckAllEntity() { return isCheckAllEntity; }
    public void setIsCheckAllEntity(boolean v) { isCheckAllEntity = v; }
    public boolean getIsCheckMultilang() { return isCheckMultilang; }
    public void setIsCheckMultilang(boolean v) { isCheckMultilang = v; }
    public LocaleString getCustomPromp() { return customPromp; }
    public void setCustomPromp(LocaleString customPromp) { this.customPromp = customPromp; }
    public boolean isCheckadata() { return checkadata; }
    public void setCheckadata(boolean checkadata) { this.checkadata = checkadata; }
}
