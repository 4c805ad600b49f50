/*
 * Read-only event: the three fields are final and set once by the constructor, which stores the
 * given metadata references as they are, without copying them, so check plugins can read them but
 * not swap them.
 */
package kd.bos.devportal.common.extplugin.event;

import kd.bos.metadata.form.FormMetadata;

/**
 * 设计器保存校验事件：本次保存的元数据、保存前的元数据和模型类型。
 */
public class DesignerDataCheckEvent {

    private final FormMetadata metadata;
    private final FormMetadata oldMetadata;
    private final String modelType;

    public DesignerDataCheckEvent(FormMetadata metadata, FormMetadata oldMetadata, String modelType) {
        this.metadata = metadata;
        this.oldMetadata = oldMetadata;
        this.modelType = modelType;
    }

    public FormMetadata getMetadata() {
        return metadata;
    }

    public FormMetadata getOldMetadata() {
        return oldMetadata;
    }

    public String getModelType() {
        return modelType;
    }
}
