/*
 * Alias for status lists: each item's statusname, falling back to statuskey.
 */
package kd.bos.designer.property.alias;

/**
 * 状态列表属性的别名：各状态的名称（没有名称时为状态值）
 */
public class StatusListPropertyConverter extends AbstractAliasConverter {

	@Override
	public Object convert(Object value) {
		return joinItems(value, "statusname", "statuskey");
	}
}
