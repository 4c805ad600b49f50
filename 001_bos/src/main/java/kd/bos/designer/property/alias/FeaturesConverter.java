/*
 * Builds the alias for the field features property: the localized names of those of nine fixed
 * feature switches that are on, joined by commas.
 */
package kd.bos.designer.property.alias;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 字段特性属性（Features）的别名：启用的特性的名称
 */
public class FeaturesConverter extends AbstractAliasConverter {

	@Override
	public Object convert(Object value) {
		// Insertion order is the display order. For example, value {Exportable:true,
		// Copyable:"true"} lists the copy name before the export name, because Copyable is
		// registered first.
		Map<String, String> names = new LinkedHashMap<>(16);
		names.put("Copyable", ResManager.loadKDString("复制", "FeaturesConverter_0", BOS_DESIGNER_PLUGIN));
		names.put("MultiFillable", ResManager.loadKDString("批量填充", "FeaturesConverter_1", BOS_DESIGNER_PLUGIN));
		names.put("F7BatchFill", ResManager.loadKDString("F7批量填充", "FeaturesConverter_2", BOS_DESIGNER_PLUGIN));
		names.put("Importable", ResManager.loadKDString("引入", "FeaturesConverter_3", BOS_DESIGNER_PLUGIN));
		names.put("Exportable", ResManager.loadKDString("引出", "FeaturesConverter_4", BOS_DESIGNER_PLUGIN));
		names.put("SeriesNewTote", ResManager.loadKDString("连续新增携带", "FeaturesConverter_5", BOS_DESIGNER_PLUGIN));
		names.put("BulkEditable", ResManager.loadKDString("批量修改", "FeaturesConverter_6", BOS_DESIGNER_PLUGIN));
		names.put("ConvertTote", ResManager.loadKDString("转换携带", "FeaturesConverter_7", BOS_DESIGNER_PLUGIN));
		names.put("AllowVoucher", ResManager.loadKDString("生成凭证", "FeaturesConverter_8", BOS_DESIGNER_PLUGIN));
		return joinEnabled(value, names);
	}
}
