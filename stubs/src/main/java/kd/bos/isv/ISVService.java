// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.isv;

import standin.Store;

public class ISVService {
    /** The developer's id, read from the host data (setting "isv"). */
    public static ISVInfo getISVInfo() {
        ISVInfo info = new ISVInfo();
        info.setId(Store.get().setting("isv", null));
        info.setName(Store.get().setting("isvName", info.getId()));
        return info;
    }

    public static void save(ISVInfo info) { Store.get().setSetting("isv", info.getId()); }
    /** The developer's sign on a metadata number: the isv prefix before the first "_" ("" when none). */
    public static String getIsvSign(String number) { return number == null || number.indexOf('_') < 0 ? "" : number.substring(0, number.indexOf('_')); }
}
