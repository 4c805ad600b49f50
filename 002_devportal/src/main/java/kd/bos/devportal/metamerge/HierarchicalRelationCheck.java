/*
 * Checks that each form control and each entity item with a parent id points to a parent that
 * still exists, for instance that fields of a deleted entry are not left behind. check runs the
 * base check, then checkRelation builds one CheckItem, always returned, and adds a detail line for
 * each orphan. The id lookups controlItems and fieldItems used here are inherited from
 * DefaultCheck. A parent that is missing now but still present in the old form or entity metadata
 * is not reported.
 */
package kd.bos.devportal.metamerge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;

public class HierarchicalRelationCheck extends DefaultCheck {

    @Override
    public List<CheckItem> check(FormMetadata formMetadata, EntityMetadata entityMetadata, FormMetadata oldFormMetadata, EntityMetadata oldEntityMetadata) {
        // The base check's result is ignored; this class returns only its own single item.
        super.check(formMetadata, entityMetadata, oldFormMetadata, oldEntityMetadata);
        return checkRelation(formMetadata, entityMetadata, oldFormMetadata, oldEntityMetadata);
    }

    private List<CheckItem> checkRelation(FormMetadata formMetadata, EntityMetadata entityMetadata, FormMetadata oldFormMetadata, EntityMetadata oldEntityMetadata) {
        // relation becomes false at the first orphan and is passed to checkCount at the end.
        boolean relation = true;
        List<CheckItem> checkItems = new ArrayList<>(1);
        CheckItem checkItem = new CheckItem();
        checkItem.setName(ResManager.loadKDString("父子关系完整性", "DefaultCheck_6",
                "bos-devportal-plugin"));
        checkItem.setDescription(ResManager.loadKDString("父子关系完整性检查，如单据体被删除，单据体字段还存在", "DefaultCheck_7",
                "bos-devportal-plugin"));
        checkItems.add(checkItem);
        List<ControlAp<?>> items = formMetadata.getItems();
        for (ControlAp<?> controlAp : items) {
            String parentId = controlAp.getParentId();
            // The form root and items with no parent id have nothing to verify.
            if (controlAp instanceof FormAp || StringUtils.isBlank(parentId)) {
                continue;
            }
            ControlAp<?> parentControl = controlItems.get(parentId);
            if (parentControl == null) {
                // Example: a control whose parent p1 is absent from controlItems but still found
                // by oldFormMetadata.getItem is skipped; with no old form, any missing parent is
                // reported.
                if (oldFormMetadata == null || oldFormMetadata.getItem(parentId) == null) {
                    checkItem.setStatus(false);
                    String name = controlAp.getName().toString();
                    String key = controlAp.getKey();
                    relation = false;
                    String errorInfo = String.format(ResManager.loadKDString("控件%1$s(%2$s)的父级节点(%3$s)不存在，请检查\r\n",
                            "DefaultCheck_8", "bos-devportal-plugin"), name, key, parentId);
                    String detail = checkItem.getDetail();
                    errorInfo = detail == null ? errorInfo : detail + errorInfo;
                    checkItem.setDetail(errorInfo);
                }
            }
        }
        // Without an entity, the form result is returned as it stands and checkCount is not
        // reached.
        if (entityMetadata == null) {
            return checkItems;
        }
        List<EntityItem<?>> entityItems = entityMetadata.getItems();

        for (EntityItem<?> entityItem : entityItems) {
            String parentId = entityItem.getParentId();
            // The main entity is the root of the entity tree, so like FormAp it has no parent to
            // check.
            if (entityItem instanceof MainEntity || StringUtils.isBlank(parentId)) {
                continue;
            }
            EntityItem<?> parentItem = fieldItems.get(parentId);
            if (parentItem == null) {
                if (oldEntityMetadata == null || oldEntityMetadata.getItemById(parentId) == null) {
                    checkItem.setStatus(false);
                    String name = entityItem.getName().toString();
                    String key = entityItem.getKey();
                    relation = false;
                    String errorInfo = String.format(ResManager.loadKDString("实体%1$s(%2$s)的父级节点(%3$s)不存在，请检查\r\n",
                            "DefaultCheck_9", "bos-devportal-plugin"), name, key, parentId);
                    String detail = checkItem.getDetail();
                    errorInfo = detail == null ? errorInfo : detail + errorInfo;
                    checkItem.setDetail(errorInfo);
                }
            }
        }
        // The description passed here must equal the one set on the item above.
        checkCount(checkItems, relation, ResManager.loadKDString("父子关系完整性检查，如单据体被删除，单据体字段还存在", "DefaultCheck_7",
                "bos-devportal-plugin"));
        return checkItems;
    }
}
