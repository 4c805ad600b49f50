/*
 * Reads and writes configuration strings through the management-center web client. Each key is
 * prefixed with the current tenant and account, so values are kept apart per tenant and data
 * center.
 */
package kd.bos.devportal.util;

import kd.bos.context.RequestContext;
import kd.bos.mc.webclient.McWebClientService;

/**
 * 租户登录配置在管理中心（MC）的存取：按租户、数据中心区分的配置数据与客户端文件
 */
public class LoginMCServiceUtil {

    private LoginMCServiceUtil() {
    }

    public static McWebClientService getMcService() {
        return McWebClientService.get();
    }

    /**
     * 读取当前租户、数据中心下该键的配置数据
     */
    public static String getMcData(String key) {
        return getMcService().getData(tenantKey(key));
    }

    /**
     * 保存当前租户、数据中心下该键的配置数据
     */
    public static void saveMcData(String key, String data) {
        getMcService().saveData(tenantKey(key), data);
    }

    private static String tenantKey(String key) {
        RequestContext ctx = RequestContext.get();
        // For tenant t1, account 100 and key login, the stored key is t1_100login.
        return ctx.getTenantId() + "_" + ctx.getAccountId() + key;
    }
}
