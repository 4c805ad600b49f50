// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() { return RequestContext.get().getAccountId(); }
}
