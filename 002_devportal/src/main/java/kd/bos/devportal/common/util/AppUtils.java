package kd.bos.devportal.common.util;

import kd.bos.isv.ISVService;

/**
 * 开发者门户的应用工具
 */
public class AppUtils {

    /**
     * 当前开发商标识
     */
    public static String getDeveloperInfo() {
        return ISVService.getISVInfo().getId();
    }
}
