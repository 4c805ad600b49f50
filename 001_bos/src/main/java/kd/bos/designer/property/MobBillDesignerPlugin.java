/*
 * Sub-designer that edits a bill's mobile form metadata in two phases. loadData unpacks the
 * designer context, takes the existing mobile metadata or builds a blank one from the PC form's
 * first element, and opens it in the sub-designer control. getReturnData later reads the form
 * metadata stored under FORM_META in the designer content, rejects duplicate element keys, and
 * packs the result with the item id, meta type and property name taken from params.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ISubDesginer;
import kd.bos.form.control.FormDesigner;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 单据的移动表单设计器（子设计器，属性 MobMeta）：在子设计器中打开单据的移动表单元数据，
 * 编辑完成后把移动表单元数据交回主设计器，保存到单据表单的 MobMeta 属性。
 */
public class MobBillDesignerPlugin extends AbstractFormDesignerPlugin implements ISubDesginer {
	private static final String SUB_FORM_DESIGNER = "subformdesigner";
	private static final String MOBILE_MODEL_TYPE = "MobileBillFormModel";
	private static final String FORM_META = "formmeta";
	private static final String ITEMS = "Items";
	private static final String TYPE = "_Type_";
	private static final String VALUE = "value";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	@Override
	protected String getDesignerKey() {
		return SUB_FORM_DESIGNER;
	}

	/**
	 * 装载移动表单元数据
	 *
	 * @param designer     子设计器控件，为空时只构造元数据不打开
	 * @param context      [PC表单元素, 实体元素]
	 * @param propertyName 属性名（MobMeta）
	 * @param value        已有的移动表单元数据，为空时新建空白移动表单
	 * @param lang         语言
	 * @return 子设计器的内容
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> loadData(FormDesigner designer, Object context, String propertyName, Object value, String lang) {
		// Index 0 of the context holds the PC form elements and index 1 the entity elements; a
		// null or shorter list gives null form items and an empty entity tree instead of an
		// exception.
		List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) context;
		List<Map<String, Object>> formItems = contextList == null || contextList.isEmpty() ? null : contextList.get(0);
		List<Map<String, Object>> entityItems = contextList == null || contextList.size() < 2 ? new ArrayList<>() : contextList.get(1);

		// Any non-Map value, null included, builds a new blank form whose Key and Name come from
		// the first PC form element, or stay null when there is none.
		Map<String, Object> formmeta = value instanceof Map ? (Map<String, Object>) value
				: createBlankMobFormMeta(formItems == null || formItems.isEmpty() ? null : formItems.get(0));
		List<Map<String, Object>> mobItems = (List<Map<String, Object>>) formmeta.get(ITEMS);
		// Only the first element is stamped with lang; when a value map was passed in, this
		// changes the caller's map.
		if (mobItems != null && !mobItems.isEmpty()) {
			mobItems.get(0).put("Language", lang);
		}

		// The same content map is returned even when designer is null, so a caller can build the
		// content without opening anything.
		Map<String, Object> tMap = new HashMap<>(8);
		tMap.put("entityreadonly", true);
		tMap.put("entitytree", entityItems);
		tMap.put("id", formmeta.get("Id"));
		tMap.put(FORM_META, formmeta);
		tMap.put("islayout", Boolean.TRUE);
		tMap.put("isPC", false);
		tMap.put("isv", ISVService.getISVInfo().getId());
		// Marks in the page cache that this page edits a mobile form, not a PC one.
		getPageCache().put("isPC", "false");
		if (designer != null) {
			designer.open(MOBILE_MODEL_TYPE, tMap);
		}
		return tMap;
	}

	/**
	 * 空白移动表单：只有根元素，名称、标识取自PC表单
	 */
	private Map<String, Object> createBlankMobFormMeta(Map<String, Object> pcFormAp) {
		// The root element and the form share one generated id, and the form Key copies the root's
		// Key.
		String id = DBServiceHelper.genStringId();
		Map<String, Object> formAp = new HashMap<>(8);
		formAp.put(TYPE, "MobileFormAp");
		formAp.put("Id", id);
		formAp.put("Key", pcFormAp == null ? null : pcFormAp.get("Key"));
		formAp.put("Name", pcFormAp == null ? null : pcFormAp.get("Name"));
		List<Map<String, Object>> items = new ArrayList<>(1);
		items.add(formAp);
		Map<String, Object> formmeta = new HashMap<>(8);
		formmeta.put("Id", id);
		formmeta.put("Key", formAp.get("Key"));
		formmeta.put("ModelType", MOBILE_MODEL_TYPE);
		formmeta.put(ITEMS, items);
		return formmeta;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getReturnData(FormDesigner designer, Map<String, Object> params) {
		// No content means nothing was opened, so Boolean.FALSE is returned instead of metadata.
		if (designer.getContent() == null) {
			return Boolean.FALSE;
		}
		return getReturnData((Map<String, Object>) designer.getContent().get(FORM_META), params);
	}

	/**
	 * 校验移动表单元数据（控件标识不能重复），通过时返回 {itemId, metaType, propertyName, value}，否则返回提示
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getReturnData(Map<String, Object> formMeta, Map<String, Object> params) {
		// The result is one of three types: Boolean.FALSE for missing metadata, a localized
		// message String naming the first duplicate key, or the parameter map on success.
		if (formMeta == null) {
			return Boolean.FALSE;
		}
		List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
		if (items != null) {
			// Keys are compared in lower case and null keys are skipped. For example, keys [a, B,
			// b] return the message for b, because b collides with B.
			Set<String> keys = new HashSet<>(items.size());
			for (Map<String, Object> item : items) {
				String key = (String) item.get("Key");
				if (key != null && !keys.add(key.toLowerCase())) {
					return String.format(ResManager.loadKDString("移动表单中存在重复的标识：%s。", "MobBillDesignerPlugin_0",
							BOS_DESIGNER_PLUGIN), key);
				}
			}
		}
		Map<String, Object> para = new HashMap<>(4);
		// params must not be null here; its three values are copied through unchanged.
		para.put("itemId", params.get("itemId"));
		para.put("metaType", params.get("metaType"));
		para.put(PROPERTY_NAME, params.get(PROPERTY_NAME));
		// Serializing to JSON and parsing it back gives the result its own copy of formMeta, so
		// later edits to formMeta do not reach it.
		para.put(VALUE, SerializationUtils.fromJsonString(SerializationUtils.toJsonString(formMeta), Map.class));
		return para;
	}
}
