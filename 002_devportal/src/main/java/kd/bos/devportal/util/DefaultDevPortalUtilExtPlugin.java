/*
 * Prefixes a number with the lowercase developer identifier and an underscore; for isv ABC, number
 * order becomes abc_order, while abc_order stays as it is.
 */
package kd.bos.devportal.util;

import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.extplugin.IDevPortalUtilExtPlugin;

/**
 * 开发平台工具的默认扩展：编码以“开发商标识_”开头，已带前缀或平台自身（kingdee）的编码不变
 */
public class DefaultDevPortalUtilExtPlugin implements IDevPortalUtilExtPlugin {

    @Override
    public String autoIsvNumber(String number, String isv) {
        // Blank inputs and the one reserved platform identifier return the number unchanged.
        if (StringUtils.isBlank(number) || StringUtils.isBlank(isv) || "kingdee".equals(isv)) {
            return number;
        }
        String prefix = isv.toLowerCase(Locale.ENGLISH) + "_";
        return number.startsWith(prefix) ? number : prefix + number;
    }
}
