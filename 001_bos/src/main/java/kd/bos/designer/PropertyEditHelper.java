/*
 * Gives a property edit form access to the designer that opened it. getDesignFormView finds the
 * designer page from the designerPageId parameter, or else from the parent view. Through that page
 * the helper reads cached values: model type, business app, sub-designer name, and the live
 * metadata JSON, preferring realtimemetadata over oldmetadata. cachePropEventParam must run on the
 * designer page before the edit form opens, so that getParamValue can fall back to it.
 * clearPropEventParamCache removes that entry again. getPropertyFromEvent resolves a clicked
 * property to its domain model Property definition.
 */
package kd.bos.designer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;

/**
 * 属性编辑界面的辅助类：读取设计器打开属性编辑界面时传入的参数，以及设计器中正在设计的元数据。
 * <p>
 * 设计器打开属性编辑界面时传入 designerPageId（设计器页面）、itemId（当前元素）、propertyName、modelType 等参数；
 * 设计器把正在设计的元数据（formmeta、entitymeta）缓存在自己的页面缓存中，属性编辑界面经设计器页面读取。
 */
public class PropertyEditHelper {

	private static final String DESIGNER_PAGE_ID = "designerPageId";
	private static final String ITEM_ID = "itemId";
	private static final String MODEL_TYPE = "modelType";
	private static final String BIZ_APPID = "bizappid";
	private static final String DESIGNER = "designer";
	private static final String REALTIME_METADATA = "realtimemetadata";
	private static final String OLD_METADATA = "oldmetadata";
	private static final String PROP_EVENT_PARAM = "propEventParam";
	private static final String FORM_META = "formmeta";
	private static final String ENTITY_META = "entitymeta";
	private static final String ITEMS = "Items";
	private static final String ID = "Id";
	private static final String PARAM = "param";

	/**
	 * 缓存设计器属性事件的参数（如 context），供随后打开的属性编辑界面经 {@link #getParamValue} 读取
	 *
	 * @param designerView 设计器页面
	 */
	public static void cachePropEventParam(IFormView designerView, PropertyEvent e) {
		Map<String, Object> cache = new HashMap<>(4);
		cache.put(ITEM_ID, e.getItemId());
		cache.put("metaType", e.getMetaType());
		cache.put("propertyName", e.getPropertName());
		cache.put(PARAM, e.getParam());
		// Item id, meta type, property name and the event's param map are stored together as one
		// JSON string on the designer page; getParamValue later reads only the "param" part.
		designerView.getPageCache().put(PROP_EVENT_PARAM, SerializationUtils.toJsonString(cache));
	}

	/**
	 * 清空设计器缓存的属性事件参数
	 */
	public static void clearPropEventParamCache(IFormView designerView) {
		designerView.getPageCache().remove(PROP_EVENT_PARAM);
	}

	/**
	 * 取设计器页面：参数 designerPageId 指定的页面，未指定时为打开属性编辑界面的父页面
	 */
	public IFormView getDesignFormView(IFormView view) {
		String designerPageId = view.getFormShowParameter().getCustomParam(DESIGNER_PAGE_ID);
		if (StringUtils.isNotBlank(designerPageId)) {
			// An explicit designerPageId wins over the parent view, so an edit form opened from a
			// nested form can still reach the designer.
			return view.getView(designerPageId);
		}
		return view.getParentView();
	}

	/**
	 * 取参数值：先取属性编辑界面的参数，没有时取设计器缓存的属性事件参数
	 */
	@SuppressWarnings("unchecked")
	public Object getParamValue(IFormView view, String key) {
		// The edit form's own parameter takes precedence; the designer cache is consulted only
		// when that parameter is null.
		Object value = view.getFormShowParameter().getCustomParam(key);
		if (value != null) {
			return value;
		}
		IFormView designerView = getDesignFormView(view);
		if (designerView == null) {
			return null;
		}
		String cache = designerView.getPageCache().get(PROP_EVENT_PARAM);
		if (StringUtils.isBlank(cache)) {
			return null;
		}
		// Only keys inside the cached event's "param" map are found here, not itemId, metaType or
		// propertyName.
		Map<String, Object> param = (Map<String, Object>) ((Map<String, Object>) SerializationUtils.fromJsonString(cache, Map.class)).get(PARAM);
		return param == null ? null : param.get(key);
	}

	/**
	 * 当前编辑的元素Id
	 */
	public String getItemId(IFormView view) {
		// Read only from the edit form's parameters, with no designer fallback.
		return view.getFormShowParameter().getCustomParam(ITEM_ID);
	}

	/**
	 * 当前设计的表单模型类型
	 */
	public String getModelType(IFormView view) {
		return getParamOrDesignerCache(view, MODEL_TYPE, MODEL_TYPE);
	}

	/**
	 * 当前设计的表单所属应用
	 */
	public String getBizAppId(IFormView view) {
		return getParamOrDesignerCache(view, BIZ_APPID, BIZ_APPID);
	}

