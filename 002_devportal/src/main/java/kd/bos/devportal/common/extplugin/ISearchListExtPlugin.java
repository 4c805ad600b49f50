package kd.bos.devportal.common.extplugin;

import kd.bos.devportal.common.extplugin.event.ResetAppPageEvent;

/**
 * 搜索列表扩展插件
 */
public interface ISearchListExtPlugin {

    /**
     * 搜索到应用数据后
     */
    default void afterSearchAppData(SearchAppDataEvent event) {
    }

    /**
     * 重置应用页面后
     */
    default void afterResetAppPage(ResetAppPageEvent event) {
    }
}
