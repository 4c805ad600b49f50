// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield.billstatusfield;

import kd.bos.dataentity.entity.LocaleString;

public class StatusItem {
    private String statusKey;
    private LocaleString statusName;

    public String getStatusKey() { return statusKey; }
    public void setStatusKey(String statusKey) { this.statusKey = statusKey; }
    public LocaleString getStatusName() { return statusName; }
    public void setStatusName(LocaleString statusName) { this.statusName = statusName; }
}
