/*
 * Checks that a designer save keeps the current ISV's naming prefix on control keys, table names
 * and column names, and opens a report form when it does not. check parses the previous metadata
 * from JSON and converts both versions with FormMetadataConverter. It then checks control keys on
 * the form and on the bill's list metadata, and after that checks table and column names on the
 * entity metadata. All passes write into one map keyed by element id, so several problems on one
 * element merge into one IsvCheckResult. An element whose id existed before and whose name is
 * unchanged passes without the prefix.
 */
package kd.bos.designer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.param.ParameterReader;

public class MetaIsvCheck {
	
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	/**
	 * Tells which designer view a result came from. getName returns the localized label from the
	 * bos-designer-plugin resources. The default branch, which none of the four declared constants
	 * reaches, yields an empty LocaleString.
	 */
	public enum MetaType{
		Form, List, Mob, MobList;
		public ILocaleString getName() {
			switch (this) {
			case Form:
				return ResManager.getLocaleString("表单", "MetaIsvCheck_0", BOS_DESIGNER_PLUGIN);
			case List:
				return ResManager.getLocaleString("列表", "MetaIsvCheck_1", BOS_DESIGNER_PLUGIN);
			case Mob:
				return ResManager.getLocaleString("移动表单", "MetaIsvCheck_2", BOS_DESIGNER_PLUGIN);
			case MobList:
				return ResManager.getLocaleString("移动列表", "MetaIsvCheck_3", BOS_DESIGNER_PLUGIN);
			default:
				return new LocaleString();
			}
		}
	}
	
	/**
	 * One report row per element id. control, table and field hold the offending name for
	 * whichever check flagged the element, and every String field starts as empty rather than
	 * null.
	 */
	public static class IsvCheckResult implements Serializable {

		private static final long serialVersionUID = 6067859875462605127L;
		
		private String id = "";
		private String name = "";
		private String control = "";
		private String table = "";
		private String field = "";
		private String descriptions = "";
		private MetaType metaType = MetaType.Form;
		private List<String> descriptionsList = new ArrayList<>();
		
		public IsvCheckResult() {
			super();
		}
		
		public IsvCheckResult(String id, String name) {
			super();
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getControl() {
			return control;
		}

		public void setControl(String control) {
			this.control = control;
		}

		public String getTable() {
			return table;
		}

		public void setTable(String table) {
			this.table = table;
		}

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}
		
		/**
		 * Appends to the list and rebuilds descriptions by joining all entries with CRLF, so two
		 * messages give m1\r\nm2. A value set through setDescriptions is overwritten by the next
		 * call here.
		 */
		public void addDescription(String msg) {
			this.descriptionsList.add(msg);
			this.descriptions = StringUtils.join(descriptionsList.toArray(), "\r\n");
		}

		public String getDescriptions() {
			return descriptions;
		}

		public void setDescriptions(String descriptions) {
			this.descriptions = descriptions;
		}

		public MetaType getMetaType() {
			return metaType;
		}

		public void setMetaType(MetaType metaType) {
			this.metaType = metaType;
		}
		
	}

	/**
	 * Reads the designer_isv_check public parameter. A missing cache, an empty cache or an absent
	 * key all leave checking on, and a present value must be a Boolean for the cast to succeed.
	 */
	private static boolean isNeedCheckIsv() {
		Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
		if (null == cache || cache.isEmpty()) {
			return true;
		}

		Object needIsvCheck = cache.get("designer_isv_check");
		if (null == needIsvCheck) {
			return true;
		}

		return (Boolean) needIsvCheck;
	}

	/**
	 * Returns true when the save may go ahead, and false after opening the violation report. Early
	 * exits, in order: the ISVService id equals the literal below ignoring case, the parameter
	 * turns checking off, the id starts with a digit, the new model is a print model, or either
	 * converted metadata is null or PrintMetadata.
	 */
	public static boolean check(IFormView view, Map<String, Object> newMetaMap, String originMetaCache) {
		String isv = ISVService.getISVInfo().getId();
		if ("kingdee".equalsIgnoreCase(isv))
			return true;

		if (!isNeedCheckIsv()) {
			return true;
		}
		
		// ISV 标识以数字开头时不校验
		if (startWithNumber(isv)) {
			return true;
		}

		// A blank cache leaves an empty map, and that empty map is what the converter receives as
		// the previous metadata.
		Map<String, Object> originMetaMap = new HashMap<>();
		if (StringUtils.isNotBlank(originMetaCache)) {
			originMetaMap = (Map<String, Object>) SerializationUtils.fromJsonString(originMetaCache, Map.class);
		}

		String modelType = (String) newMetaMap.get("modelType");
		if ("PrintModel".equalsIgnoreCase(modelType)) {
			return true;
		}

		IMetadataConverter converter = new FormMetadataConverter();
		AbstractMetadata originMeta = (AbstractMetadata) converter.convertTo(originMetaMap);
		AbstractMetadata newMeta = (AbstractMetadata) converter.convertTo(newMetaMap);

		if (null == originMeta || originMeta instanceof PrintMetadata)
			return true;
		if (null == newMeta || newMeta instanceof PrintMetadata)
			return true;

		// Keyed by element id and shared by the three passes below. A later pass that flags the
		// same id adds its message to the existing entry, and its setMetaType call overwrites the
		// earlier value.
		Map<String, IsvCheckResult> checkResultMap = new HashMap<>();
		
		// 表单控件的key
		fieldCheck(isv, MetaType.Form, newMeta, originMeta, checkResultMap);
		
		subFormFieldCheck(isv, newMeta, originMeta, checkResultMap);
		
		entityCheck(isv, MetaType.Form, newMeta, originMeta, checkResultMap);
		
		if (checkResultMap.isEmpty())
			return true;

		FormShowParameter parameter = MetaIsvCheckResultPlugIn.show(checkResultMap.values());
		view.showForm(parameter);
		return false;
	}

