/*
 * Edits a filter condition for a designer property in a dialog and returns the result to the
 * parent view. The "context" custom parameter is a list: element 0 describes the entity being
 * designed, and element 1 describes the control that opened the dialog. The base entity type comes
 * from that control and is cached in the page cache. Before binding, the incoming "value" map is
 * deserialized into filterCondition and the grid columns are configured. After binding, that
 * condition is pushed into the grid, with rows from base metadata locked using the ids that
 * setFilterGridLock caches. On OK, createCondition builds the filter text, wraps field-comparison
 * values as GetValue(...), and returns the serialized condition with the item identifiers.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.ParentBasedataField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.filter.CommonBaseDataFilterColumnAp;
import kd.bos.metadata.filter.CustomBaseDataFilterColumnAp;
import kd.bos.metadata.filter.SchemeBaseDataFilterColumnAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FiltersNewPlugin extends AbstractFormPlugin {

	/**
	 * Custom parameter key for the context list; it is read as element 0 (designer entity data)
	 * and element 1 (source control data).
	 */
	private static final String CONTEXT = "context";
	
	private static final String FILTER_GRIDAP = "filtergridap";
	private static final String FOR_LIST = "forlist";
	private static final String ENTITY_ID = "entityId";
	/**
	 * Set only by initFilterCondition; it stays null when no usable "value" was passed, in which
	 * case setFilterCondition does nothing and the forList checkbox keeps its model default.
	 */
	FilterCondition filterCondition;

	@Override
	public void initialize() {
		// The toolbar's "createcondition" item is handled in itemClick, while the OK and Cancel
		// buttons go through click.
		addItemClickListeners("advcontoolbarap");
		addClickListeners("btnok");
		addClickListeners("btncancel");
		super.initialize();
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Lowercasing with the English locale keeps key matching independent of the server's
		// default locale.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "btnok":
			closeAndreturnData();
			break;
		case "btncancel":
			this.getView().close();
			break;
		default:
			break;
		}
	}
	
	// 关闭并返回值到上一个页面
	private void closeAndreturnData() {
		// For each row, this finds the first filter column with the same field name. If the row's
		// compare type is a field comparison, the first value is wrapped, so "billno" becomes
		// "GetValue(billno)". setFilterCondition strips this wrapper again when the dialog is
		// reopened.
		FilterCondition myFilterCondition = createCondition();
		List<Map<String, Object>> filterColumns = getFilterColumns();
		for (SimpleFilterRow simpleFilterRow : myFilterCondition.getFilterRow()) {
			for (Map<String, Object> map : filterColumns) {
				String fieldName = (String)map.get("fieldName");
				String compareType = simpleFilterRow.getCompareType();
				if(fieldName.equals(simpleFilterRow.getFieldName())) {
					List<CompareTypeDto> compareTypeDtos = (List<CompareTypeDto>)map.get("compareTypes");
					for (CompareTypeDto compareTypeDto : compareTypeDtos) {
						if(compareType.equals(compareTypeDto.getId())) {
                            // A matching id that is not a field comparison does not stop the
                            // search; only a field-compare match wraps the value and breaks out.
                            if (!compareTypeDto.isFieldCompare())
                                continue; 
                            FilterValue filterValue = simpleFilterRow.getValue().get(0);
                            filterValue.setValue(String.format("GetValue(%s)", new Object[] { filterValue.getValue() }));
							break;
						}
					}
					// Only the first column with a matching field name is examined for each row.
					break;
				}
			}
		}
		// Serializes the condition through the DynamicFormModel template into a map, which is the
		// shape initFilterCondition deserializes on the next open.
		String modelType = "DynamicFormModel";
		IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
		@SuppressWarnings("unchecked")
		Map<String, Object> entityItem = template.serializeToMap(myFilterCondition);
		Map<String, Object> para = new HashMap<>();
		// itemId, metaType and propertyName are echoed back unchanged from the show parameters, so
		// the parent can apply the value to the right property.
		para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
		para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
		para.put("value", entityItem);
		getView().returnDataToParent(para);
		this.getView().close();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Rebuilding here refreshes the fdescription text; the returned condition is not used on
		// this path.
		if ("createcondition".equals(evt.getItemKey()))
			createCondition();
		super.itemClick(evt);
	}

	
	@SuppressWarnings("unchecked")
	private EntityMetadata getEntityMetadata() {
		// Element 0 of the context holds the design-time entity data, which EntityMetadataUtil
		// turns into EntityMetadata for field-comparison columns.
		List<Map<String, Object>> context = (List<Map<String, Object>>)getView().getFormShowParameter().getCustomParams().get(CONTEXT);
		List<Map<String, Object>> customData = (List<Map<String, Object>>) context.get(0);
		return EntityMetadataUtil.getEntityMetadata(customData);
	}
	
	/**
	 * 获取界面字段列表
	 * @return
	 */
	private List<Map<String, Object>> getFilterColumns() {
		EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
		MainEntityType entityType = getBaseEntityType();
		// A null type means the context carries no source control, so the grid gets no filter
		// columns.
		if (null == entityType) {
			return new ArrayList<>();
		}
		Object sourceControl = getSourceControl(); 
		// Field-to-field compare types are offered for every source control except common and
		// scheme base-data filter columns and bill lists.
		boolean isNeedCompareTypeField = !(sourceControl instanceof CommonBaseDataFilterColumnAp) 
				&& !(sourceControl instanceof SchemeBaseDataFilterColumnAp) 
				&& !(sourceControl instanceof BillListAp);
		
		GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
		getFilterFieldsParameter.setNeedMulBasedataField(true);
		getFilterFieldsParameter.setNeedFieldCompareType(isNeedCompareTypeField);
		getFilterFieldsParameter.setbCompatibleProductMode(false);
		getFilterFieldsParameter.setNeedBasedataIdField(true);
		return EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
	}
    
	@Override
	public void beforeBindData(EventObject e) {
		// Must run first, because the forList value set below comes from the deserialized
		// condition.
		initFilterCondition();
		FilterGrid filterGrid = (FilterGrid)this.getControl(FILTER_GRIDAP);
		MainEntityType entityType = this.getBaseEntityType();
		// beforeBindData cannot continue without a base entity, because the grid needs its entity
		// number and columns.
		if (entityType == null) {
			throw new KDException(BosErrorCode.metaNotFound, new Object[] {ResManager.loadKDString("实体对象为空,页面初始化失败", "FiltersNewPlugin_0", "bos-designer-plugin", new Object[0])});
		}
		filterGrid.setEntityNumber(entityType.getName());
		filterGrid.setFilterColumns(getFilterColumns());
		EntityMetadata entityMetadata = getEntityMetadata();
		EntityMetadataUtil entityMetadataUtil =new EntityMetadataUtil();
		// These columns come from the designed entity's metadata, separate from the base entity's
		// filter columns set above.
		List<Map<String, Object>> fieldColumns = entityMetadataUtil.getFilterColumns(entityMetadata);
		filterGrid.setFieldColumns(fieldColumns);
		if(this.filterCondition != null)
			this.getModel().setValue(FOR_LIST, this.filterCondition.isForList());	
		super.beforeBindData(e);
	}


	// 初始化过滤条件 
    @SuppressWarnings("unchecked")
	private void initFilterCondition() {
    	Object valJson = null;
    	valJson = getView().getFormShowParameter().getCustomParams().get("value");
    	// An empty string is treated the same as no value.
    	if(valJson != null && StringUtils.isEmpty(valJson.toString()))
    		valJson = null;
		if(valJson == null)
			return;
		// Only a map can be deserialized; any other value type leaves filterCondition null.
		if (!(valJson instanceof Map<?, ?>))
			return;
		
		Map<String, Object> filterConditionMap = (Map<String, Object>) valJson;
		// The serializer is given both FilterCondition and SimpleFilterRow types so that the
		// nested rows deserialize as well.
		List<IDataEntityType> dts = new ArrayList<>();
		dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
		dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
		DcJsonSerializer ser = new DcJsonSerializer(dts);
		this.filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
    }
    // 将过滤条件设置到过滤控件
    private void setFilterCondition() {
    	if(this.filterCondition == null)
    		return;
    	FilterGrid filterGrid = (FilterGrid)this.getControl(FILTER_GRIDAP);
    	List<Map<String, Object>> filterColumns = getFilterColumns();
		for (SimpleFilterRow simpleFilterRow : this.filterCondition.getFilterRow()) {
			for (Map<String, Object> map : filterColumns) {
				String fieldName = (String)map.get("fieldName");
				String compareType = simpleFilterRow.getCompareType();
				if(fieldName.equals(simpleFilterRow.getFieldName())) {
					List<CompareTypeDto> compareTypeDtos = (List<CompareTypeDto>)map.get("compareTypes");
					for (CompareTypeDto compareTypeDto : compareTypeDtos) {
						if(compareType.equals(compareTypeDto.getId()) && compareTypeDto.isFieldCompare()) {
							FilterValue filterValue = simpleFilterRow.getValue().get(0);
							// This reverses the wrapping done on OK, so "GetValue(billno)" becomes
							// "billno" again. It removes every "GetValue(" and every ")" found in
							// the string.
							filterValue.setValue(filterValue.getValue().toString().replace("GetValue(","").replace(")",""));
							break;
						}
					}
					break;
				}
			}
		}
    
    	// The JSON set of row ids stored by setFilterGridLock; a blank cache entry leaves the set
    	// empty, so no rows get locked.
    	Set<String> oriBaseDataFilterRowIds = new HashSet<>();
    	String oriIdsJson = getPageCache().get("oriBaseDataFilterRowIds");
    	if(StringUtils.isNotBlank(oriIdsJson)) {
    		oriBaseDataFilterRowIds = (Set<String>)SerializationUtils.fromJsonString(oriIdsJson, Set.class);
    	}
    	// This effectively final copy is needed because the lambda below cannot capture the
    	// reassigned variable.
    	Set<String> finalOriBaseDataFilterRowIds = oriBaseDataFilterRowIds;
    	this.filterCondition.getFilterRow().forEach(row -> {
    		// Rows whose ids also exist in the base metadata's filter are locked in the grid.
    		if(finalOriBaseDataFilterRowIds.contains(row.getId())) {
    			row.setLock(true);
    		}
    	});
    	// The grid receives the condition only after the values are unwrapped and the locks are
    	// set.
    	filterGrid.SetValue(this.filterCondition);
    }
    

	@Override
	public void afterBindData(EventObject e) {
		// 设置过滤条件
		setFilterCondition();
		// 设置编码
		setEncoding();
	}
	
	// 新增时触发事件
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设置控件类型字段解锁/扩展字段锁定
		setFilterGridLock();
	}
	private void setEncoding() {
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl(FILTER_GRIDAP);
		filterGrid.setEncoding();
	}


	// 控件类型字段解锁/扩展字段锁定
	@SuppressWarnings("unchecked")
	private void setFilterGridLock() {
		// The entity id is taken from the first map of context element 0; a missing or empty
		// context skips all locking.
		String itemId = (String)getView().getFormShowParameter().getCustomParam("itemId");
		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParam("context");
		if (context == null || context.isEmpty()) {
			return;
		}
		// 基础实体id
		String entityId = (String)context.get(0).get(0).get("Id");
		if (StringUtils.isBlank(entityId)) {
			return;
		}
		EntityMetadata metadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
		// Reads the extension lock type of this item's Filter property. Both lock and speciallock
		// disable dragging in the filter grid.
		ExtLockTypeEnum opLockType = ExtensibleDao.getExtLockType(metadata, "Field", metadata.getModelType(), itemId, "Filter");
		// 判断控件锁定
		updateControlLock((ExtLockTypeEnum.speciallock == opLockType || ExtLockTypeEnum.lock == opLockType));
		// Collects the ids of the filter rows stored on the base metadata by mapping its
		// FilterCondition to row ids. The result is then cached as JSON for setFilterCondition.
		Set<String> oriBaseDataFilterRowIds = ExtensibleDao.getBasePropIds(this.getView().getPageCache(), MetaCategory.Entity, entityId, itemId, "Filter",
        		true, o-> {
            		List<SimpleFilterRow> filterRows = ((FilterCondition)o).getFilterRow();
                	Set<String> ids = new HashSet<>(filterRows.size());
                	for(SimpleFilterRow filterRow : filterRows) {
                		ids.add(filterRow.getId());
                	}
                	return ids;
            	});
    	getPageCache().put("oriBaseDataFilterRowIds", SerializationUtils.toJsonString(oriBaseDataFilterRowIds));
	}

	/**
	 * 控件锁定
	 * @param dragDisabled
	 */
	private void updateControlLock(boolean dragDisabled) {
    	// Sends client action "u" to control "filtergridap" to update its dragDisabled flag.
    	Map<String, Object> dataMap = new HashMap<>(2);
		dataMap.put("k", "filtergridap");
		dataMap.put("dragDisabled", dragDisabled);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.addAction("u", dataMap);
	}

	
	// 生成过滤条件
	private FilterCondition createCondition() {
		MainEntityType dataType = this.getBaseEntityType();
		FilterGrid filterGrid = (FilterGrid) this.getControl(FILTER_GRIDAP);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		// Builds from the grid's current state, with input checking on and base-data id parsing
		// enabled.
		FilterBuilder filterBuilder = new FilterBuilder(
				new FilterBuilderParameter(dataType, filterGridState.getFilterCondition()).setCheckInput(true)
						.setNeedParseBaseDataIds(true));
		filterBuilder.setTimeService(getView().getService(ITimeService.class));
		filterBuilder.setUserService(getView().getService(IUserService.class));
		
		// 获取开发态实体元数据
		EntityMetadata entityMetadata = getEntityMetadata();
        EntityMetadataUtil entityMetadataUtil =new EntityMetadataUtil();
		// The designed entity's fields are added as compare fields so that field-to-field
		// comparisons can be resolved when the filter is built.
		List<FilterField> compareFields = entityMetadataUtil.getFilterFields(entityMetadata);
		
		filterBuilder.getFilterObject().addCompareFileds(compareFields);
		filterBuilder.buildFilter(false);
		// The built filter string is stored both on the condition and in the fdescription field
		// shown to the user.
		filterGridState.getFilterCondition().setFilter(filterBuilder.getFilterObject().getFilter());
		this.getModel().setValue("fdescription", filterBuilder.getFilterObject().getFilter());
		FilterCondition condition = filterGridState.getFilterCondition();
		// forList comes from the checkbox model value and overwrites whatever the grid state held.
		condition.setForList((Boolean)this.getModel().getValue(FOR_LIST));
		return condition;
	}
	
	/**
	 * Resolves the entity id once per page and caches it under "entityId"; later calls skip
	 * parsing the context. Returns null when context element 1 is empty.
	 */
	private MainEntityType getBaseEntityType() {
		String entityId = "";
		if (getPageCache().get(ENTITY_ID) == null) {
			@SuppressWarnings("unchecked")
			List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParams().get(CONTEXT);
			List<Map<String, Object>> item = contextList.get(1);
			
			if (item == null || item.isEmpty()) {
				return null;
			}
			
			entityId = getEntityId(contextList,item);
			if (StringUtils.isBlank(entityId)) {
				// A blank id means the source control has no base-data type set; the message names
				// it using the first map's "Name".
				throw new KDBizException(String.format(ResManager.loadKDString("“%s”未设置基础资料类型", "FiltersNewPlugin_1", "bos-designer-plugin", new Object[0]), item.get(0).get("Name")));
			}
			getPageCache().put(ENTITY_ID, entityId);
		} else
			entityId = getPageCache().get(ENTITY_ID);
		return EntityMetadataCache.getDataEntityTypeById(entityId);
	}
	
	/**
	 * Picks the entity id according to the source control's class, and as a side effect hides
	 * forList for unsupported cases. MulBasedataField and ParentBasedataField are tested before
	 * BasedataField, so a control matching several of these classes takes the earlier branch. The
	 * ParentBasedataField branch reads the id from the "BaseEntity" entry in context element 0
	 * rather than from the field.
	 */
	private String getEntityId(List<List<Map<String, Object>>> contextList,List<Map<String, Object>> item) {
		String modelType = (String) getView().getFormShowParameter().getCustomParams().get("modelType");
		String entityId = "";
		Object ctrl = getSourceControl(item);
		if (ctrl instanceof MulBasedataField) {
			MulBasedataField fld = (MulBasedataField)ctrl;
			entityId = fld.getBaseEntityId();
		} else if (ctrl instanceof CustomBaseDataFilterColumnAp) {
			entityId = ((CustomBaseDataFilterColumnAp)ctrl).getBaseEntityId();
		} else if (ctrl instanceof CommonBaseDataFilterColumnAp) {
			entityId = ((CommonBaseDataFilterColumnAp)ctrl).getBaseEntityId();
		} else if (ctrl instanceof SchemeBaseDataFilterColumnAp) {
			entityId = ((SchemeBaseDataFilterColumnAp)ctrl).getBaseEntityId();
		} else if (ctrl instanceof BillListAp) {
			entityId = ((BillListAp)ctrl).getEntityId();
		} else if (ctrl instanceof ParentBasedataField) {
			List<Map<String, Object>> listCustData = (List<Map<String, Object>>) contextList.get(0);
			for (Map<String, Object> map : listCustData) {
				String type = (String)map.get("_Type_");
				if ("BaseEntity".equals(type)) {
					entityId = (String) map.get("Id");
					break;
				}
			}			
		} else if (ctrl instanceof BasedataField) {
			BasedataField fld = (BasedataField)ctrl;
			entityId = fld.getBaseEntityId();
		} else if (ctrl instanceof RefBillField) {
			RefBillField fld = (RefBillField)ctrl;
			entityId = fld.getBillEntityId();
		}
		// forList stays visible only for BaseFormModel or BillFormModel with a basedata,
		// multi-basedata or bill-reference field; every other combination hides it.
		if (("BaseFormModel".equals(modelType) || "BillFormModel".equals(modelType)) && (ctrl instanceof BasedataField || ctrl instanceof MulBasedataField || (ctrl instanceof RefBillField))) {
			;
		} else {
			getView().setVisible(false, new String[]{FOR_LIST});
		}
		// The found id is converted to its master id, which is what gets cached and looked up.
		return MetadataDao.getMasterId(entityId);
	}
	
	@SuppressWarnings("unchecked")
	private Object getSourceControl() {
		// Returns null when context element 1 is null or empty.
		List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParams().get(CONTEXT);
		List<Map<String, Object>> item = contextList.get(1);
		if (null != item && !item.isEmpty()) {
			return getSourceControl(item);
		}
		return null;
	}
	
	// 获取触发过滤器的控件
	private Object getSourceControl(List<Map<String, Object>> item) {
		String modelType = (String) getView().getFormShowParameter().getCustomParams().get("modelType");
		IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
		// Rebuilds the control object from the first map of the item, using the template for the
		// "modelType" parameter.
		return template.deserializeFromMap(item.get(0), null);
	}
}
