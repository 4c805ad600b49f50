/*
 * Base for entity designer tab plugins; it combines the tab event dispatch of
 * AbstractFormDesignerTabPlugin with the merge contract of IEntityDesignerMergeModel. The defaults
 * merge nothing and never ask for a refresh, so subclasses override mergeModel and
 * entityMetadataChanged only when their tab owns data. The two metadata readers load saved
 * metadata by id from the tab's show parameters, not from the designer's unsaved content in the
 * page cache.
 */
package kd.bos.newdevportal.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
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
        // The entityId param is cast to String, so it must be passed as a String.
        return (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
    }

    /**
     * 把页签模型的数据并入实体的设计内容；返回空表示成功，"errors" 项是错误信息。页签没有要并入的数据时什么也不做。
     */
    @Override
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext, Map<String, Object> entityMeta) {
        // Returns an empty map rather than null, which counts as success because it has no errors
        // entry.
        return new HashMap<>(0);
    }

    /**
     * 所设计实体的界面（页签参数 formId，没有时即实体自身）的元数据，没有时为 null
     */
    protected FormMetadata getFormMetadata() {
        String formId = (String) getView().getFormShowParameter().getCustomParam("formId");
        if (formId == null || formId.isEmpty()) {
            // A missing or empty formId falls back to entityId, so the entity's own form is read.
            formId = (String) getView().getFormShowParameter().getCustomParam("entityId");
        }
        return (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
    }

    /**
     * 连同界面的设计内容一起保存时并入页签数据；缺省只并入实体的设计内容
     */
    @Override
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext, Map<String, Object> entityMeta,
            Map<String, Object> formMeta) {
        // Delegates and ignores formMeta, so a subclass that overrides only the three-argument
        // version still merges when the form content is saved too.
        return mergeModel(subModel, mainEntityContext, entityMeta);
    }

    /**
     * 实体的元数据在别的页签改过后刷新本页签；返回是否要更新界面。缺省不刷新
     */
    @Override
    public boolean entityMetadataChanged() {
        return false;
    }

    @Override
    public IFormView getSubView() {
        // The tab's page is this plugin's own view.
        return getView();
    }
}
