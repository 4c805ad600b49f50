package kd.bos.devportal.common.extplugin;

import kd.bos.extplugin.PluginProxy;

/**
 * 创建扩展插件代理。
 */
public interface IPluginProxyUtil {

    /**
     * @param defaultPlugin 没有注册扩展插件时使用的缺省插件，可为空
     * @param cls 扩展插件接口
     */
    <T> PluginProxy<T> create(Object defaultPlugin, Class<T> cls);
}
