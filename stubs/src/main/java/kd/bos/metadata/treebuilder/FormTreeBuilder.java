// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.treebuilder;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;

/** Builds the field tree of an entity: the header entity as root, its fields and entries below it; node ids are the keys. */
public class FormTreeBuilder {
    public static TreeNode buildEntityFieldsTree(List<Map<String, Object>> items, EntityFieldTreeBuildOption option) {
        return buildEntityFieldsTree(EntityMetadataUtil.getEntityMetadata(items), option);
    }

    /** Entries' nodes have their keys as ids, fields' nodes their keys too unless the option's outKey is off (then their ids). */
    public static TreeNode buildEntityFieldsTree(EntityMetadata meta, EntityFieldTreeBuildOption option) {
        MainEntity main = meta.getRootEntity();
        TreeNode root = new TreeNode("", main == null ? "" : main.getKey(), main == null || main.getName() == null ? "" : main.getName().toString());
        if (main != null) addChildren(root, main, option);
        return root;
    }

    /** Without includeAllMasterProps the header fields sit under a "单据头" node "_headNode_" beside the entries. */
    private static void addChildren(TreeNode node, Entity<?, ?> entity, EntityFieldTreeBuildOption option) {
        TreeNode head = entity instanceof MainEntity && !option.isIncludeAllMasterProps() ? new TreeNode(node.getId(), "_headNode_", "单据头") : null;
        if (head != null) node.addChild(head);
        for (EntityItem<?> item : entity.getItems()) {
            String text = item.getName() == null ? item.getKey() : item.getName().toString();
            if (item instanceof Entity) {
                if (option.isOnlyBillHead()) continue;
                TreeNode child = new TreeNode(entity.getKey(), item.getKey(), text);
                addChildren(child, (Entity<?, ?>) item, option);
                node.addChild(child);
            } else if (item instanceof Field && option.accepts(item.getClass())) {
                (head != null ? head : node).addChild(new TreeNode(head != null ? head.getId() : entity.getKey(), option.isOutKey() ? item.getKey() : item.getId(), text));
            }
        }
    }

    /** An entity's metadata from the designer's entity items. */
    public static EntityMetadata deserializeEntityMetadata(List<Map<String, Object>> items) {
        return EntityMetadataUtil.getEntityMetadata(items);
    }

    /** A form's metadata from the designer's form items (containers hold their controls once it is indexed). */
    public static kd.bos.metadata.form.FormMetadata deserialzeFormMetadata(List<Map<String, Object>> items) {
        Map<String, Object> map = new java.util.HashMap<>();
        map.put("_Type_", "FormMetadata");
        map.put("Items", items);
        kd.bos.metadata.form.FormMetadata meta = (kd.bos.metadata.form.FormMetadata) new kd.bos.dataentity.serialization.DcJsonSerializer(
                new kd.bos.metadata.domainmodel.DomainModelBinder(null)).deserializeFromMap(map, null);
        return meta;
    }
    /**
     * The field tree of the entity with this number, each base data field with the fields of its base data below it
     * (ids "field.reffield"; with includeBDPropPK also "field.id").
     */
    public static TreeNode buildRefEntityTree(String number, EntityFieldTreeBuildOption option) {
        String id = kd.bos.metadata.dao.MetadataDao.getIdByNumber(number, kd.bos.metadata.dao.MetaCategory.Entity);
        EntityMetadata meta = kd.bos.metadata.dao.MetadataDao.readMeta(id, kd.bos.metadata.dao.MetaCategory.Entity);
        if (meta == null) return new TreeNode("", number, number);
        meta.createIndex(true);
        TreeNode root = buildEntityFieldsTree(meta, option);
        for (EntityItem<?> item : meta.getItems()) {
            if (!(item instanceof kd.bos.metadata.entity.businessfield.BasedataField)) continue;
            TreeNode node = root.getTreeNode(item.getKey(), 16);
            if (node == null) continue;
            if (option.isIncludeBDPropPK()) node.addChild(new TreeNode(item.getKey(), item.getKey() + ".id", "ID"));
            List<Map<String, Object>> refs = ((kd.bos.metadata.entity.businessfield.BasedataField) item).createEntityTreeNodes(true, 2);
            for (Map<String, Object> ref : refs.subList(1, refs.size())) node.addChild(new TreeNode(item.getKey(), String.valueOf(ref.get("Id")), String.valueOf(ref.get("Name"))));
        }
        return root;
    }

    /** A form's field tree: the form as root, the field controls the option accepts below it. */
    public static TreeNode buildFormFieldTree(List<Map<String, Object>> formItems, List<Map<String, Object>> entityItems, FormFieldTreeBuildOption option) {
        return buildControlTree(formItems, option, true);
    }

    /** A form's control tree: the form as root, the controls the option accepts below it. */
    public static TreeNode buildControlsTree(List<Map<String, Object>> formItems, ControlsTreeBuildOption option) {
        return buildControlTree(formItems, option, false);
    }

    private static TreeNode buildControlTree(List<Map<String, Object>> formItems, BuildOption option, boolean fieldsOnly) {
        kd.bos.metadata.form.FormMetadata form = deserialzeFormMetadata(formItems);
        List<kd.bos.metadata.form.ControlAp<?>> items = form.getItems();
        kd.bos.metadata.form.ControlAp<?> root = items.isEmpty() ? null : items.get(0);
        TreeNode tree = new TreeNode("", root == null ? "" : root.getKey(), root == null || root.getName() == null ? "" : root.getName().toString());
        for (kd.bos.metadata.form.ControlAp<?> c : items) {
            if (c == root || !option.accepts(c.getClass())) continue;
            if (fieldsOnly && !(c instanceof kd.bos.metadata.form.control.FieldAp)) continue;
            tree.addChild(new TreeNode(tree.getId(), c.getKey(), c.getName() == null ? c.getKey() : c.getName().toString()));
        }
        return tree;
    }
}
