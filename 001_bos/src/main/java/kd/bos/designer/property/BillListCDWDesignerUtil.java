/*
 * Static helpers that fill a FormShowParameter's custom params before a property editor opens from
 * the list designer, each handling one kind of editor and mostly reading the plugin's context.
 * batchSetFilterOrCompareTypeConfig builds the pruned "schemefilter" field list and the "formid"
 * that BatchSetfilterPlugin reads to build its tree and choose its initial fields. The others pass
 * the context on in the shape each editor expects, or add flags such as isNeedSeq, orgValue and
 * checkedFields.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.metadata.dao.EntityMetadataUtil;

/**
 * 列表设计器属性编辑界面的参数设置工具
 */
final class BillListCDWDesignerUtil {
	private static final String PROPERTY_NAME = "propertyName";
	private static final String TYPE = "_Type_";
	private static final String CONTEXT = "context";
	
	/**
	 * 配置列表图片
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static void listPictured(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
		// The image editor gets the plugin context and a billlist type.
		showParameter.setCustomParam(CONTEXT,plugin.getContext());
		showParameter.setCustomParam("type", "billlist");
	}
	
	/**
	 * 设置比较项配置或者设置批量过滤条件
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void batchSetFilterOrCompareTypeConfig(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
		showParameter.setCustomParam(CONTEXT,showParameter.getCustomParam(CONTEXT));
		// The field list is pruned in place before being passed on whole: encrypted fields, entity
		// sequence fields, admindivision client types and time fields, matched by DataType or
		// ClientType, are removed.
		Map<String, Object> fieldlist = EntityMetadataUtil.getFieldlist(plugin.getContext());
	    List<Map<String, Object>> fieldItems = (List) fieldlist.get("Items");
	    //过滤掉加密字段
	    fieldItems.removeIf(item -> Boolean.TRUE.equals(item.get("Encrypt")));
	    //过滤流水号字段
	    fieldItems.removeIf(item -> "EntitySeq".equals(item.get("SeqType")));
	    //过滤行政区划字段
	    fieldItems.removeIf(item -> "admindivision".equals(item.get("ClientType")));
	    //过滤时间字段
	    fieldItems.removeIf(item -> "time".equals(item.get("DataType")));
	    fieldItems.removeIf(item -> "time".equals(item.get("ClientType")));
		showParameter.setCustomParam("schemefilter", fieldlist);
		showParameter.setCustomParam("type", "billlist");
		// BatchSetfilterPlugin compares this form id with "bos_comparetypeconfig" and
		// "ide_batchsetfilter" to decide its initial fields.
		showParameter.setCustomParam("formid", showParameter.getFormId());
	}
	
	/**
	 * 设置客户端规则或者列表客户端规则
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void clientRulesOrListClientRules(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
		// The context must be a list with at least two entries; the entry at index 1 is replaced
		// with the plugin context.
		List<List<Map<String, Object>>> clientRule = (List<List<Map<String, Object>>>) showParameter.getCustomParam(CONTEXT);
		clientRule.set(1, plugin.getContext());
		showParameter.setCustomParam(CONTEXT,clientRule);
	}
	
	/**
	 * 设置列表列配置或者列表字段
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
    static void listColumnConfigOrListFieldId(BillListCDWDesignerPlugin plugin, PropertyEvent e, FormShowParameter showParameter) {
		// For the join property editor, sequence fields are turned off.
		if ("JoinPropertyName".equals(showParameter.getCustomParam("propertyName"))) {
			 showParameter.setCustomParam("isNeedSeq", false);
		 }
		Map<String, String> item = (Map<String, String>) e.getParam().get("item");
		if ("BillListAp".equals(item.get(TYPE))) {
			if (showParameter.getCustomParam("fieldTypes") != null) {
				 showParameter.setCustomParam("fieldTypes",
						 showParameter.getCustomParam("fieldTypes"));
			 }
			 // Only a BillListAp item gets orgValue set to true.
			 showParameter.setCustomParam("orgValue", true);
		 }
		Object customParam = showParameter.getCustomParam("value");
		// The FieldName of each SummaryFieldIds entry is joined with commas into checkedFields,
		// e.g. a and b give "a,b"; with no SummaryFieldIds the value is "". Each entry must have a
		// FieldName.
		if (customParam instanceof Map && customParam != null) {
			 List<String> summaryFields = new ArrayList<String>(10);
			 Map<String, Object> customParamMap =  (Map<String, Object>) customParam;
			 List<Map<String, Object>> summaryFieldIds = (List<Map<String, Object>>) customParamMap.get("SummaryFieldIds");
			 if (summaryFieldIds != null) {
			     for (Map<String, Object> summaryFieldId : summaryFieldIds) {
			         summaryFields.add(summaryFieldId.get("FieldName").toString());
			     }
			 }
			 showParameter.setCustomParam("checkedFields", String.join(",", summaryFields));
	     }
		showParameter.setCustomParam(CONTEXT,showParameter.getCustomParam(CONTEXT));
	}
	
	/**
	 * 筛选重设，上下文为空时补充主实体
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
    static void filtersEditNew(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
		// The first context list must not be null; when it is empty, a single map typed MainEntity
		// is added so the editor has a main entity.
		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) showParameter.getCustomParam(CONTEXT);
		if (context.get(0).isEmpty()) {
			Map<String, Object> map = new HashMap<>();
			map.put(TYPE, "MainEntity");
			context.get(0).add(map);
			context.set(0, context.get(0));
		}
		showParameter.setCustomParam(CONTEXT,showParameter.getCustomParam(CONTEXT));
	}
	
}
