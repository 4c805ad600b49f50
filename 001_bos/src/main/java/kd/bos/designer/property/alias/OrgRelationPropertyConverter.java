/*
 * Alias for org relations: each item's Org, or its Type when Org is empty.
 */
package kd.bos.designer.property.alias;

/**
 * 组织关系属性的别名：各关系的组织（没有时为关系类型）的名称
 */
public class OrgRelationPropertyConverter extends AbstractAliasConverter {

	@Override
	public Object convert(Object value) {
		return joinItems(value, "Org", "Type");
	}
}
