package kd.bos.newdevportal.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.newdevportal.designer.AbstractFormDesignerTabPlugin;

/**
 * 实体设计器页签（业务操作、权限控制、业务规则、扩展等）插件的基类：接收实体设计器发来的页签事件，
 * 读取所设计实体的元数据，把页签数据并回实体的设计内容
 */
public abstract class AbstractEntityDesignerSubPagePlugin extends AbstractFormDesignerTabPlugin implements IEntityDesignerMergeModel {

    /**
     * 所设计的实体（页签参数 entityId）的元数据，没有时为 null
     */
    protected EntityMetadata getEntityMetadata() {
        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
        return (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
    }

    /**
     * 把页签模型的数据并入实体的设计内容；返回空表示成功，"errors" 项是错误信息。页签没有要并入的数据时什么也不做。
     */
    @Override
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext, Map<String, Object> entityMeta) {
        return new HashMap<>(0);
    }

    /**
     * 实体元数据变化时：基类没有要重新加载的，页签页面不必刷新
     */
    @Override
    public boolean entityMetadataChanged() {
        return false;
    }

    @Override
    public IFormView getSubView() {
        return getView();
    }
}
