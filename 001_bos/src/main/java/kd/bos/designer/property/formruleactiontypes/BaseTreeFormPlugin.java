/*
 * Base plugin for rule action forms where fields are chosen by checking a multi-select tree.
 * initialize registers this plugin as the check listener. afterCreateNewData builds the field tree
 * and takes the node ids to check from the saved value parameter, or from selectedStatus when
 * there is none. It drops ids not in the tree, checks the rest, and stores the tree and the
 * checked ids as JSON in the page cache. keyAndId converts between field keys and field ids using
 * the context parameter.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.tree.DefaultRuleTreeProcessor;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 按字段树勾选字段的规则动作编辑插件基类：
 * 构建字段树（节点标识为字段标识），按已保存的动作参数（value）或切换动作前勾选的节点（selectedStatus）勾选字段，
 * 字段树和勾选的节点缓存在页面缓存中。
 */
public class BaseTreeFormPlugin extends AbstractFormPlugin implements TreeNodeCheckListener {

    /**
     * FIELD_TREE and CHECK_NODES are the page cache keys under which afterCreateNewData stores the
     * tree and the checked ids.
     */
    protected static final String TREE_KEY = "treeviewap";
    protected static final String FIELD_TREE = "fieldTree";
    protected static final String CHECK_NODES = "checkNodes";
    private static final String CONTEXT = "context";
    private static final String KEY = "key";
    private static final String ID = "id";

    /** 字段树根节点 */
    protected TreeNode root;
    /** 打开时勾选的节点标识 */
    protected List<String> checkNodeIds = new ArrayList<>();
    /** 已保存的样式或控件设置（每项含 Id） */
    protected List<Map<String, Object>> listMap = new ArrayList<>();

    @Override
    public void initialize() {
        TreeView tree = this.getControl(TREE_KEY);
        tree.addTreeNodeCheckListener(this);
        tree.setMulti(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        root = new DefaultRuleTreeProcessor().initTree(this.getView());
        root.setIsOpened(true);
        loadSelected();
        List<TreeNode> nodes = new ArrayList<>();
        List<String> found = new ArrayList<>();
        for (String id : checkNodeIds) {
            // Ids that the tree lookup does not find are dropped.
            TreeNode node = root.getTreeNode(id, 16);
            if (node != null) {
                nodes.add(node);
                found.add(id);
            }
        }
        // checkNodeIds is replaced by the found ids in their original order, so the cache and
        // subclasses only see nodes that exist in the tree.
        checkNodeIds = found;
        TreeView tree = this.getControl(TREE_KEY);
        tree.addNode(root);
        if (!nodes.isEmpty()) {
            tree.checkNodes(nodes);
        }
        // Stored as JSON so later requests on this page can read the tree and the checked ids
        // back.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
    }

    /**
     * 读取已保存的动作参数：Fields 为勾选的字段，DisplayStyles / Controls 为各字段的设置；
     * 没有已保存的参数时取切换动作前勾选的节点
     */
    @SuppressWarnings("unchecked")
    private void loadSelected() {
        // A value parameter, given as a Map or as JSON text, takes priority over selectedStatus;
        // the two are never merged, because this branch returns early.
        Object value = this.getView().getFormShowParameter().getCustomParam("value");
        if (StringUtils.isNotBlank(value)) {
            Map<String, Object> expression = value instanceof Map ? (Map<String, Object>) value
                    : (Map<String, Object>) SerializationUtils.fromJsonString(value.toString(), Map.class);
            for (Map<String, Object> field : toList(expression.get("Fields"))) {
                if (field.get("Id") != null) {
                    checkNodeIds.add(field.get("Id").toString());
                }
            }
            // For non-key services the saved Fields hold field ids, so they are mapped back to
            // keys; ids missing from the context stay as they are.
            if (!isKeyService() && !checkNodeIds.isEmpty()) {
                checkNodeIds = keyAndId(checkNodeIds, false).get(KEY);
            }
            // Each display style or control setting also marks its field as checked, added once
            // after the Fields entries. For example, Fields [a] with DisplayStyles [{Id:b},{Id:a}]
            // gives [a, b].
            listMap.addAll(toList(expression.get("DisplayStyles")));
            listMap.addAll(toList(expression.get("Controls")));
            for (Map<String, Object> item : listMap) {
                if (item.get("Id") != null && !checkNodeIds.contains(item.get("Id").toString())) {
                    checkNodeIds.add(item.get("Id").toString());
                }
            }
            return;
        }
        Object selectedStatus = this.getView().getFormShowParameter().getCustomParam("selectedStatus");
        if (StringUtils.isNotBlank(selectedStatus)) {
            // selectedStatus is JSON text of a list of node ids.
            checkNodeIds.addAll((List<String>) SerializationUtils.fromJsonString(selectedStatus.toString(), List.class));
        }
    }

    /**
     * 服务类型为 2（客户端规则）或未指定时，字段以标识保存；否则以字段的内码保存
     */
    private boolean isKeyService() {
        Object serviceType = this.getView().getFormShowParameter().getCustomParam("serviceType");
        // Compared as text, so an Integer 2 and the String "2" both count as a key service.
        return serviceType == null || "2".equals(serviceType.toString());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toList(Object value) {
        // A list is returned as is, JSON text is parsed into a list, and anything else becomes a
        // new empty list, so callers can loop over the result without a null check.
        if (value instanceof List) {
            return (List<Map<String, Object>>) value;
        }
        if (value instanceof String && StringUtils.isNotBlank(value)) {
            return (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) value, List.class);
        }
        return new ArrayList<>();
    }

    /**
     * 字段标识与字段内码互换
     *
     * @param values 字段标识（keyToId 为 true）或字段内码
     * @return key：字段标识，id：字段内码；上下文中找不到的值原样保留
     */
    @SuppressWarnings("unchecked")
    protected Map<String, List<String>> keyAndId(List<String> values, boolean keyToId) {
        List<Map<String, Object>> items = new ArrayList<>();
        Object context = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        // context may be a list whose first element is itself the element list, or the element
        // list directly; any other shape leaves items empty, and every value then maps to itself.
        if (context instanceof List && !((List<Object>) context).isEmpty()) {
            Object first = ((List<Object>) context).get(0);
            items = first instanceof List ? (List<Map<String, Object>>) first : (List<Map<String, Object>>) context;
        }
        List<String> keys = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (String value : values) {
            String key = value;
            String id = value;
            // Every element is scanned for each value and the last match wins. Matching uses
            // equals, so an Id stored as a number never matches a String value. For example,
            // keyToId with [f1] and context {Key:f1, Id:100} gives keys [f1] and ids [100].
            for (Map<String, Object> item : items) {
                Object itemKey = item.get("Key");
                Object itemId = item.get("Id");
                if (keyToId && value.equals(itemKey)) {
                    id = String.valueOf(itemId);
                } else if (!keyToId && value.equals(itemId)) {
                    key = String.valueOf(itemKey);
                }
            }
            // Both lists stay parallel to values, with the same length and order.
            keys.add(key);
            ids.add(id);
        }
        Map<String, List<String>> result = new HashMap<>();
        result.put(KEY, keys);
        result.put(ID, ids);
        return result;
    }
}
