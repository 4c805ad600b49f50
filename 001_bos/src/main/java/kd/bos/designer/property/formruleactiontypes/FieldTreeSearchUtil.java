/*
 * Steps through tree nodes whose text matches a search string, focusing one match per call in the
 * treeviewap control. The matches and the position of the next one live in the page cache under
 * keys prefixed with the page id. Repeated searches with the same text move forward and wrap
 * around, while new text starts again from the first match.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class FieldTreeSearchUtil {
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	/**
	 * Reuses cached matches when the text equals the previous text, or none was stored, and a
	 * match list exists; otherwise it searches again and resets the index to 0. Example with three
	 * matches and the same text: calls focus matches 0, 1 and 2, then the stored index 3 equals
	 * the size and wraps to 0.
	 */
	protected static void doSearch(String searchText, TreeNode rootNode,IFormView view)  {
		IPageCache pageCache = view.getService(IPageCache.class);
		String searchNodesCacheKey = view.getPageId() + "_searchNodes";
		String matchNodesCacheKey = view.getPageId() + "_matchNodes";
		String oldSearchTextCacheKey = view.getPageId() + "_oldSearchText";
		String searchIndexCacheKey = view.getPageId() + "_searchIndex";
		List<TreeNode> treeNodes;
		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		// The new text is stored before the comparison, so the next call compares against this
		// one.
		pageCache.put(oldSearchTextCacheKey, searchText);
		String matchNodesCache = pageCache.get(matchNodesCacheKey);
		if ((oldSearchText == null || oldSearchText.equals(searchText)) && !StringUtils.isBlank(matchNodesCache)) {
			String searchNodesCache = pageCache.get(searchNodesCacheKey);
			if (StringUtils.isBlank(searchNodesCache)) {
				treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
			} else {
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
			}
		} else {
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 100);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
		}

		// With no match, the search runs once more, its empty result is cached, and only a tip is
		// shown; nothing is focused.
		if (treeNodes.isEmpty()) {
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 100);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
			view.showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "FieldTreeSearchUtil_0",
					BOS_DESIGNER_PLUGIN, new Object[0]));
		} else {
			TreeView treeView = (TreeView) view.getControl("treeviewap");
			if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
				int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
				if (indexCache == treeNodes.size()) {
					indexCache = 0;
				}
				focusNode(treeView, rootNode, treeNodes.get(indexCache));
				++indexCache;
				pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
			} else {
				focusNode(treeView, rootNode, treeNodes.get(0));
				pageCache.put(searchIndexCacheKey, String.valueOf(0));
			}
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		}
	}


	/**
	 * Ancestors are expanded before the node is shown and focused, so a node in a collapsed branch
	 * becomes visible.
	 */
	private static void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
		expandParents(treeView, rootNode, treeNode);
		treeView.showNode(treeNode.getParentid());
		treeView.focusNode(treeNode);
	}

	/**
	 * Recurses before expanding, so the topmost ancestor opens first and the direct parent last.
	 * It stops at a blank parent id or one not found under rootNode.
	 */
	private static void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
		String parentid = node.getParentid();
		if (StringUtils.isNotBlank(parentid)) {
			TreeNode parentNode = rootNode.getTreeNode(parentid);
			if (parentNode != null) {
				expandParents(treeView, rootNode, parentNode);
				treeView.expand(parentid);
			}
		}

	}
}
