/*
 * Shows a picker tree holding only the picture columns of a list layout and the nodes above them,
 * and returns the chosen column id to the opening view. The fields come from the entity named by
 * the entityId parameter or, when a context is passed, from its layout items. Those items are
 * either resolved to the owning list's entity or turned into fields directly. addFieldListToModel
 * finds picture ids with filterPicture, indexes every node with getAllChild and builds a pruned
 * tree; it caches that tree and the field type in the page cache, and afterCreateNewData caches
 * the picture ids. returnData reads those entries back to check the focused node and, for a nested
 * context, adds updates for _Type_ and ShowStyle.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.metadata.dao.EntityMetadataUtil;

@SuppressWarnings("unused")
public class BKImgFieldIdPlugin extends AbstractPropertyPlugin implements TreeNodeClickListener {

    private static final String FIELDTREE = "fieldtree";
    private static final String ITEM_ID = "itemId";
    private static final String ID = "id";

    private static final String PICTURE_LIST_COLUMN_AP = "PictureListColumnAp";
    private final static String BILL_LIST_AP = "BillListAp";

    /**
     * Key for a layout item's type inside context items. It differs from the "Type" key that
     * filterPicture and returnData check.
     */
    private static final String TYPE2 = "_Type_";

    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";
    private static final String TYPE = "Type";
    private static final String SHOW_STYLE = "ShowStyle";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void initialize() {
        super.initialize();
        TreeView treeView = getControl(FIELDTREE);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The context is either a nested list (item list, then a list whose first map carries
        // _Type_) or a flat list of item maps.
        Object contextList = getView().getFormShowParameter().getCustomParams().get("context");

        if (contextList != null) {
            doWithNotNullContextList(contextList);

        } else {
            String entityId = (String) getView().getFormShowParameter().getCustomParams().get("entityId");
            if (entityId != null) {
                Map<String, Object> fields = EntityMetadataUtil.getListFields(entityId);
                addFieldListToModel(fields, null);
            }
        }

        // An empty list is still cached. returnData then rejects every node, because no id can
        // match.
        if (listFilterPicture.isEmpty())
            getView().showTipNotification(ResManager.loadKDString("无图片字段。", "BKImgFieldIdPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]), Integer.valueOf(5000));
        getPageCache().put("listFilterPicture", SerializationUtils.toJsonString(listFilterPicture));

    }

    /**
     * Expects a non-empty context list. In the nested shape, element 0 is the item list and the
     * field type is the _Type_ of element 1's first map. In the flat shape, the list itself holds
     * the items and the type comes from its first item.
     */
    private void doWithNotNullContextList(Object contextList) {

        String fieldType;
        List<Map<String, Object>> items = null;
        if (((List<?>) contextList).get(0) instanceof List) {
            items = (List<Map<String, Object>>) ((List<?>) contextList).get(0);
            fieldType = (String) ((Map<?, ?>) ((List<?>) ((List<?>) contextList).get(1)).get(0)).get(TYPE2);
        } else {
            items = (List<Map<String, Object>>) contextList;
            fieldType = (String) items.get(0).get(TYPE2);
        }

        String type = (String) getView().getFormShowParameter().getCustomParams().get("type");
        // Without a type parameter, the fields are those of the list that owns itemId, found by
        // walking up the parents. With one, the context items themselves are turned into the field
        // list.
        if (StringUtils.isBlank(type)) {
            String itemId = (String) getView().getFormShowParameter().getCustomParams().get("itemId");
            if (items != null && itemId != null) {
                Map<String, Object> itemMap = new HashMap<String, Object>(items.size());
                for (Map<String, Object> item : items) {
                    // Indexes items by Id so getEntityId can follow ParentId links without
                    // searching the list.
                    itemMap.put((String) item.get("Id"), item);
                }
                String entityId = getEntityId(itemId, itemMap);
                if (entityId != null) {
                    Map<String, Object> fields = EntityMetadataUtil.getListFields(entityId);
                    addFieldListToModel(fields, fieldType);
                }
            }
        } else {
            addFieldListToModel(EntityMetadataUtil.getFieldlist(items), fieldType);
        }

    }

    /**
     * Ids of every PictureListColumnAp node found by filterPicture. They decide which nodes
     * addFieldListToModel keeps, and afterCreateNewData copies them into the page cache.
     */
    private List<String> listFilterPicture = new ArrayList<String>();

    /**
     * Depth-first walk over the nested "Items" lists that adds the Id of each map whose "Type" is
     * PictureListColumnAp, at any depth.
     */
    public void filterPicture(Map<String, Object> map) {
        Object items = map.get("Items");
        if (PICTURE_LIST_COLUMN_AP.equals(map.get("Type"))) {
            listFilterPicture.add((String) map.get("Id"));
        }
        if (items instanceof List<?>) {
            List<Map<String, Object>> children = (List<Map<String, Object>>) items;
            for (Map<String, Object> item : children) {
                filterPicture(item);
            }
        }
    }

    /**
     * Flat index from node id to node for the whole parsed tree, root included.
     * addFieldListToModel uses it to climb from a picture node to the root.
     */
    private Map<String, TreeNode> rootChildNode = new HashMap<String, TreeNode>();

    /**
     * Indexes the node and all its descendants. A leaf is stored as is. A node with children is
     * stored as a new node built only from its parent id, id and text, so the rebuilt tree does
     * not inherit its original children.
     */
    public void getAllChild(TreeNode node) {
        List<TreeNode> nodes = node.getChildren();
        if (nodes != null) {
            for (TreeNode treeNode : nodes) {
                getAllChild(treeNode);
            }
            TreeNode treeNode = new TreeNode((String) node.getParentid(), (String) node.getId(), (String) node
                    .getText());
            rootChildNode.put(treeNode.getId(), treeNode);
        } else {
            rootChildNode.put(node.getId(), node);
        }
    }

    private void addFieldListToModel(Map<String, Object> fields, String fieldType) {

        // Must run before the tree is built, because listFilterPicture decides which nodes
        // survive.
        filterPicture(fields);
        TreeNode root = TreeNode.Parse("", fields, "Id", "Name", "Items");
        root.setIsOpened(true);
        Map<String, TreeNode> treeNodes = new HashMap<String, TreeNode>();

        if (root.getChildren() != null) {
            // If the parsed root has no children, the index stays empty and no picture node is
            // found below.
            getAllChild(root);
        }

        // Collects each picture node and every ancestor up to the root's direct child. For a tree
        // R > G > P, treeNodes gets P and then G. An ancestor shared by several pictures is put
        // again under the same key, so it appears once.
        for (String pictureKey : listFilterPicture) {
            TreeNode node = rootChildNode.get(pictureKey);
            if (node != null) {
                treeNodes.put(node.getId(), node);
                while (true) {
                    if (root.getId().equals(node.getParentid())) {
                        break;
                    }
                    node = rootChildNode.get(node.getParentid());
                    treeNodes.put((String) node.getId(), node);
                }
            }
        }

        TreeNode treeRoot = new TreeNode((String) root.getParentid(), (String) root.getId(), (String) root
                .getText());
        // Attaches each kept node to its kept parent. A node whose parent was not kept, which is a
        // child of the parsed root, goes under treeRoot. In R > G > P, P goes under G and G goes
        // under treeRoot.
        Iterator<Entry<String, TreeNode>> it = treeNodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TreeNode> entry = (Entry<String, TreeNode>) it.next();
            TreeNode parentNode = treeNodes.get(entry.getValue().getParentid());
            if (parentNode != null) {
                parentNode.addChild(entry.getValue());
            } else {
                treeRoot.addChild(entry.getValue());
            }
        }
        TreeView treeView = (TreeView) getControl(FIELDTREE);
        treeView.addNode(treeRoot);
        treeRoot.setIsOpened(true);
        // Cached so returnData can find the focused node's data and pass the field type on.
        getPageCache().put("FieldTree", SerializationUtils.toJsonString(treeRoot));
        getPageCache().put("FieldType", fieldType);
    }

    /**
     * Climbs ParentId links until a parent's _Type_ is BillListAp and returns that parent's
     * EntityId. For example, C's parent is B (not BillListAp) and B's parent is A (BillListAp), so
     * A's EntityId is returned. A missing item, ParentId or parent item ends the climb with null.
     */
    private String getEntityId(String id, Map<String, Object> itemMap) {
        Map<String, Object> item = (Map<String, Object>) itemMap.get(id);
        if (item == null) {
            return null;
        }
        String parentId = (String) item.get("ParentId");
        if (parentId == null) {
            return null;
        }
        Map<String, Object> parentItem = (Map<String, Object>) itemMap.get(parentId);

        if (parentItem == null) {
            return null;
        }
        if (BILL_LIST_AP.equals(parentItem.get(TYPE2))) {
            return (String) parentItem.get("EntityId");
        }
        return getEntityId((String) parentItem.get("Id"), itemMap);
    }

    @Override
    protected void returnData() {
        TreeView treeView = (TreeView) getControl(FIELDTREE);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // A focused node with an id is required. Otherwise a tip is shown and the dialog stays
        // open.
        if (focusNode == null || !focusNode.containsKey(ID)) {
            getView().showTipNotification(ResManager.loadKDString("请选择图片字段。", "BKImgFieldIdPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        List<String> list = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("listFilterPicture"), List.class);
        // With no cached list, the picture check is skipped. With an empty list, every node is
        // rejected.
        if (list != null) {
            Boolean isPicture = false;
            for (String string : list) {
                if (string.equals(focusNode.get(ID))) {
                    isPicture = true;
                }
            }
            if (!isPicture) {
                getView().showTipNotification(ResManager.loadKDString("请选择图片字段。", "BKImgFieldIdPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
                return;
            }
        }
        List<Map<String, Object>> paras = new ArrayList<Map<String, Object>>();
        Map<String, Object> para = new HashMap<String, Object>(4);
        para.put(ITEM_ID, getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PROPERTY_NAME, getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
        para.put(VALUE, focusNode.get(ID));

        Object contextList = getView().getFormShowParameter().getCustomParams().get("context");
        // No context or the flat context shape gets a single map back; the nested shape gets a
        // list of property updates.
        if (contextList == null || ((List<?>) contextList).get(0) instanceof Map) {
            getView().returnDataToParent(para);
            getView().close();
            return;
        }
        paras.add(para);
        // Nested shape only. The first update sets the chosen id, and the focused node's data
        // decides which extra updates follow.
        String fieldType = (String) getPageCache().get("FieldType");
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("FieldTree"),
                TreeNode.class);
        Map<String, Object> data = (Map<String, Object>) root.getTreeNode((String) focusNode.get(ID), 16).getData();
        // _Type_ receives the field type cached from the context's second element.
        if (data != null && data.containsKey(TYPE)) {
            para = new HashMap<String, Object>(4);
            para.put(ITEM_ID, getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
            para.put(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            para.put(PROPERTY_NAME, TYPE2);
            para.put(VALUE, fieldType);
            paras.add(para);
        }
        // ShowStyle is copied from the chosen field's own data.
        if (data != null && data.containsKey(SHOW_STYLE)) {
            para = new HashMap<String, Object>(4);
            para.put(ITEM_ID, getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
            para.put(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            para.put(PROPERTY_NAME, SHOW_STYLE);
            para.put(VALUE, data.get(SHOW_STYLE));
            paras.add(para);
        }

        getView().returnDataToParent(paras);
        getView().close();
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent event) {

        // Double-clicking a node goes through the same checks and return path as returnData.
        returnData();
    }

}