	/**
	 * 实体设计器保存后的检查：与表单设计器相同，原元数据直接给出
	 */
	public static boolean checkEntity(IFormView view, Map<String, Object> newMetaMap, Map<String, Object> originMetaMap) {
		// Serializes the given map to JSON only for check to parse it back. A null map becomes a
		// null cache, which check treats like a blank one.
		return check(view, newMetaMap, originMetaMap == null ? null : SerializationUtils.toJsonString(originMetaMap));
	}

	/**
	 * Looks at the first character after trimming. A blank string gives false, and " 9abc" gives
	 * true.
	 */
	private static boolean startWithNumber(String str) {
		if (StringUtils.isBlank(str))
			return false;
		
		char first = str.trim().charAt(0);
		if (first >= '0' && first <= '9')
			return true;
		
		return false;
	}

	/**
	 * 检查单据的列表元数据
	 */
	private static void subFormFieldCheck(String isv, AbstractMetadata newMeta, AbstractMetadata originMeta, 
			Map<String, IsvCheckResult> checkResultMap) {

		// Takes the first BillFormAp among each version's items. A form without one gives null
		// list metadata; fieldCheck then skips a null new side, and a null old side makes every
		// list control count as new.
		BillFormAp originBillFormAp = ((FormMetadata) originMeta).getItems().stream().filter(c -> c instanceof BillFormAp)
				.map(c -> (BillFormAp) c).findFirst().orElse(null);
		BillFormAp newBillFormAp = ((FormMetadata) newMeta).getItems().stream().filter(c -> c instanceof BillFormAp)
				.map(c -> (BillFormAp) c).findFirst().orElse(null);
		
		FormMetadata originListMeta = null == originBillFormAp ? null : originBillFormAp.getListMeta();
		FormMetadata newListMeta = null == newBillFormAp ? null : newBillFormAp.getListMeta();

		// 列表标识，控件的key
		fieldCheck(isv, MetaType.List, newListMeta, originListMeta, checkResultMap);
	}

	/**
	 * Builds id-to-name maps of the old table and column names. It then checks each new Field's
	 * column name against fk_<isv>_, and each Entity's and each MulBasedataField's table name
	 * against tk_<isv>_. With ISV id abc, a new field named fk_abc_qty passes, while fqty fails
	 * unless the same field id already had fqty.
	 */
	private static void entityCheck(String isv, MetaType metaType, AbstractMetadata newMeta, AbstractMetadata originMeta,
			Map<String, IsvCheckResult> checkResultMap) {
		
		// 表名校验，表名id
		Map<String, String> originTableMap = new HashMap<>();
		// 字段名校验，字段id
		Map<String, String> originTableFieldMap = new HashMap<>();

		// 老的表名和字段名
		EntityMetadata originEntityMeta = ((FormMetadata) originMeta).getEntityMetadata();
		List<EntityItem<?>> originEntityItems = originEntityMeta.getItems();
		for (EntityItem<?> item : originEntityItems) {

			if (item instanceof Field) {
				// Field ids map to their column name, and a MulBasedataField also stores its table
				// name under the same id in the table map.
				originTableFieldMap.put(item.getId(), ((Field) item).getFieldName());

				if (item instanceof MulBasedataField) {
					originTableMap.put(item.getId(), ((MulBasedataField) item).getTableName());
				}
				continue;
			}

			if (item instanceof Entity) {
				originTableMap.put(item.getId(), ((Entity) item).getTableName());

				// A BillEntity also records its primary-key column name in the field map under the
				// entity id.
				if (item instanceof BillEntity) {
					originTableFieldMap.put(item.getId(), ((BillEntity) item).getPkFieldName());
				}
			}
		}

		// 表名校验，表名id
		String tablePrefixCheck = "tk_" + isv + "_";
		// 字段名校验，字段id
		String fieldPrefixCheck = "fk_" + isv + "_";
		// 新的表名和字段名
		List<EntityItem<?>> entityItems = ((FormMetadata) newMeta).getEntityMetadata().getItems();
		for (EntityItem<?> item : entityItems) {

			// 字段
			if (item instanceof Field) {

				String id = item.getId();
				String field = ((Field) item).getFieldName();
				// 字段不合规
				if (!checkField(id, field, fieldPrefixCheck, originTableFieldMap)) {

					LocaleString nameLocale = item.getName();
					String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
					String msgLocale = ResManager.loadKDString("字段名 %1$s 不符合规范：%2$s", "MetaIsvCheck_4",
							BOS_DESIGNER_PLUGIN, new Object[0]);
					String msg = String.format(msgLocale, field, fieldPrefixCheck);

					IsvCheckResult result = checkResultMap.computeIfAbsent(id, k -> new IsvCheckResult(id, name));
					result.setField(field);
					result.addDescription(msg);
					result.setMetaType(metaType);
				}

				// 多选基础资料字段有独立的表
				if (item instanceof MulBasedataField) {

					String tableName = ((MulBasedataField) item).getTableName();
					if (!checkField(id, tableName, tablePrefixCheck, originTableMap)) {

						LocaleString nameLocale = item.getName();
						String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
						String msgLocale = ResManager.loadKDString("表名 %1$s 不符合规范：%2$s", "MetaIsvCheck_5",
								BOS_DESIGNER_PLUGIN, new Object[0]);
						String msg = String.format(msgLocale, tableName, tablePrefixCheck);

						IsvCheckResult result = checkResultMap.computeIfAbsent(id, k -> new IsvCheckResult(id, name));
						result.setTable(tableName);
						result.addDescription(msg);
						result.setMetaType(metaType);
					}
				}

			}

			// There is no else between this block and the Field block, so each item is tested for
			// both independently, and results for one id accumulate in the same entry.
			if (item instanceof Entity) {
				
				String id = item.getId();
				String tableName = ((Entity) item).getTableName();
				if (!checkField(id, tableName, tablePrefixCheck, originTableMap)) {

					String msgLocale = ResManager.loadKDString("表名 %1$s 不符合规范：%2$s", "MetaIsvCheck_5",
							BOS_DESIGNER_PLUGIN, new Object[0]);
					String msg = String.format(msgLocale, tableName, tablePrefixCheck);

					LocaleString nameLocale = item.getName();
					String name = nameLocale == null ? "" : nameLocale.getLocaleValue();

					IsvCheckResult result = checkResultMap.computeIfAbsent(id, k -> new IsvCheckResult(id, name));
					result.setTable(tableName);
					result.addDescription(msg);
					result.setMetaType(metaType);
				}
			}
		}
	}

