/*
 * Disables the OK button of the must-input-condition editor when the edited field or entry is
 * must-input on the master entity and the extension lock type for MustInputCondition is
 * speciallock. It acts only when propertyName is MustInputCondition, taking the entity Id from the
 * first map of the first context element and the item from itemId.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

/**
 * 功能 :编辑过滤查询字段是否必录
 */
public class MustInputConditionPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String propertyName =(String) this.getView().getFormShowParameter().getCustomParam("propertyName");
        // Any other property opened in this form keeps the button enabled.
        if(!"MustInputCondition".equals(propertyName)){
            return;
        }
        List<Object> context =(List)this.getView().getFormShowParameter().getCustomParam("context");
        String itemId =(String)this.getView().getFormShowParameter().getCustomParam("itemId");
        String entityId = "";
        // When the first context element is not a list, entityId stays blank and no check runs.
        if (context.get(0) instanceof List) {
            List<Map<String, Object>> listData = (List) context.get(0);
            entityId=(String) listData.get(0).get("Id");
        }

        if(StringUtils.isNotBlank(entityId)){
            EntityMetadata entityMetadata =(EntityMetadata) MetadataDao.readMeta(entityId,MetaCategory.Entity);
            // The must-input flag is read from the master entity's metadata; without a master
            // entity the form stays editable.
            EntityMetadata oriEntityMetadata =(EntityMetadata) MetadataDao.readMeta(entityMetadata.getMasterId(),MetaCategory.Entity);
            //如果是继承实体，不允许修改过滤字段必录：禁用保存按钮
            if(null == oriEntityMetadata){
                return;
            }
            EntityItem<?> item = oriEntityMetadata.getItemById(itemId);
            if(item == null){
                return;
            }
            ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field",
                    entityMetadata.getModelType(), itemId, "MustInputCondition");
            // Field and EntryEntity expose different must-input flags, but both also need
            // speciallock to disable btnok; any other item type leaves it enabled.
            if(item instanceof Field){
                if(((Field)item).isMustInput()&&ExtLockTypeEnum.speciallock.equals(lockType)){
                    this.getView().setEnable(Boolean.FALSE, "btnok");
                }
            }else if(item instanceof EntryEntity){
                if(((EntryEntity)item).isEntryMustInput()&&ExtLockTypeEnum.speciallock.equals(lockType)){
                    this.getView().setEnable(Boolean.FALSE, "btnok");
                }
            }


        }



    }
}
