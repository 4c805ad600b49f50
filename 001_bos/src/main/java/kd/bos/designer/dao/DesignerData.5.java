package kd.bos.designer.dao;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.SummaryToField;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.threads.ThreadPools;

public class DesignerData {
	
	private static final String[] NUMBERS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	
	protected static ExecutorService es = ThreadPools.newCachedExecutorService("DesignerData-Thread", 3, 100);
	
	private void clearSubRuntimeMeta(AbstractMetadata formMeta) {
		List<String> formIds = new ArrayList<String>();
		// For dev type "2" the master id is cleared, and the extend cache of the form's own id is
		// cleared too when that id is set. Otherwise only the form's own id is cleared.
		if("2".equals(formMeta.getDevType())){
			formIds.add(formMeta.getMasterId());
			if (StringUtils.isNotBlank(formMeta.getId()))
				MetadataDao.clearExtendCache(Collections.singletonList(formMeta.getId()));
		}
		else
			formIds.add(formMeta.getId());
		// The clearing runs on the shared pool, and the caller's RequestContext is captured here
		// so the worker runs under it.
		es.execute(new ClearSubRuntimeMetaRunnable(RequestContext.get(), formIds));
	}
	//按模型类型将内容转换为元数据
	public AbstractMetadata convertTo(Map<String, Object> content,String modelType){
		return getMetadataConverter(modelType).convertTo(content);
	}
	
	protected void checkEntityId(AbstractMetadata metadata) {
		if (metadata instanceof FormMetadata) {
			EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
			List<EntityItem<?>> entityItems = entityMetadata.getItems();
			List<String> entityIdList = entityItems.stream().map(AbstractElement::getId).collect(Collectors.toList());
			List<ControlAp<?>> aps = (List)((FormMetadata) metadata).getItems();
			for (ControlAp<?> ap : aps) {
				boolean entityExist = false;
				// Report lists and flat field APs are exempt. For them entityExist stays false, so
				// they are reported unless the check changes.
				if(ap instanceof ReportListAp || ap instanceof FlatFieldAp) {
					//报表列表和平铺字段不校验
				} else if (ap instanceof FieldAp) {
					// A field AP that is bound to no field is skipped rather than reported.
					if (StringUtils.isBlank(((FieldAp) ap).getFieldId())) {
						continue;
					} else if (entityIdList.contains(ap.getId()) || entityIdList.contains(((FieldAp) ap).getFieldId())) {
						entityExist = true;
					}
				} else if (ap instanceof EntryAp) {
					if (entityIdList.contains(ap.getId()) || entityIdList.contains(((EntryAp) ap).getEntryId())) {
						entityExist = true;
					}
				} else {
					continue;
				}
				if (!entityExist) {
					// Only the first AP with no matching entity item is reported, because the
					// method returns right after it.
					addBuildError(2, "FieldKey", 
							String.format(ResManager.loadKDString("\u5b9e\u4f53\u540d\u4e3a %1$s \u5bf9\u5e94\u7684ID\uff1a%2$s\u4e0d\u5b58\u5728", "DesignerData_107", "bos-designer-plugin", new Object[0]), 
							ap.getName().toString(), ap.getId()), entityMetadata);
					return;
				}
			}
		}
	}
	
