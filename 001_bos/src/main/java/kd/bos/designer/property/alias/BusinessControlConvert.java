/*
 * Builds the alias for the business control property: the localized names of those of nine fixed
 * switches that are on, joined by commas.
 */
package kd.bos.designer.property.alias;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务控制属性（BusinessControl）的别名：启用的业务控制项的名称
 */
public class BusinessControlConvert extends AbstractAliasConverter {

	@Override
	public Object convert(Object value) {
		// LinkedHashMap keeps insertion order, which fixes the display order. For example,
		// CodeNumber and WorkFlow on and everything else off gives the coding rule name, a comma,
		// then the workflow name. Keys missing from value count as off.
		Map<String, String> names = new LinkedHashMap<>(16);
		names.put("CodeNumber", ResManager.loadKDString("编码规则", "BusinessControlConvert_0", BOS_DESIGNER_PLUGIN));
		names.put("BillType", ResManager.loadKDString("单据类型", "BusinessControlConvert_1", BOS_DESIGNER_PLUGIN));
		names.put("WorkFlow", ResManager.loadKDString("工作流", "BusinessControlConvert_2", BOS_DESIGNER_PLUGIN));
		names.put("BOTP", ResManager.loadKDString("单据转换", "BusinessControlConvert_3", BOS_DESIGNER_PLUGIN));
		names.put("Voucher", ResManager.loadKDString("凭证", "BusinessControlConvert_4", BOS_DESIGNER_PLUGIN));
		names.put("NoSearchEnabled", ResManager.loadKDString("不启用搜索", "BusinessControlConvert_5", BOS_DESIGNER_PLUGIN));
		names.put("IsQingAnalysis", ResManager.loadKDString("轻分析", "BusinessControlConvert_6", BOS_DESIGNER_PLUGIN));
		names.put("EnableImport", ResManager.loadKDString("引入", "BusinessControlConvert_7", BOS_DESIGNER_PLUGIN));
		names.put("IsPrint", ResManager.loadKDString("打印", "BusinessControlConvert_8", BOS_DESIGNER_PLUGIN));
		return joinEnabled(value, names);
	}
}
