/*
 * Mutable node of a query entity tree holding an entity number and alias, a link up to its parent
 * and a list of children, all null until set.
 */
package kd.bos.designer.query;

import java.util.List;

/**
 * 查询实体关联树的节点：实体编码、实体别名、父节点及子实体列表。
 */
public class QueryEntityTreeNode {

	private String entityNumber;
	private String entityAlias;
	private QueryEntityTreeNode parent;
	private List<QueryEntityTreeNode> childList;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityAlias() {
		return entityAlias;
	}

	public void setEntityAlias(String entityAlias) {
		this.entityAlias = entityAlias;
	}

	public QueryEntityTreeNode getParent() {
		return parent;
	}

	/**
	 * Setting the parent does not add this node to that parent's child list, so callers keep both
	 * links in step themselves.
	 */
	public void setParent(QueryEntityTreeNode parent) {
		this.parent = parent;
	}

	public List<QueryEntityTreeNode> getChildList() {
		return childList;
	}

	public void setChildList(List<QueryEntityTreeNode> childList) {
		this.childList = childList;
	}
}
