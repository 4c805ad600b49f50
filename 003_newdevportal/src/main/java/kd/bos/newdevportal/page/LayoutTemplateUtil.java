/*
 * Builds new form layout metadata from layout templates that are bundled as resources, and can
 * also copy or inherit an existing form. On first use, a JSON template list is read into two
 * static maps: model type to template descriptions, and template id to model type plus XML path.
 * createMeta loads the XML template through LayoutTemplate and fills translated names from a
 * stored template form. It binds the form to an entity, and if field ids are given, fastMapping
 * creates field, entry and container controls and places them into the template's panels.
 * Template-specific colours, margins and borders are applied last.
 */
package kd.bos.newdevportal.page;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.designer.dao.DynamicFormTemplate;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConSummaryPanelAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.lang.LangItemBuilder;
import kd.bos.metadata.lang.LocaleItem;
import kd.bos.servicehelper.DBServiceHelper;

import org.dom4j.Element;

/**
 * Static-only helper; the private constructor throws, so instances are never created.
 */
class LayoutTemplateUtil {

	private static Log log = LogFactory.getLog(LayoutTemplateUtil.class);

	/**
	 * Set once loading has been attempted, successful or not, so a failed load is not retried and
	 * later lookups then find empty maps.
	 */
	private static AtomicBoolean initialized = new AtomicBoolean(false);

	/**
	 * Model type to the template descriptions of that type, each a map with srcId, caption and
	 * fileName, in the order they appear in the list file.
	 */
	private static Map<String, List<Map<String, Object>>> resourceInfosMapping = new HashMap<>();


	/**
	 * Template srcId to a two-element array: model type at index 0 and resource path under
	 * /layouttemplate/ at index 1. A repeated srcId keeps only its last entry here, while both
	 * remain in resourceInfosMapping.
	 */
	private static Map<String, String[]> srcPathMapping = new HashMap<>();

	/**
	 * Compared with an entity's direct parent id in isInheritBillTpl; either matching value
	 * enables entry operation keys and the bill layout styling.
	 */
	private static final String BOS_BILLTPL = "00305e8b000006ac";
	private static final String BOS_BILLORGTPL = "ab7efc31000010ac";

	/**
	 * Searched for as a substring of an entity's inherit path in isInheritBaseTpl.
	 */
	private static final String BOS_BSASETPL = "1942c188000065ac";
	
	/**
	 * Control ids looked up in the generated form by adjustmentLayout; the content and basic-info
	 * panels must exist there, while the attachment panel is optional.
	 */
	private static final String CONTENT_PANEL_ID = "sb5ReliwR1";
	private static final String BSINFO_PANEL_ID = "mqK0FWAH2I";
	private static final String ATTACHMENT_PANEL_ID = "rrz4n5821A";

