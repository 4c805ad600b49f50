// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;
import kd.bos.isv.ISVService;

public class ISVServiceHelper {
    /** The developer's record: its id and name (settings "isv", "isvName"). */
    public static ISVInfo getISVInfo() {
        ISVInfo info = new ISVInfo();
        info.setId(ISVService.getISVInfo().getId());
        info.setName(ISVService.getISVInfo().getName());
        return info;
    }
}
