/*
 * Lets a user pick leaf fields from a field tree, mirrors the picks in a side list of selected
 * items, and hands the chosen field ids back as rule configuration. Tree check events are compared
 * with a snapshot of checked ids kept in the page cache under CHECK_NODES, so only the difference
 * is added to or removed from the side list. Removals made in the side list uncheck the tree and
 * refresh the same snapshot. The result leaves either as a JSON string from getOutConfig or as
 * data returned to the parent view on close, in both cases as a "Fields" list of FieldId entries.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.rule.IBizRuleEditor;

/**
 * 
 * 表单基本属性设置插件--树形选择插件基类
 *
 */
public class BasePropSetPlugin extends BaseTreeFormPlugin implements F7SelectedListRemoveListener, IBizRuleEditor,SearchEnterListener {
    /**
     * Control key of the selected-items list; package-visible, and used both to fetch the control
     * and to toggle its visibility.
     */
    static final String f7selectedlistap = "f7selectedlistap";
    private static final String VALUE = "value";
    private static final String SERVICE_TYPE = "serviceType";
    private static final String CHECK_NODES = "checkNodes";
    private static final String SEARCH_AP = "searchap";
    private static final String FIELD_TREE = "fieldTree";

    @Override
    public void initialize() {
    	// The superclass initialize runs first; the listeners below are then registered on
    	// controls of the same view.
    	super.initialize();
        F7SelectedList f7SelectedList = (F7SelectedList)getView().getControl(f7selectedlistap);
        // The same plugin instance is registered for both single-item removal and remove-all
        // events.
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        
      //搜索框增加回车分支事件
 		Search searchEdit = (Search)this.getControl(SEARCH_AP);
 		searchEdit.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "context" custom param must be a non-empty list. Its first map's "Key" is taken as
        // the bill key, and both values are cached for selectTreeNode, which runs in later
        // requests.
        List<Map<String, Object>> formContext = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        this.getPageCache().put("context", SerializationUtils.toJsonString(formContext));
        String billKey = (String) formContext.get(0).get("Key");
        this.getPageCache().put("billKey", billKey);
        List<Map<String, String>> listValue = new ArrayList<>();
        // Fills the side list from the superclass's checkNodeIds, using the same leaf filter and
        // label rule as selectTreeNode.
        for (String key: checkNodeIds) {
            TreeNode node = this.root.getTreeNode(key, 16);
            // Skips ids not found in the tree, nodes that have children, and the bill node itself,
            // so only leaf fields appear in the list.
            if (node == null || (node.getChildren() != null && !node.getChildren().isEmpty()) || node.getId().equals(billKey)) {
            	//判断节点为文件夹节点过滤处理
            	continue;
            } 
            Map<String, String> map = new HashMap<>();
            map.put(VALUE, node.getId());
            TreeNode parentNode = this.root.getTreeNode(node.getParentid(), 16);
            if (parentNode !=null) {
                String parentText = parentNode.getText();
                // Fields directly under the head node whose text equals the localized
                // BasePropSetPlugin_0 string show only their own text.
                if ("_headNode_".equalsIgnoreCase(parentNode.getId()) && ResManager.loadKDString("单据头", "BasePropSetPlugin_0", "bos-designer-plugin", new Object[0]).equals(parentNode.getText())) {
                    map.put("text", node.getText());
                } else if (parentText.indexOf("(") == -1) {
                    map.put("text", parentText + '·' + node.getText());
                } else {
                    // Cuts the parent text at its first "(": parent "Entry1(entry1)" with field
                    // "Amount" gives "Entry1·Amount", the same label a parent "Entry1" without a
                    // bracket would give.
                    map.put("text", parentText.substring(0, parentText.indexOf("(")) + '·' + node.getText());
                }
            } else {
            	map.put("text", node.getText());
			}
            listValue.add(map);
        }
        if (listValue != null) {
            this.addItems(listValue);
        }
        // Shows the selected list once it has been filled.
        this.getView().setVisible(true, new String[]{f7selectedlistap});
    }

    @Override
    public boolean checkConfig() {
        return true;
    }

    @Override
    public String getOutConfig() {
        Map<String, Object> exp = new HashMap<>();
        List<Map<String, Object>> controlList = new ArrayList<>(10);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        // Reads the snapshot left by selectTreeNode or RemoveClick, not the live tree state, so it
        // reflects the last change this plugin handled.
        List<String> listValue = SerializationUtils.fromJsonString(getPageCache().get(CHECK_NODES), List.class);
        // A missing serviceType counts as 2, and then the checked ids are used as they are; any
        // other value maps them through keyAndId and keeps its "id" list.
        int serviceType = customParams.get(SERVICE_TYPE) == null ? 2 : (int)customParams.get(SERVICE_TYPE);
        List<String> ids = new ArrayList<>();
        if (serviceType == 2) {
            ids = listValue;
        } else {
            Map<String, List<String>> resultMap = keyAndId(listValue, true);
            ids = resultMap.get("id");
        }
        for (String id: ids) {
            Map<String, Object> cMap = new HashMap<>();
            cMap.put("_Type_", "FieldId");
            cMap.put("Id", id);
            controlList.add(cMap);
        }
        // Fields holds the list already serialized to JSON, so in the final string Fields is a
        // string containing the JSON array rather than an array.
        exp.put("Fields", SerializationUtils.toJsonString(controlList));
        return SerializationUtils.toJsonString(exp);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Map<String, Object> exp = new HashMap<>();
        List<Map<String, Object>> controlList = new ArrayList<>(10);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        // Unlike getOutConfig, this reads the tree's current checked ids, and it does not drop
        // folder nodes or the bill node the way the side list does.
        List<String> listValue = tree.getTreeState().getCheckedNodeIds();
        int serviceType = customParams.get(SERVICE_TYPE) == null ? 2 : (int)customParams.get(SERVICE_TYPE);
        List<String> ids = new ArrayList<>();
        if (serviceType == 2) {
            ids = listValue;
        } else {
            Map<String, List<String>> resultMap = keyAndId(listValue, true);
            ids = resultMap.get("id");
        }
        for (String id: ids) {
            Map<String, Object> cMap = new HashMap<>();
            cMap.put("_Type_", "FieldId");
            cMap.put("Id", id);
            controlList.add(cMap);
        }
        exp.put("Fields", SerializationUtils.toJsonString(controlList));
        // The map itself, with Fields still a JSON string, is returned to the parent view.
        this.getView().returnDataToParent(exp);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        this.selectTreeNode(evt.getChecked());
    }

