/*
 * Builds query-list metadata from the query designer's data model and page cache, then saves it as
 * a paired entity and form. saveQueryMetadata checks the required fields and decides whether the
 * form is new or already saved. It may create an extension app and then assembles a QueryEntity
 * from the designer's entries and cached JSON: joins, join conditions, where rows, select, sort
 * and plug-in fields, permissions and operations. It binds that entity to entity metadata and
 * writes both inside one transaction. The order inside assembleQueryEntity matters:
 * assemblePermissionSetting runs before assembleOperationsSetting, which clears and replaces the
 * permission items. createBarItems and assembleOperationLang are public static helpers that
 * callers outside this save path can use too.
 */
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QueryPlugInField;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySortField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.mulentities.expr.QSPropExpr;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BusinessControl;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.ReportQueryEntity;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds no instance fields, only constants and the static logger, so each call works purely from
 * the arguments it is given.
 */
public class QueryMetadataHelper {
	private static final String EXPORTLISTBYSELECTFIELDS = "exportlistbyselectfields";
	public static final String ENTITY_SPLIST_PLAG = ".";
	public static final String ISV_KINGDEE = "kingdee";
	private static final String MODIFY = "modify";
	private static final String DELETE = "delete";
	private static final String SUBMIT = "submit";
	private static final String AUDIT = "audit";
	private static final String UN_AUDIT = "unaudit";
	private static final String REFRESH = "refresh";
	private static final String UN_SUBMIT = "unsubmit";
	private static final String DISABLE = "disable";
	private static final String ENABLE = "enable";
	private static final String EXPORT_LIST = "exportlist";
	private static final String IMPORT_DATA = "importdata";
	private static final String PRINT_PREVIEW = "printpreview";
	private static final String PRINT_SETTING = "printsetting";
	private static final String CLOSE = "close";
	/**
	 * Operation types copied from the main entity's form when no operation list is cached;
	 * assembleOperationsSetting matches these against each operation's "OperationType", not its
	 * key.
	 */
	private static final String INNER_OPERATION_KEYS[] = { "new", "copy", MODIFY, DELETE, SUBMIT, AUDIT, UN_AUDIT,
			REFRESH, UN_SUBMIT, DISABLE, ENABLE, EXPORT_LIST, IMPORT_DATA, PRINT_PREVIEW, PRINT_SETTING, CLOSE, "save",
			"submitandnew", EXPORTLISTBYSELECTFIELDS, "view", "first", "previous", "next", "last" };

	/**
	 * Field and entry keys read from the designer IDataModel; changing one here changes which
	 * model field every method reads.
	 */
	private static final String MAIN_ENTITY_NAME = "mainentityname";
	private static final String NUMBER = "number";
	private static final String PARENT_ID = "parentid";
	/**
	 * Value of the dstype field that selects a ReportQueryEntity and, for a new record, the
	 * ReportQueryListModel model type.
	 */
	private static final String REPORT_LIST = "ReportList";
	private static final String DS_TYPE = "dstype";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String MAIN_ENTITY_ALIAS = "mainentityalias";
	private static final String OPERATIONS = "Operations";
	private static final String ANONYMOUS_USER_CONTROL = "AnonymousUserControl";
	private static final String CONTROL_FUNCTION = "ControlFunction";
	private static final String FORBID_DATA_PERM = "ForbidDataPerm";
	private static final String SELECT_FIELD_ALIAS = "selectfieldalias";

	/**
	 * Locale under which createBarItems stores each toolbar button name.
	 */
	private static final String ZH_CN = "zh_CN";
	private static Log log = LogFactory.getLog(QueryMetadataHelper.class);

	/**
	 * Returns "1" when formNumber has a row whose parentId field or id equals appId, whose type
	 * equals the given type and whose isv matches the current ISV, and returns "0" otherwise. It
	 * only tests existence, so the result is never a count above one. parentId is a field name
	 * used in the filter, not a value.
	 */
	private static String getParallelInheritCountByIsv(String appId, String formNumber, String parentId, String type) {
		String currentIsv = ISVService.getISVInfo().getId();

		QFilter qParentFilter = new QFilter(parentId, "=", appId);
		qParentFilter.or("id", "=", appId);
		qParentFilter.and("type", "=", type);

		QFilter qIsv = new QFilter("isv", "=", currentIsv);
		// For this ISV, rows whose isv is null or a single blank are also treated as its own, so
		// the ISV filter is widened with an or-branch.
		if ("kingdee".equalsIgnoreCase(currentIsv)) {
			QFilter qIsvNull = new QFilter("isv", "is null", Boolean.TRUE);
			qIsvNull = qIsvNull.or("isv", "=", " ");
			qIsv = qIsv.or(qIsvNull);
		}
		// Both filters are passed together to QueryServiceHelper.exists, which applies them as
		// separate conditions on the same query.
		QFilter[] filters = { qParentFilter, qIsv };

		String countNmuber = "0";
		if (QueryServiceHelper.exists(formNumber, filters)) {
			countNmuber = "1";
		}
		return countNmuber;
	}

	/**
	 * Throws a KDException for the first blank field, checked in order: number, name, main entity
	 * id, main entity alias, edit entity alias. Each message is the localized text wrapped as
	 * "Error:%s". Nothing is returned; passing means the save may proceed.
	 */
	private void validate(IDataModel dataModel) {
		if (StringUtils.isBlank(dataModel.getValue(NUMBER).toString())) {
			throw new KDException(BosErrorCode.bOS,
					new Object[] {
							String.format("Error:%s", ResManager.loadKDString("编码不能为空！",
									"QueryMetadataHelper_17", BOS_DESIGNER_PLUGIN))
					});
		}
		if (StringUtils.isBlank(dataModel.getValue("name").toString())) {
			throw new KDException(BosErrorCode.bOS,
					new Object[] {
							String.format("Error:%s", ResManager.loadKDString("名称不能为空！",
									"QueryMetadataHelper_18", BOS_DESIGNER_PLUGIN))
					});
		}
		// Checks the id column of the main entity reference, not the DynamicObject that
		// saveQueryMetadata and assembleQueryEntity later read through MAIN_ENTITY_NAME.
		if (StringUtils.isBlank(dataModel.getValue("mainentityname_id").toString())) {
			throw new KDException(BosErrorCode.bOS,
					new Object[] {
							String.format("Error:%s", ResManager.loadKDString("主实体不能为空！",
									"QueryMetadataHelper_19", BOS_DESIGNER_PLUGIN))
					});
		}
		if (StringUtils.isBlank(dataModel.getValue(MAIN_ENTITY_ALIAS).toString())) {
			throw new KDException(BosErrorCode.bOS,
					new Object[] {
							String.format("Error:%s", ResManager.loadKDString("主实体别名不能为空！",
									"QueryMetadataHelper_20", BOS_DESIGNER_PLUGIN))
					});
		}
		if (StringUtils.isBlank(dataModel.getValue("editentityaliasname").toString())) {
			throw new KDException(BosErrorCode.bOS,
					new Object[] {
							String.format("Error:%s", ResManager.loadKDString("编辑实体别名不能为空！",
									"QueryMetadataHelper_21", BOS_DESIGNER_PLUGIN))
					});
		}
	}

