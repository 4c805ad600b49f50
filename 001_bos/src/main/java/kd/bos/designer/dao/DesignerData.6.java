package kd.bos.designer.dao;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

public class DesignerData {

	/**
	 * For each entity, start keys, end keys and field names of date-range and time-range fields
	 * all go into one map. A start key that equals another range field's end key or field name
	 * therefore also counts as a duplicate. Other field types never enter the map.
	 */
	private void checkDateTimeRangeStartEndKey(EntityMetadata entityMetadata) {

		for (Entity<?, ?> entity : entityMetadata.getEntitys()) {

			// A new map per entity means the same key in two different entities is not a
			// duplicate.
			Map<String, Object> map = new HashMap<>(16);

			for (EntityItem<?> item : entity.getItems()) {

				if (item instanceof DateRangeField) {

					DateRangeField rangeField = (DateRangeField) item;
					String startDateFieldKey = rangeField.getStartDateFieldKey();
					// Blank keys are never reported, but they are still put into the map.
					if (StringUtils.isNotBlank(startDateFieldKey) && map.containsKey(startDateFieldKey)) {

						Field<?> existField = (Field<?>) map.get(startDateFieldKey);
						String msg = String
								.format(ResManager
										.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
												"DesignerData_114", "bos-designer-plugin"),
										entity.getName().toString(), item.getName().toString(), startDateFieldKey,
										existField.getName().toString(), existField.getKey());
						addBuildError(2, item.getKey(), msg, entityMetadata);
						// Only the first duplicate in an entity is reported. The break leaves this
						// entity's item loop, and checking resumes with the next entity.
						break;
					}
					map.put(startDateFieldKey, item);

					String endDateFieldKey = rangeField.getEndDateFieldKey();
					if (StringUtils.isNotBlank(endDateFieldKey) && map.containsKey(endDateFieldKey)) {

						Field<?> existField = (Field<?>) map.get(endDateFieldKey);
						String msg = String
								.format(ResManager
										.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
												"DesignerData_114", "bos-designer-plugin"),
										entity.getName().toString(), item.getName().toString(), endDateFieldKey,
										existField.getName().toString(), existField.getKey());
						addBuildError(2, item.getKey(), msg, entityMetadata);
						break;
					}
					map.put(endDateFieldKey, item);

					String key = ((Field<?>) item).getFieldName();
					if (StringUtils.isNotBlank(key) && map.containsKey(key)) {

						Field<?> field = (Field<?>) map.get(key);
						addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>) item, field);
						break;
					}
					map.put(key, item);
				} else if (item instanceof TimeRangeField) {

					TimeRangeField rangeField = (TimeRangeField) item;
					String startDateFieldKey = rangeField.getStartDateFieldKey();
					if (StringUtils.isNotBlank(startDateFieldKey) && map.containsKey(startDateFieldKey)) {

						Field<?> existField = (Field<?>) map.get(startDateFieldKey);
						String msg = String
								.format(ResManager
										.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
												"DesignerData_114", "bos-designer-plugin"),
										entity.getName().toString(), item.getName().toString(), startDateFieldKey,
										existField.getName().toString(), existField.getKey());
						addBuildError(2, item.getKey(), msg, entityMetadata);
						break;
					}
					map.put(startDateFieldKey, item);

					String endDateFieldKey = rangeField.getEndDateFieldKey();
					if (StringUtils.isNotBlank(endDateFieldKey) && map.containsKey(endDateFieldKey)) {

						Field<?> existField = (Field<?>) map.get(endDateFieldKey);
						String msg = String
								.format(ResManager
										.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
												"DesignerData_114", "bos-designer-plugin"),
										entity.getName().toString(), item.getName().toString(), endDateFieldKey,
										existField.getName().toString(), existField.getKey());
						addBuildError(2, item.getKey(), msg, entityMetadata);
						break;
					}
					map.put(endDateFieldKey, item);

					String key = ((Field<?>) item).getFieldName();
					if (StringUtils.isNotBlank(key) && map.containsKey(key)) {
						Field<?> field = (Field<?>) map.get(key);
						addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>) item, field);
						break;
					}
					map.put(key, item);
				}
			}
		}
	}

	private void addRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, Field<?> item,
			Field<?> existField) {
		String msg = String.format(
				ResManager.loadKDString("重复的字段名：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_67", "bos-designer-plugin"),
				entity.getName().toString(), item.getName().toString(), item.getKey(),
				existField.getName().toString(), existField.getKey());
		addBuildError(2, item.getKey(), msg, entityMetadata);
	}

	/**
	 * Builds the duplicate-name error for a sub-field of item. If the existing field is a
	 * GeoPointField whose sub-field name equals fieldKey, that sub-field's label is appended to
	 * its display name, unless fieldName already is that label.
	 */
	private void addGeoRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, EntityItem<?> item,
			String fieldKey, String fieldName, Map<String, Object> map) {

		// Precondition: map holds a Field under fieldKey, or the cast and getName calls fail.
		Field<?> existField = (Field<?>) map.get(fieldKey);
		String existFieldName = existField.getName().toString();
		if (existField instanceof GeoPointField) {

			GeoPointField geoPointField = (GeoPointField) existField;
			if (fieldKey.equals(geoPointField.getLongitudeFieldName())
					&& !ResManager.loadKDString("经度字段名", "DesignerData_111", "bos-designer-plugin").equals(fieldName)) {
				existFieldName = String.format("%s.%s", geoPointField.getName(),
						ResManager.loadKDString("经度字段名", "DesignerData_111", "bos-designer-plugin"));
			}

			if (fieldKey.equals(geoPointField.getLatitudeFieldName())
					&& !ResManager.loadKDString("纬度字段名", "DesignerData_112", "bos-designer-plugin").equals(fieldName)) {
				existFieldName = String.format("%s.%s", geoPointField.getName(),
						ResManager.loadKDString("纬度字段名", "DesignerData_112", "bos-designer-plugin"));
			}

			// Later matches overwrite earlier ones, so address beats latitude, which beats
			// longitude, when several sub-fields share fieldKey.
			if (fieldKey.equals(geoPointField.getAddressFieldName())
					&& !ResManager.loadKDString("详细地址字段名", "DesignerData_113", "bos-designer-plugin")
							.equals(fieldName)) {
				existFieldName = String.format("%s.%s", geoPointField.getName(),
						ResManager.loadKDString("详细地址字段名", "DesignerData_113", "bos-designer-plugin"));
			}

		}
		String errorMsg = String.format(
				ResManager.loadKDString("重复的字段名：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_67", "bos-designer-plugin"),
				entity.getName().toString(), String.format("%s.%s", item.getName().toString(), fieldName), item.getKey(),
				existFieldName, existField.getKey());
		addBuildError(2, item.getKey(), errorMsg, entityMetadata);

	}

	/**
	 * Returns "name.label（key）" for one side of a range field, or "name（fieldName）" for any other
	 * field.
	 */
	private String getRepeatFieldMessage(String existKey, Field<?> field, boolean startField) {
		String repeatTip = null;
		if (field instanceof DateRangeField) {
			DateRangeField dateRangeField = (DateRangeField) field;
			String startDateFieldKey = dateRangeField.getStartDateFieldName();
			String endDateFieldKey = dateRangeField.getEndDateFieldName();
			// fieldSame is true when the end name occurs inside the start name, ignoring case; for
			// example start "fdate" and end "date". In that case startField alone picks the side.
			boolean fieldSame = StringUtils.containsIgnoreCase(startDateFieldKey, endDateFieldKey);
			// Otherwise the start label is used only when existKey equals the start name, and any
			// other key gets the end label. The comparison uses the field names, but the text
			// shows the field keys.
			if ((fieldSame && startField) || (!fieldSame && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey))) {
				repeatTip = String.format("%s.%s（%s）", dateRangeField.getName(),
						ResManager.loadKDString("开始日期字段", "DesignerData_115", "bos-designer-plugin"),
						dateRangeField.getStartDateFieldKey());
			} else {
				repeatTip = String.format("%s.%s（%s）", dateRangeField.getName(),
						ResManager.loadKDString("结束日期字段", "DesignerData_116", "bos-designer-plugin"),
						dateRangeField.getEndDateFieldKey());
			}
		} else if (field instanceof TimeRangeField) {
			TimeRangeField timeRangeField = (TimeRangeField) field;
			String startDateFieldKey = timeRangeField.getStartDateFieldName();
			String endDateFieldKey = timeRangeField.getEndDateFieldName();
			boolean fieldSame = StringUtils.containsIgnoreCase(startDateFieldKey, endDateFieldKey);
			if ((fieldSame && startField) || (!fieldSame && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey))) {
				repeatTip = String.format("%s.%s（%s）", timeRangeField.getName(),
						ResManager.loadKDString("开始字段名", "DesignerData_117", "bos-designer-plugin"),
						timeRangeField.getStartDateFieldKey());
			} else {
				repeatTip = String.format("%s.%s（%s）", timeRangeField.getName(),
						ResManager.loadKDString("结束字段名", "DesignerData_118", "bos-designer-plugin"),
						timeRangeField.getEndDateFieldKey());
			}
		} else {
			repeatTip = String.format("%s（%s）", field.getName().getLocaleValue(), field.getFieldName());
		}
		return repeatTip;
	}

	private void checkDecimalScale(DecimalField field, EntityMetadata entityMetadata,
			EntityMetadata oldEntityMetadata) {

		// Scale must stay below precision. With precision 10, scale 2 passes, while scale 10 or 11
		// is reported.
		if (field.getScale() >= field.getPrecision()) {
			addBuildError(2, "FieldName",
					String.format(
							ResManager.loadKDString("%s字段的小数精度大于等于整体精度。", "DesignerData_59", "bos-designer-plugin"),
							field.getName().getLocaleValue()),
					entityMetadata);
		}

		// A field that is new, or was previously another type, has no old scale to compare.
		Field oldField = oldEntityMetadata.getFieldByKey(field.getKey());
		if (!(oldField instanceof DecimalField)) {
			return;
		}
		// 金额字段精度是可变的，不能根据 decimalfield 的setscale 之设置精度
		int oldScale = oldField instanceof AmountField ? ((AmountField) oldField).getScaleByPrecisionType()
				: ((DecimalField) oldField).getScale();
		int newScale = field instanceof AmountField ? ((AmountField) field).getScaleByPrecisionType()
				: (field).getScale();

		// Any scale change, up or down, gives a level 1 notice to update the database structure.
		// The rule violations in this class use level 2.
		if (oldScale != newScale) {

			addBuildError(
					1,
					"FieldName",
					MessageFormat
							.format(
									ResManager
											.loadKDString(
													"{0}{1}精度变更，请同步修改数据库结构。",
													"DesignerData_86",
													"bos-designer-plugin"),
									field.getName().getLocaleValue(), field.getKey()),
					entityMetadata);
		}
	}

	/**
	 * Only a larger max length produces the notice; shrinking is not reported here. For types
	 * other than text and combo, both lengths stay 0, so nothing is reported.
	 */
	private void checkFieldLenthChange(Field field, EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
		Field oldField = (Field) oldEntityMetadata.getFieldByKey(field.getKey());
		// A newly added field has no old length to compare.
		if (oldField == null) {
			return;
		}
		int oldLenth = 0;
		int newLenth = 0;
		if (field instanceof TextField) {
			oldLenth = ((TextField) oldField).getMaxLength();
			newLenth = ((TextField) field).getMaxLength();
		} else if (field instanceof ComboField) {
			oldLenth = ((ComboField) oldField).getMaxLength();
			newLenth = ((ComboField) field).getMaxLength();
		}
		if (newLenth > oldLenth) {
			addBuildError(1, "FieldName",
					MessageFormat.format(
							ResManager.loadKDString("{0}{1}字段最大长度变更，请同步修改数据库结构。", "DesignerData_104", "bos-designer-plugin"),
							field.getName().getLocaleValue(), field.getKey()),
					entityMetadata);
		}
	}

	/**
	 * 基于源页面的业务对象扩展控制，最大长度属性只能修改为更大值
	 */
	private void checkFieldMaxLength(Field<?> field, EntityMetadata entityMetadata) {
		// Only a MaxLength property under speciallock is compared with the master metadata; every
		// other lock type returns at once.
		ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field",
				entityMetadata.getModelType(), field.getId(), "MaxLength");
		if (!ExtLockTypeEnum.speciallock.equals(lockType)) {
			return;
		}
		// The original metadata is read through the master id on every call.
		EntityMetadata oriEntityMetadata = (EntityMetadata) MetadataDao.readMeta(entityMetadata.getMasterId(),
				MetaCategory.Entity);
		Field<?> oriField = (Field<?>) oriEntityMetadata.getFieldByKey(field.getKey());
		if (oriField == null) {
			return;
		}
		int oriLenth = 0;
		int newLenth = 0;
		if (field instanceof TextField) {
			oriLenth = ((TextField) oriField).getMaxLength();
			newLenth = ((TextField) field).getMaxLength();
		} else if (field instanceof ComboField) {
			oriLenth = ((ComboField) oriField).getMaxLength();
			newLenth = ((ComboField) field).getMaxLength();
		}
		// An equal length passes. Going from 100 in the original to 80 here is reported as an
		// error.
		if (newLenth < oriLenth) {
			addBuildError(2, "FieldName", String.format(ResManager
					.loadKDString("基于源页面的业务对象扩展控制，%1$s(%2$s) 的最大长度属性只能修改为更大值。", "DesignerData_129",
							"bos-designer-plugin"),
					field.getName().getLocaleValue(), field.getKey()), entityMetadata);
		}

	}

	/**
	 * True only for plain fields. Range, radio, basedata property and multi-basedata fields are
	 * excluded even though they are Fields.
	 */
	private boolean judgeEntityItemType(EntityItem<?> entity) {
		return (entity instanceof Field<?>) && !(entity instanceof DateRangeField)
				&& !(entity instanceof TimeRangeField) && !(entity instanceof RadioField)
				&& !(entity instanceof BasedataPropField) && !(entity instanceof MulBasedataField);
	}

	/**
	 * Only the items returned by entityMetadata.getItems are scanned.
	 */
	private void checkItemClassType(EntityMetadata entityMetadata) {

		List<EntityItem<?>> entityList = entityMetadata.getItems();

		for (EntityItem<?> entity : entityList) {

			if (entity instanceof ItemClassTypeField) {
				ItemClassTypeField itemClassTypeField = (ItemClassTypeField) entity;
				if (itemClassTypeField.getItemTypes().isEmpty()) {

					addBuildError(2, "BaseEntityId",
							String.format(
									ResManager.loadKDString("%s没有关联任何基础资料", "ItemClassTypeField_1", "bos-metadata"),
									itemClassTypeField.getName()),
							entityMetadata);
				}
			}
		}
	}

	private void checkAssistantField(AssistantField field, EntityMetadata entityMetadata) {

		if (field.getAsstTypeId() == null) {

			addBuildError(2, "asstTypeId",
					String.format(ResManager.loadKDString("“%s”关联的“辅助资料类型”不能为空。", "AssistantField_0", "bos-metadata"),
							field.getName()),
					entityMetadata);
		}
	}

	/**
	 * isTemplate comes from the most recent MainEntity before each group field, so item order
	 * matters: a group field listed before the main entity is checked as non-template.
	 */
	private void checkGroupField(EntityMetadata entityMetadata) {
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		boolean isTemplate = false;
		for (EntityItem<?> entity : entityList) {

			if (entity instanceof MainEntity) {
				isTemplate = ((MainEntity) entity).isTemplate();
			} else if (entity instanceof GroupField) {

				GroupField groupField = (GroupField) entity;
				// Only group fields whose base entity number is bos_group, ignoring case, need a
				// group table name. This costs one metadata lookup per group field.
				if ("bos_group"
						.equalsIgnoreCase(MetadataDao.getEntityNumberById(groupField.getBaseEntityId()))) {

					if (!isTemplate) {
						if (StringUtils.isBlank(groupField.getGroupTableName())) {

							addBuildError(2, "GroupTableName",
									String.format(ResManager.loadKDString(
											"实体%1$s的字段：“%2$s”关联的“基础资料类型”不能为空。", "DesignerData_119",
											"bos-designer-plugin"), entityMetadata.getName().toString(),
											groupField.getName().getDefaultItem()),
									entityMetadata);
						}
					}
				}
			}
		}
	}
}