    /**
     * 控制树节点选中显示
     */
    private void selectTreeNode(boolean select) {
        // Works on the tree cached under FIELD_TREE, unlike afterCreateNewData, which uses the
        // root field.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        // Snapshot of the ids that were checked before this event; the method diffs it against
        // currChecks.
        List<String> checkNodes = (List)SerializationUtils.fromJsonString(getPageCache().get(CHECK_NODES), List.class);
        List<String> selList = new ArrayList<>();
        selList.addAll(currChecks);
        if (select) {
            // removeAll returns true only when some previously checked id is still checked. Only
            // the newly checked leaves left in selList are then sent to addItems.
            if (checkNodes.isEmpty() || selList.removeAll(checkNodes)) {
                // Example: snapshot [a] and now checked [a, b, c], with c a folder. selList
                // becomes [b, c], c is skipped, and only b is added.
                List<Map<String, String>> list = new ArrayList<>();
                Iterator<String> checkIterator = selList.iterator();
                while(checkIterator.hasNext()) {
                    String id = (String)checkIterator.next();
                    TreeNode node = root.getTreeNode(id, 16);
                    String billKey = (String)this.getPageCache().get("billKey");
                    // Same leaf and bill-key filter as afterCreateNewData, so both paths produce
                    // identical entries.
                    if (node == null || node.getChildren() != null && !node.getChildren().isEmpty() || node.getId().equals(billKey)) {
                        continue;
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put(VALUE, node.getId());
                    TreeNode parentNode = root.getTreeNode(node.getParentid(), 16);
                    if (parentNode !=null) {
                        String parentText = parentNode.getText();
                        if ("_headNode_".equalsIgnoreCase(parentNode.getId()) && ResManager.loadKDString("单据头", "BasePropSetPlugin_0", "bos-designer-plugin", new Object[0]).equals(parentNode.getText())) {
                            map.put("text", node.getText());
                        } else if (parentText.indexOf("(") == -1) {
                            map.put("text", parentText + '·' + node.getText());
                        } else {
                            map.put("text", parentText.substring(0, parentText.indexOf("(")) + '·' + node.getText());
                        }
                    } else {
                    	map.put("text", node.getText());
					}
                    list.add(map);
                }
                if (!list.isEmpty()) {
                    this.addItems(list);
                }
            }
        } else if (currChecks.isEmpty() || checkNodes.removeAll(currChecks)) {
            Iterator<String> iterator = checkNodes.iterator();
            while(iterator.hasNext()) {
                String next = iterator.next();
                TreeNode node = root.getTreeNode(next, 16);
                // Any node with a non-empty children list counts as a folder and is never removed
                // from the selected list, because it was never added.
                if (node != null && node.getChildren() != null && !node.getChildren().isEmpty()) {
                    iterator.remove();
                }
            }
            // Items are removed by value, which addItems set to the node id.
            F7SelectedList f7SelectedList = (F7SelectedList)this.getControl(f7selectedlistap);
            Iterator<String> valueIterator = checkNodes.iterator();
            while(valueIterator.hasNext()) {
                String value = (String)valueIterator.next();
                f7SelectedList.removeItem(value);
            }
        }
        // Stores the new checked set as the next snapshot in every case, even when nothing was
        // added or removed.
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }


    /**
     * Wraps each map as a value/text item, where the value is the node id and the text is the
     * display label.
     */
    public void addItems(List<Map<String, String>> list) {
        List<ValueTextItem> listValue = new ArrayList<>(10);
        Iterator<Map<String, String>> mapIterator = list.iterator();
        while(mapIterator.hasNext()) {
            Map<String, String> map = (Map)mapIterator.next();
            listValue.add(new ValueTextItem(map.get(VALUE), map.get("text")));
        }
        F7SelectedList f7SelectedList = (F7SelectedList)this.getControl(f7selectedlistap);
        f7SelectedList.addItems(listValue);
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent event) {
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        // A non-null param is used as the node id to uncheck; a null param is handled as
        // remove-all and unchecks every checked node.
        if (event.getParam() != null) {
            tree.uncheckNode(event.getParam().toString());
        } else {
            tree.uncheckNodes(tree.getTreeState().getCheckedNodeIds());
        }
        // Refreshes the snapshot so the next selectTreeNode diff and getOutConfig both see the
        // removal.
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }
    
  //搜索框回车事件，搜索字段
  	@Override
  	public void search(SearchEnterEvent evt) {
  		String searchText = evt.getText();
  		// 关键字搜索
  		TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE),TreeNode.class);
  		// Searches the cached field tree for the entered text; the matching and its effect on the
  		// view are up to FieldTreeSearchUtil.
  		FieldTreeSearchUtil.doSearch(searchText, rootNode, this.getView());
  	}
}
