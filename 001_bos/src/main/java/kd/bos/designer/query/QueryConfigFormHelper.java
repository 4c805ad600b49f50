/*
 * Builds data for query configuration property pages. getEditParamList reads a form's entity
 * metadata and serializes its root entity into a one-element list, and getOperationsConfigContext
 * adds the permission control values to that element. createFormShowParameter packs an
 * OpenParameter into a modal page request whose close callback returns to the given plugin.
 */
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * 查询配置的属性编辑页面：取主实体的操作与权限项作为编辑上下文，并构建弹出页面的参数。
 */
public class QueryConfigFormHelper {

	private QueryConfigFormHelper() {
	}

	/**
	 * 实体的编辑参数：第一项为主实体（含 Operations、PermissionItems）。
	 */
	public static List<Map<String, Object>> getEditParamList(String formId) {
		return getEditParamList(formId, null);
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getEditParamList(String formId, String lang) {
		List<Map<String, Object>> list = new ArrayList<>();
		EntityMetadata entityMetadata = MetadataDao.readMeta(formId, MetaCategory.Entity);
		// When the metadata or its root entity is missing, the list still holds one empty map, so
		// callers can read index 0 without a size check; getOperationsConfigContext relies on
		// this.
		if (entityMetadata == null || entityMetadata.getRootEntity() == null) {
			list.add(new HashMap<>());
			return list;
		}
		DcJsonSerializer serializer = new DcJsonSerializer(
				new DomainModelBinder(DomainModelType.getDomainModelType(entityMetadata.getModelType())));
		// The serializer is bound to the domain model of the metadata's own model type.
		list.add((Map<String, Object>) serializer.serializeToMap(entityMetadata.getRootEntity(), null));
		return list;
	}

	/**
	 * 操作设置的上下文：主实体的编辑参数，带上查询实体的策略控制。
	 */
	public static List<Map<String, Object>> getOperationsConfigContext(String formId,
			List<Map<String, String>> permissionControlVals) {
		List<Map<String, Object>> context = getEditParamList(formId);
		// Changes the newly built first map in place; with missing metadata this gives a map that
		// holds only PermissionControl.
		context.get(0).put("PermissionControl", permissionControlVals);
		return context;
	}

	/**
	 * 弹出属性编辑页面的参数，关闭时回调到插件，回调标识为页面标识。
	 */
	public static FormShowParameter createFormShowParameter(OpenParameter openParameter, IFormPlugin plugin,
			String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// Custom params carry the OpenParameter values under fixed names; pageId is not among
		// them.
		parameter.setCustomParam("itemId", openParameter.getItemId());
		parameter.setCustomParam("metaType", openParameter.getMetaType());
		parameter.setCustomParam("propertyName", openParameter.getPropertyName());
		parameter.setCustomParam("appId", openParameter.getAppId());
		parameter.setCustomParam("context", openParameter.getContext());
		// The callback id equals the form id, so the plugin can tell on close which property page
		// returned.
		parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
		return parameter;
	}
}
