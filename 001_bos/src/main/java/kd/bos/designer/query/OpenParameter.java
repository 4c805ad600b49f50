/*
 * Value holder for opening a property editing page from the query designer. The five identifying
 * values are set in the constructor and cannot change. appId and context are optional, set later,
 * and stay null until then.
 */
package kd.bos.designer.query;

import java.util.List;
import java.util.Map;

/**
 * 查询配置弹出属性编辑页面的参数：页面标识、设计页面id、元数据类型、属性名、控件id、应用及上下文。
 */
public class OpenParameter {

	private final String formId;
	private final String pageId;
	private final String metaType;
	private final String propertyName;
	private final String itemId;
	/**
	 * createFormShowParameter copies appId and context into the page's custom params, so values
	 * that were never set are passed on as null.
	 */
	private String appId;
	private List<Map<String, Object>> context;

	public OpenParameter(String formId, String pageId, String metaType, String propertyName, String itemId) {
		this.formId = formId;
		this.pageId = pageId;
		this.metaType = metaType;
		this.propertyName = propertyName;
		this.itemId = itemId;
	}

	public String getFormId() {
		return formId;
	}

	public String getPageId() {
		return pageId;
	}

	public String getMetaType() {
		return metaType;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getItemId() {
		return itemId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public List<Map<String, Object>> getContext() {
		return context;
	}

	public void setContext(List<Map<String, Object>> context) {
		this.context = context;
	}
}