	/**
	 * 当前打开的子设计器名称（如 ListMeta、MobMeta），主设计器为空
	 */
	public String getSubDesignerName(IFormView view) {
		IFormView designerView = getDesignFormView(view);
		// Null when no designer page is found; otherwise whatever the designer cached under
		// "designer".
		return designerView == null ? null : designerView.getPageCache().get(DESIGNER);
	}

	/**
	 * 设计器中的表单元数据（formmeta 的 Items）
	 */
	public List<Map<String, Object>> getFormMeta(IFormView view) {
		return getDesignItems(view, FORM_META, "proFormStr");
	}

	/**
	 * 设计器中的实体元数据（entitymeta 的 Items）
	 */
	public List<Map<String, Object>> getEntityMeta(IFormView view) {
		return getDesignItems(view, ENTITY_META, "proEntityStr");
	}

	/**
	 * 当前编辑的实体元素（entitymeta 中 Id 为 itemId 的元素）
	 */
	public Map<String, Object> getItem(IFormView view) {
		String itemId = getItemId(view);
		List<Map<String, Object>> items = getEntityMeta(view);
		// A missing item id or missing entity metadata yields null instead of a search.
		if (items == null || itemId == null) {
			return null;
		}
		for (Map<String, Object> item : items) {
			// Returns the first entity element whose Id equals the item id.
			if (itemId.equals(item.get(ID))) {
				return item;
			}
		}
		return null;
	}

	private String getParamOrDesignerCache(IFormView view, String paramKey, String cacheKey) {
		String value = view.getFormShowParameter().getCustomParam(paramKey);
		// A blank parameter is treated like a missing one and falls through to the designer page
		// cache.
		if (StringUtils.isNotBlank(value)) {
			return value;
		}
		IFormView designerView = getDesignFormView(view);
		// When no designer page exists, the blank parameter value itself is returned.
		return designerView == null ? value : designerView.getPageCache().get(cacheKey);
	}

	/**
	 * 专业表单设计器把元数据直接作为参数传入；其他设计器从设计器页面缓存的实时元数据（没有时为打开时的元数据）读取
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getDesignItems(IFormView view, String metaType, String proParamKey) {
		// String.valueOf accepts the flag either as Boolean true or as the string "true".
		if ("true".equals(String.valueOf((Object) view.getFormShowParameter().getCustomParam("isproformdesign")))) {
			String proItems = view.getFormShowParameter().getCustomParam(proParamKey);
			if (StringUtils.isNotBlank(proItems)) {
				// A professional designer passes the items as a JSON array in the named parameter;
				// if that is blank, reading falls back to the designer page cache.
				return (List<Map<String, Object>>) (List<?>) SerializationUtils.fromJsonStringToList(proItems, Map.class);
			}
		}
		return readDesignerItems(getDesignFormView(view), metaType);
	}

	/**
	 * 设计器页面缓存的实时元数据（没有时为打开时的元数据）中某类元数据的元素
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> readDesignerItems(IFormView designerView, String metaType) {
		if (designerView == null) {
			return null;
		}
		// Live metadata takes precedence; the metadata cached when the designer opened is used
		// only when no live copy exists.
		String content = designerView.getPageCache().get(REALTIME_METADATA);
		if (StringUtils.isBlank(content)) {
			content = designerView.getPageCache().get(OLD_METADATA);
		}
		if (StringUtils.isBlank(content)) {
			return null;
		}
		// The metadata JSON holds one section per meta type, each with an Items list; a missing
		// section gives null.
		Map<String, Object> meta = (Map<String, Object>) ((Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class)).get(metaType);
		return meta == null ? null : (List<Map<String, Object>>) meta.get(ITEMS);
	}

	/**
	 * 设计器中点击的属性的定义：按设计器的模型类型取领域模型，按元素类型（_Type_）取元素的属性定义
	 *
	 * @param designerView 设计器页面
	 * @return 属性定义；元素或属性不存在时为空
	 */
	public static Property getPropertyFromEvent(IFormView designerView, PropertyEvent e) {
		// A blank meta type is treated as form metadata.
		String metaType = StringUtils.isBlank(e.getMetaType()) ? FORM_META : e.getMetaType();
		List<Map<String, Object>> items = readDesignerItems(designerView, metaType);
		String modelType = designerView.getPageCache().get(MODEL_TYPE);
		// Without cached items or a model type, no property can be resolved.
		if (items == null || StringUtils.isBlank(modelType)) {
			return null;
		}
		for (Map<String, Object> item : items) {
			// Ids are compared as strings, so numeric and text Ids match the event's item id
			// alike.
			if (!String.valueOf(item.get(ID)).equals(e.getItemId())) {
				continue;
			}
			DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType);
			// The element type is looked up by the matched item's _Type_ in the domain model for
			// the designer's model type.
			ElementType elementType = domainModelType == null ? null : domainModelType.getElementTypes().get(String.valueOf(item.get("_Type_")));
			// The first item with a matching Id decides this: if its element type is unknown the
			// search ends with null. If the type is known but lacks the property, later items are
			// still scanned.
			if (elementType == null) {
				return null;
			}
			for (Property property : elementType.getProperties()) {
				if (StringUtils.equals(property.getPropertyName(), e.getPropertName())) {
					return property;
				}
			}
		}
		return null;
	}
}
