/*
 * Single-method extension interface that receives the new and previous form metadata and the model
 * type in one event.
 */
package kd.bos.devportal.common.extplugin;

import kd.bos.devportal.common.extplugin.event.DesignerDataCheckEvent;

/**
 * 设计器保存元数据前的扩展校验：校验出的问题加到元数据的构建错误中。
 */
public interface IDesignerDataExtPlugin {

    void checkMetadata(DesignerDataCheckEvent event);
}
