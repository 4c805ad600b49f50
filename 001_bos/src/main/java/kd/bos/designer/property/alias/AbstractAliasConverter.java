/*
 * Shared base for alias converters: joinEnabled handles switch maps and joinItems handles lists of
 * maps. Both return a comma-joined string, or an empty string when the value has the wrong shape.
 */
package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 属性别名转换：把属性编辑界面返回的属性值转换为设计器属性栏中显示的文字（别名）。
 */
public abstract class AbstractAliasConverter implements IPropertyConverter {
	protected static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	protected static final String SEPARATOR = ",";

	/**
	 * @param value 属性值
	 * @return 显示的别名
	 */
	public abstract Object convert(Object value);

	/**
	 * 开关类属性：列出值为 true 的开关的名称
	 *
	 * @param value 开关值（Boolean 或 "true"/"false"）
	 * @param names 开关名称，按显示顺序
	 */
	protected String joinEnabled(Object value, Map<String, String> names) {
		if (!(value instanceof Map)) {
			return "";
		}
		Map<?, ?> switches = (Map<?, ?>) value;
		List<String> enabled = new ArrayList<>(names.size());
		for (Map.Entry<String, String> name : names.entrySet()) {
			// Boolean true and the text true in any case both match; missing or other values count
			// as off. The output follows the order of names.
			if (Boolean.parseBoolean(String.valueOf(switches.get(name.getKey())))) {
				enabled.add(name.getValue());
			}
		}
		return String.join(SEPARATOR, enabled);
	}

	/**
	 * 列表类属性：列出每个元素中第一个非空的指定键的值
	 */
	protected String joinItems(Object value, String... keys) {
		if (!(value instanceof List)) {
			return "";
		}
		List<String> texts = new ArrayList<>(((List<?>) value).size());
		for (Object item : (List<?>) value) {
			if (!(item instanceof Map)) {
				continue;
			}
			for (String key : keys) {
				Object text = ((Map<?, ?>) item).get(key);
				// A nested map is shown by its Name. Keys are tried in order and the first
				// non-empty text wins; items with no text are left out.
				if (text instanceof Map) {
					text = ((Map<?, ?>) text).get("Name");
				}
				if (text != null && !String.valueOf(text).isEmpty()) {
					texts.add(String.valueOf(text));
					break;
				}
			}
		}
		return String.join(SEPARATOR, texts);
	}
}
