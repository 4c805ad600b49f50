/*
 * Contract between the entity designer and its tabs: the designer asks each tab to merge its model
 * into the design content, tells it when the entity metadata has changed, and reaches the tab's
 * page through getSubView.
 */
package kd.bos.newdevportal.entity;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 实体设计器的页签：把页签数据并回实体的设计内容，实体元数据变化时重新加载
 */
public interface IEntityDesignerMergeModel {

    /**
     * 把页签模型的数据并入实体的设计内容（主实体、实体元数据）；返回空或空表示成功，"errors" 项是错误信息
     */
    Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext, Map<String, Object> entityMeta);

    /**
     * 同上，并可改动表单元数据；不改表单元数据的页签按实体元数据合并
     */
    default Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext, Map<String, Object> entityMeta,
            Map<String, Object> formMeta) {
        // This default lets tabs that never touch form metadata implement only the three-argument
        // method.
        return mergeModel(subModel, mainEntityContext, entityMeta);
    }

    /**
     * 实体元数据已变化：页签重新加载；返回是否要刷新页签页面
     */
    boolean entityMetadataChanged();

    /**
     * 页签的页面
     */
    IFormView getSubView();
}
