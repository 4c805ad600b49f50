// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.permission.api;

import java.util.List;

/** The apps an administrator manages: needAdminAppRange says the user is limited to them. */
public class AdminAppResult {
    private final boolean needAdminAppRange;
    private final List<String> appIds;
    public AdminAppResult(boolean needAdminAppRange, List<String> appIds) { this.needAdminAppRange = needAdminAppRange; this.appIds = appIds; }
    public boolean needAdminAppRange() { return needAdminAppRange; }
    public List<String> getAppIds() { return appIds; }
}
