/*
 * Keeps the main entity's name, key and inherit/extend switches consistent across the entity part,
 * the form part and the caption of designer content. saveDesignMetadata first rebuilds the
 * "formmeta" map when it is absent, either from the stored metadata or from a form template. It
 * then copies the main entity's values outward before delegating to the parent save.
 * loadDesignerMetadata does the reverse for the two switches, copying them from the form's first
 * item onto the main entity. checkFieldKey runs the parent checks, then validates entity item
 * keys.
 */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

public class EntityDesignerData extends DesignerData {

	private static final String ENTITY_META = "entitymeta";
	private static final String ITEMS = "Items";
	private static final String NAME = "Name";
	private static final String KEY = "Key";
	private static final String CAPTION = "caption";
	private static final String ENABLE_INHERIT_PROPERTY = "EnableInheritProperty";
	private static final String ENABLE_EXTEND_PROPERTY = "EnableExtendProperty";
	
	/**
	 * 保存设计视图相关元数据：<br>
	 * 将界面插件可能修改的主实体数据（名称、Key、继承与扩展属性开关）同步到元数据串中
	 * 
	 * @param content 设计器提交的元数据信息
	 * @param oldContent	数据库查询到的元数据
	 * @param draft 草稿标志
	 * @return 父类保存结果
	 */
	@Override
	protected Map<String, Object> saveDesignMetadata(Map<String, Object> content, Map<String, Object> oldContent, boolean draft) {
		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		if (formMeta == null) {	// formmeta 缺失时需重新构建
			String modelType = (String) content.get("modelType");
			FormMetadata formMetaData = null;
			// With stored metadata, the whole old map is converted and cast to FormMetadata, so
			// the conversion must yield a form for this model type.
			if (oldContent != null) {
				AbstractMetadata oldMetadata = convertTo(oldContent, modelType);
				formMetaData = (FormMetadata)oldMetadata;
			} else {	// 无旧元数据时，用模板创建表单元数据
				IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
				formMetaData = template.getFormMetadata();

				Map<String, Object> entityMeta = (Map<String, Object>)content.get(ENTITY_META);
				formMetaData.setName(new LocaleString((String) entityMeta.get(NAME)));				
				String entityId = (String) entityMeta.get("Id");
				// The entity id replaces the id the template just generated, so the form and its
				// entity share one id.
				formMetaData.setId(entityId);
				formMetaData.setEntityId(entityId);

				// The first element of entitymeta Items is taken as the main entity. The casts
				// require an ArrayList holding LinkedHashMap values; any other map or list type
				// throws ClassCastException.
				String key = (String)((LinkedHashMap)((ArrayList) ((Map<String, Object>)content.get(ENTITY_META)).get(ITEMS)).get(0)).get(KEY);
				formMetaData.setKey(key);
				
				String currentIsv = ISVService.getISVInfo().getId();
				formMetaData.setIsv(currentIsv);
				formMetaData.setBizappId((String) entityMeta.get("BizappId"));
			}
			
			DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType));
			DcJsonSerializer ser = new DcJsonSerializer(binder);
			formMeta = (Map<String, Object>)ser.serializeToMap(formMetaData, null);
			// Storing the rebuilt map back lets the code below and the parent save both read
			// "formmeta" from content.
			content.put("formmeta", formMeta);
		}
		// 将前端可变部分数据同步到后端的元数据串中
		Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
		List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
		// Index 0 is the main entity; an empty Items list throws IndexOutOfBoundsException here,
		// before any syncing.
		Map<String, Object> mainEntity = entityItems.get(0);
		List<Map<String, Object>> formMetaItems = null;
		Map<String, Object> formAp = null;
		formMetaItems = (List<Map<String, Object>>) formMeta.get("Items");
		// formAp is the form's first item. get(0) throws on an empty list, so formAp is null only
		// when that first element is itself null.
		formAp = formMetaItems.get(0);
		//对于实体对象和界面的主实体，如果在页面上被改变了，除了实体对象和界面对象需要改变，界面也需要改变
		String mainEntityName = (String)mainEntity.get(NAME);
		// A blank main entity name skips all name syncing. Comparisons ignore case, so for example
		// "Order" against "order" leaves the stored value untouched.
		if (StringUtils.isNotBlank(mainEntityName)) {
			String entityMetaName = (String)entityMeta.get(NAME);
			String formMetaName = (String)formMeta.get(NAME);
			String caption = (String) content.get(CAPTION);
			if (!StringUtils.equalsIgnoreCase(mainEntityName, entityMetaName)) {
				entityMeta.put(NAME, mainEntityName);
			}
			if (!StringUtils.equalsIgnoreCase(mainEntityName, formMetaName)) {
				formMeta.put(NAME, mainEntityName);
				if (null != formAp) {
					formAp.put(NAME, mainEntityName);
				}
			}
		
			// The caption follows the main entity name, under the same case-insensitive test.
			if (!StringUtils.equalsIgnoreCase(mainEntityName, caption)) {
				content.put(CAPTION, mainEntityName);
			}
		}

		// 对Key属性处理
		String mainEntityKey = (String) mainEntity.get(KEY);
		// Keys sync the same way as names, except that the caption is not involved.
		if (StringUtils.isNotBlank(mainEntityKey)) {
			String entityMetaKey = (String) entityMeta.get(KEY);
			String formMetaKey = (String) formMeta.get(KEY);
			if (!StringUtils.equalsIgnoreCase(mainEntityKey,entityMetaKey)) {
				entityMeta.put(KEY, mainEntityKey);
			}
			if (!StringUtils.equalsIgnoreCase(mainEntityKey,formMetaKey)) {
				formMeta.put(KEY, mainEntityKey);
				if (null != formAp) {
					formAp.put(KEY, mainEntityKey);
				}
			}
		}
		
		// 同步主实体的继承、扩展属性开关到表单
		if (null != formAp) {
			Object obj_Inherit = mainEntity.get(ENABLE_INHERIT_PROPERTY);
			// A missing switch counts as enabled: null becomes true and Boolean.FALSE stays false.
			// A non-Boolean value throws ClassCastException.
			formAp.put(ENABLE_INHERIT_PROPERTY, obj_Inherit == null || (Boolean)obj_Inherit);
			Object obj_extend = mainEntity.get(ENABLE_EXTEND_PROPERTY);
			formAp.put(ENABLE_EXTEND_PROPERTY, obj_extend == null || (Boolean)obj_extend);
		}

		// The parent save receives content as changed above, including any rebuilt formmeta.
		return super.saveDesignMetadata(content, oldContent, draft);
	}

	/*
	 * 覆盖父类实现，对实体字段的key进行校验
	 */
	@Override
	protected void checkFieldKey(AbstractMetadata metadata) {
		super.checkFieldKey(metadata);
		// Extra checks apply only to form metadata and read the items of its entity metadata.
		if (metadata instanceof FormMetadata) {
			FormMetadata formMetadata = (FormMetadata) metadata;
			EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
			// Duplicates are tracked as parentId + key, so the same key under two different
			// parents passes, while a repeat under one parent is an error.
			Set<String> entryfieldKeys = new HashSet<>();
			for (EntityItem<?> item : entityMetadata.getItems()) {
				String key = item.getKey();
				boolean isField = (item instanceof Field);
				if(StringUtils.isBlank(key)) {
					ResManager.loadKDString("%s标识不能为空", "DesignerData_79","bos-designer-plugin");
					// Blank keys produce a level-2 error whose wording depends on whether the item
					// is an entity or a field. The item is then skipped without being recorded.
					if(item instanceof Entity)
						addBuildError(2, KEY,  String.format(ResManager.loadKDString("实体[%s]标识不能为空", "DesignerData_79","bos-designer-plugin"), item.getName()), entityMetadata);
					else
						addBuildError(2, KEY,  String.format(ResManager.loadKDString("字段[%s]标识不能为空", "DesignerData_80","bos-designer-plugin"), item.getName()), entityMetadata);
					continue;
				}
				String entryfieldKey = item.getParentId() + key;
				if (entryfieldKeys.contains(entryfieldKey)) {
					addBuildError(2, "FieldKey", String.format(ResManager.loadKDString("%s 标识重复。", "DesignerData_11", "bos-designer-plugin"), key), formMetadata.getEntityMetadata());
					// A duplicate is reported once and not added to the set again.
					continue;
				}
				// Only one of these checks runs, in order. A key ending in "_id" in any case, such
				// as "amount_ID", gets only a level-1 notice, with no digit or character check.
				// Otherwise a field starting with a digit is a level-2 error. Otherwise the key
				// must match the pattern.
				if (StringUtils.endsWithIgnoreCase(key, "_id")) {
					addBuildError(1, "FieldKey", String.format(ResManager.loadKDString("请注意 %s 以特殊字符“_id”结尾。", "DesignerData_40", "bos-designer-plugin"), key), formMetadata.getEntityMetadata());
				} else if(isField && startWithNumber(key)) {
					addBuildError(2, "FieldKey", String.format(ResManager.loadKDString("字段标识:%s 不能以[0-9]数字开头", "DesignerData_81","bos-designer-plugin"), key), formMetadata.getEntityMetadata());
				} else {
					String regex = "[a-z0-9A-Z_]+";
					// Pattern.matches needs the whole key to match, so "bill-no" fails because of
					// the hyphen. Entity keys that start with a digit reach this check and pass
					// it.
					if(!Pattern.matches(regex, key))
						addBuildError(2, KEY, ResManager.loadKDString("标识必须由字母、数字或下划线组成。", "DesignerData_38","bos-designer-plugin"), entityMetadata);
				}
				// Keys are recorded even after a notice or error, so later repeats under the same
				// parent are still caught.
				entryfieldKeys.add(entryfieldKey);
			}
		}
	}

	/**
	 * 获取并加载元数据;
	 * 
	 * @param entityId 实体id
	 * @param lang 语言
	 * @return formmeta, content
	 */
	public Map<String, Object> loadDesignerMetadata(String entityId, String lang) {
		// The loaded content must contain both formmeta and entitymeta with non-empty Items lists,
		// or the lookups below fail.
		Map<String, Object> content = MetadataDao.loadDesignerMetadata(entityId, lang);
		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
		List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
		Map<String, Object> mainEntity = entityItems.get(0);
		List<Map<String, Object>> formMetaItems = null;
		Map<String, Object> formAp = null;
		formMetaItems = (List<Map<String, Object>>) formMeta.get("Items");
		formAp = formMetaItems.get(0);
		
		Object obj_Inherit = formAp.get(ENABLE_INHERIT_PROPERTY);
		// After loading, the main entity always holds Boolean values for both switches, and a
		// missing value on the form becomes true.
		mainEntity.put(ENABLE_INHERIT_PROPERTY, obj_Inherit == null || (Boolean)obj_Inherit);
		Object obj_extend = formAp.get(ENABLE_EXTEND_PROPERTY);
		mainEntity.put(ENABLE_EXTEND_PROPERTY, obj_extend == null || (Boolean)obj_extend);
		
		return content;
	}

}
