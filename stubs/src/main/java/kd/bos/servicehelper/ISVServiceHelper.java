// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;
import kd.bos.isv.ISVService;

public class ISVServiceHelper {
    /** The developer's id, read from the host data (setting "isv"). */
    public static ISVInfo getISVInfo() {
        ISVInfo info = new ISVInfo();
        info.setId(standin.Store.get().setting("isv", null));
        info.setName(standin.Store.get().setting("isvName", info.getId()));
        return info;
    }
    /** Whether the developer is the platform maker itself (isv "kingdee", as the program names it). */
    public static boolean isKingdeeISV() { return "kingdee".equals(getISVInfo().getId()); }
}
