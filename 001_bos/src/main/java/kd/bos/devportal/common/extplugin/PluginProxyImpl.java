/*
 * Creates extension plugin proxies under the devportal scene code; Class.cast lets a null default
 * through but throws ClassCastException when the default does not implement the interface.
 */
package kd.bos.devportal.common.extplugin;

import kd.bos.extplugin.PluginProxy;

/**
 * 开发平台扩展插件的代理：按接口取注册的扩展插件，没有时用缺省插件。
 */
public class PluginProxyImpl implements IPluginProxyUtil {

    /** 开发平台扩展插件的场景编码 */
    public static final String DEVPORTAL_CASE = "kd.bos.devportal";

    @Override
    public <T> PluginProxy<T> create(Object defaultPlugin, Class<T> cls) {
        return PluginProxy.create(cls.cast(defaultPlugin), cls, DEVPORTAL_CASE);
    }
}