	/**
	 * Compares control keys of the new metadata with the old ones by control id, and requires the
	 * <isv>_ prefix for new or renamed keys. A null new metadata ends the pass, while a null old
	 * metadata leaves the map empty so every control counts as new.
	 */
	private static void fieldCheck(String isv, MetaType metaType, AbstractMetadata newMeta, AbstractMetadata originMeta,
			Map<String, IsvCheckResult> checkResultMap) {
		if (null == newMeta)
			return;

		// 老的控件key
		Map<String, String> originControlMap = new HashMap<>(16);

		if (null != originMeta) {
			List<ControlAp<?>> originControls = ((FormMetadata) originMeta).getItems();
			for (ControlAp<?> control : originControls) {
				originControlMap.put(control.getId(), control.getKey());
			}
		}

		// 新的控件key
		String controlPrefixCheck = isv + "_";
		List<ControlAp<?>> controls = ((FormMetadata) newMeta).getItems();
		for (ControlAp<?> control : controls) {
			//手机单据不处理
			if (control instanceof MobileFormAp || control instanceof MobileBillFormAp) {
				continue;
			}
			//列表不处理
			if (control instanceof ListFormAp) {
				continue;
			}

			String id = control.getId();
			String key = control.getKey();
			LocaleString nameLocale = control.getName();
			String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
			if (!checkField(id, key, controlPrefixCheck, originControlMap)) {

				String msgLocale = ResManager.loadKDString("标识 %1$s 不符合二开前缀规范：%2$s", "MetaIsvCheck_6",
						BOS_DESIGNER_PLUGIN, new Object[0]);
				String msg = String.format(msgLocale, key, controlPrefixCheck);

				IsvCheckResult result = checkResultMap.computeIfAbsent(id, k -> new IsvCheckResult(id, name));
				result.setControl(key);
				result.addDescription(msg);
				result.setMetaType(metaType);
			}
		}
	}

	/**
	 * Returns false when a name needs the prefix but lacks it, and a blank id or name passes. A
	 * new id, one absent from originMap, needs the prefix. An existing id passes if its name is
	 * unchanged (case-sensitive) or carries the prefix (case-insensitive). With prefix abc_: a new
	 * key "name" fails, a kept "name" passes, a rename to ABC_name passes, and a rename to name2
	 * fails.
	 */
	private static boolean checkField(String id, String field, String expectPrefix, Map<String, String> originMap) {

		if (StringUtils.isBlank(id) || StringUtils.isBlank(field)) {
			return true;
		}

		if (!originMap.containsKey(id) && !StringUtils.startsWithIgnoreCase(field, expectPrefix)) {
			return false;
		}

		String originField = originMap.get(id);
		if (originMap.containsKey(id) && !StringUtils.equals(field, originField)
				&& !StringUtils.startsWithIgnoreCase(field, expectPrefix)) {
			return false;
		}

		return true;
	}

}