	private LayoutTemplateUtil() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Synchronized, with the flag rechecked inside, so concurrent first callers fill the maps only
	 * once. Any IOException or IllegalArgumentException is logged and leaves whatever entries were
	 * added so far.
	 */
	private static synchronized void init() {
		if (initialized.get()) {
			return;
		}
		URL src = LayoutTemplateUtil.class.getClassLoader().getResource("layouttemplate/templatelist.json");
		ObjectMapper mp = new ObjectMapper();
		// Unknown JSON keys are ignored, and floating-point numbers are read as BigDecimal rather
		// than double.
		mp.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mp.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
		try {
			List<Map<String, Object>> datas = mp.readValue(src, List.class);

			for (Map<String, Object> data : datas) {
				String type = String.valueOf(data.get("modelType"));
				List<Map<String, Object>> srcDefines = (List<Map<String, Object>>) data.get("resources");
				// A list entry without "resources" contributes nothing for its model type.
				if (srcDefines != null) {
					for (Map<String, Object> map : srcDefines) {
						String srcId = (String) map.get("srcId");
						String fileName = (String) map.get("fileName");
						String caption = (String) map.get("caption");
						Map<String, Object> resourceInfo = new HashMap<>(2);
						resourceInfo.put("srcId", srcId);
						resourceInfo.put("caption", caption);
						resourceInfo.put("fileName", fileName);
						// Appends to the existing list for this model type or starts a new one, so
						// several list entries with the same modelType share one list.
						List<Map<String, Object>> resourceInfos = LayoutTemplateUtil.resourceInfosMapping.getOrDefault(type, new ArrayList<>());
						resourceInfos.add(resourceInfo);
						LayoutTemplateUtil.resourceInfosMapping.put(type, resourceInfos);
						LayoutTemplateUtil.srcPathMapping.put(srcId, new String[] { type, "/layouttemplate/" + fileName });
					}
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			log.error(e.getMessage());
		} finally {
			initialized.set(true);
		}

	}

	/**
	 * 创建引用表单模型<br/>
	 * 
	 * @param srcId       被引用的模型编号
	 */
	public static FormMetadata copyFormMeta(String srcId, String formNum, String formName, String bizAppId) {
		// Reads the runtime form and detaches it from any parent: it gets a fresh id, the new
		// number and name, an empty parent and inherit path, and is marked non-runtime so it is
		// saved as a standalone design form.
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(srcId, MetaCategory.Form);
		formMetadata.setId(DBServiceHelper.genStringId());
		formMetadata.setKey(formNum);
		formMetadata.setName(new LocaleString(formName));
		formMetadata.setParentId("");
		formMetadata.setInheritPath("");
		formMetadata.setIsv(ISVService.getISVInfo().getId());
		formMetadata.setBizappId(bizAppId);
		formMetadata.setRuntime(false);
		return formMetadata;
	}

	/**
	 * 引入标准模型<br/>
	 * 
	 * @param srcId       被引用的模型编号
	 */
	public static FormMetadata inheritFormMeta(String srcId, String formNum, String formName, String bizAppId) {
		// Reads the design-time form and makes the copy a child of srcId, appending srcId to the
		// inherit path with a comma, e.g. a path "p1" becomes "p1,<srcId>". Unlike copyFormMeta,
		// the runtime flag is left as read.
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(srcId, MetaCategory.Form);
		formMetadata.setId(DBServiceHelper.genStringId());
		formMetadata.setKey(formNum);
		formMetadata.setName(new LocaleString(formName));
		formMetadata.setParentId(srcId);
		formMetadata.setInheritPath(String.join(",", formMetadata.getInheritPath(), srcId));
		formMetadata.setIsv(ISVService.getISVInfo().getId());
		formMetadata.setBizappId(bizAppId);
		return formMetadata;
	}

	public static List<Map<String, Object>> getTemplateInfo(String modelType) {
		// init() is synchronized and checks the flag again, so the maps are filled only once.
		if (!initialized.get()) {
			init();
		}
		// Returns null for an unknown model type; otherwise the shared list held in the static
		// map.
		return resourceInfosMapping.get(modelType);
	}



	/**
	 * Option variables read: entityId, fieldIds as a JSON string array, and onlyPcLayout. A null
	 * options object is replaced by an empty one, so all three may be missing.
	 */
	public static FormMetadata createMeta(String resrcId, OperateOption options) {
		if (options == null) {
			options = OperateOption.create();
		}
		FormMetadata metadata = loadMeta(resrcId);
		RefObject<String> resultObj = new RefObject<>();

		options.tryGetVariableValue("entityId", resultObj);
		String entityId = resultObj.getValue();

		options.tryGetVariableValue("fieldIds", resultObj);
		String fieldIds = resultObj.getValue();

		List<String> fieldIdList = new ArrayList<>();
		if (StringUtils.isNotBlank(fieldIds)) {
			// A blank fieldIds value keeps the list empty, which makes the method return before
			// any controls are generated.
			fieldIdList = SerializationUtils.fromJsonStringToList(fieldIds, String.class);
		}

		resultObj = new RefObject<>();
		options.tryGetVariableValue("onlyPcLayout", resultObj);
		String onlyPcLayout = resultObj.getValue();
		if ("true".equals(onlyPcLayout)) {
			// With onlyPcLayout "true", a bill root layout loses both mobile layouts, leaving only
			// the PC layout; other root types are unchanged.
			if (metadata.getRootAp() instanceof BillFormAp) {
				((BillFormAp) metadata.getRootAp()).setMobListMeta(null);
				((BillFormAp) metadata.getRootAp()).setMobMeta(null);
			}
		}

		// When the entity has a master id, the form is bound to that id instead of entityId
		// itself.
		String masterId = MetadataDao.getMasterId(entityId);
		if (StringUtils.isNotBlank(masterId)) {
			metadata.setEntityId(masterId);
		} else {
			metadata.setEntityId(entityId);
		}
		metadata.setIsv(ISVService.getISVInfo().getId());
		// No selected fields: the template is returned with only its entity binding and ISV set.
		if (fieldIdList.isEmpty()) {
			return metadata;
		}
		// fastMapping is passed the entity's own id, not the master id, because it reads that
		// entity's fields.
		fastMapping(metadata, entityId, fieldIdList);
		return metadata;
	}

	/**
	 * 加载模板定义
	 */
	private static FormMetadata loadMeta(String resrcId) {
		if (!initialized.get()) {
			init();
		}
	
		String[] info = srcPathMapping.get(resrcId);
		if (info == null) {
			throw new IllegalArgumentException("resourceId not existed");
		}

		String modelType = info[0];
		String srcPath = info[1];


		LayoutTemplate template = new LayoutTemplate(modelType, srcPath);
		FormMetadata meta = template.getFormMetadata();
		
		// Runs after deserialization because it overwrites name texts on the loaded controls.
		fillLocaleRes(resrcId,meta);

		return meta;
	}


	/**
	 * Only the two bill and two base template ids have a stored template form to copy translations
	 * from; every other id leaves names untranslated.
	 */
	private static void fillLocaleRes(String resrcId,FormMetadata metadata) {
		String number="";
		switch (resrcId) {
	 		case "billtemplate":
	 		case "billtpltemplate":
				 number = "bos_billtpl";
	    		break;
	 		case "basetemplate":
			case "basetpltemplate":
				 number = "bos_basetpl";
	    		break;
	    	default:
	    		break;
	    	}
		if (StringUtils.isNotBlank (number)) {
			fillLocaleRes(metadata,number);
		}

	}
	
	/**
	 * Collects every localized Name in the stored template form, keyed by its zh_CN text, plus a
	 * few fixed default labels. Then, for each localized value in the new form that matches one of
	 * those keys, copies over the texts for the current language and zh_CN. For example, a name
	 * whose text matches the default label for "单据体" receives that label's current-language text.
	 * Only those two languages are written.
	 */
	private static void fillLocaleRes(FormMetadata metadata,String tplNumber) {		
		String id = MetadataDao.getIdByNumber(tplNumber, MetaCategory.Form);
		FormMetadata tpl = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
		DomainModelType domainModel = DomainModelType.getDomainModelType(tpl.getModelType(), false);
		DcBinder binder = new DomainModelBinder(domainModel);
		// The builder gets its own binder instance, separate from the one used to obtain the
		// template's entity type.
		NameItemBuilder builder = new NameItemBuilder(new DomainModelBinder(domainModel));
		builder.buildRes(tpl, binder.getDataEntityType(tpl));
		NameItemWriter writer = new NameItemWriter(binder, metadata, builder.localeItems);
		List<String> langs = new ArrayList<>(2);
		langs.add(Lang.get().toString());
		langs.add(Lang.zh_CN.toString());
		writer.setLocaleValue(langs);
	}
	
	/**
	 * Walks a metadata object graph through binder types and records localized Name values in a
	 * map keyed by their zh_CN text; a later value with the same text replaces an earlier one.
	 */
	static class NameItemBuilder {

		private DcBinder binder;

		private Map<String, ILocaleValue> localeItems = new HashMap<>();

		NameItemBuilder(DcBinder binder) {
			this.binder = binder;
			this.addDefLocaleItems();
		}


		/**
		 * Seeds the map with fixed labels from the resource bundle, so these names are translated
		 * even if the stored template has no element with that text.
		 */
		private void addDefLocaleItems() {
			add2LocaleItem(ResManager.getLocaleString("按钮1","LayoutTemplateUtil_3","bos-devportal-new-plugin"));
			add2LocaleItem(ResManager.getLocaleString("按钮2","LayoutTemplateUtil_4","bos-devportal-new-plugin"));
			add2LocaleItem(ResManager.getLocaleString("分录","LayoutTemplateUtil_5","bos-devportal-new-plugin"));
			add2LocaleItem(ResManager.getLocaleString("保存并新增","LayoutTemplateUtil_6","bos-devportal-new-plugin"));
			add2LocaleItem(ResManager.getLocaleString("禁用","LayoutTemplateUtil_7","bos-devportal-new-plugin"));
			add2LocaleItem(ResManager.getLocaleString("单据体","LayoutTemplateUtil_8","bos-devportal-new-plugin"));
		}

		private void add2LocaleItem(LocaleString value) {
			if(null != value && StringUtils.isNotBlank(Lang.zh_CN.toString())){
				localeItems.put(value.getItem(Lang.zh_CN.toString()), value);
			}
		}
		
		/**
		 * Recurses depth-first: null values are skipped, a simple property called Name
		 * (case-insensitive) with a locale-value type is recorded, complex properties are walked
		 * as nested entities, and collection properties are walked element by element.
		 */
		void buildRes(Object currentEntity, IDataEntityType currentEntityType) {
			for (IDataEntityProperty p : currentEntityType.getProperties()) {
				Object val = p.getValue(currentEntity);
				if (val == null) {
					continue;
				}
				if (p instanceof ISimpleProperty && StringUtils.equalsIgnoreCase("Name", p.getName())
						&& p.getPropertyType() != null && ILocaleValue.class.isAssignableFrom(p.getPropertyType())) {
					ILocaleValue<?> currentLValue = ((ILocaleValue<?>) val);
					localeItems.put(String.valueOf(currentLValue.get(Lang.zh_CN.toString())), currentLValue);
				} else if (p instanceof IComplexProperty) {
					this.buildRes(val, binder.getDataEntityType(val));
				} else if (p instanceof ICollectionProperty) {
					builderCollectionReources((ICollectionProperty) p, currentEntity);
				}
			}
		}

		private void builderCollectionReources(ICollectionProperty property, Object currentEntity) {
			Object currentValue = property.getValue(currentEntity);
			List<?> listValue = (List<?>) currentValue;

			// Each element's entity type comes from the binder for that element, so mixed element
			// types in one collection are all handled.
			for (Object objVal : listValue) {
				this.buildRes(objVal, binder.getDataEntityType(objVal));
			}
		}
	}

	/**
	 * Applies translations to a target object. The constructor gathers all of the target's
	 * localized properties through LangItemBuilder and takes a copy of the key-to-value map
	 * produced by NameItemBuilder.
	 */
	static class NameItemWriter {

		private List<LocaleItem> localeItems;

		private Map<String, ILocaleValue> langMaps = new HashMap<>(10);

		NameItemWriter(DcBinder binder, Object entity, Map<String, ILocaleValue> langItems) {
			LangItemBuilder builder = new LangItemBuilder(binder);
			builder.builderResouces(entity, null);
			this.localeItems = builder.getLocaleItems();
			this.langMaps.putAll(langItems);
		}

		public void setLocaleValue(List<String> langs) {
			// Values that are null, that have a blank string form, or that have no matching key
			// are left unchanged. A language missing from the source leaves that language's
			// current text in place.
			for (LocaleItem item : localeItems) {
				ILocaleValue<String> value = (ILocaleValue<String>) item.getProperty().getValue(item.getDataEntity());
				if (value == null) {
					continue;
				}
				String id = value.toString();
				if(StringUtils.isBlank(id)){
					continue;
				}
				Map<String, Object> langValue = (Map<String, Object>) langMaps.get(id);
				if (langValue == null) {
					continue;
				}
				for (String lang : langs) {
					if (langValue.get(lang) != null) {
						value.setItem(lang, (String) langValue.get(lang));
					}
				}

			}
		}
	}


	/**
	 * Requires that entityId resolves to an entity number, otherwise it throws. Requested ids not
	 * found in the entity are skipped silently, and the controls are built in the order of the
	 * remaining ids.
	 */
	private static void fastMapping(FormMetadata meta, String entityId, List<String> fieldIds) {
		if (StringUtils.isBlank(entityId) || StringUtils.isBlank(metaDao.getEntityNumberById(entityId))) {
			throw new IllegalArgumentException("entityId not found");
		}
		EntityMetadata entityMetadata = (EntityMetadata) metaDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		// Called before the getItemById lookups below.
		entityMetadata.createIndex();
		List<EntityItem<?>> items = new ArrayList<>(fieldIds.size());
		for (String fieldId : fieldIds) {
			EntityItem<?> entityItem = entityMetadata.getItemById(fieldId);
			if (entityItem == null) {
				continue;
			}
			items.add(entityItem);
		}
		// 字段属于单据体还是单据头
		BiFunction<EntityItem, EntityMetadata, Entity> getParentEntryFunc = (it, entityMeta) -> {
			if (it == null) {
				return null;
			}
			String parentId = it.getParentId();
			if (StringUtils.isBlank(parentId)) {
				return entityMeta.getRootEntity();
			}

			Entity parent1 = null;
			while (StringUtils.isNotBlank(parentId) && parent1 == null) {
				EntityItem p = entityMeta.getItemById(parentId);
				if (p instanceof Entity) {
					parent1 = (Entity) p;
					break;
				}
				if (p == null) {
					break;
				}
				parentId = p.getParentId();
			}
			return parent1;
		};
		ControlApBuilder builder = new ControlApBuilder(meta, entityMetadata, items, getParentEntryFunc);
		List<ControlAp> newControlAps = builder.build();

		// Splits the new controls by kind, keyed by field id and entry id; LinkedHashMap keeps the
		// original request order for insertion below.
		Map<String, FieldAp> fieldApMapping = new LinkedHashMap<>(3);
		Map<String, EntryAp> entityApMapping = new LinkedHashMap<>(3);
		for (ControlAp ap : newControlAps) {
			if (ap instanceof FieldAp) {
				fieldApMapping.put(((FieldAp) ap).getFieldId(), (FieldAp) ap);
			} else if (ap instanceof EntryAp) {
				entityApMapping.put(((EntryAp) ap).getEntryId(), (EntryAp) ap);
			}

		}

		// 字段列表panel 编号

		String headFieldParentId = meta.getRootAp().getId();

		String contentFlexId = meta.getRootAp().getId();

		int entryStartIndex = meta.getItems().size();
		// Only the first FieldsetPanelAp counts. Head fields go into it, and entry containers
		// become its following siblings: with the fieldset at index 2, the first entry container
		// gets index 3.
		for (ControlAp ctl : meta.getItems()) {
			if (ctl instanceof FieldsetPanelAp) {
				headFieldParentId = ctl.getId();
				contentFlexId = ctl.getParentId();
				entryStartIndex = ctl.getIndex() + 1;
				break;
			}
		}

		for (Map.Entry<String, FieldAp> entrySet : fieldApMapping.entrySet()) {
			Entity parent = getParentEntryFunc.apply(entityMetadata.getItemById(entrySet.getKey()), entityMetadata);
			// Fields whose owning entity cannot be resolved are not added to the form.
			if (parent == null) {
				continue;
			}

			if (parent instanceof MainEntity) {
				entrySet.getValue().setParentId(headFieldParentId);
			} else {
				// An entry field gets its grid as parent only when the entry itself was also
				// selected; otherwise it is added with the parent id it was created with.
				EntryAp entryAp = entityApMapping.get(parent.getId());
				if (entryAp != null) {
					entrySet.getValue().setParentId(entryAp.getId());
				}
			}
			meta.getItems().add(entrySet.getValue());
		}
		/* 添加分录 */
		// 获取分录自定义的新增和删除操作
		Map<String, String> newEntryMap = new HashMap<>(16);
		Map<String, String> delEntryMap = new HashMap<>(16);

		// Fills both maps with entry id to operation key, so the toolbar buttons can use the
		// entity's own add-row and delete-row operations.
		getOPEntryId(entityMetadata, newEntryMap, delEntryMap);

		for (Map.Entry<String, EntryAp> entrySet : entityApMapping.entrySet()) {
			// Each selected entry gets its own set of seven controls: a container with summary,
			// toolbar and child panels, two toolbar buttons, and the entry grid placed inside the
			// child panel.
			AdvConAp advConAp = (AdvConAp) IControlApCreator.createControlAP(meta.getModelType(), "AdvConAp");
			AdvConSummaryPanelAp advConSummaryPanelAp = (AdvConSummaryPanelAp) IControlApCreator
					.createControlAP(meta.getModelType(), "AdvConSummaryPanelAp");
			AdvConToolbarAp advConToolbarAp = (AdvConToolbarAp) IControlApCreator.createControlAP(meta.getModelType(),
					"AdvConToolbarAp");
			AdvConChildPanelAp advConChildPanelAp = (AdvConChildPanelAp) IControlApCreator
					.createControlAP(meta.getModelType(), "AdvConChildPanelAp");

			AdvConBarItemAp tbNew = (AdvConBarItemAp) IControlApCreator.createControlAP(meta.getModelType(),
					"AdvConBarItemAp");
			tbNew.setName(new LocaleString(ResManager.loadKDString("增行", "LayoutTemplateUtil_0", "bos-devportal-new-plugin")));
			tbNew.setIndex(0);
			tbNew.setParentId(advConToolbarAp.getId());

			AdvConBarItemAp tbDel = (AdvConBarItemAp) IControlApCreator.createControlAP(meta.getModelType(),
					"AdvConBarItemAp");
			tbDel.setName(new LocaleString(ResManager.loadKDString("删行", "LayoutTemplateUtil_1", "bos-devportal-new-plugin")));
			tbDel.setIndex(0);
			tbDel.setParentId(advConToolbarAp.getId());

			// Operation keys, the row-number column and the selection checkboxes are set only for
			// entities whose direct parent is one of the bill template ids. A mapped but blank key
			// falls back to "newentry" or "deleteentry"; an entry with no mapped operation leaves
			// the button without a key.
			if (isInheritBillTpl(entityMetadata)) {
				if (newEntryMap.containsKey(entrySet.getKey())) {
					String opKey = newEntryMap.get(entrySet.getKey());
					opKey = StringUtils.isBlank(opKey) ? "newentry" : opKey;
					tbNew.setOperationKey(opKey);
				}
				if (delEntryMap.containsKey(entrySet.getKey())) {
					String opKey = delEntryMap.get(entrySet.getKey());
					opKey = StringUtils.isBlank(opKey) ? "deleteentry" : opKey;
					tbDel.setOperationKey(opKey);
				}
				entrySet.getValue().setShowSeq(true);
				entrySet.getValue().setShowSelChexkbox(true);
			}
			advConAp.setName(new LocaleString(ResManager.loadKDString("分录", "LayoutTemplateUtil_5", "bos-devportal-new-plugin")));
			advConAp.setParentId(contentFlexId);
			// Post-increment keeps entryStartIndex one past the last container, e.g. indexes 3 and
			// 4 for two entries leave it at 5.
			advConAp.setIndex(entryStartIndex++);
			advConAp.setCollapsible(true);
			advConAp.setGrow(0);
			advConAp.setShrink(0);

			advConSummaryPanelAp.setParentId(advConAp.getId());
			advConToolbarAp.setParentId(advConAp.getId());
			advConChildPanelAp.setParentId(advConAp.getId());

			entrySet.getValue().setParentId(advConChildPanelAp.getId());

			meta.getItems().add(advConAp);
			meta.getItems().add(advConSummaryPanelAp);
			meta.getItems().add(advConToolbarAp);
			meta.getItems().add(advConChildPanelAp);
			meta.getItems().add(tbNew);
			meta.getItems().add(tbDel);
			meta.getItems().add(entrySet.getValue());
		}

		// 调整附件
		for (ControlAp ctl : meta.getItems()) {
			if (ctl instanceof AttachmentPanelAp) {
				ctl.setIndex(entryStartIndex++);
				break;
			}
		}

		// Styling is chosen from the entity's inheritance; an entity matching both checks gets
		// both adjustments, bill styling first.
		if (isInheritBillTpl(entityMetadata)) {
			adjustmentLayout(meta);
		}
		if(isInheritBaseTpl(entityMetadata)) {
			adjsutMentBaseTplLayout(meta);
		}

	}

	/**
	 * 获取分录自定义增加和删除的操作
	 * 
	 * @param entityMetadata 实体对象
	 * @param newEntryMap    分录增行查找map
	 * @param delEntryMap    分录删行查找map
	 */
	private static void getOPEntryId(EntityMetadata entityMetadata, Map<String, String> newEntryMap,
			Map<String, String> delEntryMap) {
		// A null entity adds nothing. Only operations on the root entity with an EntryOpParameter
		// are read. When several operations of one type target the same entry, the last one in the
		// list wins.
		if (entityMetadata == null) {
			return;
		}

		List<Operation> opList = entityMetadata.getRootEntity().getOperations();
		if (opList != null) {
			for (Operation op : opList) {
				if (op.getParameter() instanceof EntryOpParameter) {
					EntryOpParameter param = (EntryOpParameter) op.getParameter();
					String entryId = param.getEntryId();
					if ("newentry".equals(op.getOperationType())) {
						newEntryMap.put(entryId, op.getKey());
					}
					if ("deleteentry".equals(op.getOperationType())) {
						delEntryMap.put(entryId, op.getKey());
					}
				}

			}
		}

	}

	/**
	 * True only when the entity's direct parent id equals one of the two bill template ids; deeper
	 * inheritance is not checked here.
	 */
	private static boolean isInheritBillTpl(EntityMetadata entityMetadata) {
		if (entityMetadata == null) {
			return false;
		}
		String parentId = entityMetadata.getParentId();
		if (!BOS_BILLTPL.equals(parentId) && !BOS_BILLORGTPL.equals(parentId)) {
			return false;
		}
		return true;
	}

	/**
	 * A substring test on the comma-joined inherit path, so the base template may be any ancestor,
	 * not only the direct parent.
	 */
	private static boolean isInheritBaseTpl(EntityMetadata entityMetadata) {
		if (entityMetadata == null) {
			return false;
		}
		String inheritpath = entityMetadata.getInheritPath();
		if (StringUtils.isNotBlank(inheritpath) && inheritpath.contains(BOS_BSASETPL)) {
			return true;
		}
		return false;
	}

	// 调整单据模板的布局样式
	private static void adjustmentLayout(FormMetadata formMeta) {
		// Gives the form a grey background and each entry container a white background with a 10px
		// top margin, so the cards appear separated on the grey page.
		FormAp formAp = formMeta.getRootAp();
		formAp.setBackColor("#E2E7EF");

		for (ControlAp ctl : formMeta.getItems()) {
			if (ctl instanceof AdvConAp) {
				Style advStyle = new Style();
				Margin advMargin = new Margin();
				advMargin.setTop("10px");
				advStyle.setMargin(advMargin);
				ctl.setBackColor("#ffffff");
				ctl.setStyle(advStyle);
			}
		}

		// The content panel's existing style and border are modified in place, with no null
		// checks, so the template must contain this panel with a style and border.
		ControlAp contentPanelAp = formMeta.getItem(CONTENT_PANEL_ID);
		contentPanelAp.setBackColor("");
		Border contentPanelBorder = contentPanelAp.getStyle().getBorder();
		contentPanelBorder.setBottom("10px_solid_#E2E7EF");
		contentPanelBorder.setTop("10px_solid_#E2E7EF");
		contentPanelBorder.setLeft("10px_solid_#E2E7EF");
		contentPanelBorder.setRight("10px_solid_#E2E7EF");

		ControlAp bsinfoAp = formMeta.getItem(BSINFO_PANEL_ID);
		bsinfoAp.setBackColor("#ffffff");

		ControlAp attachmentpanel = formMeta.getItem(ATTACHMENT_PANEL_ID);
		if (attachmentpanel != null) {
			// A missing style or margin is created before the top margin is set, so the attachment
			// panel is styled either way.
			Style attachStyle = attachmentpanel.getStyle() == null ? new Style() : attachmentpanel.getStyle();
			Margin attachMargin = attachStyle.getMargin() == null ? new Margin() : attachStyle.getMargin();
			attachMargin.setTop("10px");
			attachStyle.setMargin(attachMargin);
			attachmentpanel.setStyle(attachStyle);
			attachmentpanel.setBackColor("#ffffff");
		}
	}
	
	/**
	 * Expects the two panels with these fixed ids to exist. If the content panel has no style or
	 * no padding, the method stops after setting colour and grow, and no border is added.
	 */
	private static void adjsutMentBaseTplLayout(FormMetadata formMeta) {
		FormAp formAp = formMeta.getRootAp();
		formAp.setBackColor("#E2E7EF");		
		ControlAp titlepanel = formMeta.getItem("LL4BVAnADa");
		titlepanel.setBackColor("#ffffff");
		
		ControlAp conentpanel = formMeta.getItem("PxNfkkak4s");
		conentpanel.setGrow(0);
		conentpanel.setBackColor("#ffffff");		
		Style conentpanelStyle  = conentpanel.getStyle();
		if(conentpanelStyle == null) {
			return;
		}
		
		Padding conentpanelPadding = conentpanelStyle.getPadding();
		if(conentpanelPadding == null) {
			return; 
		}
		conentpanelPadding.setLeft("2px");
		conentpanelPadding.setRight("");
		Border conentpanelBorder = new Border();
		conentpanelBorder.setBottom("10px_solid_#E2E7EF");
		conentpanelBorder.setLeft("10px_solid_#E2E7EF");
		conentpanelBorder.setRight("10px_solid_#E2E7EF");
		conentpanelBorder.setTop("10px_solid_#E2E7EF");		
		conentpanelStyle.setBorder(conentpanelBorder);
	}

	/**
	 * Turns entity items into unsaved control layouts using the form model's domain definitions.
	 * Creators are cached per concrete item class, and the shared suffix counter keeps generated
	 * keys unique across one builder.
	 */
	static class ControlApBuilder {

		private FormMetadata formMetadata;

		private EntityMetadata entityMetadata;

		private List<EntityItem<?>> entityItems;

		private Map<String, IControlApCreator> typeCreators;

		private DomainModelBinder binder;

		private BiFunction<EntityItem, EntityMetadata, Entity> getParentEntryFunc;

		/**
		 * Shared by field and entry creators: the first generated key ends in 1, the next in 2,
		 * whatever the element type.
		 */
		private AtomicInteger suffix = new AtomicInteger(0);

		public ControlApBuilder(FormMetadata formMetadata, EntityMetadata entityMetadata, List<EntityItem<?>> entityItems,
				BiFunction<EntityItem, EntityMetadata, Entity> getParentEntryFunc) {
			this.formMetadata = formMetadata;
			this.entityMetadata = entityMetadata;
			this.entityItems = entityItems;
			// The binder is created with the flag true, while LayoutTemplate uses false for the
			// same model type lookup.
			this.binder = new DomainModelBinder(DomainModelType.getDomainModelType(formMetadata.getModelType(), true));
			this.getParentEntryFunc = getParentEntryFunc;
			typeCreators = new HashMap<>(3);
		}

		/**
		 * 构建控件ap对象
		 * 
		 * @return controls
		 */
		public List<ControlAp> build() {
			// Only created controls consume an index, so with three ids where the second yields
			// nothing, the indexes are 0 and 1. Each control gets a new random 16-character id.
			List<ControlAp> controlAps = new ArrayList<>(10);
			int seq = 0;
			for (EntityItem it : this.entityItems) {
				IControlApCreator creator = this.getCreator(it);
				if (creator != null) {
					ControlAp ap = creator.create(it, this.formMetadata, this.entityMetadata);
					if (ap == null) {
						continue;
					}
					ap.setIndex(seq++);
					ap.setId(Uuid16.create().toString());
					controlAps.add(ap);
				}
			}
			return controlAps;
		}

		/**
		 * Items that are neither Field nor EntryEntity get a null creator, which is also cached,
		 * so build skips them on every later call.
		 */
		private IControlApCreator getCreator(EntityItem item) {
			String className = item.getClass().getName();
			IControlApCreator creator = typeCreators.get(className);
			if (creator != null) {
				return creator;
			}
			if (Field.class.isAssignableFrom(item.getClass())) {
				creator = (entityItem, formMeta, entityMeta) -> {

					// The element type depends on the owner: FieldAp for head fields, EntryFieldAp
					// for entry fields. Any other owner leaves the element id empty.
					Entity parentEntity = getParentEntryFunc.apply(entityItem, entityMeta);
					String elementId = "";
					if (parentEntity instanceof MainEntity) {
						elementId = FieldAp.class.getSimpleName();

					} else if (parentEntity instanceof EntryEntity) {
						elementId = EntryFieldAp.class.getSimpleName();
					}
					ElementType type = DomainModelType.getDomainModelType(formMeta.getModelType()).getElementType(elementId);
					Map<String, Object> json = new HashMap<>(type.getProperties().size());
					json.put("_Type_", type.getId());
					for (Property prop : type.getProperties()) {
						String key = prop.getPropertyName();
						Map<String, Object> editoConfig = prop.getEditor();
						// Properties without editor configuration are left out of the JSON,
						// including FieldId, Name and Key, so they take the serializer's defaults.
						if (editoConfig == null) {
							continue;
						}
						if (StringUtils.equalsIgnoreCase(key, "FieldId")) {
							json.put(key, entityItem.getId());
							continue;
						}
						// Name and Key are filled first but replaced when the editor config has a
						// non-null "value" or "default", with "value" taking priority.
						if (StringUtils.equalsIgnoreCase("Name", prop.getPropertyName())) {
							json.put(key, entityItem.getName().toString());
						}
						if (StringUtils.equalsIgnoreCase("Key", prop.getPropertyName())) {
							json.put(key, type.getId().toLowerCase(Locale.ENGLISH) + this.suffix.addAndGet(1));
						}
						Object value = editoConfig.getOrDefault("value", null);
						if (value != null) {
							json.put(key, value);
							continue;
						}
						Object defValue = editoConfig.getOrDefault("default", null);
						if (defValue != null) {
							json.put(key, defValue);
						}
					}
					DcJsonSerializer serJson = new DcJsonSerializer(this.binder);

					// Deserializing through the model binder yields a FieldAp or EntryFieldAp with
					// the collected properties, ready to be placed into the form.
					return (ControlAp) serJson.deserializeFromMap(json, null);
				};
			} else if (EntryEntity.class.isAssignableFrom(item.getClass())) {
				// Same as the field creator except that the element type is always EntryAp and the
				// entity item's id goes into EntryId.
				creator = (entityItem, formMeta, entityMeta) -> {
					ElementType type = DomainModelType.getDomainModelType(formMeta.getModelType()).getElementType(EntryAp.class.getSimpleName());
					Map<String, Object> json = new HashMap<>(type.getProperties().size());
					json.put("_Type_", type.getId());
					for (Property prop : type.getProperties()) {
						String key = prop.getPropertyName();
						Map<String, Object> editoConfig = prop.getEditor();
						if (editoConfig == null) {
							continue;
						}
						if (StringUtils.equalsIgnoreCase(key, "EntryId")) {
							json.put(key, entityItem.getId());
							continue;
						}
						if (StringUtils.equalsIgnoreCase("Name", prop.getPropertyName())) {
							json.put(key, entityItem.getName().toString());
						}
						if (StringUtils.equalsIgnoreCase("Key", prop.getPropertyName())) {
							json.put(key, type.getId().toLowerCase(Locale.ENGLISH) + this.suffix.addAndGet(1));
						}
						Object value = editoConfig.getOrDefault("value", null);
						if (value != null) {
							json.put(key, value);
							continue;
						}
						Object defValue = editoConfig.getOrDefault("default", null);
						if (defValue != null) {
							json.put(key, defValue);
						}
					}
					DcJsonSerializer serJson = new DcJsonSerializer(this.binder);
					return (ControlAp) serJson.deserializeFromMap(json, null);
				};
			}

			typeCreators.put(className, creator);
			return creator;
		}
	}

	interface IControlApCreator {

		/**
		 * Builds a control of the given element type with its default properties and a new random
		 * id. Unlike the creators, Name and Key are set even without editor config; Name uses the
		 * element type's own name, and Key gets a short random suffix rather than a counter.
		 */
		static ControlAp createControlAP(String modelType, String elementId) {
			DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType, true);
			ElementType type = domainModelType.getElementType(elementId);
			Map<String, Object> json = new HashMap<>(type.getProperties().size());
			json.put("_Type_", type.getId());
			DomainModelBinder binder = new DomainModelBinder(domainModelType);
			for (Property prop : type.getProperties()) {
				String key = prop.getPropertyName();
				if (StringUtils.equalsIgnoreCase("Name", prop.getPropertyName())) {
					json.put(key, type.getName().toString());
				}
				if (StringUtils.equalsIgnoreCase("Key", prop.getPropertyName())) {
					json.put(key, type.getId().toLowerCase(Locale.ENGLISH) + Uuid8.generateShortUuid());
				}
				Map<String, Object> editoConfig = prop.getEditor();
				if (editoConfig == null) {
					continue;
				}
				Object value = editoConfig.getOrDefault("value", null);
				if (value != null) {
					json.put(key, value);
					continue;
				}
				Object defValue = editoConfig.getOrDefault("default", null);
				if (defValue != null) {
					json.put(key, defValue);
				}
			}
			DcJsonSerializer serJson = new DcJsonSerializer(binder);

			ControlAp result = (ControlAp) serJson.deserializeFromMap(json, null);
			result.setId(Uuid16.create().toString());
			return result;
		}

		ControlAp create(EntityItem entityItem, FormMetadata formMeta, EntityMetadata entityMeta);
	}

	/**
	 * Deserializes one XML layout template with a binder for its model type, then gives the result
	 * a new id and that model type.
	 */
	static class LayoutTemplate {

		private final String modelType;

		private final DomainModelBinder binder;

		private final String path;

		public LayoutTemplate(String modelType, String path) {
			this.modelType = modelType;
			this.binder = new DomainModelProBinder(DomainModelType.getDomainModelType(this.modelType, false));
			this.path = path;
		}

		public FormMetadata getFormMetadata() {
			DcxmlSerializer serXml = new DcxmlSerializer(this.binder);
			// Resolved relative to DynamicFormTemplate; the path begins with "/", so it is looked
			// up from the classpath root.
			URL formUrl = DynamicFormTemplate.class.getResource(path);
			FormMetadata formMeta = (FormMetadata) serXml.deserialize(formUrl, null);
			 formMeta.setId(DBServiceHelper.genStringIds("", 1)[0]);
			formMeta.setModelType(this.modelType);

			return formMeta;
		}

		public Map<String, Object> serilizeToMap(Object meta) {
			DcJsonSerializer ser = new DcJsonSerializer(this.binder);
			// Turns on inherit-flag writing in this template's binder, and the setting stays for
			// every later use of it.
			this.binder.setWriteInheritFlag(true);
			return ser.serializeToMap(meta, null);
		}

		/**
		 * Overrides readSimpleProperty only to call the parent, so it reads XML exactly as
		 * DomainModelBinder does.
		 */
		static class DomainModelProBinder extends DomainModelBinder {

			public DomainModelProBinder(DomainModelType type) {
				super(type);
			}

			@Override
			public boolean readSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
				return super.readSimpleProperty(property, propElement, entity);
			}

		}
	}

	/**
	 * The entity lookup used by fastMapping; assigning another IMetaDao here changes where entity
	 * numbers and runtime entity metadata come from.
	 */
	protected static LayoutTemplateUtil.IMetaDao metaDao = new LayoutTemplateUtil.IMetaDao() {
		@Override
		public String getEntityNumberById(String entityId) {
			return MetadataDao.getEntityNumberById(entityId);
		}

		@Override
		public AbstractMetadata readRuntimeMeta(String entityId, MetaCategory category) {
			return MetadataDao.readRuntimeMeta(entityId, category);
		}
	};

	/**
	 * The two metadata reads fastMapping needs, kept behind an interface so the static metaDao
	 * field can supply them.
	 */
	interface IMetaDao {

		String getEntityNumberById(String entityId);

		AbstractMetadata readRuntimeMeta(String entityId, MetaCategory category);
	}
}
