package kd.bos.devportal.common.extplugin;

/**
 * 开发平台工具扩展插件
 */
public interface IDevPortalUtilExtPlugin {

    /**
     * 根据开发商标识给编码加前缀
     */
    String autoIsvNumber(String number, String isv);
}
