/*
 * Alias for selected operations: each item's OperationKey, falling back to Key.
 */
package kd.bos.designer.property.alias;

/**
 * 网络互斥操作属性的别名：所选操作的编码
 */
public class NetCtrlOperationConverter extends AbstractAliasConverter {

	@Override
	public Object convert(Object value) {
		return joinItems(value, "OperationKey", "Key");
	}
}
