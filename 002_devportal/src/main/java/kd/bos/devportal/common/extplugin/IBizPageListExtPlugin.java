package kd.bos.devportal.common.extplugin;

import kd.bos.devportal.common.extplugin.event.BeforeExtendFormEvent;
import kd.bos.devportal.common.extplugin.event.BeforeInheritFormEvent;
import kd.bos.devportal.common.extplugin.event.GotoPageDesingerEvent;

/**
 * 页面列表扩展插件
 */
public interface IBizPageListExtPlugin {

    /**
     * 继承页面前，可取消
     */
    default void beforeInherialForm(BeforeInheritFormEvent event) {
    }

    /**
     * 进入页面设计器前，可取消
     */
    default void gotoPageDesinger(GotoPageDesingerEvent event) {
    }

    /**
     * 扩展页面前，可取消
     */
    default void beforeExtendForm(BeforeExtendFormEvent event) {
    }
}
