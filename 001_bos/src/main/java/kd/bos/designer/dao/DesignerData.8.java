package kd.bos.designer.dao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.ExchangeRateGroupCheckUtil;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.MobTableColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.util.ExceptionUtils;

public class DesignerData {
	
	/**
	 * Every error is attached to the entity metadata itself, with the entity id as item id and
	 * type "entity".
	 */
	protected void addBuildError(int level, String propertyName, String error,EntityMetadata entityMetadata){
		ErrorInfo info = new ErrorInfo();
		info.setItemId(entityMetadata.getId());
		info.setPropertyName(propertyName);
		info.setType("entity");
		info.setLevel(level);
		info.setError(error);
		entityMetadata.addError(info);
	}
		
	private boolean isNeedCheckTable(EntityMetadata entityMetadata, boolean isEntry, String modelType) {
		
		// Only bill and base form models have table checks, and template entities are excluded.
		if (!"BillFormModel".equals(modelType) && !"BaseFormModel".equals(modelType)) {
			return false;
		}
		
		if (entityMetadata.getRootEntity().isTemplate()) {
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * 表和字段检查
	 * @param pkFieldName	主键名
	 * @param tableName			表名
	 * @param key				标识
	 */
	private void checkFormResult(String pkFieldName, String tableName, String key,
			boolean checkEmpty,EntityMetadata entityMetadata){
		// Accepts one or more ASCII letters, digits or underscores. For example, "t_bd_item"
		// passes and "t-bd" fails.
		String regex = "[a-z0-9A-Z_]+";
		// A blank table name is reported only when checkEmpty is set, and then only at level 1.
		if(StringUtils.isBlank(tableName)){
			if(checkEmpty){
				addBuildError(1, "TableName",String.format(ResManager.loadKDString(
					"请注意：%s表名为空。", "DesignerData_120","bos-designer-plugin",new Object[0]),entityMetadata.getRootEntity().getName().getLocaleValue()), entityMetadata);
			}			
		} else{
				if(tableName.length() > 25){
			    addBuildError(2, "TableName",ResManager.loadKDString(
			    		"表名长度不能大于25。", "DesignerData_33","bos-designer-plugin",new Object[0]), entityMetadata);
				}
				if(!Pattern.matches(regex, tableName)){
			    addBuildError(2, "TableName",ResManager.loadKDString("表名必须由字母、数字或下划线组成。",
			    		"DesignerData_34","bos-designer-plugin",new Object[0]), entityMetadata);
				}
		}		
		if(StringUtils.isNotBlank(pkFieldName)){
				if(pkFieldName.length() > 25){			    
			    addBuildError(2, "PkFieldName",ResManager.loadKDString("主键长度不能大于25。",
			    		"DesignerData_35","bos-designer-plugin",new Object[0]), entityMetadata);
				}
				// A bad primary key name is level 1, while a bad table name or key is level 2.
				if(!Pattern.matches(regex, pkFieldName)){
			    addBuildError(1, "PkFieldName",ResManager.loadKDString("主键必须由字母、数字或下划线组成。",
			    		"DesignerData_36","bos-designer-plugin",new Object[0]), entityMetadata);
				}
		}
		if(StringUtils.isEmpty(key)){
			addBuildError(2, "Key", ResManager.loadKDString("标示不能为空。","DesignerData_37","bos-designer-plugin",new Object[0]), entityMetadata);
		}
		if (!Pattern.matches(regex, key)) {
			addBuildError(2, "Key", ResManager.loadKDString("标识必须由字母、数字或下划线组成。",
					"DesignerData_38", "bos-designer-plugin", new Object[0]), entityMetadata);
		}
	}
	
	private void checkEmptyFieldId(AbstractMetadata metadata,EntityMetadata entityMetadata,List<Predicate<MobTableAp>> predicates){
	    // Null or non-form metadata fails the instanceof test and is skipped, so the recursive
	    // calls below need no null check.
	    if(metadata instanceof FormMetadata){
	        FormMetadata formMetadata = (FormMetadata)metadata;
	        List<ControlAp<?>> controlAps = formMetadata.getItems();
	        List<MobTableAp> dataSourceMobTableList  = new ArrayList<>();
            List<MobTableColumnAp> mobTableColumnApList = new ArrayList<>();
	        for (ControlAp<?> ap : controlAps) {
                // Predicates are gathered in this first pass, before the second pass recurses. The
                // shared list therefore carries the outer form's card entries into the mobile list
                // and mobile form checks.
                if(ap instanceof CardEntryAp && !(formMetadata.getRootAp() instanceof MobileBillFormAp)){
                    // Each card entry key becomes a predicate that flags any mobile table whose
                    // data source "Key" names that card entry. These predicates are only collected
                    // when the root is not a MobileBillFormAp.
                    predicates.add((mobTableAp)-> ap.getKey().equals((mobTableAp.getMobTableDataSource().get("Key"))));
                }
            }
	        for (ControlAp<?> ap : controlAps) {
	            if(ap instanceof BillFormAp){
                    checkEmptyFieldId(((BillFormAp)ap).getMobListMeta(),entityMetadata,predicates);
                    checkEmptyFieldId(((BillFormAp)ap).getMobMeta(),entityMetadata,predicates);
                }
	            if(ap instanceof ListColumnAp && StringUtils.isBlank(((ListColumnAp)ap).getListFieldId())){
	                addBuildError(2, "ListFieldId",String.format(
	                        ResManager.loadKDString("请设置 %1$s %2$s 的字段映射。", "DesignerData_41", "bos-designer-plugin", new Object[0]), ap.getKey(),ap.getName())+"\r\n", entityMetadata);
	            }
	            if(ap instanceof FieldAp && StringUtils.isBlank(((FieldAp)ap).getFieldId())){
			    	addBuildError(2, "FieldId",String.format(
		                    ResManager.loadKDString("请设置 %1$s %2$s 的字段映射。", "DesignerData_41", "bos-designer-plugin", new Object[0]), ap.getKey(),ap.getName())+"\r\n", entityMetadata);
	            }
                if (ap instanceof MobTableAp){
                    dataSourceMobTableList.add((MobTableAp)ap);
                }
                if(ap instanceof MobTableColumnAp){
                    mobTableColumnApList.add((MobTableColumnAp)ap);
                }
                if(ap instanceof MobCommonFilterColumnAp || ap instanceof MobCommonDateFilterColumnAp
                    || ap instanceof MobCommonBaseDataFilterColumnAp || ap instanceof MobCommonCheckBoxFilterColumnAp){
	                //必填字段是否设置默认值
                    CommonFilterColumnAp filterColumnAp = ((CommonFilterColumnAp)ap);
                    // A mandatory mobile filter column must carry a default value. A missing
                    // default is reported at level 1.
                    if(filterColumnAp.isMustInput() && StringUtils.isBlank(filterColumnAp.getDefValue())){
                        addBuildError(1, "FieldId",String.format(
                                ResManager.loadKDString("%1$s(%2$s)字段设置了必录但是没有设置默认值。", "DesignerData_76", "bos-designer-plugin", new Object[0]), filterColumnAp.getFieldName(),ap.getName()), entityMetadata);
                    }
                }
            }
	        // Mobile tables are checked only after every item has been visited, so all columns are
	        // collected whatever their order in getItems().
	        for (MobTableAp mobTableAp : dataSourceMobTableList) {
                Map<String, Object> mobTableDataSource = mobTableAp.getMobTableDataSource();
                // Only an "entryTable" without a data source is an error. Other table types
                // without one are skipped.
                if (StringUtils.equals("entryTable", mobTableAp.getMobTableType())&&mobTableDataSource == null) {
                    addBuildError(2, "MobTableField", String.format(
                            ResManager.loadKDString("请设置%1$s(%2$s)数据源。", "MobTableDesignerData_2", "bos-designer-plugin", new Object[0]), mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                } else if(mobTableDataSource != null){
                    // Once a table maps a card entry, its column mappings are not checked. Every
                    // matching predicate adds its own error.
                    boolean isNotCardEntryMapping = true;
                    for (Predicate<MobTableAp> predicate : predicates) {
                        if (predicate.test(mobTableAp)) {
                            addBuildError(2, "MobTableField", String.format(
                                    ResManager.loadKDString("%1$s(%2$s)暂不支持映射卡片分录。", "MobTableDesignerData_1", "bos-designer-plugin", new Object[0]), mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                            isNotCardEntryMapping = false;
                        }
                    }
                    for (MobTableColumnAp ap : mobTableColumnApList) {
                        // A column belongs to a table when its parent id equals the table id.
                        if(isNotCardEntryMapping && StringUtils.equals(mobTableAp.getId(),ap.getParentId()) && StringUtils.isBlank(ap.getMobTableField())){
                            addBuildError(2, "MobTableField",String.format(
                                    ResManager.loadKDString("请设置 %1$s %2$s 的字段映射。", "DesignerData_41", "bos-designer-plugin", new Object[0]), ap.getKey(),ap.getName()), entityMetadata);
                        }
                    }
                }
            }
	    }
	}
	
	private void checkDataDimension(EntityMetadata entityMetadata) {
			
		if (null == entityMetadata || null == entityMetadata.getRootEntity()) {
			
			return;
		}
		
		String mainOrgId = entityMetadata.getRootEntity().getMainOrg();
		
		if (StringUtils.isBlank(mainOrgId)) {
			
			return;
		}
		
		EntityItem<?> item = entityMetadata.getItemById(mainOrgId);
		PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
		
		// If the main org id names no item, or there is no permission dimension, nothing is
		// changed.
		if (null == item || null == permissionDimension) {
			
			return;
		}
		
		String controllType = permissionDimension.getDimension();
		
		// The dimension comparison ignores case.
		if (StringUtils.isNotBlank(controllType) && "DIM_ORG".equalsIgnoreCase(controllType)) {
			
			String dataDimension = permissionDimension.getDataDimension();
			String manOrgField = item.getKey();
			
			// For an org-based permission dimension, the data dimension is forced to the main org
			// id and its field key. Nothing is written when they already match.
			if (!mainOrgId.equals(dataDimension)) {
				
				permissionDimension.setDataDimension(mainOrgId);
				permissionDimension.setDataDimensionField(manOrgField);
				
				entityMetadata.getRootEntity().setPermissionDimension(permissionDimension);
			}
		}
	}
	
	private void checkExchangeRateGroupField(FormMetadata formMetadata, EntityMetadata entityMetadata) {
		// The PC form is always checked. The mobile form is checked only when the root is a
		// BillFormAp that has mobile metadata.
		ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(formMetadata,entityMetadata);
		FormAp rootAp = formMetadata.getRootAp();
		if (rootAp instanceof BillFormAp) {
			FormMetadata mobMeta = ((BillFormAp) rootAp).getMobMeta();
			if(mobMeta !=null) {
				ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(mobMeta, entityMetadata);
			}
		}
	}
	
	/**
	 * 表名或字段名发生改变时，给予提示，不报错
	 * @param entityMetadata
	 * @param oldEntityMetadata
	 * @param modelType
	 */
	private void checkTableAndFieldChange(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
		if (null == oldEntityMetadata) {
			//旧的表单元数据为空
			return;
		}
		if (!"BillFormModel".equals(modelType) && !"BaseFormModel".equals(modelType)) {
			return;
		}
		List<EntityItem<?>> newItems = entityMetadata.getItems();
		List<EntityItem<?>> oldItems = oldEntityMetadata.getItems();
		// Both maps are keyed by item id. Table names get a "TableName" suffix, so an item's table
		// name and field name never share a key.
		Map<String, String> newMap = new HashMap<>(16);
		Map<String, String> oldMap = new HashMap<>(16);
		getTableAndFieldNameMap(newItems, newMap);
		getTableAndFieldNameMap(oldItems, oldMap);
		// Numbering runs across both loops, with table changes first and then field changes. Two
		// table changes and one field change give 1、2、3. Order within each group follows HashMap
		// iteration.
		int i = 1;
		StringBuilder sbu = new StringBuilder();
		for (Map.Entry<String, String> entry : newMap.entrySet()) {
			if (entry.getKey().contains("TableName")) {
				String newTableName = entry.getValue();
				String oldTableName = oldMap.get(entry.getKey());
				// Items that are new, removed, or blank on either side are not reported. Only a
				// real rename is.
				if(StringUtils.isNotEmpty(oldTableName) && StringUtils.isNotEmpty(newTableName) && !StringUtils.equals(newTableName,oldTableName)) {
					sbu.append("\n").append(i++).append("、").append(String.format(
							ResManager.loadKDString("表名%1$s已经发生变化，请将已有数据迁移到%2$s表中。","DesignerData_92","bos-designer-plugin",new Object[0]), oldTableName, newTableName));
				}
			}
		}
		for (Map.Entry<String, String> entry : newMap.entrySet()) {
			if (!entry.getKey().contains("TableName")) {
				String newFieldName = entry.getValue();
				String oldFieldName = oldMap.get(entry.getKey());
				if(StringUtils.isNotEmpty(oldFieldName) && StringUtils.isNotEmpty(newFieldName) && !StringUtils.equals(newFieldName,oldFieldName)) {
					sbu.append("\n").append(i++).append("、").append(String.format(
							ResManager.loadKDString("字段名%1$s已经发生变化，请将已有数据迁移到%2$s字段中。","DesignerData_93","bos-designer-plugin",new Object[0]), oldFieldName, newFieldName));
				}
			}
		}
		if(StringUtils.isNotEmpty(sbu)) {
			String str = ResManager.loadKDString("还有如下问题需要您关注：","DesignerData_94","bos-designer-plugin",new Object[0]);
			// All changes are combined into one level-1 entry with an empty property name, as a
			// notice rather than a blocking error.
			addBuildError(1, "",str + sbu, entityMetadata);
		}
	}
	
	private void getTableAndFieldNameMap(List<EntityItem<?>> items, Map<String, String> map) {
		if(!CollectionUtils.isEmpty(items)) {
			for (EntityItem<?> item : items) {
				String id = item.getId();
				if (item instanceof BillEntity) {
					// For example, id "abc" becomes "abcTableName". The contains check below
					// relies on this suffix.
					id +="TableName";
					String tableName = ((BillEntity) item).getTableName();
					map.put(id, tableName);
				} else if (item instanceof EntryEntity) {
					id +="TableName";
					String tableName = ((EntryEntity) item).getTableName();
					map.put(id, tableName);		
				} else if (item instanceof MulBasedataField) {
					id +="TableName";
					String tableName = ((MulBasedataField) item).getTableName();
					map.put(id, tableName);
				} else if (item instanceof Field) {
					String fieldName = ((Field) item).getFieldName();
					map.put(id, fieldName);
				}
			}
		}
	}

	/**
	 * 
	 * @Description: 校验扩展元数据是否修改模板属性
	 */
	private void checkExtIsChangeTemplate(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
		if (null == entityMetadata || null == oldEntityMetadata) {
			//为空不用继续检验
			return;
		}
		// Only extension metadata, meaning metadata with a non-blank master id, is checked.
		if (StringUtils.isBlank(entityMetadata.getMasterId())) {
			//不为扩展实体
			return;
		}
		
		// An extension may not flip the template flag of its base entity.
		if (entityMetadata.getRootEntity().isTemplate() != oldEntityMetadata.getRootEntity().isTemplate()) {
			
			addBuildError(2, "",ResManager.loadKDString(
					"【模板】属性不支持扩展修改，请检查实体属性。", "DesignerData_122", "bos-designer-plugin",new Object[0]), entityMetadata);
		}
	}
	
	enum MetaType {
		
		/**
		 * Codes 1 to 4, stored as short.
		 */
		Form(1), List(2), MobForm(3), MobList(4);
		
		private short nCode;

		private MetaType(int _nCode) {
			this.nCode = (short) _nCode;
		}

		public short getValue() {
			return this.nCode;
		}
	}
	
	public class ClearSubRuntimeMetaRunnable implements Runnable{
	    private final Log logger = LogFactory.getLog(ClearSubRuntimeMetaRunnable.class);
	    private List<String> formIds;
	    private RequestContext ctx;
	    public ClearSubRuntimeMetaRunnable(RequestContext ctx,List<String> formIds){
	        this.formIds = formIds;
	        this.ctx = ctx;
	    }
		@Override
		public void run() {
			logger.info("保存元数据完成，开始清除子单据的运行时缓存，并重建");
			// The request context is copied into this worker thread before the DAO call.
			RequestContext.copyAndSet(ctx);
			try{			
			    MetadataDao.clearSubRuntimeMeta(formIds);
			}catch(Exception e){
				String  stack = ExceptionUtils.getExceptionStackTraceMessage(e);
		         logger.warn("保存元数据已成功，但是重建子单据运行时出现了一些异常，ERR:"+stack);		       
			}
		}
	}
}
