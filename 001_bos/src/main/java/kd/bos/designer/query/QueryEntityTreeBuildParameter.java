/*
 * Holds the inputs for building a query entity field tree: the main entity type and the list of
 * related query-entity nodes are fixed at construction, while the primary-key flag, the
 * dynamic-text flag and the property and class to match are set afterwards through setters.
 */
package kd.bos.designer.query;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * 构建查询实体字段树的参数：主实体类型、关联的查询实体列表，以及字段匹配条件。
 */
public class QueryEntityTreeBuildParameter {

	private final MainEntityType mainType;
	private final List<QueryEntityTreeNode> queryEntityList;
	/**
	 * Both flags start false because no constructor sets them, and the matched property and class
	 * stay null until their setters run.
	 */
	private boolean includePKField;
	private boolean dynamicText;
	private IDataEntityProperty matchedProperty;
	private Class<?> matchedClassType;

	public QueryEntityTreeBuildParameter(MainEntityType mainType) {
		// The one-argument form passes null, so getQueryEntityList then returns null rather than
		// an empty list.
		this(mainType, null);
	}

	public QueryEntityTreeBuildParameter(MainEntityType mainType, List<QueryEntityTreeNode> queryEntityList) {
		this.mainType = mainType;
		this.queryEntityList = queryEntityList;
	}

	public MainEntityType getMainType() {
		return mainType;
	}

	public List<QueryEntityTreeNode> getQueryEntityList() {
		return queryEntityList;
	}

	public boolean isIncludePKField() {
		return includePKField;
	}

	public void setIncludePKField(boolean includePKField) {
		this.includePKField = includePKField;
	}

	public boolean isDynamicText() {
		return dynamicText;
	}

	public void setDynamicText(boolean dynamicText) {
		this.dynamicText = dynamicText;
	}

	public IDataEntityProperty getMatchedProperty() {
		return matchedProperty;
	}

	public void setMatchedProperty(IDataEntityProperty matchedProperty) {
		this.matchedProperty = matchedProperty;
	}

	public Class<?> getMatchedClassType() {
		return matchedClassType;
	}

	public void setMatchedClassType(Class<?> matchedClassType) {
		this.matchedClassType = matchedClassType;
	}
}
