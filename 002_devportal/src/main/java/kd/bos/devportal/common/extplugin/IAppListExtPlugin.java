package kd.bos.devportal.common.extplugin;

import kd.bos.devportal.common.extplugin.event.BeforeExtendAppEvent;

/**
 * 应用列表扩展插件
 */
public interface IAppListExtPlugin {

    /**
     * 应用列表数据加载后
     */
    default void afterListApp(ListAppEvent event) {
    }

    /**
     * 扩展应用前，可取消
     */
    default void beforeExtendApp(BeforeExtendAppEvent event) {
    }
}
