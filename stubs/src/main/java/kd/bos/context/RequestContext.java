// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.context;

import standin.Store;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    public static RequestContext get() { return CONTEXT; }
    public long getCurrUserId() { return Store.get().currentUserId(); }
    public String getUserId() { return String.valueOf(getCurrUserId()); }
    public String getUserName() { return Store.get().currentUser().getString("name"); }
    public String getTenantId() { return Store.get().setting("tenantId", "tenant"); }
    public String getAccountId() { return Store.get().setting("accountId", "1"); }
    public String getGlobalSessionId() { return "session-" + getCurrUserId(); }
    public static RequestContext getOrCreate() { return get(); }
    public kd.bos.lang.Lang getLang() { return kd.bos.lang.Lang.valueOf(Store.get().setting("lang", "zh_CN")); }
    public String getClientFullContextPath() { return Store.get().setting("domainContextUrl", null); }
    /** Sets the request context of the current thread (the stand-in has one context). */
    public static void copyAndSet(RequestContext ctx) { }
    public String getClient() { return Store.get().setting("client", "web"); }
    public String getLoginIP() { return Store.get().setting("loginIP", "127.0.0.1"); }

    public long getOrgId() { return Long.parseLong(Store.get().setting("orgId", "1")); }
    public String getTenantCode() { return Store.get().setting("tenantCode", getTenantId()); }
    public String getUserOpenId() { return getUserId(); }
    private static String traceId = java.util.UUID.randomUUID().toString().replace("-", "");
    /** The id of the current request's call trace: one per request, as the host gives. */
    public String getTraceId() { return traceId; }
    /** A new request begins (the runner's each step): it gets its own trace id. */
    public static void beginRequest() { traceId = java.util.UUID.randomUUID().toString().replace("-", ""); }
    /** Sets the request context of the current thread (the stand-in has one context). */
    public static void set(RequestContext ctx) { }
}