	/**
	 * Saves the query as entity plus form metadata and returns the form id: the id already on the
	 * plug-in view's model, or a newly generated one. Everything runs inside TX.required().
	 * KDException and OrmException propagate unchanged, and any other exception is wrapped in a
	 * KDException with message "Error:<cause>.". When the writer reports failure, the id is still
	 * returned, but the unit relation row is not written and the view's id is not set.
	 */
	public String saveQueryMetadata(QueryDynSourcePlugIn plugIn, IDataModel dataModel) {
		// Runs before the transaction opens, so a missing required field fails without starting
		// one.
		validate(dataModel);
		try (TXHandle txHandle = TX.required()) {
			String currentAppId = getCurrentAppId(dataModel);
			String currentIsv = ISVService.getISVInfo().getId();

			DynamicObject mainEntity = (DynamicObject) dataModel.getValue(MAIN_ENTITY_NAME);
			// The main entity's number is resolved to its entity id, and that same id is then read
			// as Form metadata to learn which ISV owns it.
			String mainEntityId = MetadataDao.getIdByNumber(mainEntity.getString("number"), MetaCategory.Entity);
			AbstractMetadata formMetadata = MetadataDao.readMeta(mainEntityId, MetaCategory.Form);
			// 主实体不属于当前ISV且当前ISV下没有对应的扩展应用时，先创建扩展应用
			if (!formMetadata.getIsv().equals(currentIsv)) {
				// Looks in bos_devportal_bizapp for type "2" rows under the current app. When none
				// exist, a fresh id is generated, the extension app is created, and currentAppId
				// switches to it. From then on the form, entity metadata and unit relation row are
				// all stored under that extension app.
				String countNumber = getParallelInheritCountByIsv(currentAppId, "bos_devportal_bizapp", PARENT_ID, "2");
				if ("0".equals(countNumber)) {
					String extAppId = DBServiceHelper.genStringId();
					BizAppServiceHelp.createExtAppMetadata(currentAppId, extAppId);
					currentAppId = extAppId;
				}
			}
			// The id comes from the plug-in view's model, not the dataModel argument; an empty id
			// means the query has never been saved.
			String id = (String) plugIn.getView().getModel().getValue("id");
			QueryEntity queryEntity = null;
			EntityMetadata entityMeta = null;

			if (REPORT_LIST.equals(dataModel.getValue(DS_TYPE))) {
				queryEntity = new ReportQueryEntity();
			} else {
				queryEntity = new QueryEntity();
			}

			// The template is always built from QueryListModel; its entity metadata is used for
			// new and existing records alike (see the assembleEntityMetadata call), while its form
			// metadata is used only for new ones.
			String modelType = "QueryListModel";
			IFormTemplate template = FormTemplateFactory.createTemplate("QueryListModel");
			FormMetadata formMeta;
			String newId;
			if (StringUtils.isEmpty(id)) {
				if (REPORT_LIST.equals(dataModel.getValue(DS_TYPE))) {
					modelType = "ReportQueryListModel";
				}
				formMeta = template.getFormMetadata();
				// The new id is generated by DB.genStringId, keyed by the same model type name
				// that modelType holds for this dstype.
				newId = DB.genStringId(REPORT_LIST.equals(dataModel.getValue(DS_TYPE)) ? "ReportQueryListModel"
						: "QueryListModel");
				formMeta.setId(newId);
				formMeta.setMasterId(dataModel.getValue("masterid").toString());
				formMeta.setParentId(dataModel.getValue(PARENT_ID).toString());
				formMeta.setInheritPath(dataModel.getValue("inheritpath").toString());
				formMeta.setDevType(dataModel.getValue("devtype").toString());
				formMeta.setIsv(currentIsv);
				formMeta.setBizappId(currentAppId);
				// The entity metadata shares the form's id; assembleEntityMetadata sets the same
				// id on it again.
				formMeta.setEntityId(formMeta.getId());
				formMeta.setModelType(modelType);

				// A template toolbar with no buttons gets the default set from createBarItems,
				// parented to "_toolbar_" and added to the form's own item list. A toolbar that
				// already has buttons is emptied when the form has a parent id, that is, when it
				// is inherited.
				Object toolbarApObj = formMeta.getItem("_toolbar_");
				if (toolbarApObj != null) {
					ToolbarAp toolbarAp = (ToolbarAp) toolbarApObj;
					if (toolbarAp.getItems().isEmpty()) {
						List<BarItemAp> createBarItems = createBarItems("_toolbar_");
						for (BarItemAp barItemAp : createBarItems) {
							formMeta.getItems().add(barItemAp);
						}
					} else {
						if (StringUtils.isNotEmpty(formMeta.getParentId())) {
							toolbarAp.getItems().clear();
						}
					}
				}
			} else {
				// Existing query: the saved form is reread. Entity metadata is read from the
				// parent id when parentid is not an empty string, otherwise from the form's own
				// id, only to carry the root entity's primary key id onto the new query entity.
				newId = id;
				formMeta = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
				EntityMetadata abstractMetadata = (EntityMetadata) MetadataDao
						.readMeta(!"".equals(dataModel.getValue(PARENT_ID)) ? dataModel.getValue(PARENT_ID).toString()
								: id, MetaCategory.Entity);
				if (abstractMetadata != null) {
					queryEntity.setPkId(abstractMetadata.getRootEntity().getPkId());
				}
			}

			// The form key and name come from the number and name fields; assembleEntityMetadata
			// gives the entity metadata and its root entity the same key.
			String key = dataModel.getValue(NUMBER).toString();
			formMeta.setKey(key);
			OrmLocaleValue name = (OrmLocaleValue) dataModel.getValue("name");
			formMeta.setName(LocaleString.fromMap(name));
			// The query entity is fully assembled here before being put into the entity metadata,
			// so its pkId from the branch above is already set.
			assembleQueryEntity(plugIn, dataModel, queryEntity);
			// For existing records too, the template's entity metadata is the base; its items are
			// replaced by this query entity rather than by previously saved entity items.
			entityMeta = assembleEntityMetadata(formMeta.getId(), (EntityMetadata) template.getEntityMetadata(),
					queryEntity, dataModel, currentAppId);

			// Same lineage fields that the new-form branch copies onto the form metadata.
			entityMeta.setMasterId(dataModel.getValue("masterid").toString());
			entityMeta.setParentId(dataModel.getValue(PARENT_ID).toString());
			entityMeta.setInheritPath(dataModel.getValue("inheritpath").toString());
			entityMeta.setDevType(dataModel.getValue("devtype").toString());
			formMeta.bindEntityMetadata(entityMeta);

			// Set after assembleEntityMetadata, but queryEntity is the same object already held in
			// entityMeta's items, so the control still reaches the saved metadata. Each save
			// writes a fresh BusinessControl carrying only the import flag.
			BusinessControl businessControl = new BusinessControl();

			Boolean enableImport = (Boolean) dataModel.getValue("enableimport");
			businessControl.setEnableImport(enableImport);
			queryEntity.setBusinessControl(businessControl);

			MetadataWriter writer = new MetadataWriter(modelType);
			// Entity and form metadata are written in one call under the transaction opened above.
			Map<String, Object> saveResult = writer.save(new AbstractMetadata[] { entityMeta, formMeta });

			boolean isSuccess = ((Boolean) saveResult.get("success")).booleanValue();
			if (isSuccess) {
				// Links the app, the business unit from the group field, and the form. Existing
				// rows for this form are deleted first, so the form keeps a single relation row.
				// The view's id is then set, so the next save takes the existing-record branch.
				DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
				dObject.set("bizapp", currentAppId);
				dObject.set("bizunit", dataModel.getValue("group"));
				dObject.set("form", newId);

				DeleteServiceHelper.delete("bos_devportal_unitrelform",
						new QFilter[] { new QFilter("form", "=", newId) });
				SaveServiceHelper.save(new DynamicObject[] { dObject });
				plugIn.getView().getModel().setValue("id", newId);
			}
			return newId;
		} catch (KDException kde) {
			throw kde;
		} catch (OrmException ex) {
			throw ex;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS,
					new Object[] { String.format("Error:%s.", e.getMessage()) });
		}
	}

	/**
	 * Makes queryEntity the only item of entityMeta and copies the id, key, name and app id onto
	 * it. It then copies the app's dbroute onto the root entity. When the app record cannot be
	 * loaded (for example an empty currentAppId), it throws a KDException instead of returning.
	 */
	private EntityMetadata assembleEntityMetadata(String formMetaId, EntityMetadata entityMeta, QueryEntity queryEntity,
			IDataModel dataModel, String currentAppId) {
		if (!entityMeta.getItems().isEmpty()) {
			entityMeta.getItems().clear();
		}
		entityMeta.getItems().add(queryEntity);
		entityMeta.setId(formMetaId);
		String key = dataModel.getValue(NUMBER).toString();
		entityMeta.setKey(key);
		OrmLocaleValue name = (OrmLocaleValue) dataModel.getValue("name");
		entityMeta.setName(LocaleString.fromMap(name));
		entityMeta.getRootEntity().setKey(key);
		entityMeta.setBizappId(currentAppId);
		DynamicObject bizAppDynObj = BusinessDataServiceHelper.loadSingle(currentAppId, "bos_devportal_bizapp",
				"industry,dbroute");
		if (bizAppDynObj != null) {
			String dbRoute = bizAppDynObj.getString("dbroute");
			entityMeta.getRootEntity().setdbRoute(dbRoute);// 设置数据库路由
			return entityMeta;
		}
		throw new KDException(BosErrorCode.bOS, new Object[] {
				String.format("Error:%s", ResManager.loadKDString("bizappid为空。", "QueryMetadataHelper_0",
						BOS_DESIGNER_PLUGIN))
		});
	}

	/**
	 * Fills queryEntity from the designer. The main entity's number, alias, edit alias and
	 * included fields come first, then one JoinEntity per join row that hangs directly off the
	 * main alias. Each join's conditions come from the page cache entry QueryDynSourcePlugInCache.
	 * After the joins come where rows, select, sort and plug-in fields, permissions and
	 * operations, in that order. The same queryEntity is returned.
	 */
	private QueryEntity assembleQueryEntity(QueryDynSourcePlugIn plugIn, IDataModel dataModel,
			QueryEntity queryEntity) {
		DynamicObject mainEntityDynObj = (DynamicObject) dataModel.getValue(MAIN_ENTITY_NAME);
		String mainEntityName = mainEntityDynObj.getString(NUMBER);
		queryEntity.setEntityName(mainEntityName);
		String mainEntityAlias = (String) dataModel.getValue(MAIN_ENTITY_ALIAS);
		// Included fields are the select-field aliases whose entity number equals the main
		// entity's number, joined by commas (see getQueryFields).
		queryEntity.setIncludeFieldNames(getQueryFields(dataModel, mainEntityName));
		queryEntity.setEditEntityAliasName((String) dataModel.getValue("editentityaliasname"));
		queryEntity.setEntityAlias(mainEntityAlias);
		DynamicObjectCollection dynColl = (DynamicObjectCollection) dataModel.getEntryEntity("queryrelationenrtry");
		for (DynamicObject dynObj : dynColl) {
			JoinEntity joinEntity = assembleJoinEntity(dynObj, dataModel);
			if (joinEntity != null) {
				queryEntity.getJoinEntitys().add(joinEntity);
				// The cache is reread and reparsed for every join row; without it, joins are added
				// but no join relations are built.
				String pageCacheData = plugIn.getPageCache().get("QueryDynSourcePlugInCache");
				if (pageCacheData != null) {
					String childEntityAlias = dynObj.getString("childentityalias");
					// Conditions are keyed by "mainAlias:childAlias", e.g. main alias "m" and
					// child alias "c" read the list under "m:c".
					LinkedHashMap<String, List> queryDataMap = (LinkedHashMap) SerializationUtils
							.fromJsonString(pageCacheData, Map.class);
					List<LinkedHashMap<String, String>> queryConditions = (List) queryDataMap
							.get(mainEntityAlias + ":" + childEntityAlias);

					// Counts only up to one, so the code under the existing comment runs for the
					// first condition alone.
					int cunt = 0;
					QuerySourceJoinRelation rel = new QuerySourceJoinRelation();
					rel.setId(dynObj.getString("querysourcejoinrelationid"));
					rel.setRelEntityNumber(childEntityAlias);
					rel.setEntityNumber(mainEntityName);
					rel.setJoinType(dynObj.getString("combinationtype"));
					// With no list under that key, the relation is dropped and the join entity
					// stays without property or foreign-key property. A present but empty list
					// still adds a relation with no conditions.
					if (queryConditions == null)
						continue;
					for (LinkedHashMap<String, String> joinCondMap : queryConditions) {
						String qSConditionRowId = (String) joinCondMap.get("qsconditionrowid");
						String parentField = (String) joinCondMap.get("parentField");
						String conditionField = (String) joinCondMap.get("conditionField");
						String childField = (String) joinCondMap.get("childField");
						// 第一个关联条件决定关联实体的关联字段
						if (cunt == 0) {
							// Example: childField "c.id" and parentField "m.orgid" give property
							// "id" and foreign-key property "m.orgid"; only the child side loses
							// its alias prefix.
							joinEntity.setProperty(getSubEntityPropertyString(childField));
							joinEntity.setFKProperty(parentField);
							++cunt;
						}
						QSConditionRow row = new QSConditionRow();
						row.setId(qSConditionRowId);
						row.setLeftItem(new QSIdentifierExpr(parentField));
						row.setCompareOp(conditionField);
						row.setRightItem(new QSIdentifierExpr(childField));
						// Every condition is combined with "and"; the designer offers no other
						// logic operator on this path.
						row.setLogicOp("and");
						rel.addCondition(row);
					}
					queryEntity.addQuerySourceJoinRelation(rel);
				}
			}
		}

		// assemblePermissionSetting must run before assembleOperationsSetting, because the latter
		// clears queryEntity's permission items and rebuilds them from its own list.
		assembleWhereCondition(dataModel, queryEntity, mainEntityName);
		assembleSelectFields(dataModel, queryEntity);
		assembleSortFields(dataModel, queryEntity);
		assembleQueryPlugInFields(dataModel, queryEntity);
		assemblePermissionSetting(plugIn, queryEntity);
		assembleOperationsSetting(plugIn, queryEntity, mainEntityName);
		return queryEntity;
	}

	/**
	 * Builds the operation list from the "operations_control_val" cache when present. Otherwise it
	 * takes the main form's first edit-param entry, keeps operations whose type is in
	 * INNER_OPERATION_KEYS, and appends their permission items to the cached permission list. Both
	 * lists are wrapped in a map typed MainEntity and deserialized, so the plain maps become
	 * Operation and PermissionItem objects before they replace queryEntity's own lists.
	 */
	private void assembleOperationsSetting(QueryDynSourcePlugIn plugIn, QueryEntity queryEntity, String mainEntityName) {
		List<Map<String, Object>> operationListMap;
		List<Map<String, String>> permissionItemList;
		IPageCache pageCache = plugIn.getPageCache();
		// Starts from the cached permission list, or an empty list when nothing is cached; the
		// non-cached branch appends to it.
		List<Map<String, String>> curPermList = (List<Map<String, String>>) (plugIn.getPageCache()
				.get("permission_control_val") != null
						? ((List) SerializationUtils.fromJsonString(plugIn.getPageCache().get("permission_control_val"),
								List.class))
						: new ArrayList());

		String queryFormId = MetadataDao.getIdByNumber(mainEntityName, MetaCategory.Form);
		if (pageCache.get("operations_control_val") != null) {
			operationListMap = (List) SerializationUtils.fromJsonString(pageCache.get("operations_control_val"),
					List.class);
		} else {
			// 未缓存操作配置时，取主实体表单中的内置操作及其权限项
			List<Map<String, Object>> editParamList = QueryConfigFormHelper.getEditParamList(queryFormId);
			operationListMap = new ArrayList<>();
			// Only the first edit-param entry is read; a missing Operations list leaves
			// operationListMap empty.
			List<Map<String, Object>> entityOperationList = (List<Map<String, Object>>) ((Map) editParamList.get(0))
					.get("Operations");
			permissionItemList = (List<Map<String, String>>) ((Map) editParamList.get(0)).get("PermissionItems");
			if (entityOperationList != null) {
				List<String> innerOperationKeysList = Arrays.asList(INNER_OPERATION_KEYS);
				List<String> innerPermissionKeysList = new ArrayList<>();
				for (Map<String, Object> operation : entityOperationList) {
					// Matching is by operation type, so an operation of type "audit" is kept
					// whatever its key; its PermissionItemId is remembered for the next loop.
					if (innerOperationKeysList.contains(operation.get("OperationType"))) {
						operationListMap.add(operation);
						innerPermissionKeysList.add((String) operation.get("PermissionItemId"));
					}
				}
				if (permissionItemList != null) {
					for (Map<String, String> permMap : permissionItemList) {
						// Only permission items referenced by a kept operation are added, matched
						// on ItemId.
						if (innerPermissionKeysList.contains(permMap.get("ItemId"))) {
							curPermList.add(permMap);
						}
					}
				}
			}
		}
		Map<String, Object> formMeta = new HashMap<>();
		formMeta.put("Operations", operationListMap);
		formMeta.put("PermissionItems", curPermList);
		formMeta.put("_Type_", "MainEntity");

		String modelType = "DynamicFormModel";
		MetadataSerializer template = new MetadataSerializer(modelType);
		// Deserializing through the metadata serializer turns the JSON-shaped maps into typed
		// objects.
		MainEntity mainEntity = (MainEntity) template.deserializeFromMap(formMeta, null);
		// Operations and permission items are both replaced outright, since the deserialized
		// permission items already include the cached ones.
		queryEntity.getOperations().clear();
		queryEntity.getOperations().addAll(mainEntity.getOperations());
		queryEntity.getPermissionItems().clear();
		queryEntity.getPermissionItems().addAll(mainEntity.getPermissionItems());

		// Empty for a first save, in which case assembleOperationLang has no saved metadata to
		// take names from.
		String id = (String) plugIn.getView().getModel().getValue("id");
		assembleOperationLang(id, mainEntityName, queryEntity);
	}

	/**
	 * Gives every operation on queryEntity a name for each Lang. The base name is the operation's
	 * own, else the one from saved metadata under id, else the main form's, else the operation
	 * type's default. Each language missing from that base is filled from the same sources in the
	 * same order. Failures while reading saved metadata or form params are logged and the
	 * remaining sources still apply. Returns early when there are no operations.
	 */
	public static void assembleOperationLang(String id, String mainEntityName, QueryEntity queryEntity) {
		if (queryEntity.getOperations().isEmpty()) {
			return;
		}
		Map<String, LocaleString> oldOperationNameMap = new HashMap<>();
		if (StringUtils.isNotEmpty(id)) {
			try {
				// Reads the query's saved entity metadata; any failure, such as a query never
				// saved, is only logged and the map stays empty.
				EntityMetadata oldMeta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
				QueryEntity oldQueryEntity = (QueryEntity) oldMeta.getRootEntity();
				for (Operation operation : oldQueryEntity.getOperations()) {
					oldOperationNameMap.put(operation.getKey(), operation.getName());
				}
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		Lang[] languages = Lang.values();
		Map<String, LocaleString> queryFormOperationNameMap = new HashMap<>();
		try {
			String queryFormId = MetadataDao.getIdByNumber(mainEntityName, MetaCategory.Form);
			for (Lang lang : languages) {
				// Edit params are read once per language, so a name can arrive as that language's
				// plain String or as a Map keyed by language.
				List<Map<String, Object>> editParamList = QueryConfigFormHelper.getEditParamList(queryFormId,
						lang.toString());
				List<Map<String, Object>> entityOperationList = (List<Map<String, Object>>) ((Map) editParamList.get(0))
						.get("Operations");
				if (null == entityOperationList) {
					continue;
				}
				for (Map<String, Object> operation : entityOperationList) {
					String key = (String) operation.get("key");
					Object name = operation.get("name");
					if (null == name) {
						continue;
					}
					// One LocaleString per operation key collects that key's name across all
					// languages read.
					LocaleString tName = queryFormOperationNameMap.get(key);
					if (null == tName) {
						tName = new LocaleString();
						queryFormOperationNameMap.put(key, tName);
					}
					if (name instanceof String) {
						tName.put(lang.toString(), (String) name);
						continue;
					}
					if (name instanceof Map) {
						// A Map name contributes only its entry for the current language, which
						// may be null.
						tName.put(lang.toString(), (String) ((Map) name).get(lang.toString()));
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		// Default names are keyed by operation type id but looked up by operation key below, so
		// only operations whose key equals a type id get a default.
		OperationTypes types = OperationTypeCache.loadAll();
		Map<String, LocaleString> defaultNameMap = new HashMap<>(16);
		for (OperationType type : types.getOpTypes()) {
			defaultNameMap.put(type.getId(), type.getName());
		}

		// 操作名称缺失的语言依次取原元数据、主实体表单、操作类型的默认名称
		for (Operation operation : queryEntity.getOperations()) {
			String key = operation.getKey();
			LocaleString name = operation.getName();

			// The first non-null LocaleString becomes the base; when all four sources miss, the
			// operation's name is left as it was.
			name = null == name ? oldOperationNameMap.get(key) : name;
			name = null == name ? queryFormOperationNameMap.get(key) : name;
			name = null == name ? defaultNameMap.get(key) : name;
			if (null == name) {
				continue;
			}
			LocaleString fullName = new LocaleString();
			// Example: a base holding only zh_CN text gets en_US from the saved name, else the
			// form's name, else the default. A language that no source has stays null in fullName.
			for (Lang lang : languages) {
				String tName = (String) name.get(lang.toString());
				if (null == tName && oldOperationNameMap.containsKey(key)) {
					tName = (String) ((LocaleString) oldOperationNameMap.get(key)).get(lang.toString());
				}
				if (null == tName && queryFormOperationNameMap.containsKey(key)) {
					tName = (String) ((LocaleString) queryFormOperationNameMap.get(key)).get(lang.toString());
				}
				if (null == tName && defaultNameMap.containsKey(key)) {
					tName = (String) ((LocaleString) defaultNameMap.get(key)).get(lang.toString());
				}
				fullName.put(lang.toString(), tName);
			}
			operation.setName(fullName);
		}
	}

	/**
	 * Reads three page cache entries. PermissionControl and PermissionDimension each hold a JSON
	 * map whose "value" map sets one object on queryEntity; permission_control_val holds a list
	 * appended to queryEntity's permission items. A missing entry or missing "value" leaves that
	 * part unchanged.
	 */
	private void assemblePermissionSetting(QueryDynSourcePlugIn plugIn, QueryEntity queryEntity) {
		IPageCache pageCache = plugIn.getPageCache();
		if (pageCache.get("PermissionControl") != null) {
			Map<String, Object> permissionControlMap = (Map) SerializationUtils
					.fromJsonString(pageCache.get("PermissionControl"), Map.class);
			Map<String, Object> permissionControlValMap = (Map) permissionControlMap.get("value");
			if (permissionControlValMap != null) {
				PermissionControl permissionControl = new PermissionControl();

				// String.valueOf then parseBoolean maps Boolean true or the text "true" to true,
				// and null or anything else to false.
				permissionControl
						.setForbidDataPerm(Boolean.parseBoolean(String.valueOf(permissionControlValMap.get("ForbidDataPerm"))));
				permissionControl.setAnonymousUserControl(
						Boolean.parseBoolean(String.valueOf(permissionControlValMap.get("AnonymousUserControl"))));
				// ControlFunction may arrive as a String or as a Boolean from the JSON; as a
				// String only the exact text "true" enables it.
				if (permissionControlValMap.get("ControlFunction") instanceof String) {
					permissionControl.setControlFunction("true".equals((String) permissionControlValMap.get("ControlFunction")));
				} else {
					permissionControl.setControlFunction((Boolean) permissionControlValMap.get("ControlFunction"));
				}
				if (permissionControlValMap.get("Id") != null) {
					permissionControl.setId(permissionControlValMap.get("Id").toString());
				}
				queryEntity.setPermissionControl(permissionControl);
			}
		}

		if (pageCache.get("PermissionDimension") != null) {
			Map<String, Object> permissionDimensionMap = (Map) SerializationUtils
					.fromJsonString(pageCache.get("PermissionDimension"), Map.class);
			Map<String, String> permissionDimensionValMap = (Map) permissionDimensionMap.get("value");
			if (permissionDimensionValMap != null) {
				PermissionDimension permissionDimension = new PermissionDimension();
				permissionDimension.setDimension(permissionDimensionValMap.get("DimensionControl"));
				permissionDimension.setDataDimension(permissionDimensionValMap.get("DataDimension"));
				permissionDimension.setDataDimensionField(permissionDimensionValMap.get("DataDimensionField"));
				permissionDimension.setDataAssistDimension(permissionDimensionValMap.get("DataAssistDimension"));
				permissionDimension
						.setDataAssistDimensionField(permissionDimensionValMap.get("DataAssistDimensionField"));
				permissionDimension.setPublishApps(permissionDimensionValMap.get("PublishApps"));
				permissionDimension.setId(permissionDimensionValMap.get("Id"));
				queryEntity.setPermissionDimension(permissionDimension);
				// With organization dimension control, the data dimension field also becomes the
				// query's main organization field.
				if ("DIM_ORG".equals(permissionDimensionValMap.get("DimensionControl"))) {
					queryEntity.setMainOrg(permissionDimensionValMap.get("DataDimensionField"));
				}
			}
		}
		List<PermissionItem> permissionItemList = queryEntity.getPermissionItems();
		if (plugIn.getPageCache().get("permission_control_val") != null) {
			List<Map<String, String>> curPermList = (List) SerializationUtils
					.fromJsonString(plugIn.getPageCache().get("permission_control_val"), List.class);
			for (Map<String, String> permMap : curPermList) {
				PermissionItem permissionItem = new PermissionItem();
				permissionItem.setId(permMap.get("Id"));
				permissionItem.setItemId(permMap.get("ItemId"));
				// Index goes through String.valueOf because the parsed JSON may hold it as a
				// number.
				permissionItem.setIndex(String.valueOf(permMap.get("Index")));
				// These items are cleared again by assembleOperationsSetting, which rebuilds the
				// list from the same cache entry plus any inner-operation permission items.
				permissionItemList.add(permissionItem);
			}
		}
	}

	/**
	 * Rows with an empty plug-in name are skipped; the resulting list replaces any existing
	 * plug-in fields.
	 */
	private void assembleQueryPlugInFields(IDataModel dataModel, QueryEntity queryEntity) {
		DynamicObjectCollection queryPlugInFieldColl = (DynamicObjectCollection) dataModel
				.getEntryEntity("querypluginentry");
		List<QueryPlugInField> queryPlugInFieldList = new ArrayList<>();
		for (DynamicObject dynObj : queryPlugInFieldColl) {
			if (!StringUtils.isEmpty(dynObj.getString("pluginname"))) {
				QueryPlugInField queryPlugInField = new QueryPlugInField();
				queryPlugInField.setPluginName(dynObj.getString("pluginname"));
				queryPlugInField.setPluginStatus(dynObj.getString("pluginstatus"));
				queryPlugInFieldList.add(queryPlugInField);
			}
		}
		queryEntity.setQueryPlugInFields(queryPlugInFieldList);
	}

	/**
	 * Rows with an empty alias are skipped; a null sort type defaults to "asc", while an empty one
	 * is kept as is.
	 */
	private void assembleSortFields(IDataModel dataModel, QueryEntity queryEntity) {
		DynamicObjectCollection sortFieldColl = (DynamicObjectCollection) dataModel
				.getEntryEntity("querysortfieldentry");
		List<QuerySortField> sortFieldList = new ArrayList<>();
		for (DynamicObject dynObj : sortFieldColl) {
			if (!StringUtils.isEmpty(dynObj.getString("sortfieldalias"))) {
				QuerySortField querySortField = new QuerySortField();
				querySortField.setAlias(dynObj.getString("sortfieldalias"));
				querySortField.setDisplayName(dynObj.getString("sortfieldname"));
				querySortField
						.setSortType(dynObj.getString("sorttype") == null ? "asc" : dynObj.getString("sorttype"));
				sortFieldList.add(querySortField);
			}
		}
		queryEntity.setQuerySortFields(sortFieldList);
	}

	private void assembleSelectFields(IDataModel dataModel, QueryEntity queryEntity) {
		DynamicObjectCollection selectFieldColl = (DynamicObjectCollection) dataModel
				.getEntryEntity("queryselectfieldsentry");
		List<QuerySelectField> selectFieldList = new ArrayList<>();
		DynamicProperty displayNameProp = selectFieldColl.getDynamicObjectType()
				.getProperty("selectfielddisplayname");
		// Decided once from the entry's property type: a multi-language property fills the locale
		// display name, any other fills the plain display name.
		boolean isLocaleDisplayName = displayNameProp instanceof MuliLangTextProp;
		for (DynamicObject dynObj : selectFieldColl) {
			if (!StringUtils.isEmpty(dynObj.getString("selectfieldalias"))) {
				QuerySelectField querySelectField = new QuerySelectField();
				querySelectField.setId(dynObj.getString("queryselectfieldsentryid"));
				querySelectField.setAlias(dynObj.getString("selectfieldalias"));
				if (isLocaleDisplayName) {
					querySelectField.setLocaleDisplayName(
							LocaleString.fromMap(dynObj.getLocaleString("selectfielddisplayname")));
				} else {
					querySelectField.setDisplayName(dynObj.getString("selectfielddisplayname"));
				}
				selectFieldList.add(querySelectField);
			}
		}
		queryEntity.setSelectFields(selectFieldList);
	}

	/**
	 * Appends one where condition per row with a non-empty condition field; rows are added to any
	 * conditions already on queryEntity.
	 */
	private void assembleWhereCondition(IDataModel dataModel, QueryEntity queryEntity, String mainEntityName) {
		DynamicObjectCollection whereConditionColl = (DynamicObjectCollection) dataModel
				.getEntryEntity("queryconditionentry");
		for (DynamicObject dynObj : whereConditionColl) {
			if (!StringUtils.isEmpty(dynObj.getString("conditionfield"))) {
				QSConditionRow conditionRow = new QSConditionRow();
				String conditionField = dynObj.getString("conditionfield");
				String[] entityProps = conditionField.split("\\.");

				// 条件字段形如 实体.属性 时取其实体，否则属于主实体
				if (entityProps.length == 2) {
					conditionRow.setLeftItem(new QSPropExpr(entityProps[0], entityProps[1]));
				} else {
					conditionRow.setLeftItem(new QSPropExpr(mainEntityName, entityProps[0]));
				}
				conditionRow.setCompareOp(dynObj.getString("conditiontype"));
				conditionRow.setRightItem(new QSIdentifierExpr(dynObj.getString("conditionvalue")));
				// The logic-condition column is stored as the row's right parenthesis, and the
				// value is kept as an identifier expression, not a literal.
				conditionRow.setRightParenthesis(dynObj.getString("conditionlogiccondition"));
				queryEntity.addWhereCondition(conditionRow);
			}
		}
	}

	/**
	 * Returns the text after the first dot, e.g. "c.id" gives "id" and "c.a.b" gives "a.b"; with
	 * no dot indexOf is -1, so the whole string is returned.
	 */
	private String getSubEntityPropertyString(String childField) {
		return childField.substring(childField.indexOf(".") + 1);
	}

	/**
	 * Returns null for a row with no child alias or whose parent alias is not the main alias, so
	 * only joins made directly on the main entity are built. The child's number and name are
	 * looked up by alias in the entity entry, replacing the row's own childentitynumber. Every
	 * join is marked multi-row.
	 */
	private JoinEntity assembleJoinEntity(DynamicObject dynObj, IDataModel dataModel) {
		String childEntityNumber = dynObj.getString("childentitynumber");
		String parentEntityAlias = dynObj.getString("parententityalias");
		String childEntityAlias = dynObj.getString("childentityalias");

		if (childEntityAlias == null) {
			return null;
		}
		String mainEntityAlias = (String) dataModel.getValue(MAIN_ENTITY_ALIAS);

		if (!mainEntityAlias.equals(parentEntityAlias)) {
			return null;
		}
		childEntityNumber = getEntityNumberByAlias(childEntityAlias, dataModel);
		String childEntityName = getEntityNameByAlias(childEntityAlias, dataModel);

		JoinEntity joinEntity = new JoinEntity();
		joinEntity.setAlias(childEntityAlias);
		joinEntity.setEntityName(childEntityNumber);

		joinEntity.setMultiRow(true);
		joinEntity.setDisplayName(childEntityName);
		joinEntity.setIncludeFieldNames(getQueryFields(dataModel, childEntityNumber));

		return joinEntity;
	}

	/**
	 * Returns "" when currentappid is null, which later makes assembleEntityMetadata fail to load
	 * the app.
	 */
	private String getCurrentAppId(IDataModel dataModel) {
		Object currentApp = dataModel.getValue("currentappid");
		String currentAppId = "";
		if (currentApp != null) {
			currentAppId = currentApp.toString();
		}
		return currentAppId;
	}

	/**
	 * Joins the aliases of select-field rows whose entity number equals queryEntityNumber, in row
	 * order. Example: rows (e1,"a"), (e2,"b"), (e1,"c") give "a,c" for e1. A null number or no
	 * match gives "".
	 */
	private String getQueryFields(IDataModel dataModel, String queryEntityNumber) {
		String queryFields = "";
		DynamicObjectCollection entityDynColl = (DynamicObjectCollection) dataModel
				.getEntryEntity("queryselectfieldsentry");
		for (DynamicObject entityObj : entityDynColl) {
			String entityNumber = entityObj.getString("selectfieldentitynumber");
			if ((queryEntityNumber == null) || (!queryEntityNumber.equals(entityNumber))) {
				continue;
			}
			String field = entityObj.getString(SELECT_FIELD_ALIAS);
			int len = queryFields.length();
			if (len > 0) {
				queryFields = queryFields + "," + field;
			} else {
				queryFields = field;
			}
		}
		return queryFields;
	}

	/**
	 * Returns the entity number of the first queryentityentry row with this alias. Failing that,
	 * it returns the main entity's number when the alias is the main alias, and otherwise null.
	 */
	private String getEntityNumberByAlias(String entityAlias, IDataModel model) {
		String entityNumber = null;
		if (!StringUtils.isEmpty(entityAlias)) {
			DynamicObjectCollection dynColl = (DynamicObjectCollection) model.getEntryEntity("queryentityentry");
			for (DynamicObject dynObj : dynColl) {
				String curEntityAlias = dynObj.getString("entityalias");
				if (entityAlias.equals(curEntityAlias)) {
					entityNumber = dynObj.getString("entitynumber");
					break;
				}
			}
		}
		if (entityNumber == null) {
			String mainEntityAlias = (String) model.getValue(MAIN_ENTITY_ALIAS);
			if (entityAlias.equals(mainEntityAlias)) {
				DynamicObject mainEntity = (DynamicObject) model.getValue(MAIN_ENTITY_NAME);
				entityNumber = mainEntity.getString(NUMBER);
			}
		}
		return entityNumber;
	}

	/**
	 * Same lookup as getEntityNumberByAlias, returning the entity name, with the main entity's
	 * name as the fallback.
	 */
	private String getEntityNameByAlias(String entityAlias, IDataModel model) {
		String entityName = null;
		if (!StringUtils.isEmpty(entityAlias)) {
			DynamicObjectCollection dynColl = (DynamicObjectCollection) model.getEntryEntity("queryentityentry");
			for (DynamicObject dynObj : dynColl) {
				String curEntityAlias = dynObj.getString("entityalias");
				if (entityAlias.equals(curEntityAlias)) {
					entityName = dynObj.getString("entityname");
					break;
				}
			}
		}
		if (entityName == null) {
			String mainEntityAlias = (String) model.getValue(MAIN_ENTITY_ALIAS);
			if (entityAlias.equals(mainEntityAlias)) {
				DynamicObject mainEntity = (DynamicObject) model.getValue(MAIN_ENTITY_NAME);
				entityName = mainEntity.getString("name");
			}
		}
		return entityName;
	}

	/**
	 * Returns ten default toolbar buttons in a fixed order. Each has a new id, the same key and
	 * operation key, the given parent id, index 1 and a zh_CN name only. Six of them carry one
	 * dropdown item: copy, unsubmit, unaudit, enable, import data and print setting.
	 */
	public static List<BarItemAp> createBarItems(String parentId) {
		List<BarItemAp> barItemAps = new ArrayList<>();

		BarItemAp barItemAp = new BarItemAp();
		barItemAp.setName(new LocaleString(ZH_CN,
				ResManager.loadKDString("新增", "QueryMetadataHelper_1", BOS_DESIGNER_PLUGIN)));
		barItemAp.setId(DBServiceHelper.genStringId());
		barItemAp.setKey("new");
		barItemAp.setOperationKey("new");
		barItemAp.setParentId(parentId);
		barItemAp.setIndex(Integer.valueOf(1));
		barItemAps.add(barItemAp);
		// The dropdown is added after the button is already in the list; it is the same object, so
		// the item still appears.
		barItemAp.getDropdownItems().add(
				new DropdownItem("copy", ResManager.loadKDString("复制", "QueryMetadataHelper_2", BOS_DESIGNER_PLUGIN),
						ResManager.loadKDString("复制", "QueryMetadataHelper_2", BOS_DESIGNER_PLUGIN), "copy", ""));

		barItemAp = new BarItemAp();
		barItemAp.setName(new LocaleString(ZH_CN,
				ResManager.loadKDString("修改", "QueryMetadataHelper_3", BOS_DESIGNER_PLUGIN)));
		barItemAp.setId(DBServiceHelper.genStringId());
		barItemAp.setKey(MODIFY);
		barItemAp.setOperationKey(MODIFY);
		barItemAp.setParentId(parentId);
		barItemAp.setIndex(Integer.valueOf(1));
		barItemAps.add(barItemAp);

		barItemAp = new BarItemAp();
		barItemAp.setName(new LocaleString(ZH_CN,
				ResManager.loadKDString("删除", "QueryMetadataHelper_4", BOS_DESIGNER_PLUGIN)));
		barItemAp.setId(DBServiceHelper.genStringId());
		barItemAp.setKey(DELETE);
		barItemAp.setOperationKey(DELETE);
		barItemAp.setParentId(parentId);
		barItemAp.setIndex(Integer.valueOf(1));
		barItemAps.add(barItemAp);

		barItemAp = new BarItemAp();
		barItemAp.setName(new LocaleString(ZH_CN,
				ResManager.loadKDString("提交", "QueryMetadataHelper_5", BOS_DESIGNER_PLUGIN)));
		barItemAp.setId(DBServiceHelper.genStringId());
		barItemAp.setKey(SUBMIT);
		barItemAp.setOperationKey(SUBMIT);
		barItemAp.setParentId(parentId);
		barItemAp.setIndex(Integer.valueOf(1));
		barItemAps.add(barItemAp);
		barItemAp.getDropdownItems()
				.add(new DropdownItem(UN_SUBMIT,
						ResManager.loadKDString("撤销", "QueryMetadataHelper_6", BOS_DESIGNER_PLUGIN),
						ResManager.loadKDString("撤销", "QueryMetadataHelper_6", BOS_DESIGNER_PLUGIN), UN_SUBMIT, ""));

		barItemAp = new BarItemAp();
		barItemAp.setName(new LocaleString(ZH_CN,
				ResManager.loadKDString("审核", "QueryMetadataHelper_7", BOS_DESIGNER_PLUGIN)));
		barItemAp.setId(DBServiceHelper.genStringId());
		barItemAp.setKey(AUDIT);
		barItemAp.setOperationKey(AUDIT);
		barItemAp.setParentId(parentId);
		barItemAp.setIndex(Integer.valueOf(1));
		barItemAps.add(barItemAp);
		barItemAp.getDropdownItems()
				.add(new DropdownItem(UN_AUDIT,
						ResManager.loadKDString("反审核", "QueryMetadataHelper_8", BOS_DESIGNER_PLUGIN),
						ResManager.loadKDString("反审核", "QueryMetadataHelper_8", BOS_DESIGNER_PLUGIN), UN_AUDIT, ""));

		barItemAp = new BarItemAp();
		barItemAp.setName(new LocaleString(ZH_CN,
				ResManager.loadKDString("禁用", "QueryMetadataHelper_9", BOS_DESIGNER_PLUGIN)));
		barItemAp.setId(DBServiceHelper.genStringId());
		barItemAp.setKey(DISABLE);
		barItemAp.setOperationKey(DISABLE);
		barItemAp.setParentId(parentId);
		barItemAp.setIndex(Integer.valueOf(1));
		barItemAps.add(barItemAp);
		barItemAp.getDropdownItems()
				.add(new DropdownItem(ENABLE,
						ResManager.loadKDString("启用", "QueryMetadataHelper_10", BOS_DESIGNER_PLUGIN),
						ResManager.loadKDString("启用", "QueryMetadataHelper_10", BOS_DESIGNER_PLUGIN), ENABLE, ""));

		// The export button uses the select-field export operation, not plain exportlist, and
		// carries the import dropdown.
		barItemAp = new BarItemAp();
		barItemAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("按列表引出", "QueryMetadataHelper_11",
				BOS_DESIGNER_PLUGIN)));
		barItemAp.setId(DBServiceHelper.genStringId());
		barItemAp.setKey(EXPORTLISTBYSELECTFIELDS);
		barItemAp.setOperationKey(EXPORTLISTBYSELECTFIELDS);
		barItemAp.setParentId(parentId);
		barItemAp.setIndex(Integer.valueOf(1));
		barItemAps.add(barItemAp);
		barItemAp.getDropdownItems()
				.add(new DropdownItem(IMPORT_DATA,
						ResManager.loadKDString("引入", "QueryMetadataHelper_12", BOS_DESIGNER_PLUGIN),
						ResManager.loadKDString("引入", "QueryMetadataHelper_12", BOS_DESIGNER_PLUGIN), IMPORT_DATA, ""));

		barItemAp = new BarItemAp();
		barItemAp.setName(new LocaleString(ZH_CN,
				ResManager.loadKDString("打印预览", "QueryMetadataHelper_13", BOS_DESIGNER_PLUGIN)));
		barItemAp.setId(DBServiceHelper.genStringId());
		barItemAp.setKey(PRINT_PREVIEW);
		barItemAp.setOperationKey(PRINT_PREVIEW);
		barItemAp.setParentId(parentId);
		barItemAp.setIndex(Integer.valueOf(1));
		barItemAps.add(barItemAp);
		barItemAp.getDropdownItems()
				.add(new DropdownItem(PRINT_SETTING,
						ResManager.loadKDString("打印设置", "QueryMetadataHelper_14", BOS_DESIGNER_PLUGIN),
						ResManager.loadKDString("打印设置", "QueryMetadataHelper_14", BOS_DESIGNER_PLUGIN), PRINT_SETTING,
						""));

		barItemAp = new BarItemAp();
		barItemAp.setName(new LocaleString(ZH_CN,
				ResManager.loadKDString("刷新", "QueryMetadataHelper_15", BOS_DESIGNER_PLUGIN)));
		barItemAp.setId(DBServiceHelper.genStringId());
		barItemAp.setKey(REFRESH);
		barItemAp.setOperationKey(REFRESH);
		barItemAp.setParentId(parentId);
		barItemAp.setIndex(Integer.valueOf(1));
		barItemAps.add(barItemAp);

		barItemAp = new BarItemAp();
		barItemAp.setName(new LocaleString(ZH_CN,
				ResManager.loadKDString("退出", "QueryMetadataHelper_16", BOS_DESIGNER_PLUGIN)));
		barItemAp.setId(DBServiceHelper.genStringId());
		barItemAp.setKey(CLOSE);
		barItemAp.setOperationKey(CLOSE);
		barItemAp.setParentId(parentId);
		barItemAp.setIndex(Integer.valueOf(1));
		barItemAps.add(barItemAp);

		return barItemAps;
	}
}
