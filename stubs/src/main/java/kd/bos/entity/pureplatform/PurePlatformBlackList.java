// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.pureplatform;

import java.util.Arrays;
import java.util.List;

import standin.Store;

public class PurePlatformBlackList {
    /** The mobile templates a pure platform leaves out (setting "mobileTplBlackList", comma separated). */
    public static List<String> getMobileTplBlackList() { return Arrays.asList(Store.get().setting("mobileTplBlackList", "").split(",")); }
}