	/**
	 * 判断表单中加密字段属性是否被修改，修改的话，是否数据表已经有数据了
	 * @param entityMetadata
	 */
	private void checkEncryptField(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
		
		//可通过系统属性关闭此校验
		if(StringUtils.equals("false", System.getProperty("idecheck.encryptfieldchange", "true"))) {
		    return;
		}
		
		if(entityMetadata == null) {
			return;
		}
		
		// With no route key and no root table name there is no physical table to inspect.
		if (StringUtils.isBlank(entityMetadata.getDBRouteKey()) && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
			return;
		}
		for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
		    checkEncryptFieldInEntry(entity, entityMetadata, oldEntityMetadata);
		}
	}

    private void checkEncryptFieldInEntry(Entity<?, ?> entity, EntityMetadata entityMetadata,
        EntityMetadata oldEntityMetadata) {
        String dbrouteKey = entityMetadata.getDBRouteKey();
        List<Field<?>> cols = new ArrayList<>(16);
        for (EntityItem<?> ap : entity.getItems()) {
            if (ap != null && Field.class.isAssignableFrom(ap.getClass())) {
                Field<?> f = (Field<?>) ap;
                // Fields without a physical field name are ignored, since they map to no column.
                if (!StringUtils.isBlank(f.getFieldName()) && isFieldEncryptChanged((Field<?>) ap, oldEntityMetadata))
                    cols.add((Field<?>) ap);
            }
        }
        if (cols.isEmpty()) {
            return;
        }
        // The live table schema is read only after a changed field is found, so unchanged forms
        // never touch the database.
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbrouteKey, entity.getTableName(), false);
        if (table == null || table.getColumns().isEmpty())
            return;

        // Fetching one row of the first column is enough, since only whether the table holds any
        // data matters, not the values.
        String sql = String.format("select top 1 %s from %s ;", table.getColumns().get(0).getName(), entity.getTableName());
 
        boolean existData = DB.query(new DBRoute(dbrouteKey), sql, null, new ResultSetHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				if(rs.next()) {
					return true;
				}else {
					return false;
				}
			}}).booleanValue();
        if(!existData) {
        	return;
        }
        for (Field<?> ap : cols) {
            DbMetadataColumn value = null;
            // Only whether the column exists in the live table matters. Fields with no physical
            // column yet are skipped, because there is no stored data to re-encrypt.
            boolean existedColumn = table.getColumns().TryGetValue(ap.getFieldName(), new RefObject(value));
            if (!existedColumn)
                continue;
            

            String msg = MessageFormat.format(
                ResManager.loadKDString("\"{0}\"\u5b57\u6bb5\uff1a\u4e0d\u5141\u8bb8\u5728\u6570\u636e\u8868\u5df2\u6709\u6570\u636e\u7684\u60c5\u51b5\u4e0b\uff0c\u4fee\u6539\u3010\u52a0\u5bc6\u5b58\u50a8\u3011\u5c5e\u6027\u3002", "DesignerData_73",
                    "bos-designer-plugin", new Object[0]),
                ap.getName().toString());
            addBuildError(2, "FieldKey", msg, entityMetadata);
        }
    }
	
	private boolean isFieldEncryptChanged(Field<?> currentField, EntityMetadata oldEntityMetadata) {
		// A new form or a newly added field has no previous encrypt state, so it is never treated
		// as changed.
		if(oldEntityMetadata == null) {
			return false;
		}
		Field<?> oldfield = oldEntityMetadata.getFieldByKey(currentField.getKey());
		if(oldfield == null) {
			return false;
		}
		// Because ! binds tighter than ==, this reads as (!old) == current, which is true exactly
		// when the encrypt flag differs. For example, old false and new true gives true == true,
		// so the field counts as changed.
		return !oldfield.isEncrypt() == currentField.isEncrypt();
	}	
	
	protected void checkFieldKey(AbstractMetadata metadata) {
		if (metadata instanceof FormMetadata) {
			FormMetadata formMetadata = (FormMetadata) metadata;
			List<ControlAp<?>> controlAps = (List)formMetadata.getItems();
			Set<String> fieldKeys = new HashSet<>();
			for (ControlAp<?> ap : controlAps) {
				// Form and list column APs are left out of the key uniqueness check.
				if (ap instanceof FormAp || ap instanceof ListColumnAp) {
					continue;
				}
				String fieldKey = ap.getKey();
				// Keys are compared case-sensitively here, while the "_id" suffix test below
				// ignores case. A repeated key is reported once for every further occurrence.
				if (fieldKeys.contains(fieldKey)) {
					addBuildError(2, "FieldKey", 
							String.format(ResManager.loadKDString("%s \u6807\u8bc6\u91cd\u590d\u3002", "DesignerData_108", "bos-designer-plugin", new Object[0]), ap.getKey()), 
							formMetadata.getEntityMetadata());
					continue;
				}
				if (StringUtils.endsWithIgnoreCase(ap.getKey(), "_id")) {
					addBuildError(1, "FieldKey", 
							String.format(ResManager.loadKDString("\u8bf7\u6ce8\u610f %s \u4ee5\u7279\u6b8a\u5b57\u7b26\u201c_id\u201d\u7ed3\u5c3e\u3002", "DesignerData_40", 
							"bos-designer-plugin", new Object[0]), ap.getKey()), formMetadata.getEntityMetadata());
				}
				fieldKeys.add(ap.getKey());
			}
		}
	}

	protected boolean startWithNumber(String str) {
		if (StringUtils.isBlank(str))
			return false;
		// Leading spaces are trimmed first, so " 9abc" counts as starting with a digit. Blank
		// input returns false.
		return StringUtils.startsWithAny(str.trim(), NUMBERS);
	}
	
	private void checkAmountSummaryField(EntityMetadata entityMetadata) {
		if (StringUtils.isBlank(entityMetadata.getDBRouteKey()) 
				&& StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
			return;
		}
		// This maps each summary target key to the first decimal field that summarises into it.
		Map<String, EntityItem<?>> map = new HashMap<String, EntityItem<?>>(16);
		List<DecimalField> decimalFields = new ArrayList();
		for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
			for (EntityItem<?> item : entity.getItems()) {
				if(item instanceof DecimalField){
					DecimalField decimalField = (DecimalField)item;
					SummaryToField summaryToField = decimalField.getSummaryToField();
					if (summaryToField != null) {
						String fieldKey = summaryToField.getFieldKey();
						// A second source for the same target is reported, and the rest of that
						// entity's items are skipped. The duplicate item is also never added to
						// decimalFields.
						if ((StringUtils.isNotBlank(fieldKey)) && (map.containsKey(fieldKey))) {
							Field existField = (Field)map.get(fieldKey);
							String msg = String.format(ResManager.loadKDString("%1$s:%2$s(%3$s)\u548c%4$s(%5$s)\u7684\u6c47\u603b\u81f3\u5b57\u6bb5\u5c5e\u6027\u914d\u7f6e\u91cd\u590d\uff0c\u8bf7\u5220\u9664\u3002", "DesignerData_102", "bos-designer-plugin", new Object[0]), 
									entity.getName().toString(), item.getName().toString(), item.getKey(), existField.getName().toString(), existField.getKey());
							addBuildError(2, item.getKey(), msg, entityMetadata);
							break;
						} 
						map.put(fieldKey, item);
					}
					decimalFields.add((DecimalField)item);
				}
			}
		}
		
		List<String> existItem = new ArrayList<String>();
		for (EntityItem<?> item : decimalFields) {
			if (map.containsKey(item.getKey())) {
				existItem.add(item.getKey());
			}
		}
		// Every target key must be the key of some decimal field in any entity. Otherwise the
		// field that declared it is reported.
		for (Map.Entry<String, EntityItem<?>> entry : map.entrySet()) {
			if (!existItem.contains(entry.getKey())) {
				EntityItem<?> item = (EntityItem)entry.getValue();
				String msg = String.format(ResManager.loadKDString("%1$s(%2$s)\u7684\u201c\u6c47\u603b\u81f3\u5b57\u6bb5\u201d\u5c5e\u6027\u5bf9\u5e94\u7684\u76ee\u6807\u5b57\u6bb5\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", "DesignerData_103", "bos-designer-plugin", new Object[0]), 
						item.getName().toString(), item.getKey());
				addBuildError(2, item.getKey(), msg, entityMetadata);
			}
		}
	}	
	
	private void checkFieldName(EntityMetadata entityMetadata, String modelType) {
		// Field name rules apply only to BillFormModel and BaseFormModel.
		if ((!"BillFormModel".equals(modelType)) && (!"BaseFormModel".equals(modelType))) {
			return;
		}
		MainEntity mainEntity=entityMetadata.getRootEntity();
		String mainOrgId=mainEntity.getMainOrg();
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		//以f开头，后续只能出现小写字母、数字、下划线
		Pattern pt = Pattern.compile("^[f]+[a-z0-9_]+$");
		List<String> fieldNames = new ArrayList<>();
		for (EntityItem<?> entity : entityList) {
			if (judgeEntityItemType(entity)) {
				String fieldName = ((Field<?>) entity).getFieldName();
				if (StringUtils.isBlank(fieldName)) {
				    // A blank field name on the main org field gets a level-2 message, and it
				    // still falls through to the general level-1 blank message below.
				    if(entity instanceof OrgField&&entity.getId().equals(mainOrgId)) {
				        addBuildError(2, "FieldName", 
                                String.format(ResManager.loadKDString(
                                    "\u5b9e\u4f53%1$s\u7ed1\u5b9a\u7684\u4e3b\u4e1a\u52a1\u7ec4\u7ec7\u5b57\u6bb5\uff1a%2$s\u7684\u5b57\u6bb5\u540d\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                                    "DesignerData_109", "bos-designer-plugin", new Object[0]), mainEntity.getName().getLocaleValue(),
                                    entity.getName().getLocaleValue()), entityMetadata);
				    }
					addBuildError(1, "FieldName", 
							String.format(ResManager.loadKDString("%s\u5b57\u6bb5\u540d\u4e3a\u7a7a\u3002", "DesignerData_15", "bos-designer-plugin", new Object[0]),
									entity.getName().getLocaleValue()), entityMetadata);
					continue;
				} else {
					// The "_pr" suffix test is case-sensitive. Names with that suffix skip the
					// pattern check.
					if (fieldName.endsWith("_pr")) {
						addBuildError(1, "FieldName",
								String.format(ResManager.loadKDString("%s_pr\u4e3a\u9690\u79c1\u5b57\u6bb5\u4fdd\u7559\u540e\u7f00", "DesignerData_110",
										"bos-designer-plugin", new Object[0]), entity.getName().getLocaleValue()),
								entityMetadata);
						continue;
					}
					if (!pt.matcher(fieldName.toLowerCase()).matches()) {
						fieldNames.add(entity.getName().getLocaleValue());
					}
				}
			}
		}
		// All pattern violations are collected and reported as one comma-joined message.
		if (!fieldNames.isEmpty()) {
			addBuildError(1, "FieldName", 
					String.format(ResManager.loadKDString("%s\u5b57\u6bb5\u540d\u5fc5\u987b\u4ee5 f \u5f00\u5934\u4e14\u7531\u5b57\u6bcd\u3001\u6570\u5b57\u6216\u4e0b\u5212\u7ebf\u7ec4\u6210", 
					"DesignerData_16", "bos-designer-plugin", new Object[0]), String.join(",", fieldNames)), entityMetadata);
		}
	}
	
	// 校验同一实体内重复的字段名
	private void checkRepeatFieldName(EntityMetadata entityMetadata) {
		if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
				&& StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
			return;
		}
		for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
			// This map is per entity and maps each physical column name to the item that first
			// claimed it. Blank names are stored but never matched, because every lookup is
			// guarded by isNotBlank.
			Map<String, Object> map = new HashMap<>(16);
			for (EntityItem<?> item : entity.getItems()) {
				if (!(item instanceof Field)) {
					continue;
				}
				String key = ((Field<?>) item).getFieldName();
				if (StringUtils.isNotBlank(key) && map.containsKey(key)) {
					Field<?> field = (Field<?>) map.get(key);
					addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>) item, field);
					// Scanning of this entity stops at its first duplicate, so only one clash per
					// entity is reported.
					break;
				} else {
					map.put(key, item);
				}
				// Range fields also claim their start and end column names. The field's own name
				// is claimed first, so a start or end name equal to it is reported.
				if (item instanceof DateRangeField) {
					DateRangeField rangeField = (DateRangeField) item;
					String startName = rangeField.getStartDateFieldName();
					String endName = rangeField.getEndDateFieldName();
					if (StringUtils.isNotBlank(startName) && map.containsKey(startName)) {
						Field<?> field = (Field<?>) map.get(startName);
						String rangeTip = getRepeatFieldMessage(startName, (Field<?>) rangeField, true);
						String existFieldTip = getRepeatFieldMessage(startName, field, false);
						String errmsg = MessageFormat.format(
								ResManager.loadKDString("\u91cd\u590d\u7684\u5b57\u6bb5\u540d\uff1a\uff08{0}\uff09\u201c{1}\u201d\uff0c\u201c{2}\u201d", "DesignerData_77",
										"bos-designer-plugin", new Object[0]),
								entity.getName().toString(), rangeTip, existFieldTip);
						addBuildError(2, item.getKey(), errmsg, entityMetadata);
						break;
					} else {
						map.put(startName, item);
					}
					if (StringUtils.isNotBlank(endName) && map.containsKey(endName)) {
						Field<?> field = (Field<?>) map.get(endName);
						String rangeTip = getRepeatFieldMessage(endName, (Field<?>) rangeField, true);
						String existFieldTip = getRepeatFieldMessage(endName, field, false);
						String errmsg = MessageFormat.format(
								ResManager.loadKDString("\u91cd\u590d\u7684\u5b57\u6bb5\u540d\uff1a\uff08{0}\uff09\u201c{1}\u201d\uff0c\u201c{2}\u201d", "DesignerData_77",
										"bos-designer-plugin", new Object[0]),
								entity.getName().toString(), rangeTip, existFieldTip);
						addBuildError(2, item.getKey(), errmsg, entityMetadata);
						break;
					} else {
						map.put(endName, item);
					}
				}
				if (item instanceof TimeRangeField) {
					TimeRangeField rangeField = (TimeRangeField) item;
					String startName = rangeField.getStartDateFieldName();
					String endName = rangeField.getEndDateFieldName();
					if (StringUtils.isNotBlank(startName) && map.containsKey(startName)) {
						Field<?> field = (Field<?>) map.get(startName);
						String rangeTip = getRepeatFieldMessage(startName, (Field<?>) rangeField, true);
						String existFieldTip = getRepeatFieldMessage(startName, field, false);
						String errmsg = MessageFormat.format(
								ResManager.loadKDString("\u91cd\u590d\u7684\u5b57\u6bb5\u540d\uff1a\uff08{0}\uff09\u201c{1}\u201d\uff0c\u201c{2}\u201d", "DesignerData_77",
										"bos-designer-plugin", new Object[0]),
								entity.getName().toString(), rangeTip, existFieldTip);
						addBuildError(2, item.getKey(), errmsg, entityMetadata);
						break;
					} else {
						map.put(startName, item);
					}
					if (StringUtils.isNotBlank(endName) && map.containsKey(endName)) {
						Field<?> field = (Field<?>) map.get(endName);
						String rangeTip = getRepeatFieldMessage(endName, (Field<?>) rangeField, true);
						String existFieldTip = getRepeatFieldMessage(endName, field, false);
						String errmsg = MessageFormat.format(
								ResManager.loadKDString("\u91cd\u590d\u7684\u5b57\u6bb5\u540d\uff1a\uff08{0}\uff09\u201c{1}\u201d\uff0c\u201c{2}\u201d", "DesignerData_77",
										"bos-designer-plugin", new Object[0]),
								entity.getName().toString(), rangeTip, existFieldTip);
						addBuildError(2, item.getKey(), errmsg, entityMetadata);
						break;
					} else {
						map.put(endName, item);
					}
				}
				// Geo point fields claim their longitude, latitude and address column names in
				// that order, and each is checked against everything claimed before it.
				if (item instanceof GeoPointField) {
					GeoPointField geoPointField = (GeoPointField) item;
					String fieldKey = geoPointField.getLongitudeFieldName();
					if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
						addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
								ResManager.loadKDString("\u7ecf\u5ea6\u5b57\u6bb5\u540d", "DesignerData_111", "bos-designer-plugin", new Object[0]),
								map);
						break;
					} else {
						map.put(fieldKey, item);
					}
					fieldKey = geoPointField.getLatitudeFieldName();
					if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
						addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
								ResManager.loadKDString("\u7eac\u5ea6\u5b57\u6bb5\u540d", "DesignerData_112", "bos-designer-plugin", new Object[0]),
								map);
						break;
					} else {
						map.put(fieldKey, item);
					}
					fieldKey = geoPointField.getAddressFieldName();
					if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
						addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
								ResManager.loadKDString("\u8be6\u7ec6\u5730\u5740\u5b57\u6bb5\u540d", "DesignerData_113", "bos-designer-plugin",
										new Object[0]),
								map);
						break;
					} else {
						map.put(fieldKey, item);
					}
				}
			}
		}
	}

}
