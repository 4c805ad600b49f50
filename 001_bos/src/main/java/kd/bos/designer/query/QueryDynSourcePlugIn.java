/*
 * Drives the designer form that builds a multi-entity query source. The user picks a main entity,
 * imports join entities and links them with parent/child relations and join conditions. Select
 * fields, sort fields, where conditions and extension plug-ins each go into their own entry grid.
 * setDataFromEntityMetaCache loads saved metadata into these grids, and saving goes through
 * QueryMetadataHelper and then reloads the same way. Join conditions for each "parent:child" alias
 * pair are kept as JSON in the page cache: putRelInCacheData writes them and
 * setDatatoConditionEntry draws them whenever the focused relation changes. Permission and
 * operation settings also pass through the page cache to and from modal pages, and rows inherited
 * from ancestor metadata or owned by another developer are locked.
 */
package kd.bos.designer.query;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QueryPlugInField;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySortField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.mulentities.expr.QSPropExpr;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.report.QueryDataSource;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.util.StringUtils;

public class QueryDynSourcePlugIn extends AbstractBasePlugIn
    implements TabSelectListener, CellClickListener, RowClickEventListener {
  /**
   * Used only by saveMetadataToRepository, which logs repository save failures at info level
   * instead of failing the save.
   */
  public static final Log logger = LogFactory.getLog(QueryDynSourcePlugIn.class);
  public static final String BASEDATA_ID = "_id";
  public static final String IDE_OPERATIONSELECT = "ide_operationselect";
  public static final String OPERATIONS_CONTROL_VAL = "operations_control_val";
  public static final String PERMISSION_CONTROL_VAL = "permission_control_val";
  public static final String PERMISSION_FIELD_VAL = "permission_field_val";
  public static final String SELECTFIELDENTITYNUMBER = "selectfieldentitynumber";
  private static final String IDE_PERMITEMSEDIT = "ide_permitemsedit";
  private static final String BOS_DEVP_EXTAPPEXTPAGE = "bos_devp_extappextpage";
  /**
   * Page-cache key of the JSON map from "parentAlias:childAlias" to that relation's condition
   * list. clearAllData resets it to null, and the two putRelInCacheData overloads rewrite it.
   */
  public static final String QUERY_DYN_SOURCE_PLUG_IN_CACHE = "QueryDynSourcePlugInCache";
  public static final String QUERY_QUERYPLUGIN_ENTRY = "querypluginentry";
  public static final String QUERY_ENTITY_ENTRY = "queryentityentry";
  public static final String QUERY_RELATION_ENTRY = "queryrelationenrtry";
  public static final String QUERY_RELATION_CONDITION_ENTRY = "queryrelaconditionentry";
  public static final String QUERY_CONDITION_ENTRY = "queryconditionentry";
  public static final String QUERY_SELECT_FIELDS_ENTRY = "queryselectfieldsentry";
  public static final String SELECT_FIELD_ALIAS = "selectfieldalias";
  public static final String QUERY_SORT_FIELDS_ENTRY = "querysortfieldentry";
  public static final String PARENT_ENTITY_NUMBER = "parententitynumber";
  public static final String PARENT_ENTITY_ALIAS = "parententityalias";
  public static final String CHILD_ENTITY_NUMBER = "childentitynumber";
  public static final String CHILD_ENTITY_ALIAS = "childentityalias";
  public static final String CONDITION_FIELD = "conditionfield";
  public static final String CONDITION_VALUE = "conditionvalue";
  public static final String MAIN_ENTITY_NAME = "mainentityname";
  public static final String MAIN_ENTITY_ALIAS = "mainentityalias";
  public static final String RELATION_CHILD_ENTITY_PROP = "relachildentityprop";
  public static final String RELATION_CHILD_ENTITY_PROPDISNAME = "relachilddisplayname";
  public static final String RELATION_CONDITION_TYPE = "relaconditiontype";
  public static final String RELATION_PARENT_ENTITY_PROP = "relaparententityprop";
  public static final String RELATION_PARENT_ENTITY_PROPDISNAME = "relaparentdisplayname";
  public static final String PAGE_QUERY_FIELD_MODIFY_VAL_F7 = "cts_queryfieldmodifyvalf7";
  public static final String COLUMN_ENTITY_NUMBER = "entitynumber";
  public static final String COLUMN_ENTITY_ALIAS = "entityalias";
  /**
   * Separator between parent and child alias in condition cache keys, so the relation from alias A
   * to alias B2 is stored under "A:B2".
   */
  public static final String SPLIT_STRING_FLAG = ":";
  /**
   * Hidden relation-grid column holding the saved relation id. isParentJoinRelation compares it
   * with ancestor relations to tell inherited rows from rows added here.
   */
  public static final String QUERYSOURCE_JOIN_RELATION_ID = "querysourcejoinrelationid";
  /**
   * Hidden condition-grid column holding the saved condition row id. It is empty for rows created
   * in this session, so lockNotCurrentIsvQueryConditionElements skips those rows.
   */
  public static final String QS_CONDITION_ROW_ID = "qsconditionrowid";
  private static final String COPY_EXIST_DATASOURCE = "copyexistdatasource";
  private static final String BAR_SAVE = "barsave";
  private static final String BAR_PERMSET = "barpermset";
  private static final String BAR_OPERATIONS_SET = "baroperationsset";
  private static final String QUERY_ENTITY_ID = "queryEntityId";
  private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
  private static final String ITEM_ID = "itemId";
  private static final String META_TYPE = "metaType";
  private static final String PROPERTY_NAME = "propertyName";
  private static final String BIZ_APP_ID = "bizappid";
  private static final String BAR_EXTEND = "barextend";
  private static final String PARENT_ID = "parentid";
  private static final String GROUP = "group";
  private static final String CURRENT_UNIT_ID = "currentUnitId";
  private static final String CURRENT_BIZ_APP_ID = "currentBizAppId";
  private static final String QUERY_ENTITY_NUMBER = "queryEntityNumber";
  private static final String NUMBER = "number";
  private static final String VALUE = "value";
  private static final String BTN_IMPORT_ENTITY = "btnimportentity";
  private static final String BTN_SORT_FIELD_IMPORT = "btnsortfieldimport";
  private static final String BTN_QUERY_FIELD_IMPORT = "btnqueryfieldimport";
  private static final String EDIT_ENTITY_ALIAS_NAME = "editentityaliasname";
  private static final String ROW_INDEX = "rowindex";
  private static final String ENTITY_NAME = "entityname";
  private static final String COMBINATION_TYPE = "combinationtype";
  private static final String QUERY_DYN_SOURCE_PLUG_IN_9 = "QueryDynSourcePlugIn_9";
  private static final String PARENT_FIELD = "parentField";
  private static final String ENABLE_IMPORT = "enableimport";
  private static final String INHERIT_PATH = "inheritpath";
  private static final String DEV_TYPE = "devtype";
  private static final String MASTER_ID = "masterid";
  /**
   * Map key under which permission entries carry their type name, either a fixed name such as
   * "PermissionControl" or a derived one such as "TextField".
   */
  private static final String TYPE = "_Type_";
  private static final String SELECT_FIELD_ENTITY_NAME = "selectfieldentityname";
  private static final String QUERY_SELECT_FIELDS_ENTRY_ID = "queryselectfieldsentryid";
  private static final String SELECT_FIELD_DISPLAY_NAME = "selectfielddisplayname";

  /**
   * Starting map used by both putRelInCacheData overloads only when the page cache has no
   * condition entry yet. Whatever it already holds is serialized together with the new key.
   */
  private HashMap<String, List<QueryCondition>> queryDataMap = new HashMap<>();

  /**
   * Wires every toolbar, the tab container, the text edits that open field pickers, and the three
   * grids whose cell clicks must reload or relock join-condition rows.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addItemClickListeners("advcontoolbarentity");
    addItemClickListeners("advcontoolbarrelation");
    addItemClickListeners("advcontoolbarrelationdata");
    addItemClickListeners("advcontoolbarcondition");
    addItemClickListeners("advcontoolbarselectfield");
    addItemClickListeners("advcontoolbarplugin");
    addItemClickListeners("advcontoolbarsortfield");
    // 选项卡点击监听
    final Tab tabap = this.getControl("tabap");
    // tabSelected depends on this listener to reload alias choices and conditions when the
    // relation tab is entered.
    tabap.addTabSelectListener(this);
    addClickListeners(
        BAR_SAVE,
        "barcancel",
        BAR_PERMSET,
        BAR_OPERATIONS_SET,
        COPY_EXIST_DATASOURCE,
        RELATION_CHILD_ENTITY_PROP,
        RELATION_CHILD_ENTITY_PROPDISNAME,
        RELATION_PARENT_ENTITY_PROP,
        RELATION_PARENT_ENTITY_PROPDISNAME);
    // The alias combo on the toolbarap toolbar also reports item clicks to this plug-in.
    addItemClickListeners("toolbarap", CHILD_ENTITY_ALIAS);
    // 关联关系
    EntryGrid queryrelationenrtry = this.getControl(QUERY_RELATION_ENTRY);
    // Cell clicks on the relation grid make cellClick reload the condition grid for the newly
    // focused parent/child pair.
    queryrelationenrtry.addCellClickListener(this);
    queryrelationenrtry.addRowClickListener(this);
    // 查询字段监听
    EntryGrid queryselectfieldsentry = this.getControl(QUERY_SELECT_FIELDS_ENTRY);
    queryselectfieldsentry.addCellClickListener(this);
    queryselectfieldsentry.addRowClickListener(this);
    // 关联关系数据监听
    EntryGrid queryConditionentry = this.getControl(QUERY_RELATION_CONDITION_ENTRY);
    // Cell clicks on condition property columns go through cellClick, which relocks inherited
    // condition rows.
    queryConditionentry.addCellClickListener(this);
    queryConditionentry.addRowClickListener(this);
  }

  /**
   * Resolves the query entity id from the queryEntityId opening parameter first, then from the
   * model's id field. When neither is present it throws a business exception asking the user to
   * save first, so the extend and operation-setting branches stop before reading metadata.
   */
  private String getQueryFormId() {
    if (getView().getFormShowParameter().getCustomParam(QUERY_ENTITY_ID) != null) {
      return (String) getView().getFormShowParameter().getCustomParam(QUERY_ENTITY_ID);
    } else if (getView().getModel().getValue("id") != null
        && !"".equals(getView().getModel().getValue("id").toString())) {
      return (String) getView().getModel().getValue("id");
    } else {
      throw new KDBizException(
          ResManager.loadKDString(
              "请先保存查询配置。", "QueryDynSourcePlugIn_0", BOS_DESIGNER_PLUGIN, new Object[0]));
    }
  }

  /**
   * Bundles the page id with the itemId, metaType and propertyName custom params this view was
   * opened with, plus bizappid as the app id, so the opened page addresses the same designer
   * property.
   */
  private OpenParameter createOpenParameter(String formId) {
    String pageId = getView().getPageId();
    String itemId = (String) getView().getFormShowParameter().getCustomParams().get(ITEM_ID);
    String metaType = (String) getView().getFormShowParameter().getCustomParams().get(META_TYPE);
    String propertyName =
        (String) getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME);
    OpenParameter openParameter = new OpenParameter(formId, pageId, metaType, propertyName, itemId);
    openParameter.setAppId((String) getView().getFormShowParameter().getCustomParam(BIZ_APP_ID));
    return openParameter;
  }

  /**
   * Runs before a toolbar action is carried out. It validates the page before save and cancels the
   * save on errors, opens the permission page, checks whether extension is allowed, and opens the
   * operation page. For any other key it blocks deleting rows inherited from parent metadata.
   */
  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    super.beforeItemClick(evt);
    final String itemKey = evt.getItemKey();
    if (BAR_SAVE.equals(itemKey)) {
      // 保存前校验
      List<String> res = QueryDynSourceValid.pageInfoChecker(this.getModel(), this.getPageCache());
      if (!res.isEmpty()) {
        StringBuilder message = new StringBuilder();
        // All messages are joined with CRLF into one dialog body, each followed by a line break.
        for (String msg : res) {
          message.append(msg).append("\r\n");
        }
        this.getView()
            .showMessage(
                ResManager.loadKDString(
                    "校验失败", "QueryDynSourcePlugIn_1", BOS_DESIGNER_PLUGIN, new Object[0]),
                message.toString(),
                MessageTypes.Default);
        // Cancelling here keeps itemClick from running the save.
        evt.setCancel(true);
      }
    } else if (BAR_PERMSET.equals(itemKey)) {
      showPermissionSettingPage();
    } else if (BAR_EXTEND.equals(itemKey)) {
      String queryEntityId = getQueryFormId();
      AbstractMetadata formMetadata = MetadataDao.readMeta(queryEntityId, MetaCategory.Form);
      // An extension is offered only to a developer other than the one that owns the form
      // metadata; the owner gets the error in the else branch.
      String currentIsv = ISVService.getISVInfo().getId();
      if (!currentIsv.equals(formMetadata.getIsv())) {
        String bizAppId =
            (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_BIZ_APP_ID);
        // Each call returns "1" when a matching parallel-development record exists for the current
        // developer, else "0". The form must not be extended yet, and its app must already have an
        // extension app.
        String countAppNumber = getParallelExtCountByIsv(bizAppId, "bos_devportal_bizapp", PARENT_ID);
        String countFormNumber = getParallelExtCountByIsv(queryEntityId, "bos_formmeta", PARENT_ID);
        if (!"0".equals(countFormNumber)) {
          this.getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "该查询实体只允许扩展一次。",
                      "QueryDynSourcePlugIn_13",
                      BOS_DESIGNER_PLUGIN,
                      new Object[0]));
          return;
        }
        if ("0".equals(countAppNumber)) {
          this.getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "该查询实体所在的应用没有扩展应用，请先去开发平台扩展对应的应用。",
                      "QueryDynSourcePlugIn_12",
                      BOS_DESIGNER_PLUGIN,
                      new Object[0]));
        } else {
          showExtendQueryEntityPage();
        }
      } else {
        this.getView()
            .showErrorNotification(
                ResManager.loadKDString(
                    "查询实体开发商与当前开发商为同一开发商，不支持再次扩展。",
                    "QueryDynSourcePlugIn_10",
                    BOS_DESIGNER_PLUGIN,
                    new Object[0]));
      }
    } else if (BAR_OPERATIONS_SET.equals(itemKey)) {
      // Builds the operation-selection dialog from the cached permission items, then overlays the
      // operations cached in this session so unsaved edits reappear.
      OpenParameter openParameter = createOpenParameter(IDE_OPERATIONSELECT);
      // 策略属性面板控件
      List<Map<String, String>> permissionControlVals = new ArrayList<Map<String, String>>();
      // The cached permission items come from setPermissionItems at load time or from the
      // permission dialog result in closedCallBack.
      if (this.getPageCache().get(PERMISSION_CONTROL_VAL) != null) {
        permissionControlVals =
            SerializationUtils.fromJsonString(
                this.getPageCache().get(PERMISSION_CONTROL_VAL), List.class);
      }
      String queryFormId = getQueryFormId();
      AbstractMetadata formMetadata = MetadataDao.readMeta(queryFormId, MetaCategory.Form);
      // When the metadata's dev type is "2", the operation context is built from the parent form
      // id instead of this one.
      if ("2".equals(formMetadata.getDevType())) {
        queryFormId = formMetadata.getParentId();
      }
      List<Map<String, Object>> operationsConfigContext =
          QueryConfigFormHelper.getOperationsConfigContext(queryFormId, permissionControlVals);
      if (this.getPageCache().get(OPERATIONS_CONTROL_VAL) != null) {
        // Only the first context map receives the cached Operations list, matching closedCallBack,
        // which reads the result from its first map.
        Map<String, Object> permissionControl = operationsConfigContext.get(0);
        permissionControl.put(
            "Operations",
            SerializationUtils.fromJsonString(
                this.getPageCache().get(OPERATIONS_CONTROL_VAL), List.class));
      }
      openParameter.setContext(operationsConfigContext);
      FormShowParameter paramFormShowParameter =
          QueryConfigFormHelper.createFormShowParameter(openParameter, this, IDE_OPERATIONSELECT);
      // The form number is looked up again by id and passed to the dialog as formId.
      String queryEntityNumber = MetadataDao.getNumberById(getQueryFormId());
      paramFormShowParameter.setCustomParam("formId", queryEntityNumber);
      paramFormShowParameter.setShowTitle(true);
      this.getView().showForm(paramFormShowParameter);
    } else {
      // The remaining item keys include the grid delete buttons; the inheritance check runs only
      // when the model has a non-empty parent id.
      if (!StringUtils.isEmpty(this.getModel().getValue("parentid").toString())) {
        lockCurrentRowOfParentElements(evt);
      }
    }
  }

  /**
   * Tells whether formNumber holds a record whose parentId column equals id, with type "2", owned
   * by the current developer. It returns "1" or "0" as text, and callers compare the text.
   */
  private String getParallelExtCountByIsv(String id, String formNumber, String parentId) {
    QFilter q = new QFilter(parentId, "=", id);
    q.and(new QFilter("type", "=", "2")); // 并行开发
    String currentIsv = ISVService.getISVInfo().getId();
    QFilter qIsv = new QFilter("isv", "=", currentIsv);
    // For one specific developer id (compared case-insensitively), records whose isv is null or a
    // single space also count as owned by that developer.
    if ("kingdee".equalsIgnoreCase(currentIsv)) {
      QFilter qIsvNull = new QFilter("isv", "is null", Boolean.TRUE);
      qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
      qIsv = qIsv.or(qIsvNull);
    }
    // Both filters must match: the parent and type condition, and the developer condition.
    QFilter[] filters = {q, qIsv};
    String countNmuber = "0";
    // exists only tests presence, so the result is never more than "1" however many records match.
    if (QueryServiceHelper.exists(formNumber, filters)) {
      countNmuber = "1";
    }
    return countNmuber;
  }

  /**
   * Cancels a delete when the selected row of the affected grid was defined by an ancestor in the
   * inherit path. Each ancestor is checked in turn and isParentConfig is overwritten, but a cancel
   * already set stays set. The message can appear once per matching ancestor.
   */
  private void lockCurrentRowOfParentElements(final BeforeItemClickEvent evt) {
    // 锁定父本中定义的选项卡行
    boolean isParentConfig = false;
    if (this.getModel().getValue(PARENT_ID) != null) {
      // Ancestors are read from the model's saved id, which setDataFromEntityMetaCache filled in.
      final String queryEntityId = (String) this.getModel().getValue("id");
      final List<EntityMetadata> inheritMetaList = getInheritMetaList(queryEntityId);
      for (final EntityMetadata metadata : inheritMetaList) {
        final QueryEntity queryEntity = (QueryEntity) metadata.getRootEntity();
        // 判断当前选中行是否属于父本配置，即非当前开发商配置的
        if ("btnentitydelete".equals(evt.getItemKey())) {
          final DynamicObject dynObj = getEntryCurrentSelectDynamicObject(QUERY_ENTITY_ENTRY);
          isParentConfig = this.isParentEntityAlias(queryEntity, dynObj);
        } else if ("btnqueryrelationdelete".equals(evt.getItemKey())) {
          final DynamicObject dynObj = getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
          isParentConfig = this.isParentJoinRelation(queryEntity, dynObj);
        } else if ("btnrelationdatadelete".equals(evt.getItemKey())) {
          final DynamicObject dynObj =
              getEntryCurrentSelectDynamicObject(QUERY_RELATION_CONDITION_ENTRY);
          // With no focused condition row nothing would be deleted, so it never counts as
          // inherited.
          if (dynObj == null) {
            isParentConfig = false;
          } else {
            isParentConfig =
                this.isParentConditionRow(queryEntity, dynObj.getString(QS_CONDITION_ROW_ID));
          }
        } else if ("btnqueryfielddelete".equals(evt.getItemKey())) {
          final DynamicObject dynObj = getEntryCurrentSelectDynamicObject(QUERY_SELECT_FIELDS_ENTRY);
          isParentConfig = this.isParentSelectField(queryEntity, dynObj);
        }
        if (isParentConfig) {
          evt.setCancel(true);
          this.getView()
              .showMessage(
                  ResManager.loadKDString(
                      "不能删除非当前开发商的配置信息",
                      "QueryDynSourcePlugIn_2",
                      BOS_DESIGNER_PLUGIN,
                      new Object[0]));
        }
      }
    }
  }

  /**
   * Opens the modal extension page with the extension app that has the longest inheritance, the
   * original form id, number and localized name. The current group is stored in the page cache
   * because openExtendQueryEntity needs it after the modal closes.
   */
  private void showExtendQueryEntityPage() {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(BOS_DEVP_EXTAPPEXTPAGE);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    final Object currentUnitId = this.getModel().getValue(GROUP);
    // The page cache stores strings, so a missing group is stored as an empty string.
    this.getPageCache().put(CURRENT_UNIT_ID, currentUnitId == null ? "" : currentUnitId.toString());
    final FormShowParameter curFormShowParameter = this.getView().getFormShowParameter();
    String currentBizAppId = (String) curFormShowParameter.getCustomParam(CURRENT_BIZ_APP_ID);
    final String extAppId = getExtAppIdByAppId(currentBizAppId);
    // The extension app id comes from getExtAppIdByAppId and is empty when the app has no app
    // records.
    showParameter.setCustomParam("extBizAppId", extAppId);
    showParameter.setCustomParam("oriBizunitId", currentUnitId);
    // oriFormId and entityid both carry the queryEntityId this view was opened with.
    showParameter.setCustomParam("oriFormId", curFormShowParameter.getCustomParam(QUERY_ENTITY_ID));
    showParameter.setCustomParam(
        "entityid", curFormShowParameter.getCustomParam(QUERY_ENTITY_ID)); // 原实体id
    showParameter.setCustomParam("modelType", "QueryListModel");
    final OrmLocaleValue localValue = (OrmLocaleValue) this.getModel().getValue("name");
    // Only the name in the current language is passed to the extension page.
    showParameter.setCustomParam("oriBizPageName", (String) localValue.getLocaleValue());
    showParameter.setCustomParam(
        "oriBizPageNumber", curFormShowParameter.getCustomParam(QUERY_ENTITY_NUMBER));
    // The result returns to closedCallBack under BOS_DEVP_EXTAPPEXTPAGE and is handled by
    // openExtendQueryEntity.
    showParameter.setCloseCallBack(new CloseCallBack(this, BOS_DEVP_EXTAPPEXTPAGE));
    this.getView().showForm(showParameter);
  }

  /** 通过应用标识查找继承路径最长的扩展应用id */
  private String getExtAppIdByAppId(String bizAppId) {
    String extAppId = "";
    String sql = "select finheritpath,fid from t_meta_bizapp where fmasterid = ?";
    SqlParameter[] parameters = new SqlParameter[1];
    parameters[0] = new SqlParameter(":FMASTERID", 12, bizAppId);
    Map<String, String[]> map = new HashMap<String, String[]>(16);
    Map<String, String[]> inheritPaths =
        DB.query(
            DBRoute.meta,
            sql,
            parameters,
            rs -> {
              String[] inheritIdArray = null;
              try {
                // One map entry per app record with this master id, keyed by the record id.
                while (rs.next()) {
                  String inheritPathStr = rs.getString(1);
                  inheritIdArray = inheritPathStr.split(",");
                  map.put(rs.getString(2), inheritIdArray);
                }
                return map;
              } catch (SQLException e) {
                throw new KDException(
                    e, BosErrorCode.sQL, new Object[] {String.format("Error:%s", e.getMessage())});
              }
            });
    // A strict greater-than comparison, so among equal lengths the earliest entry seen is kept.
    if (inheritPaths != null && !inheritPaths.isEmpty()) {
      String id = null;
      int count = 0;
      for (Map.Entry m : inheritPaths.entrySet()) {
        if (((String[]) m.getValue()).length > count) {
          count = ((String[]) m.getValue()).length;
          id = (String) m.getKey();
        }
      }
      extAppId = id;
    }
    return extAppId;
  }

  /**
   * 构建权限情况单据类型上下文并显示权限设置页面
   */
  private void showPermissionSettingPage() {
    FormShowParameter showParameter = new FormShowParameter();
    FormShowParameter curViewShowParam = this.getView().getFormShowParameter();
    Map<String, Object> paramMap = new HashMap<String, Object>();
    // The opening parameters take precedence; the model is used only when queryEntityId was not
    // passed.
    if (curViewShowParam.getCustomParam(QUERY_ENTITY_ID) != null) {
      paramMap.put("Id", curViewShowParam.getCustomParam(QUERY_ENTITY_ID));
      paramMap.put("Key", curViewShowParam.getCustomParam(QUERY_ENTITY_NUMBER));
      // When the id comes from the opening parameters, Name also receives the number.
      paramMap.put("Name", curViewShowParam.getCustomParam(QUERY_ENTITY_NUMBER));
    } else if (this.getView().getModel().getValue("id") == null
        || "".equals(this.getView().getModel().getValue("id").toString())) {
      this.getView()
          .showErrorNotification(
              ResManager.loadKDString(
                  "请先保存查询配置。", "QueryDynSourcePlugIn_3", BOS_DESIGNER_PLUGIN, new Object[0]));
      return;
    } else {
      paramMap.put("Id", this.getView().getModel().getValue("id"));
      paramMap.put("Key", this.getView().getModel().getValue(NUMBER));
      paramMap.put("Name", this.getView().getModel().getValue("name"));
    }
    showParameter.setFormId(IDE_PERMITEMSEDIT);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    List<List<Map<String, Object>>> contextList = new ArrayList<List<Map<String, Object>>>();
    List<Map<String, Object>> entityInfoList = new ArrayList<Map<String, Object>>();
    // 替换策略属性面板的类型为查询实体
    paramMap.put("_TYPE_", "QueryEntity");
    // 查询实体的策略控制信息
    if (this.getPageCache().get("PermissionControl") != null) {
      Map permissionControlMap =
          SerializationUtils.fromJsonString(
              this.getPageCache().get("PermissionControl"), Map.class);
      // Only the inner value of the cached {"value": ...} wrapper is passed to the dialog.
      paramMap.put("PermissionControl", permissionControlMap.get("value"));
    }
    // 查询实体的策略维度信息
    if (this.getPageCache().get("PermissionDimension") != null) {
      Map permissionDimensionMap =
          SerializationUtils.fromJsonString(
              this.getPageCache().get("PermissionDimension"), Map.class);
      paramMap.put("PermissionDimension", permissionDimensionMap.get("value"));
    }
    entityInfoList.add(paramMap);
    // 将查询实体的上的各个字段也放到list里面，这样操作权限tree控件会把它正常构建出来
    if (this.getPageCache().get(PERMISSION_FIELD_VAL) != null) {
      List querySelectFieldList =
          SerializationUtils.fromJsonString(
              this.getPageCache().get(PERMISSION_FIELD_VAL), List.class);
      entityInfoList.addAll(querySelectFieldList);
      contextList.add(entityInfoList);
    }
    // 维护策略属性面板上控件值
    Map contextMap = new HashMap();
    contextMap.put("context", contextList);
    if (this.getPageCache().get(PERMISSION_CONTROL_VAL) != null) {
      // The permission items cached at load or from a previous dialog are passed back as value, so
      // the dialog shows the current selection.
      contextMap.put(
          "value",
          SerializationUtils.fromJsonString(
              this.getPageCache().get(PERMISSION_CONTROL_VAL), List.class));
    }
    showParameter.setCustomParams(contextMap);
    // The dialog result returns to closedCallBack under IDE_PERMITEMSEDIT, which caches only its
    // value part.
    showParameter.setCloseCallBack(new CloseCallBack(this, IDE_PERMITEMSEDIT));
    this.getView().showForm(showParameter);
  }

  /**
   * Handles an action after beforeItemClick allowed it. Save stores the metadata, clears all grids
   * and reloads them from the stored metadata so ids and locks match the saved state. In
   * ReportList mode it hands the data source back to the report page, then saves to the
   * repository.
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    if (COPY_EXIST_DATASOURCE.equals(itemKey)) {
      // Copying lists existing query sources of model type QueryListModel; the picked id returns
      // through closedCallBack under COPY_EXIST_DATASOURCE.
      ListShowParameter showParameter =
          ShowFormHelper.createShowListForm("cts_querydynsourcelist", false, 0, true);
      showParameter.setCustomParam("modeltype", "QueryListModel");
      showParameter.setCloseCallBack(new CloseCallBack(this, COPY_EXIST_DATASOURCE));
      this.getView().showForm(showParameter);
    } else {
      if (BAR_SAVE.equals(itemKey)) {
        // 保存数据元数据
        final QueryMetadataHelper queryMetadataHelper = new QueryMetadataHelper();
        // saveQueryMetadata returns the id of the stored metadata, which the reload and the
        // repository save then use.
        final String id = queryMetadataHelper.saveQueryMetadata(this, this.getModel());
        final String type = (String) this.getModel().getValue("dstype");
        // 保存后重新加载数据
        clearAllData();
        setDataFromEntityMetaCache(id);
        if ("ReportList".equals(type)) {
          // In ReportList mode this also closes the view after returning the data source to the
          // parent.
          returnDataToReportPage();
        }
        this.saveMetadataToRepository(this.getModel(), id);
        this.getView()
            .showSuccessNotification(
                ResManager.loadKDString(
                    "保存成功。", "QueryDynSourcePlugIn_4", BOS_DESIGNER_PLUGIN, new Object[0]));
      }
      if (BTN_IMPORT_ENTITY.equals(itemKey)) {
        // Entity import offers base data, bill and balance models; the list may return several
        // rows, and setImportEntry adds one entity row for each.
        ListShowParameter showParameter =
            ShowFormHelper.createShowListForm("bos_entityobject", true, 0, true);
        showParameter.setCustomParam("modeltype", "BaseFormModel,BillFormModel,BalanceModel");
        showParameter.setCloseCallBack(new CloseCallBack(this, BTN_IMPORT_ENTITY));
        this.getView().showForm(showParameter);
      } else if ("btnentitydelete".equals(itemKey)) {
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
        // Deleting from an empty entity grid stops here with a tip before any grid-specific
        // handling.
        if (dynColl.isEmpty()) {
          this.getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请选择要执行的数据。",
                      "QueryDynSourcePlugIn_5",
                      BOS_DESIGNER_PLUGIN,
                      new Object[0]));
          return;
        }
        deleteEntryRow(QUERY_ENTITY_ENTRY);
      }
      DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
      // Warns when the entity grid is missing or its first row has no entity number; processing
      // still goes on to the grid-specific buttons.
      if (dynColl == null
          || (dynColl.size() != 0
              && dynColl.get(0).getString(COLUMN_ENTITY_NUMBER) == null)) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请选择要执行的数据。",
                    "QueryDynSourcePlugIn_5",
                    BOS_DESIGNER_PLUGIN,
                    new Object[0]));
      }
      queryEntryButtonEvents(itemKey);
    }
  }

  /**
   * Dispatches the add, delete and import buttons of the relation, relation-condition, sort,
   * where-condition, select-field and plug-in grids. The if blocks are independent, but each key
   * matches at most one branch.
   */
  private void queryEntryButtonEvents(String itemKey) {
    // 关联关系
    if ("btnqueryrelationaddnew".equals(itemKey)) {
      // A new relation row starts empty; its conditions reach the cache only once condition cells
      // are edited or a delete recaches them.
      this.getModel().createNewEntryRow(QUERY_RELATION_ENTRY);
    } else if ("btnqueryrelationdelete".equals(itemKey)) {
      deleteEntryRow(QUERY_RELATION_ENTRY);
    }
    // 关联关系数据
    if ("btnrelationdataaddnew".equals(itemKey)) {
      this.getModel().createNewEntryRow(QUERY_RELATION_CONDITION_ENTRY);
    } else if ("btnrelationdatadelete".equals(itemKey)) {
      deleteEntryRow(QUERY_RELATION_CONDITION_ENTRY);
    }
    // 排序字段
    if (BTN_SORT_FIELD_IMPORT.equals(itemKey)) {
      // Sort import and select-field import both build the alias tree from the relation grid
      // before opening the field picker.
      List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation();
      importQuerySortField(queryEntityList);
    } else if ("btnsortfielddelete".equals(itemKey)) {
      deleteEntryRow(QUERY_SORT_FIELDS_ENTRY);
    }
    // 查询条件
    if ("btnconditionaddnew".equals(itemKey)) {
      this.getModel().createNewEntryRow(QUERY_CONDITION_ENTRY);
    } else if ("btnconditiondelete".equals(itemKey)) {
      deleteEntryRow(QUERY_CONDITION_ENTRY);
    }
    // 字段导入
    if (BTN_QUERY_FIELD_IMPORT.equals(itemKey)) {
      List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation();
      importQuerySelectField(queryEntityList);
    }
    // 拓展插件
    if ("btnpluginaddnew".equals(itemKey)) {
      this.getModel().createNewEntryRow(QUERY_QUERYPLUGIN_ENTRY);
    } else if ("btnplugindelete".equals(itemKey)) {
      deleteEntryRow(QUERY_QUERYPLUGIN_ENTRY);
    }
  }

  /**
   * Opens the field picker when a relation condition's child or parent property box is clicked. It
   * needs a focused relation row with the required aliases and a focused condition row; otherwise
   * it returns without doing anything.
   */
  @Override
  public void click(EventObject evt) {
    if (evt.getSource() instanceof TextEdit) {
      TextEdit textEdit = (TextEdit) evt.getSource();
      // The property box and its display-name box behave the same, and both open the child picker.
      if (RELATION_CHILD_ENTITY_PROP.equals(textEdit.getKey())
          || RELATION_CHILD_ENTITY_PROPDISNAME.equals(textEdit.getKey())) {
        DynamicObject dynRelationObject =
            getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
        if (dynRelationObject == null) {
          return;
        }
        String childEntityAlias = dynRelationObject.getString(CHILD_ENTITY_ALIAS);
        // A relation without a child alias has no entity whose fields could be listed.
        if (childEntityAlias == null) {
          return;
        }
        DynamicObject dynRelaCondtionObject =
            getEntryCurrentSelectDynamicObject(QUERY_RELATION_CONDITION_ENTRY);
        if (dynRelaCondtionObject == null) {
          return;
        }
        String childEntityProp = dynRelaCondtionObject.getString(RELATION_CHILD_ENTITY_PROP);
        // The alias resolves to an entity number through the entity grid or the main entity. The
        // current property value is passed to the picker as selectfieldvalue.
        String childEntityNumber = getEntityNumberByAlias(childEntityAlias);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(childEntityNumber);
        // 构造树形结构
        TreeNode childEntityFieldTreeNode = buildTreeNodesByEntityType(dt);
        showQueryFieldModifyValForm(
            childEntityFieldTreeNode,
            childEntityNumber,
            childEntityAlias,
            RELATION_CHILD_ENTITY_PROP,
            childEntityProp);

      } else if (RELATION_PARENT_ENTITY_PROP.equals(textEdit.getKey())
          || RELATION_PARENT_ENTITY_PROPDISNAME.equals(textEdit.getKey())) {
        // The parent picker shows the parent entity's tree with the child entity's tree nested
        // under it. closedCallBack then strips the parent-number prefix or treats the pick as a
        // child field.
        DynamicObject dynRelationObject =
            getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
        if (dynRelationObject == null) {
          return;
        }
        String parentEntityAlias = dynRelationObject.getString(PARENT_ENTITY_ALIAS);
        String childEntityAlias = dynRelationObject.getString(CHILD_ENTITY_ALIAS);
        if (parentEntityAlias == null || childEntityAlias == null) {
          return;
        }
        DynamicObject dynRelaCondtionObject =
            getEntryCurrentSelectDynamicObject(QUERY_RELATION_CONDITION_ENTRY);
        if (dynRelaCondtionObject == null) {
          return;
        }
        String cparentEntityProp = dynRelaCondtionObject.getString(RELATION_PARENT_ENTITY_PROP);
        String parentEntityNumber = getEntityNumberByAlias(parentEntityAlias);
        String childEntityNumber = getEntityNumberByAlias(childEntityAlias);
        // 子实体的属性树结构
        MainEntityType childDT = EntityMetadataCache.getDataEntityType(childEntityNumber);
        MainEntityType parentDT = EntityMetadataCache.getDataEntityType(parentEntityNumber);
        TreeNode childEntityFieldTreeNode = buildTreeNodesByEntityType(childDT);
        // The nested child tree is marked collapsed and not opened before it is added under the
        // parent tree.
        childEntityFieldTreeNode.setExpend(false);
        childEntityFieldTreeNode.setIsOpened(false);
        TreeNode parentEntityFieldTreeNode = buildTreeNodesByEntityType(parentDT);
        parentEntityFieldTreeNode.addChild(childEntityFieldTreeNode);
        showQueryFieldModifyValForm(
            parentEntityFieldTreeNode,
            parentEntityNumber,
            parentEntityAlias,
            RELATION_PARENT_ENTITY_PROP,
            cparentEntityProp);
      }
    }

  }

  /**
   * Builds the field tree of one entity with its primary key field included; the ".id" argument is
   * passed to QueryEntityParseHelper unchanged.
   */
  private TreeNode buildTreeNodesByEntityType(MainEntityType mainEntityType) {
    QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
    parameter.setIncludePKField(true);
    TreeNode EntityFieldTreeNode =
        QueryEntityParseHelper.buildBillTreeNodes(parameter, true, ".id");
    return EntityFieldTreeNode;
  }

  /**
   * Keeps dependent data in step with edits. A new entity number fills the alias, and condition
   * edits are cached. A different main entity clears all grids, an alias edit removes rows using
   * the old alias, and a relation alias change empties the condition grid.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    ChangeData[] changeData = e.getChangeSet();
    String controlKey = e.getProperty().getName();
    if (COLUMN_ENTITY_NUMBER.equals(controlKey)) {
      if (changeData != null && changeData.length > 0) {
        for (int i = 0; i < changeData.length; i++) {
          DynamicObject newEntityDynObj = (DynamicObject) changeData[i].getNewValue();
          if (newEntityDynObj == null) {
            continue;
          }
          String entityNumber = (String) newEntityDynObj.get(NUMBER);
          // The alias is written to the focused entity row and defaults to the entity number:
          // choosing entity number X gives alias X.
          int rowIndex = this.getModel().getEntryCurrentRowIndex(QUERY_ENTITY_ENTRY);
          this.getModel().setValue(COLUMN_ENTITY_ALIAS, entityNumber, rowIndex);
        }
      }
    } else if (RELATION_PARENT_ENTITY_PROP.equals(controlKey)
        || RELATION_CHILD_ENTITY_PROP.equals(controlKey)
        || RELATION_CONDITION_TYPE.equals(controlKey)) {
      // Each condition cell edit rewrites the cached list of the focused relation, so switching
      // relations and coming back shows the edit.
      putRelInCacheData();
    } else if (MAIN_ENTITY_NAME.equals(controlKey)) {
      if (changeData != null && changeData.length > 0) {
        DynamicObject newDynObj = (DynamicObject) changeData[0].getNewValue();
        DynamicObject oldDynObj = (DynamicObject) changeData[0].getOldValue();
        if (newDynObj != null) {
          this.getModel().setValue(MAIN_ENTITY_ALIAS, newDynObj.getString(NUMBER));
          this.getModel().setValue(EDIT_ENTITY_ALIAS_NAME, newDynObj.getString(NUMBER));
          this.getView().updateView(MAIN_ENTITY_ALIAS);
          // Only a switch to a different main entity clears the grids; the first choice, with a
          // null old value, keeps them.
          if (oldDynObj != null && !oldDynObj.getString(NUMBER).equals(newDynObj.getString(NUMBER))) {
            clearAllData();
          }
        } else {
          // Removing the main entity clears its alias but leaves the grids in place.
          this.getModel().setValue(MAIN_ENTITY_ALIAS, null);
        }
      }
    } else if (MAIN_ENTITY_ALIAS.equals(controlKey)
        || COLUMN_ENTITY_ALIAS.equals(controlKey)) {
      if (changeData != null && changeData.length > 0) {
        // The old alias identifies the rows to remove, and assembleQueryEntityCombo then rebuilds
        // the alias choices from the current aliases.
        String alias = (String) changeData[0].getOldValue();
        cleanChangeAliasData(alias);

        assembleQueryEntityCombo();
      }

    } else if (PARENT_ENTITY_ALIAS.equals(controlKey) || CHILD_ENTITY_ALIAS.equals(controlKey)) {
      // 父子关联实体，清除关联关系数据
      AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
      model.deleteEntryData(QUERY_RELATION_CONDITION_ENTRY);
    }
  }

  /**
   * Pushes the saved metadata id to the version repository with the session id that clientCallBack
   * cached. Any exception is only logged, so the save still reports success.
   */
  private void saveMetadataToRepository(IDataModel dataModel, String id) {
    final Object currentApp = dataModel.getValue("currentappid");
    String currentAppId = "";
    if (currentApp != null) {
      currentAppId = currentApp.toString();
    }
    try {
      GitSaveMetadata saveMetadata = new GitSaveMetadata();
      String gitSessionId = (String) this.getPageCache().get("gitSessionId");
      saveMetadata.saveMetadataToRepository(gitSessionId, currentAppId, id, "page");
    } catch (Exception e) {
      logger.info("git save metadata error", e);
    }
  }

  /**
   * Removes select-field rows and relation rows that used the old alias. The notice appears only
   * when relation rows were removed and mentions the fields too when fields were also removed. The
   * condition grid is then reloaded from the cache for the now-focused relation.
   */
  private void cleanChangeAliasData(String oldAlias) {
    Boolean delSelectedFieldFlag = deleteSelectFieldsEntryRows(oldAlias);
    Boolean delRelatedEntityflag = deleteRelationEntryRows(oldAlias);
    if (delRelatedEntityflag) {
      String notice = ResManager.loadKDString("实体别名已修改，需要重新设置连接关系", "QueryDynSourcePlugIn_11", BOS_DESIGNER_PLUGIN);
      if (delSelectedFieldFlag) {
        notice = String.format(ResManager.loadKDString("%s和查询字段", "QueryDynSourcePlugIn_8", BOS_DESIGNER_PLUGIN), notice);
      }
      this.getView().showErrorNotification(notice);
      setDatatoConditionEntry();
    }
  }

  /**
   * Returns the focused row of the named grid, or null when the key is empty, no row is focused
   * (index -1) or the grid has no rows.
   */
  private DynamicObject getEntryCurrentSelectDynamicObject(final String entryPropNumber) {
    DynamicObject dynObject = null;
    if (!StringUtils.isEmpty(entryPropNumber)) {
      DynamicObjectCollection dynColl = this.getModel().getEntryEntity(entryPropNumber);
      int selectRowIndex = this.getModel().getEntryCurrentRowIndex(entryPropNumber);
      if (selectRowIndex >= 0 && dynColl.size() > 0) {
        dynObject = dynColl.get(selectRowIndex);
      }
    }
    return dynObject;
  }

  /**
   * Opens the single-field picker with the serialized tree, alias, entity number and current
   * value. rowindex is the condition grid's focused row for child properties, 0 for parent
   * properties and -1 otherwise. actionId routes the result in closedCallBack.
   */
  private void showQueryFieldModifyValForm(
      TreeNode entityFieldTreeNode,
      String entityNumber,
      String entityAlias,
      String actionId,
      final String selectFieldValue) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(PAGE_QUERY_FIELD_MODIFY_VAL_F7);
    // The tree goes to the picker as a JSON string under the "treenodes" key.
    String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
    showParameter.getCustomParams().put("treenodes", nodesJson);
    showParameter.getCustomParams().put(COLUMN_ENTITY_ALIAS, entityAlias);
    showParameter.getCustomParams().put(COLUMN_ENTITY_NUMBER, entityNumber);
    showParameter.getCustomParams().put("selectfieldvalue", selectFieldValue);
    if (RELATION_CHILD_ENTITY_PROP.equals(actionId)) {
      showParameter
          .getCustomParams()
          .put(ROW_INDEX, this.getModel().getEntryCurrentRowIndex(QUERY_RELATION_CONDITION_ENTRY));
    } else if (RELATION_PARENT_ENTITY_PROP.equals(actionId)) {
      showParameter.getCustomParams().put(ROW_INDEX, 0);
    } else {
      showParameter.getCustomParams().put(ROW_INDEX, -1);
    }
    showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  /**
   * Opens the field picker. ismulti is passed as the text "true" or "false", and import results
   * come back as one comma-separated string.
   */
  private void showQuerySelectFieldForm(
      TreeNode entityFieldTreeNode, final String isMultiSelect, String actionId) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("cts_queryfieldf7");
    String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
    showParameter.getCustomParams().put("treenodes", nodesJson);
    showParameter.getCustomParams().put("ismulti", isMultiSelect);
    showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  /**
   * Routes each modal result by its action id: condition property picks, entity imports, field
   * imports, where-condition field and value picks, sort imports, copies of an existing source,
   * permission settings, the extension result and operation settings. Empty results leave the form
   * unchanged.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    // Action ids are compared case-insensitively in most branches; the where-condition field and
    // value branches use exact equals.
    if (closedCallBackEvent.getActionId().equalsIgnoreCase(RELATION_CHILD_ENTITY_PROP)
        || closedCallBackEvent.getActionId().equalsIgnoreCase(RELATION_PARENT_ENTITY_PROP)) {
      DynamicObjectCollection dynColl =
          this.getModel().getEntryEntity(QUERY_RELATION_CONDITION_ENTRY);
      int selectRowIndex =
          this.getModel().getEntryCurrentRowIndex(QUERY_RELATION_CONDITION_ENTRY);
      // flag 1 means the child property was picked, and 2 means the parent property was picked.
      int flag;
      flag =
          closedCallBackEvent.getActionId().equalsIgnoreCase(RELATION_CHILD_ENTITY_PROP) ? 1 : 2;
      // Nothing is written when no condition row is focused or the picker returned nothing.
      if (selectRowIndex >= 0) {
        DynamicObject dynObject = dynColl.get(selectRowIndex);
        String selectFieldNumber = (String) closedCallBackEvent.getReturnData();
        if (!StringUtils.isEmpty(selectFieldNumber)) {
          String selectFieldDisplayName = "";
          if (flag == 2) {
            DynamicObject entryCurrentSelectDynamicObject =
                getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
            // With no focused relation the alias is null, the number lookup returns null, and the
            // pick is then labelled as a child field.
            String mainEntityAlias =
                entryCurrentSelectDynamicObject == null
                    ? null
                    : entryCurrentSelectDynamicObject.get(PARENT_ENTITY_ALIAS).toString();
            String mainEntityName = getEntityNumberByAlias(mainEntityAlias);
            // A parent pick prefixed with the parent entity number, such as "X.f" for number X, is
            // stored as "f" and labelled as a parent field. Any other value came from the nested
            // child tree.
            if (mainEntityName != null && selectFieldNumber.startsWith(mainEntityName)) {
              selectFieldNumber = selectFieldNumber.substring(mainEntityName.length() + 1);
              selectFieldDisplayName = this.assembleRelPropDisplayName(selectFieldNumber, 2);
            } else {
              selectFieldDisplayName = this.assembleRelPropDisplayName(selectFieldNumber, 1);
            }
          } else {
            selectFieldDisplayName = this.assembleRelPropDisplayName(selectFieldNumber, 1);
          }
          // Only the side that was picked is written, both its value and its label, so the other
          // side keeps its earlier choice.
          if (flag == 1) {
            dynObject.set(RELATION_CHILD_ENTITY_PROP, selectFieldNumber);
            dynObject.set(RELATION_CHILD_ENTITY_PROPDISNAME, selectFieldDisplayName);
          } else {
            dynObject.set(RELATION_PARENT_ENTITY_PROP, selectFieldNumber);
            dynObject.set(RELATION_PARENT_ENTITY_PROPDISNAME, selectFieldDisplayName);
          }
          // The grid is redrawn first, and the whole condition list is then recached for the
          // focused relation.
          this.getView().updateView(QUERY_RELATION_CONDITION_ENTRY);
          // 子表/父表字段发生变化，都要存储数据
          this.putRelInCacheData();
        }
      }
    } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(BTN_IMPORT_ENTITY)) {
      setImportEntry(closedCallBackEvent);
    } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(BTN_QUERY_FIELD_IMPORT)) {
      final String returnFieldNames = (String) closedCallBackEvent.getReturnData();
      if (StringUtils.isEmpty(returnFieldNames)) {
        return;
      }
      // setQueryFields appends only fields whose alias is not already in the select-field grid.
      setQueryFields(returnFieldNames);
    } else if (CONDITION_FIELD.equals(closedCallBackEvent.getActionId())) {
      final String returnFieldNames = (String) closedCallBackEvent.getReturnData();
      if (StringUtils.isEmpty(returnFieldNames)) {
        return;
      }
      // A where-condition pick needs a focused condition row; without one a system error is
      // raised.
      DynamicObject dynObj = getDynamicObjectOfSelectedEntry(QUERY_CONDITION_ENTRY);
      if (dynObj == null) {
        throw new KDException(BosErrorCode.systemError);
      }
      dynObj.set(CONDITION_FIELD, returnFieldNames);
      this.getView().updateView(QUERY_CONDITION_ENTRY);
    } else if (CONDITION_VALUE.equals(closedCallBackEvent.getActionId())) {
      final String returnFieldNames = (String) closedCallBackEvent.getReturnData();
      if (StringUtils.isEmpty(returnFieldNames)) {
        return;
      }
      DynamicObject dynObj = getDynamicObjectOfSelectedEntry(QUERY_CONDITION_ENTRY);
      if (dynObj == null) {
        throw new KDException(BosErrorCode.systemError);
      }
      dynObj.set(CONDITION_VALUE, returnFieldNames);
      this.getView().updateView(QUERY_CONDITION_ENTRY);
    } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(BTN_SORT_FIELD_IMPORT)) {
      final String returnFieldNames = (String) closedCallBackEvent.getReturnData();
      if (StringUtils.isEmpty(returnFieldNames)) {
        return;
      }
      setSortField(returnFieldNames);
    } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(COPY_EXIST_DATASOURCE)) {
      // Each selected source clears all grids and loads into them, so with several selections only
      // the last one remains.
      ListSelectedRowCollection selectRowColl =
          (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
      if (selectRowColl != null && !selectRowColl.isEmpty()) {
        for (ListSelectedRow selectRow : selectRowColl) {
          final Object id = selectRow.getPrimaryKeyValue();
          // Null or empty primary keys are skipped.
          if (id != null && !"".equals(id)) {
            clearAllData();
            setDataFromEntityMetaCacheByDataSourceId((String) id.toString());
          }
        }
      }
    } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(IDE_PERMITEMSEDIT)) {
      Map<String, Object> permSetMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
      if (permSetMap != null) {
        // Only the value part of the dialog result is cached, and showPermissionSettingPage passes
        // it back as value next time.
        this.getPageCache().put(PERMISSION_CONTROL_VAL, SerializationUtils.toJsonString(permSetMap.get(VALUE)));
      }
    } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(BOS_DEVP_EXTAPPEXTPAGE)) {
      openExtendQueryEntity(closedCallBackEvent);
    } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(IDE_OPERATIONSELECT)
        && closedCallBackEvent.getReturnData() != null) {
      List<Map<String, Object>> operationSelectListMap =
          (List<Map<String, Object>>) closedCallBackEvent.getReturnData();
      // The operations value from the first returned map replaces the cached list, and the
      // operation dialog reads it back on its next opening.
      Map<String, Object> operations = (Map<String, Object>) operationSelectListMap.get(0).get("operations");
      this.getPageCache().put(OPERATIONS_CONTROL_VAL, SerializationUtils.toJsonString(operations.get(VALUE)));
    }
  }

  /**
   * Receives the client local-storage value requested in afterBindData and caches its actonResult
   * as the repository session id, or an empty string when the parameter is blank.
   */
  @Override
  public void clientCallBack(ClientCallBackEvent e) {
    final Map<String, Object> param = e.getParam();
    if ("gitmsg".equals(e.getName())) {
      if (kd.bos.dataentity.utils.StringUtils.isNotBlank(param)) {
        String gitSessionId = (String) param.get("actonResult");
        this.getPageCache().put("gitSessionId", gitSessionId);
      } else {
        this.getPageCache().put("gitSessionId", "");
      }
    }
  }

  /**
   * On success opens the new extension in edit mode in a new main tab of the parent view. It
   * passes the extension's id, number, app id and the group cached before the modal opened, then
   * closes this designer. On failure the returned message is shown.
   */
  private void openExtendQueryEntity(ClosedCallBackEvent closedCallBackEvent) {
    final Map dataMap = (Map) closedCallBackEvent.getReturnData();
    if (dataMap == null) {
      return;
    }
    final Boolean isSuccess = (Boolean) dataMap.get("success");
    if (isSuccess) {
      JSONObject jsonObject = (JSONObject) dataMap.get("data");
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("cts_querydynsource");
      showParameter.setStatus(OperationStatus.EDIT);
      showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      // bizpageid in the returned data is the id of the newly created extension form; its number
      // is looked up from it.
      final String queryEntityId = (String) jsonObject.get("bizpageid");
      final String queryEntityNumber = MetadataDao.getNumberById(queryEntityId);
      showParameter.setCustomParam(QUERY_ENTITY_NUMBER, queryEntityNumber);
      showParameter.setCustomParam(QUERY_ENTITY_ID, queryEntityId);
      showParameter.setCustomParam(CURRENT_BIZ_APP_ID, jsonObject.get("bizappid"));
      showParameter.setCustomParam(CURRENT_UNIT_ID, this.getPageCache().get(CURRENT_UNIT_ID));
      this.getView().getParentView().showForm(showParameter);
      // 将打开扩展页面的指令发送到父页面
      this.getView().sendFormAction(this.getView().getParentView());
      this.getView().close();
    } else {
      this.getView().showErrorNotification((String) dataMap.get("message"));
    }
  }

  private void clearAllData() {
    // Putting null discards the cached join conditions so that none carry over into the next
    // loaded source.
    this.getPageCache().put(QUERY_DYN_SOURCE_PLUG_IN_CACHE, null);
    // Each grid is emptied only when it has rows. Header fields such as name, number and main
    // entity are left as they are.
    if (this.getModel().getEntryRowCount(QUERY_ENTITY_ENTRY) > 0) {
      this.getModel().deleteEntryData(QUERY_ENTITY_ENTRY);
    }
    if (this.getModel().getEntryRowCount(QUERY_RELATION_ENTRY) > 0) {
      this.getModel().deleteEntryData(QUERY_RELATION_ENTRY);
    }
    if (this.getModel().getEntryRowCount(QUERY_RELATION_CONDITION_ENTRY) > 0) {
      this.getModel().deleteEntryData(QUERY_RELATION_CONDITION_ENTRY);
    }
    if (this.getModel().getEntryRowCount(QUERY_CONDITION_ENTRY) > 0) {
      this.getModel().deleteEntryData(QUERY_CONDITION_ENTRY);
    }
    if (this.getModel().getEntryRowCount(QUERY_SORT_FIELDS_ENTRY) > 0) {
      this.getModel().deleteEntryData(QUERY_SORT_FIELDS_ENTRY);
    }
    if (this.getModel().getEntryRowCount(QUERY_SELECT_FIELDS_ENTRY) > 0) {
      this.getModel().deleteEntryData(QUERY_SELECT_FIELDS_ENTRY);
    }
    if (this.getModel().getEntryRowCount(QUERY_QUERYPLUGIN_ENTRY) > 0) {
      this.getModel().deleteEntryData(QUERY_QUERYPLUGIN_ENTRY);
    }

  }

  /**
   * Builds the label shown for a join-condition property as "label(name)". flag 1 uses the focused
   * child alias and resolves a label only for paths of two or more segments starting with that
   * alias or its entity number. flag 2 uses the parent alias and strips the entity name from the
   * front of the found label. Otherwise the raw name is returned.
   */
  private String assembleRelPropDisplayName(String propName, int flag) {
    String entityAlias = "";
    if (flag == 1) {
      entityAlias = getCurrentSelectedChildEntityAlias();
    } else {
      entityAlias = getCurrentSelectedParentEntityAlias();
    }
    String entityNumber = getEntityNumberByAlias(entityAlias);
    // An alias whose entity name cannot be resolved raises a system error instead of producing a
    // partial label.
    String entityName = getEntityNameByAlias(entityAlias);
    if (entityName == null) {
      throw new KDException(BosErrorCode.systemError);
    }
    String propDisplayName = propName;
    final String[] propNames = StringUtils.split(propName, true, '.');
    // Example: child alias B2 named Order with field qty captioned Quantity turns "B2.qty" into
    // "Order.Quantity(B2.qty)".
    if (flag == 1
        && propNames.length > 1
        && (propNames[0].equals(entityAlias) || propNames[0].equals(entityNumber))) {
      final String displayName = findPorpDisplayName(entityNumber, entityName, propName);
      propDisplayName = displayName + "(" + propName + ")";
    } else if (flag == 2) {
      String displayName = findPorpDisplayName(entityNumber, entityName, propName);
      displayName = displayName.substring((entityName).length() + 1);
      propDisplayName = displayName + "(" + propName + ")";
    }
    return propDisplayName;
  }

  /**
   * Resolves a dotted path to a label prefixed with the entity name. The segment count decides the
   * split: three segments give base-data field and property, four give base-data field and a
   * two-part property, and any other count uses the last segment only. A top-level property named
   * like the base-data part is resolved through findPropertity and ends the loop.
   */
  private String findPorpDisplayName(String entityNumber, String entityName, String propName) {
    String displayName = "";
    final String[] propNames = StringUtils.split(propName, true, '.');
    String fieldValue = null;
    String fieldBaseData = "";
    // Examples: "A.base.f" gives base "base" and field "f"; "A.base.x.y" gives base "base" and
    // field "x.y"; "A.f" gives field "f".
    if (propNames.length == 0) {
      fieldValue = propName;
    } else if (propNames.length == 3) {
      fieldBaseData = propNames[propNames.length - 2];
      fieldValue = propNames[propNames.length - 1];
    } else if (propNames.length == 4) {
      fieldBaseData = propNames[propNames.length - 3];
      fieldValue = propNames[propNames.length - 2] + "." + propNames[propNames.length - 1];
    } else {
      fieldValue = propNames[propNames.length - 1];
    }
    IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
    DataEntityPropertyCollection properties = dataEntityType.getProperties();
    String baseName = "";
    for (final IDataEntityProperty dtProp : properties) {
      // Properties other than the base-data one can still supply the label when their name equals
      // the field part; a later match overwrites an earlier one.
      if (!dtProp.getName().equals(fieldBaseData)) {
        if (dtProp.getName().equals(fieldValue)) {
          if (dtProp.getDisplayName() != null) {
            displayName = dtProp.getDisplayName().toString();
          } else {
            displayName = dtProp.getAlias();
          }
        }
        continue;
      }
      // The base-data property's own label or alias becomes the middle part of the result.
      if (dtProp.getDisplayName() != null) {
        baseName = dtProp.getDisplayName().toString();
      } else {
        baseName = dtProp.getAlias();
      }
      displayName = findPropertity(fieldValue, dtProp);
      break;
    }
    // With a base-data part the result reads "Entity.Base.Field"; without one it reads
    // "Entity.Field".
    if (!StringUtils.isEmpty(baseName)) {
      displayName = baseName + "." + displayName;
    }
    displayName = entityName + "." + displayName;
    return displayName;
  }

  private void setDataFromEntityMetaCacheByDataSourceId(final String dataSourceId) {
    // For a copied number "q1" the form shows "q1_rpt"; the name gets the same suffix added to its
    // string form.
    setDataFromEntityMetaCache(dataSourceId);
    // 复制的名称字段和number字段后面拼接_rpt,为不冲突
    getModel().setValue("name", getModel().getValue("name").toString() + "_rpt");
    getModel().setValue(NUMBER, getModel().getValue(NUMBER) + "_rpt");
  }

  /**
   * Appends one entity row per selected list row, taking name and number from the row and using
   * the number as the alias. Importing the same entity twice therefore gives two rows with the
   * same alias.
   */
  private void setImportEntry(ClosedCallBackEvent closedCallBackEvent) {
    ListSelectedRowCollection selectRowColl =
        (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
    if (selectRowColl != null) {
      TableValueSetter vs = new TableValueSetter();
      vs.addField(ENTITY_NAME);
      vs.addField(COLUMN_ENTITY_NUMBER);
      vs.addField(COLUMN_ENTITY_ALIAS); // 别名默认跟实体编码一致
      for (ListSelectedRow selectRow : selectRowColl) {
        vs.addRow(new Object[] {selectRow.getName(), selectRow.getNumber(), selectRow.getNumber()});
      }
      AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
      // Batch creation appends after existing entity rows rather than replacing them.
      model.batchCreateNewEntryRow(QUERY_ENTITY_ENTRY, vs);
    }
  }

  /**
   * Turns each comma-separated path into an ascending sort row. The second-to-last segment is
   * tried as an alias, falling back to the main alias. The last segment is looked up among that
   * entity's top-level properties for the label, which stays empty when there is no match.
   */
  private void setSortField(final String fields) {
    final String[] FieldNames = fields.split(",");
    final TableValueSetter vs = new TableValueSetter();
    vs.addField("sortfieldalias");
    vs.addField("sortfieldname");
    vs.addField("sorttype");
    for (int i = 0; i < FieldNames.length; i++) {
      final String fullFieldName = FieldNames[i];
      final String[] fieldName = fullFieldName.split("\\.");
      String entityAlias = null;
      String entityNumber = null;
      String sortFieldName = "";
      String sortFiedlAlias = "";
      // Example: "B2.qty" with B2 in the entity grid resolves to B2's entity; "qty" alone or an
      // unknown prefix uses the main entity.
      if (fieldName.length > 1) {
        entityAlias = fieldName[fieldName.length - 2];
        entityNumber = getEntityNumberByAlias(entityAlias);
      }
      if (entityNumber == null) {
        entityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
        entityNumber = getEntityNumberByAlias(entityAlias);
      }
      String fieldValue = null;
      // split returns an empty array only for a path made entirely of dots, in which case the
      // whole text is used as the field name.
      if (fieldName.length == 0) {
        fieldValue = fullFieldName;
      } else {
        fieldValue = fieldName[fieldName.length - 1];
      }
      // The full path as selected is kept as the sort alias, for example "B2.qty".
      sortFiedlAlias = fullFieldName;
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
      DataEntityPropertyCollection properties = dataEntityType.getProperties();
      for (final IDataEntityProperty dtProp : properties) {
        if (!dtProp.getName().equals(fieldValue)) {
          continue;
        }
        if (dtProp.getDisplayName() != null) {
          sortFieldName = dtProp.getDisplayName().toString();
        } else {
          sortFieldName = dtProp.getAlias();
        }
        break;
      }
      // Every imported sort field starts as "asc"; users change the direction in the grid
      // afterwards.
      vs.addRow(new Object[] {sortFiedlAlias, sortFieldName, "asc"});
    }
    final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    model.batchCreateNewEntryRow(QUERY_SORT_FIELDS_ENTRY, vs);
  }

  /**
   * Row clicks need no handling; the method exists for RowClickEventListener.
   */
  @Override
  public void entryRowClick(final RowClickEvent evt) {
  }

  /**
   * 获取实体的属性集合
   */
  private List<String> getEntityPropList(final String entityNumber, String entityAlias) {
    List<String> entityPropList = new ArrayList<String>();
    if (!StringUtils.isEmpty(entityNumber)) {
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
      DataEntityPropertyCollection properties = dataEntityType.getProperties();
      for (final IDataEntityProperty dtProp : properties) {
        if (dtProp instanceof LongProp && ((LongProp) dtProp).isRefId()) {
          continue;
        }
        if (dtProp instanceof EntryProp) {
          final EntryProp entryProp = (EntryProp) dtProp;
          IDataEntityType entryEntitytype = entryProp.getItemType();
          DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
          for (final IDataEntityProperty entryDtProp : entryProperties) {
            if ((entryDtProp.getName().endsWith("_id")) && entryDtProp instanceof LongProp) {
              continue;
            }
            entityPropList.add(
                assembleEntityPropName(entityAlias, entryDtProp, dtProp.getName()));
          }
        } else {
          entityPropList.add(assembleEntityPropName(entityAlias, dtProp, null));
        }
      }
    }
    return entityPropList;
  }

  /**
   * 拼接完整属性名称
   */
  private String assembleEntityPropName(
      String subentityalias, final IDataEntityProperty dtProp, String entryPropName) {
    // Main-entity properties carry no alias prefix. With main alias A, property f inside entry e
    // gives "e.f" for alias A and "B2.e.f" for alias B2.
    final String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
    if (!StringUtils.isEmpty(mainEntityAlias) && mainEntityAlias.equals(subentityalias)) {
      if (StringUtils.isEmpty(entryPropName)) {
        return dtProp.getName();
      } else {
        return entryPropName + "." + dtProp.getName();
      }
    } else {
      if (StringUtils.isEmpty(entryPropName)) {
        return subentityalias + "." + dtProp.getName();
      } else {
        return subentityalias + "." + entryPropName + "." + dtProp.getName();
      }
    }
  }

  /**
   * 获取实体的属性显示名称
   */
  private List<String> getEntityPropDidplayNameList(final String entityNumber, String entityAlias) {
    // Same walk as getEntityPropList but produces labels, using the entry's display name as the
    // middle part; it does not skip top-level reference-id long properties.
    List<String> entityPropList = new ArrayList<String>();
    if (!StringUtils.isEmpty(entityNumber)) {
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
      DataEntityPropertyCollection properties = dataEntityType.getProperties();
      for (final IDataEntityProperty dtProp : properties) {
        if (dtProp instanceof EntryProp) {
          final EntryProp entryProp = (EntryProp) dtProp;
          IDataEntityType entryEntitytype = entryProp.getItemType();
          DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
          for (final IDataEntityProperty entryDtProp : entryProperties) {
            if ((entryDtProp.getName().endsWith("_id")) && entryDtProp instanceof LongProp) {
              continue;
            }
            entityPropList.add(
                assembleEntityPropDisplayName(
                    entityAlias,
                    entryDtProp,
                    getEntityNameByAlias(entityAlias),
                    (dtProp.getDisplayName()).getLocaleValue()));
          }
        } else {
          entityPropList.add(
              this.assembleEntityPropDisplayName(
                  entityAlias, dtProp, getEntityNameByAlias(entityAlias), null));
        }
      }
    }
    return entityPropList;
  }

  /**
   * 拼接完整属性显示名称
   */
  private String assembleEntityPropDisplayName(
      String subentityalias,
      final IDataEntityProperty dtProp,
      final String subEntityDisplayName,
      String entryPropDisplayName) {
    // Falls back to the property name when there is no label. As with the path variant, the main
    // alias gets no entity-name prefix.
    String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
    String displayName = "";
    if (dtProp.getDisplayName() != null
        && !StringUtils.isEmpty(dtProp.getDisplayName().toString())) {
      displayName = dtProp.getDisplayName().toString();
    } else {
      displayName = dtProp.getName();
    }
    if (!StringUtils.isEmpty(mainEntityAlias) && mainEntityAlias.equals(subentityalias)) {
      if (StringUtils.isEmpty(entryPropDisplayName)) {
        return displayName;
      } else {
        return entryPropDisplayName + "." + displayName;
      }
    } else {
      if (StringUtils.isEmpty(entryPropDisplayName)) {
        return subEntityDisplayName + "." + displayName;
      } else {
        return subEntityDisplayName + "." + entryPropDisplayName + "." + displayName;
      }
    }
  }

  @Override
  public void cellClick(final CellClickEvent evt) {
    // 单击EntryGrid单元格后，按列弹出字段选择或刷新关联关系数据
    String fieldKey = evt.getFieldKey();
    // The alias and join-type columns, and column "0" of the relation grid, reload the condition
    // grid for the newly focused relation. Condition field and value columns open pickers over the
    // joined tree, and condition property columns relock inherited rows.
    EntryGrid entryGrid = (EntryGrid) evt.getSource();
    if (PARENT_ENTITY_ALIAS.equals(fieldKey)
        || COMBINATION_TYPE.equals(fieldKey)
        || CHILD_ENTITY_ALIAS.equals(fieldKey)
        || (QUERY_RELATION_ENTRY.equals(entryGrid.getEntryKey()) && "0".equals(fieldKey))) {
      refreshConditionEntry();
    } else if (CONDITION_FIELD.equals(fieldKey)) {
      // The picker tree starts at the main entity and follows the aliases joined in the relation
      // grid; the single pick returns under CONDITION_FIELD.
      List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation();
      DynamicObject mainEntityDynObj = (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
      if (mainEntityDynObj != null) {
        MainEntityType dt =
            EntityMetadataCache.getDataEntityType(mainEntityDynObj.getString(NUMBER));
        QueryEntityTreeBuildParameter parameter =
            new QueryEntityTreeBuildParameter(dt, queryEntityList);
        parameter.setIncludePKField(true);
        TreeNode entityFieldTreeNode =
            QueryEntityParseHelper.buildBillTreeNodes(parameter, true, "");
        // "false" makes the picker single-select, because a condition row holds one field.
        showQuerySelectFieldForm(entityFieldTreeNode, "false", CONDITION_FIELD);
      } else {
        this.getView()
            .showErrorNotification(
                ResManager.loadKDString(
                    ResManager.loadKDString(
                        "请先选择主实体。", "QueryDynSourcePlugIn_16", BOS_DESIGNER_PLUGIN, new Object[0]),
                    QUERY_DYN_SOURCE_PLUG_IN_9,
                    BOS_DESIGNER_PLUGIN,
                    new Object[0]));
      }

    } else if (CONDITION_VALUE.equals(fieldKey)) {
      List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation();
      DynamicObject mainEntityDynObj = (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
      if (mainEntityDynObj != null) {
        MainEntityType dt =
            EntityMetadataCache.getDataEntityType(mainEntityDynObj.getString(NUMBER));
        QueryEntityTreeBuildParameter parameter =
            new QueryEntityTreeBuildParameter(dt, queryEntityList);
        parameter.setIncludePKField(true);
        TreeNode entityFieldTreeNode =
            QueryEntityParseHelper.buildBillTreeNodes(parameter, true, "");
        // The condition value uses the single-field picker with no entity number or alias. The
        // existing value is passed along, and rowindex becomes -1 because the action is
        // CONDITION_VALUE.
        final DynamicObject dynObj = getDynamicObjectOfSelectedEntry(QUERY_CONDITION_ENTRY);
        if (dynObj == null) {
          throw new KDException(BosErrorCode.systemError);
        }
        String conditionChildEntityField = dynObj.getString(CONDITION_VALUE);
        showQueryFieldModifyValForm(
            entityFieldTreeNode, null, null, CONDITION_VALUE, conditionChildEntityField);
      } else {
        this.getView()
            .showErrorNotification(
                ResManager.loadKDString(
                    ResManager.loadKDString(
                        "请先选择主实体。", "QueryDynSourcePlugIn_16", BOS_DESIGNER_PLUGIN, new Object[0]),
                    QUERY_DYN_SOURCE_PLUG_IN_9,
                    BOS_DESIGNER_PLUGIN,
                    new Object[0]));
      }

    } else if (RELATION_PARENT_ENTITY_PROP.equals(fieldKey)
        || RELATION_CONDITION_TYPE.equals(fieldKey)
        || RELATION_CHILD_ENTITY_PROP.equals(fieldKey)) {
      // Editing a condition property cell relocks inherited condition rows in case the grid was
      // redrawn.
      lockNotCurrentIsvQueryConditionElements();
    }
  }

  /**
   * 刷新QueryRelaConditionEntry，刷新关联关系数据列表
   */
  private void setDatatoConditionEntry() {
    this.getView().setEnable(false, 0, RELATION_CONDITION_TYPE);
    DynamicObjectCollection conditionDynColl = this.getModel().getEntryEntity(QUERY_RELATION_CONDITION_ENTRY);
    String currentParentEntityAlias = getCurrentSelectedParentEntityAlias();
    String currentChildEntityAlias = getCurrentSelectedChildEntityAlias();
    String pageCacheData = this.getPageCache().get(QUERY_DYN_SOURCE_PLUG_IN_CACHE);
    if (pageCacheData != null) {
      // The cached lists come back as maps whose keys are QueryCondition's property names: id,
      // parentField, conditionField and childField.
      HashMap<String, List> queryDataMap =
          (HashMap) SerializationUtils.fromJsonString(pageCacheData, Map.class);
      List<LinkedHashMap<String, String>> conditionList =
          queryDataMap.get(currentParentEntityAlias + SPLIT_STRING_FLAG + currentChildEntityAlias);

      if (conditionList != null) {
        final TableValueSetter vs = new TableValueSetter();
        vs.addField(QS_CONDITION_ROW_ID);
        vs.addField(RELATION_PARENT_ENTITY_PROP);
        vs.addField(RELATION_PARENT_ENTITY_PROPDISNAME);
        vs.addField(RELATION_CONDITION_TYPE);
        vs.addField(RELATION_CHILD_ENTITY_PROP);
        vs.addField(RELATION_CHILD_ENTITY_PROPDISNAME);
        clearDynamicObjectCollectionData(conditionDynColl);
        int size = conditionList.size();
        // 按缓存重建关联条件行
        for (int i = 0; i < size; i++) {
          LinkedHashMap<String, String> joinCondMap = conditionList.get(i);
          String childEntityNumber = getEntityNumberByAlias(currentChildEntityAlias);
          String parentPropDisName = "";
          // A parent field that starts with the child entity number came from the nested child
          // tree, so it is labelled as a child field (flag 1); otherwise it is labelled as a
          // parent field (flag 2).
          if (joinCondMap.get(PARENT_FIELD).startsWith(childEntityNumber)) {
            parentPropDisName = this.assembleRelPropDisplayName(joinCondMap.get(PARENT_FIELD), 1);
          } else {
            parentPropDisName = this.assembleRelPropDisplayName(joinCondMap.get(PARENT_FIELD), 2);
          }
          String childPropDisName = this.assembleRelPropDisplayName(joinCondMap.get("childField"), 1);
          vs.addRow(new Object[] {joinCondMap.get("id"),
              joinCondMap.get(PARENT_FIELD),
              parentPropDisName,
              joinCondMap.get("conditionField"),
              joinCondMap.get("childField"),
              childPropDisName});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The grid is emptied before batch creation so the cached rows replace the current ones
        // instead of following them.
        model.deleteEntryData(QUERY_RELATION_CONDITION_ENTRY);
        model.batchCreateNewEntryRow(QUERY_RELATION_CONDITION_ENTRY, vs);
      } else {
        // Rows stay in place with their values blanked when the focused pair has no cached list.
        clearDynamicObjectCollectionData(conditionDynColl);
      }
    }
  }

  /**
   * Like getEntryCurrentSelectDynamicObject but without the empty-grid check; it returns null only
   * when no row is focused.
   */
  private DynamicObject getDynamicObjectOfSelectedEntry(final String entryNumber) {
    DynamicObject dynObject = null;
    int selectRowIndex = this.getModel().getEntryCurrentRowIndex(entryNumber);
    DynamicObjectCollection dynColl =
        this.getModel().getEntryEntity(entryNumber);
    if (selectRowIndex >= 0) {
      dynObject = dynColl.get(selectRowIndex);
    }
    return dynObject;
  }

  /**
   * Blanks the id, parent, type and child values in place without removing rows; the display-name
   * columns keep their text.
   */
  private void clearDynamicObjectCollectionData(DynamicObjectCollection conditionDynColl) {
    for (final DynamicObject dynObj : conditionDynColl) {
      dynObj.set(QS_CONDITION_ROW_ID, null);
      dynObj.set(RELATION_PARENT_ENTITY_PROP, null);
      dynObj.set(RELATION_CONDITION_TYPE, null);
      dynObj.set(RELATION_CHILD_ENTITY_PROP, null);
    }
  }

  /**
   * Double clicks need no handling; the method exists for CellClickListener.
   */
  @Override
  public void cellDoubleClick(final CellClickEvent evt) {
  }

  /**
   * Initializes a new or reopened form from its opening parameters. dsType, defaulting to
   * QueryList, decides whether the id comes from a serialized report data source or from
   * queryEntityId. The group comes from the parameter or the database, the group combo is filled
   * from the app's function packets, and existing metadata is then loaded.
   */
  @Override
  public void afterCreateNewData(final EventObject e) {
    super.afterCreateNewData(e);
    String id = null;
    String type = (String) this.getView().getFormShowParameter().getCustomParam("dsType");
    if (StringUtils.isEmpty(type)) {
      type = "QueryList";
    }
    String currentBizAppId =
        (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_BIZ_APP_ID);
    String currentUnitId =
        (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_UNIT_ID);
    if ("ReportList".equals(type)) {
      // The copy-existing-source button is shown only in ReportList mode, where the app id also
      // comes from bizappid.
      this.getView().setVisible(true, COPY_EXIST_DATASOURCE);
      currentBizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APP_ID);
      if (this.getView().getFormShowParameter().getCustomParam(VALUE) != null) {
        // 已有报表数据源时，从中取出数据源id
        QueryDataSource queryDataSource =
            deSerializeQueryDataSource(
                this.getView().getFormShowParameter().getCustomParam(VALUE).toString());
        if (queryDataSource != null && queryDataSource.getDataSourceId() != null) {
          id = queryDataSource.getDataSourceId();
          this.getModel().setValue("id", id);
        }
      }
    } else {
      this.getView().setVisible(false, COPY_EXIST_DATASOURCE);
      id = (String) this.getView().getFormShowParameter().getCustomParam(QUERY_ENTITY_ID);
      this.getModel().setValue("id", id);
    }
    // The group is looked up in the database only when an id exists and no currentUnitId was
    // passed.
    if (StringUtils.isNotEmpty(id) && StringUtils.isEmpty(currentUnitId)) {
      final Map<String, String> appMap = getBizAppMap(id);
      currentUnitId = appMap.get("unitId");
    }
    this.getModel().setValue("dstype", type);
    this.getModel().setValue("currentappid", currentBizAppId);
    this.getModel().setValue(GROUP, currentUnitId);
    this.getModel().setValue(ENABLE_IMPORT, false);
    // 分组下拉值
    List<AppFunctionPacketElement> appFunctionPacketElements =
        BizAppServiceHelp.getAllAppFunctionPacketsByAppID(currentBizAppId);
    // Every function packet of the app becomes a combo item, and the one matching the current
    // group is remembered for selection.
    List<ComboItem> items = new ArrayList<>(10);
    ComboItem selectedComboItem = null;
    for (AppFunctionPacketElement appFunctionPacketElement : appFunctionPacketElements) {
      ComboItem item = new ComboItem();
      item.setValue(appFunctionPacketElement.getId());
      item.setCaption(appFunctionPacketElement.getName());
      items.add(item);
      if (appFunctionPacketElement.getId().equals(currentUnitId)) {
        selectedComboItem = item;
      }
    }
    // A query without an id selects the first group; a saved one keeps its group only if that
    // group is among the app's packets.
    if (StringUtils.isEmpty(id) && !items.isEmpty()) {
      selectedComboItem = items.get(0);
    }
    ComboEdit comboEdit = this.getControl(GROUP);
    comboEdit.setComboItems(items);
    if (selectedComboItem != null) {
      this.getModel().setValue(GROUP, selectedComboItem.getValue());
    }

    // Existing metadata is loaded only after header values are set, so the loaders resolve against
    // the final model state.
    if (StringUtils.isNotEmpty(id)) {
      setDataFromEntityMetaCache(id);
    }

    // 默认隐藏主分录的父、子实体字段
    this.getView().setVisible(false, RELATION_PARENT_ENTITY_PROP);
    this.getView().setVisible(false, RELATION_CHILD_ENTITY_PROP);
    // In ADDNEW status the extend button is hidden; setDataFromEntityMetaCache decides its
    // visibility for saved queries.
    if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
      this.getView().setVisible(false, BAR_EXTEND);
    }
  }

  @Override
  public void afterBindData(final EventObject e) {
    // In repository-managed mode, asks the client for its gitmsg local-storage entry; the answer
    // arrives in clientCallBack.
    IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
    final boolean type = DevportalCommonUtil.isGitManageType();
    if (type) {
      clientViewProxy.getClientLocalStorage("gitmsg");
    }
  }

  /**
   * Reads the group id linked to the form. The map holds "unitId" only when a row exists, so
   * callers get null from it for unlinked forms.
   */
  private Map<String, String> getBizAppMap(String queryEntityId) {
    String sql =
        "select FBIZUNITID from t_meta_bizunitrelform  where FFORMID = ?";
    SqlParameter[] params = new SqlParameter[1];
    params[0] = new SqlParameter(":FFORMID", 12, queryEntityId);
    ResultSetHandler<Object> callBackHanlder =
        rs -> {
          Map<String, String> bizUnitMap = new HashMap<String, String>();
          try {
            // Only the first matching row is read.
            if (rs.next()) {
              bizUnitMap.put("unitId", rs.getString(1));
            }
            return bizUnitMap;
          } catch (SQLException e) {
            throw new KDException(
                e, BosErrorCode.sQL, new Object[] {String.format("Error:%s", e.getMessage())});
          }
        };
    return (Map<String, String>) DB.query(DBRoute.meta, sql, params, callBackHanlder);
  }

  /**
   * Loads saved query metadata in a fixed order. Header and main entity come first, because later
   * steps resolve aliases and names through them and through the entity grid. Entities, relations,
   * cached conditions, where conditions, select, sort and plug-in rows follow, then the permission
   * and operation caches, and finally editability. Missing metadata only shows an error; other
   * platform errors propagate.
   */
  private void setDataFromEntityMetaCache(final String id) {
    try {
      final EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
      // Inheritance fields are stored on the model so that later delete checks, locking and the
      // dev-type test can read them.
      this.getModel().setValue(INHERIT_PATH, metadata.getInheritPath());
      this.getModel().setValue(PARENT_ID, metadata.getParentId());
      this.getModel().setValue(DEV_TYPE, metadata.getDevType());
      this.getModel().setValue(MASTER_ID, metadata.getMasterId());
      QueryEntity queryEntity;
      if (metadata.getItems().size() > 1) {
        // 优先取mapKeyItems中的queryEntity
        try {
          // Reflection reads the private mapKeyItems field of EntityMetadata; a missing or
          // inaccessible field is wrapped in a RuntimeException and loading stops.
          final Field declaredField = EntityMetadata.class.getDeclaredField("mapKeyItems");
          declaredField.setAccessible(true);
          Map<String, EntityItem<?>> mapKeyItems = (Map<String, EntityItem<?>>) declaredField.get(metadata);
          queryEntity =
                  (QueryEntity) mapKeyItems.get(metadata.getRootEntity().getKey());
        } catch (IllegalAccessException | NoSuchFieldException e) {
          throw new RuntimeException(e);
        }
        // The user is told to save again whenever the metadata holds more than one item, even
        // though loading continues.
        this.getView()
                .showErrorNotification(
                        ResManager.loadKDString("元数据错误，需要重新保存!", "QueryDynSourcePlugIn_17", BOS_DESIGNER_PLUGIN));
      } else {
        queryEntity = (QueryEntity) metadata.getRootEntity();
      }
      // 主实体固定行，默认只有一行,属性名称和从缓存读取的基本一致
      setMainEntity(queryEntity);
      // 父子关联for循环给参实体和参关联关系、关联关系数据
      convertQuerySourceJoinEntity(queryEntity);
      setJoinEntity(queryEntity);
      // setJoinRelation only fills the page cache; the condition grid is drawn later from that
      // cache when a relation row is focused.
      setJoinRelation(queryEntity);
      setWhereConditions(queryEntity);
      // 查询字段for循环给参field
      setQuerySelectFields(queryEntity);
      // for循环给参排序字段
      setQuerySortFields(queryEntity);
      // for循环给参扩展插件
      setQueryPlugInFields(queryEntity);
      // 单据的策略面板缓存不保存到元数据，缓存到页面
      this.setPermissionInfo(queryEntity);
      this.getModel().setValue(ENABLE_IMPORT, queryEntity.getBusinessControl().isEnableImport());
      // 查询实体操作页面多语
      String modelType = "DynamicFormModel";
      // The operation names are prepared before serializeToMap, so the cached Operations list
      // includes them.
      QueryMetadataHelper.assembleOperationLang(id, queryEntity.getEntityName(), queryEntity);
      MetadataSerializer template = new MetadataSerializer(modelType);
      Map<String, Object> serializeToMap = template.serializeToMap(queryEntity);
      // The serialized Operations entry is cached as JSON, replacing any value from an earlier
      // load, and the operation dialog reads it back.
      this.getPageCache().put(OPERATIONS_CONTROL_VAL, SerializationUtils.toJsonString(
          serializeToMap.get("Operations")));
      // 如果基础实体的开发商与当前开发商不一致，则不可编辑
      AbstractMetadata formMetadata = MetadataDao.readMeta(id, MetaCategory.Form);
      String currentIsv = ISVService.getISVInfo().getId();
      if (!formMetadata.getIsv().equals(currentIsv)) {
        // Locking hides save, permission and operation buttons and all grid toolbars and disables
        // every field and grid, leaving the extend button visible.
        lockAllElements(true);
        this.getView().setVisible(true, BAR_EXTEND);
      } else {
        lockAllElements(false);
        this.getView().setVisible(false, BAR_EXTEND);
      }
      // Metadata with a parent additionally disables header fields and locks inherited rows, even
      // for the owning developer.
      if (!StringUtils.isEmpty(metadata.getParentId())) {
        lockNotCurrentIsvElements(id);
      }
    } catch (final KDException e) {
      if (e.getErrorCode().equals(BosErrorCode.metaNotFound)) {
        this.getView().showErrorNotification(e.getMessage());
      } else {
        throw e;
      }
    }
  }

  /**
   * 判断 QueryEntity 主关联资料内容，倘若没有，则根据旧数据模型进行内容转换
   *
   * @param queryEntity queryEntity
   */
  private void convertQuerySourceJoinEntity(QueryEntity queryEntity) {
    if (queryEntity.getJoinRelations().isEmpty()) {
      List<JoinEntity> joinEntityList = queryEntity.getJoinEntitys();
      for (JoinEntity joinEntity : joinEntityList) {
        QuerySourceJoinRelation rel = new QuerySourceJoinRelation();
        rel.setRelEntityNumber(joinEntity.getAlias()); // 关联实体的别名作为关联实体编码
        rel.setEntityNumber(queryEntity.getEntityName());
        rel.setJoinType("LeftJoin");
        // 添加条件(主实体外键字段 = 关联实体关联字段)
        QSConditionRow row = new QSConditionRow();
        row.setLeftItem(new QSPropExpr(queryEntity.getEntityName(), joinEntity.getFKProperty()));
        row.setCompareOp("=");
        // The right side is an identifier expression "alias.property", and setJoinRelation later
        // reads it back with getExpr.
        row.setRightItem(new QSIdentifierExpr(joinEntity.getAlias() + "." + joinEntity.getProperty()));
        rel.addCondition(row);
        queryEntity.addQuerySourceJoinRelation(rel);
      }
    }
  }

  private void setPermissionInfo(QueryEntity queryEntity) {
    // Fills page-cache entries read by showPermissionSettingPage and by the operation dialog
    // branch of beforeItemClick.
    this.setPermissionControl(queryEntity);
    this.setPermissionDimension(queryEntity);
    // 基于查询实体的权限树形控件保存值
    this.setPermissionItems(queryEntity);
    // 填入各属性字段用于构建权限树形控件
    this.setQueryEntityPropForPermission(queryEntity);
  }

  /**
   * Caches one map per select field whose property resolves, holding a derived field type, display
   * name, alias and id. Properties come from this entity's type, or from the parent's when dev
   * type is "2".
   */
  private void setQueryEntityPropForPermission(QueryEntity queryEntity) {
    String entityId = queryEntity.getId();
    IPageCache pageCache = this.getPageCache();
    if ("2".equals(this.getModel().getValue(DEV_TYPE))) {
      entityId = this.getModel().getValue(PARENT_ID).toString();
    }
    IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);
    DataEntityPropertyCollection properties = dataEntityType.getProperties();
    List<QuerySelectField> querySelectFieldList = queryEntity.getSelectFields();
    List<Map<String, String>> queryFieldList = new ArrayList<>();
    for (QuerySelectField querySelectField : querySelectFieldList) {
      IDataEntityProperty selectFieldProp = QueryEntityParseHelper.getFieldProperty(querySelectField, properties, queryEntity);
      if (selectFieldProp != null) {
        Map<String, String> fieldInfoMap = new HashMap<>();
        // The type name is derived from the property class, for example TextProp becomes
        // "TextField".
        fieldInfoMap.put(TYPE, getMappingFieldName(selectFieldProp.getClass().getName()));
        fieldInfoMap.put("Name", (String) querySelectField.getDisplayName());
        fieldInfoMap.put("Key", (String) querySelectField.getAlias());
        fieldInfoMap.put("Id", (String) querySelectField.getId());
        queryFieldList.add(fieldInfoMap);
      }
    }
    pageCache.put(PERMISSION_FIELD_VAL, SerializationUtils.toJsonString(queryFieldList));
  }

  /**
   * Always writes the list, empty when the entity has no items, so the cache reflects the loaded
   * metadata and not an earlier source.
   */
  private void setPermissionItems(QueryEntity queryEntity) {
    IPageCache pageCache = this.getPageCache();
    List<Map<String, String>> permItemList = new ArrayList<>();
    List<PermissionItem> permissionItems = queryEntity.getPermissionItems();
    if (permissionItems != null) {
      for (PermissionItem permItem : permissionItems) {
        Map<String, String> permItemMap = new HashMap<>();
        permItemMap.put("Id", permItem.getId());
        permItemMap.put("ItemId", permItem.getItemId());
        permItemMap.put("Index", permItem.getIndex());
        permItemList.add(permItemMap);
      }
    }
    pageCache.put(PERMISSION_CONTROL_VAL, SerializationUtils.toJsonString(permItemList));
  }

  private void setPermissionDimension(QueryEntity queryEntity) {
    IPageCache pageCache = this.getPageCache();
    PermissionDimension permissionDimension = queryEntity.getPermissionDimension();
    if (permissionDimension != null) {
      Map<String, String> permDimensionMap = new HashMap<>();
      permDimensionMap.put(TYPE, "PermissionDimension");
      permDimensionMap.put("Key", "PermissionDimension");
      // The dimension settings are copied as-is into keys the permission page reads.
      permDimensionMap.put("DimensionControl", permissionDimension.getDimension());
      permDimensionMap.put("DataDimensionField", permissionDimension.getDataDimensionField());
      permDimensionMap.put("DataDimension", permissionDimension.getDataDimension());
      permDimensionMap.put("DataAssistDimensionField", permissionDimension.getDataAssistDimensionField());
      permDimensionMap.put("DataAssistDimension", permissionDimension.getDataAssistDimension());
      permDimensionMap.put("PublishApps", permissionDimension.getPublishApps());
      Map<String, Object> permDimensionValMap = new HashMap<>();
      permDimensionValMap.put(VALUE, permDimensionMap);
      // Cached as {"value": {...}} because showPermissionSettingPage reads the value key.
      pageCache.put("PermissionDimension", SerializationUtils.toJsonString(permDimensionValMap));
    }
  }

  private void setPermissionControl(QueryEntity queryEntity) {
    IPageCache pageCache = this.getPageCache();
    PermissionControl permissionControl = queryEntity.getPermissionControl();
    if (permissionControl != null) {
      Map<String, String> permControlMap = new HashMap<>();
      permControlMap.put(TYPE, "PermissionControl");
      permControlMap.put("Key", "PermissionControl");
      // Booleans are stored as the text "true" or "false" because the map holds strings.
      permControlMap.put("ControlFunction", String.valueOf(permissionControl.isControlFunction()));
      permControlMap.put("ForbidDataPerm", String.valueOf(permissionControl.isForbidDataPerm()));
      permControlMap.put("AnonymousUserControl", String.valueOf(permissionControl.isAnonymousUserControl()));
      Map<String, Object> permControlValMap = new HashMap<>();
      permControlValMap.put(VALUE, permControlMap);
      pageCache.put("PermissionControl", SerializationUtils.toJsonString(permControlValMap));
    }
  }

  /**
   * Derives a field type name from a property class name: the simple name up to the first "Prop",
   * plus "Field". For example "a.b.TextProp" gives "TextField", and names not ending in Prop give
   * an empty string.
   */
  private String getMappingFieldName(String propClassName) {
    String fieldTypeName = "";
    if (propClassName.endsWith("Prop")) {
      final String propName = propClassName.substring(propClassName.lastIndexOf(".") + 1);
      fieldTypeName = propName.substring(0, propName.indexOf("Prop")) + "Field";
    }
    return fieldTypeName;
  }

  /**
   * Appends one row per plug-in with its name and status; an empty list adds nothing.
   */
  private void setQueryPlugInFields(QueryEntity queryEntity) {
    List<QueryPlugInField> queryPlugInFields = queryEntity.getQueryPlugInFields();
    if (queryPlugInFields.size() > 0) {
      final TableValueSetter vs = new TableValueSetter();
      vs.addField("pluginname");
      vs.addField("pluginstatus");
      int size = queryPlugInFields.size();
      for (int i = 0; i < size; i++) {
        QueryPlugInField queryPlugInField = queryPlugInFields.get(i);
        vs.addRow(new Object[] {queryPlugInField.getPluginName(), queryPlugInField.getPluginStatus()});
      }
      AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
      model.batchCreateNewEntryRow(QUERY_QUERYPLUGIN_ENTRY, vs);
    }
  }

  /**
   * 给查询条件列表赋值
   *
   * @param queryEntity queryEntity
   */
  private void setWhereConditions(QueryEntity queryEntity) {
    List<QSConditionRow> whereConditions = queryEntity.getWhereConditions();
    // Each stored condition becomes one row, appended after any existing rows, so callers clear
    // the grid first.
    if (whereConditions.size() > 0) {
      final TableValueSetter vs = new TableValueSetter();
      vs.addField(CONDITION_FIELD);
      vs.addField("conditiontype");
      vs.addField(CONDITION_VALUE);
      vs.addField("conditionlogiccondition");
      int size = whereConditions.size();
      for (int i = 0; i < size; i++) {
        QSConditionRow conditionRow = whereConditions.get(i);
        vs.addRow(new Object[] {
          conditionRow.getLeftItem(),
          conditionRow.getCompareOp(),
          conditionRow.getRightItem(),
          conditionRow.getRightParenthesis()
        });
      }
      AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
      model.batchCreateNewEntryRow(QUERY_CONDITION_ENTRY, vs);
    }
  }

  /**
   * 给查询排序字段的数据模型赋值
   *
   * @param queryEntity 查询源模型
   */
  private void setQuerySortFields(QueryEntity queryEntity) {
    // Sort rows keep the stored alias, label and sort type; they are appended like the other
    // loaders.
    List<QuerySortField> selectFields = queryEntity.getQuerySortFields();
    if (selectFields.size() > 0) {
      final TableValueSetter vs = new TableValueSetter();
      vs.addField("sortfieldalias");
      vs.addField("sortfieldname");
      vs.addField("sorttype");
      int size = selectFields.size();
      for (int i = 0; i < size; i++) {
        QuerySortField sortField = selectFields.get(i);
        vs.addRow(new Object[] {sortField.getAlias(), sortField.getDisplayName(), sortField.getSortType()});
      }
      AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
      model.batchCreateNewEntryRow(QUERY_SORT_FIELDS_ENTRY, vs);
    }
  }

  /**
   * 给查询字段数据模型赋值
   *
   * @param queryEntity 查询源模型
   */
  private void setQuerySelectFields(QueryEntity queryEntity) {
    // Each select field keeps its id in a hidden column, which isParentSelectField matches against
    // ancestor metadata.
    List<QuerySelectField> selectFields = queryEntity.getSelectFields();
    // 查询字段
    if (selectFields.size() > 0) {
      TableValueSetter vs = new TableValueSetter();
      vs.addField(SELECT_FIELD_ENTITY_NAME);
      vs.addField(SELECTFIELDENTITYNUMBER);
      vs.addField(QUERY_SELECT_FIELDS_ENTRY_ID);
      vs.addField(SELECT_FIELD_ALIAS);
      vs.addField(SELECT_FIELD_DISPLAY_NAME);
      int size = selectFields.size();
      for (int i = 0; i < size; i++) {
        QuerySelectField selectField = selectFields.get(i);
        // The owning alias comes from the field path: "B2.qty" belongs to B2, while "qty" or an
        // unknown prefix falls back to the main entity.
        String entityAlias = getEntityAliasByFieldName(selectField.getAlias());
        vs.addRow(new Object[] {
          getEntityNameByAlias(entityAlias),
          entityAlias,
          selectField.getId(),
          selectField.getAlias(),
          selectField.getLocaleDisplayName()
        });
      }
      AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
      model.batchCreateNewEntryRow(QUERY_SELECT_FIELDS_ENTRY, vs);
    }
  }

  /**
   * Returns the first path segment when it is a known alias, otherwise the main entity's number.
   * With B2 imported, "B2.f" gives "B2" and "x.f" gives the main number.
   */
  private String getEntityAliasByFieldName(final String fieldName) {
    final String[] fieldNames = fieldName.split("\\.");
    String entityAlias = null;
    DynamicObject dynObj = (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
    String mainEntityAlias = (dynObj == null ? "" : dynObj.getString(NUMBER));
    if (fieldNames.length > 1) {
      entityAlias = fieldNames[0];
    } else {
      entityAlias = mainEntityAlias;
    }
    if (getEntityNameByAlias(entityAlias) == null) {
      entityAlias = mainEntityAlias;
    }
    return entityAlias;
  }

  private void setMainEntity(QueryEntity queryEntity) {
    // The query key becomes the form number, and the stored aliases are written after the main
    // entity value.
    LocaleString queryEntityName = (LocaleString) queryEntity.getName();
    String entityName = queryEntity.getEntityName();
    String entityAlias = queryEntity.getEntityAlias();
    this.getModel().setValue("name", queryEntityName);
    this.getModel().setValue(NUMBER, queryEntity.getKey());
    this.getModel().setValue(MAIN_ENTITY_NAME, entityName);
    this.getModel().setValue(MAIN_ENTITY_ALIAS, entityAlias);
    this.getModel().setValue(EDIT_ENTITY_ALIAS_NAME, queryEntity.getEditEntityAliasName());
  }

  /**
   * Fills the entity grid from the join entities and the relation grid from the join relations.
   * Relation rows keep each relation id so inherited rows can be recognized later.
   */
  private void setJoinEntity(QueryEntity queryEntity) {
    List<JoinEntity> joinEntities = queryEntity.getJoinEntitys();
    queryEntity.getEntityName();
    // 关联实体
    TableValueSetter vs = new TableValueSetter();
    vs.addField(ENTITY_NAME);
    vs.addField(COLUMN_ENTITY_NUMBER);
    vs.addField(COLUMN_ENTITY_ALIAS);
    // 关联关系
    TableValueSetter vsRel = new TableValueSetter();
    vsRel.addField(QUERYSOURCE_JOIN_RELATION_ID);
    vsRel.addField(PARENT_ENTITY_ALIAS);
    vsRel.addField(CHILD_ENTITY_ALIAS);
    vsRel.addField(COMBINATION_TYPE);
    for (JoinEntity joinEntity : joinEntities) {
      String joinAlias = joinEntity.getAlias();
      String joinEntityName = joinEntity.getEntityName();
      String joinName = joinEntity.getDisplayName();
      vs.addRow(new Object[] {joinName, joinEntityName, joinAlias});
    }

    // 赋值给关联关系
    List<QuerySourceJoinRelation> querySourceJoinRelaList = queryEntity.getJoinRelations();
    // A relation's entity number and related entity number are shown as parent and child alias,
    // matching how convertQuerySourceJoinEntity stores aliases.
    for (QuerySourceJoinRelation querySourceJoinRela : querySourceJoinRelaList) {
      vsRel.addRow(new Object[] {
        querySourceJoinRela.getId(),
        querySourceJoinRela.getEntityNumber(),
        querySourceJoinRela.getRelEntityNumber(),
        querySourceJoinRela.getJoinType()
      });
    }

    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    // Both grids are appended in one batch each; callers clear them first.
    model.batchCreateNewEntryRow(QUERY_ENTITY_ENTRY, vs);
    model.batchCreateNewEntryRow(QUERY_RELATION_ENTRY, vsRel);
  }

  /**
   * 关联关系元数据到页面，给datamodel赋值
   *
   * @param queryEntity 查询源模型
   */
  private void setJoinRelation(QueryEntity queryEntity) {
    final List<QuerySourceJoinRelation> querySourceJoinRelations = queryEntity.getJoinRelations();
    for (QuerySourceJoinRelation rel : querySourceJoinRelations) {
      String entityNumber = rel.getEntityNumber();
      String relEntityNumber = rel.getRelEntityNumber();
      List<QSConditionRow> qsConditionRows = rel.getCondition();
      List<QueryCondition> conditionList = new ArrayList<QueryCondition>(10);
      for (QSConditionRow row : qsConditionRows) {
        String leftItem = "";
        // A property expression contributes only its property name, so converted legacy conditions
        // store the foreign key name without the entity prefix.
        if (row.getLeftItem() instanceof QSPropExpr) {
          QSPropExpr qsl = (QSPropExpr) row.getLeftItem();
          leftItem = qsl.getPropName();
        } else {
          QSIdentifierExpr qsl = (QSIdentifierExpr) row.getLeftItem();
          leftItem = qsl.getExpr();
        }
        QSIdentifierExpr qsr = (QSIdentifierExpr) row.getRightItem();
        final String rightItem = qsr.getExpr();
        final String compareOp = row.getCompareOp();
        QueryCondition condition = new QueryCondition(row.getId(), leftItem, compareOp, rightItem);
        conditionList.add(condition);
      }
      // 若condition 为空，不放入缓存
      if (conditionList.size() != 0) {
        putRelInCacheData(entityNumber, relEntityNumber, conditionList);
      }
    }
  }

  /**
   * Snapshots the condition grid of the focused relation into the cache under "parent:child",
   * keeping only rows with parent, type and child all set. The list replaces whatever the key held
   * before, and with no focused relation the key is ":".
   */
  private void putRelInCacheData() {
    String currentParentEntityAlias = getCurrentSelectedParentEntityAlias();
    String currentChildEntityAlias = getCurrentSelectedChildEntityAlias();
    DynamicObjectCollection dynColl =
        this.getModel().getEntryEntity(QUERY_RELATION_CONDITION_ENTRY);
    List<QueryCondition> conditionList = new ArrayList<QueryCondition>();
    for (DynamicObject dynObj : dynColl) {
      String qsconditionrowid = dynObj.getString(QS_CONDITION_ROW_ID);
      String parententityprop = dynObj.getString(RELATION_PARENT_ENTITY_PROP);
      String conditiontype = dynObj.getString(RELATION_CONDITION_TYPE);
      String childentityprop = dynObj.getString(RELATION_CHILD_ENTITY_PROP);
      if (parententityprop != null && conditiontype != null && childentityprop != null) {
        QueryCondition condition =
            new QueryCondition(qsconditionrowid, parententityprop, conditiontype, childentityprop);
        conditionList.add(condition);
      }
    }
    String pageCacheData = this.getPageCache().get(QUERY_DYN_SOURCE_PLUG_IN_CACHE);
    if (pageCacheData != null) {
      // The cached JSON is read back into a map, updated and written again, so lists of other
      // relations are preserved.
      LinkedHashMap<String, List> queryDataMap =
          (LinkedHashMap) SerializationUtils.fromJsonString(pageCacheData, Map.class);
      queryDataMap.put(
          currentParentEntityAlias + SPLIT_STRING_FLAG + currentChildEntityAlias, conditionList);
      this.getPageCache().put(QUERY_DYN_SOURCE_PLUG_IN_CACHE, SerializationUtils.toJsonString(queryDataMap));
    } else {
      // With no cache yet, the instance map is updated instead and written out in full.
      queryDataMap.put(
          currentParentEntityAlias + SPLIT_STRING_FLAG + currentChildEntityAlias, conditionList);
      this.getPageCache().put(
          QUERY_DYN_SOURCE_PLUG_IN_CACHE, SerializationUtils.toJsonString(queryDataMap));
    }
  }

  /**
   * Adds conditions loaded from metadata under "entity:relEntity". Unlike the grid snapshot, an
   * existing list is extended, so two relations between the same aliases share one list.
   */
  private void putRelInCacheData(
      String entityNumber, String relEntityNumber, List<QueryCondition> conditionList) {
    String pageCacheData = this.getPageCache().get(QUERY_DYN_SOURCE_PLUG_IN_CACHE);
    if (pageCacheData != null) {
      LinkedHashMap<String, List> queryDataMap =
          (LinkedHashMap) SerializationUtils.fromJsonString(pageCacheData, Map.class);
      // 取已缓存的 conditionList
      List<QueryCondition> oldConditionList =
          queryDataMap.get(entityNumber + SPLIT_STRING_FLAG + relEntityNumber);
      if (oldConditionList != null) {
        oldConditionList.addAll(conditionList);
        queryDataMap.put(entityNumber + SPLIT_STRING_FLAG + relEntityNumber, oldConditionList);
      } else {
        queryDataMap.put(entityNumber + SPLIT_STRING_FLAG + relEntityNumber, conditionList);
      }
      this.getPageCache().put(QUERY_DYN_SOURCE_PLUG_IN_CACHE, SerializationUtils.toJsonString(queryDataMap));
    } else {
      queryDataMap.put(entityNumber + SPLIT_STRING_FLAG + relEntityNumber, conditionList);
      this.getPageCache().put(
          QUERY_DYN_SOURCE_PLUG_IN_CACHE, SerializationUtils.toJsonString(queryDataMap));
    }
  }

  /**
   * 根据属性路径拼接出查询实体字段数据模型
   *
   * @param fields 选择的字段列表
   */
  private void setQueryFields(String fields) {
    // 前端可以选择别名中可以选择带“.”的情况,格式应当为B2.name、B3.name
    String[] fieldNames = fields.split(",");
    // Each comma-separated path names a field. A known first segment is the alias, and an unknown
    // one makes the path a main-entity path with that segment dropped. Paths without a dot are
    // skipped. Example with main alias A: "A.qty" becomes "qty", while "B2.qty" stays "B2.qty"
    // with label "B2 name.Quantity".
    TableValueSetter vs = new TableValueSetter();
    vs.addField(SELECT_FIELD_ENTITY_NAME);
    vs.addField(SELECT_FIELD_ALIAS);
    vs.addField(SELECT_FIELD_DISPLAY_NAME);
    vs.addField(SELECTFIELDENTITYNUMBER);
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    DynamicObjectCollection dynamicObjectCollection =
        (DynamicObjectCollection) model.getEntityEntity(QUERY_SELECT_FIELDS_ENTRY);
    Map<String, MainEntityType> entityTypeMap = new HashMap<String, MainEntityType>(16);
    for (int i = 0; i < fieldNames.length; i++) {
      final String fullFieldName = fieldNames[i];
      final String[] fieldName = fullFieldName.split("\\.");
      String entityAlias = null;
      String entityNumber = null;
      String fieldAlias = "";
      String displayName = "";
      AbstractMap.SimpleEntry<String, Boolean> propertyFlag = new AbstractMap.SimpleEntry<String, Boolean>("", false);
      if (fieldName.length > 1) {
        entityAlias = fieldName[0];
        entityNumber = getEntityNumberByAlias(entityAlias);
      }
      if (entityNumber == null) {
        entityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
        entityNumber = getEntityNumberByAlias(entityAlias);
      }
      String entityName = getEntityNameByAlias(entityAlias);
      String entityFieldName = fullFieldName;
      boolean isMainEntityField = false;
      // With a null main alias and an unknown first segment, no alias applies and the field alias
      // stays empty.
      if (entityAlias != null) {
        if (fieldName.length == 1) {
          continue;
        }
        StringBuilder fieldValues = new StringBuilder(fieldName[1]);
        for (int cunt = 2; cunt < fieldName.length; cunt++) {
          fieldValues.append("." + fieldName[cunt]);
        }
        isMainEntityField = entityAlias.equals(this.getModel().getValue(MAIN_ENTITY_ALIAS));
        // 主实体字段去掉别名前缀，关联实体字段保留完整路径
        fieldAlias = isMainEntityField ? fieldValues.toString() : fullFieldName;
        entityFieldName = fieldValues.toString();
      }
      // Checks only against rows that were in the grid before this import.
      if (!checkFieldExists(dynamicObjectCollection, fieldAlias)) {
        // 从缓存中拿更快
        MainEntityType dataEntityType = entityTypeMap.get(entityNumber);
        if (dataEntityType == null) {
          dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
          // Non-MainEntityType entities are skipped, and resolved types are kept per entity number
          // for the rest of this call.
          if (dataEntityType instanceof MainEntityType) {
            entityTypeMap.put(entityNumber, (MainEntityType) dataEntityType);
          } else {
            continue;
          }
        }
        FilterField filterField = FilterField.create(dataEntityType, entityFieldName);
        // 跳过分录主键字段
        if (filterField != null
            && (!(filterField.getFieldProp() instanceof PKFieldProp)
                || !(filterField.getFieldProp().getParent() instanceof EntryType))) {
          // Related-entity labels are prefixed with the entity name; main-entity fields use only
          // the localized caption.
          if (!isMainEntityField) {
            displayName = entityName + "." + filterField.getCaption();
          } else {
            displayName = (filterField.getCaption()).getLocaleValue();
          }
          vs.addRow(new Object[] {entityName, fieldAlias, displayName, entityNumber});
        }
      }
    }
    // All accepted rows are appended in one batch after the existing select-field rows.
    model.batchCreateNewEntryRow(QUERY_SELECT_FIELDS_ENTRY, vs);
  }

  private boolean checkFieldExists(
      DynamicObjectCollection dynamicObjectCollection, final String fieldAlias) {
    // Compares the stored alias exactly, so "B2.qty" and "qty" count as different fields.
    for (DynamicObject dynamicObject : dynamicObjectCollection) {
      if (fieldAlias.equals(dynamicObject.get(SELECT_FIELD_ALIAS))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds a label for a property under a base-data or entry property. A two-part value "x.y" where
   * x is a base-data field yields "x label.y label"; otherwise the first direct name match gives
   * its label or alias. Returns empty when dtProp is neither kind or nothing matches.
   */
  private String findPropertity(String fieldValue, IDataEntityProperty dtProp) {
    String displayName = "";
    MainEntityType bdType2 = null;
    DataEntityPropertyCollection properties = null;
    if (dtProp instanceof IBasedataField) {
      IBasedataField bdProp2 = (IBasedataField) dtProp;
      bdType2 = (MainEntityType) bdProp2.getComplexType();
      properties = bdType2.getProperties();
    } else if (dtProp instanceof EntryProp) {
      EntryProp entryProp = (EntryProp) dtProp;
      IDataEntityType entryEntitytype = entryProp.getItemType();
      properties = entryEntitytype.getProperties();
    }
    if (properties != null) {
      String[] fieldValueArray = fieldValue.split("\\.");
      String baseDataProp = fieldValueArray[0];
      for (IDataEntityProperty baseProp : properties) {
        // A two-part value whose first part is not a base-data field falls through to the direct
        // comparison against the whole value.
        if (fieldValueArray.length > 1
            && baseProp instanceof IBasedataField
            && baseProp.getName().equals(baseDataProp)) {
          String baseDataPropVal = fieldValueArray[1];
          IBasedataField bdProp2 = (IBasedataField) baseProp;
          bdType2 = (MainEntityType) bdProp2.getComplexType();
          properties = bdType2.getProperties();
          for (IDataEntityProperty endBaseProp : properties) {
            if (endBaseProp.getName().equals(baseDataPropVal)) {
              displayName =
                  bdProp2.getDisplayName() == null
                      ? ((DynamicProperty) bdProp2).getAlias()
                      : bdProp2.getDisplayName().toString(); // 基础属性
              final String propDisplayName =
                  endBaseProp.getDisplayName() == null
                      ? endBaseProp.getAlias()
                      : endBaseProp.getDisplayName().toString(); // 基础属性中的基础属性
              displayName = displayName + "." + propDisplayName;
              return displayName;
            }
          }
        } else {
          if (baseProp.getName().equals(fieldValue)) {
            if (baseProp.getDisplayName() != null) {
              displayName = baseProp.getDisplayName().toString(); // 简单属性或基础属性
              return displayName;
            } else {
              displayName = baseProp.getAlias();
              return displayName;
            }
          }
        }
      }
    }
    return displayName;
  }

  /**
   * Opens the multi-select picker over the main entity and the joined aliases, and the picked
   * paths return under BTN_SORT_FIELD_IMPORT. Without a main entity it only shows an error.
   */
  private void importQuerySortField(final List<QueryEntityTreeNode> queryEntityList) {
    final DynamicObject mainEntityDynObj =
        (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
    if (mainEntityDynObj != null) {
      MainEntityType dt =
          EntityMetadataCache.getDataEntityType(mainEntityDynObj.getString(NUMBER));
      QueryEntityTreeBuildParameter parameter =
          new QueryEntityTreeBuildParameter(dt, queryEntityList);
      parameter.setIncludePKField(true);
      TreeNode entityFieldTreeNode =
          QueryEntityParseHelper.buildBillTreeNodes(parameter, false, "");
      showQuerySelectFieldForm(entityFieldTreeNode, "true", BTN_SORT_FIELD_IMPORT);
    } else {
      this.getView()
          .showErrorNotification(
              ResManager.loadKDString(
                  ResManager.loadKDString(
                      "请先选择主实体。", "QueryDynSourcePlugIn_16", BOS_DESIGNER_PLUGIN, new Object[0]),
                  QUERY_DYN_SOURCE_PLUG_IN_9,
                  BOS_DESIGNER_PLUGIN,
                  new Object[0]));
    }
  }

  private void importQuerySelectField(final List<QueryEntityTreeNode> queryEntityList) {
    final DynamicObject mainEntityDynObj =
        (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
    if (mainEntityDynObj != null) {
      DynamicObjectCollection queryEntryList =
          (DynamicObjectCollection) this.getModel().getValue(QUERY_RELATION_ENTRY);
      // Every relation row must have both a parent and a child alias before fields can be
      // imported; the first incomplete row stops the import with a tip.
      for (DynamicObject dynamicObject : queryEntryList) {
        if (!ObjectUtils.isEmpty(dynamicObject.get(CHILD_ENTITY_ALIAS))
            && !ObjectUtils.isEmpty(dynamicObject.get(PARENT_ENTITY_ALIAS))) {
          continue;
        }
        this.getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请切换到【关系】页签，完善实体关联设置。",
                    "QueryDynSourcePlugIn_15",
                    BOS_DESIGNER_PLUGIN,
                    new Object[0]));
        return;
      }
      MainEntityType dt =
          EntityMetadataCache.getDataEntityType(mainEntityDynObj.getString(NUMBER));
      QueryEntityTreeBuildParameter parameter =
          new QueryEntityTreeBuildParameter(dt, queryEntityList);
      parameter.setIncludePKField(true);
      TreeNode entityFieldTreeNode =
          QueryEntityParseHelper.buildBillTreeNodes(parameter, false, "");
      // Picked paths return under BTN_QUERY_FIELD_IMPORT and are turned into rows by
      // setQueryFields.
      showQuerySelectFieldForm(entityFieldTreeNode, "true", BTN_QUERY_FIELD_IMPORT);
    } else {
      this.getView()
          .showErrorNotification(
              ResManager.loadKDString(
                  ResManager.loadKDString(
                      "请先选择主实体。", "QueryDynSourcePlugIn_16", BOS_DESIGNER_PLUGIN, new Object[0]),
                  QUERY_DYN_SOURCE_PLUG_IN_9,
                  BOS_DESIGNER_PLUGIN,
                  new Object[0]));
    }
  }

  /**
   * Deletes the focused row of a grid and cleans up what depends on it. An entity row also removes
   * select fields and relations using its alias, then refocuses relation row 0 and reloads
   * conditions. A relation row removes its child alias's select fields, and other grids just lose
   * the row. Each path then recaches the focused relation's conditions.
   */
  private void deleteEntryRow(final String entryNumber) {
    IDataModel model = this.getModel();
    int row = model.getEntryCurrentRowIndex(entryNumber);
    if (model.getEntryRowCount(entryNumber) <= 0) {
      this.getView()
          .showTipNotification(
              ResManager.loadKDString(
                  "请选择要执行的数据。",
                  "QueryDynSourcePlugIn_14",
                  BOS_DESIGNER_PLUGIN,
                  new Object[0]));
      return;
    }
    if (entryNumber.equals(QUERY_ENTITY_ENTRY)) {
      // Dependent rows are removed while the entity row still exists, so alias lookups during the
      // refresh can still resolve it.
      String entityAlias =
          ((DynamicObject) model.getEntryEntity(entryNumber).get(row)).getString(COLUMN_ENTITY_ALIAS);
      deleteSelectFieldsEntryRows(entityAlias);
      deleteRelationEntryRows(entityAlias);
      // Row 0 is refocused because the earlier focused relation may have just been deleted.
      getModel().setEntryCurrentRowIndex(QUERY_RELATION_ENTRY, 0);
      refreshConditionEntry();
      this.putRelInCacheData();
      model.deleteEntryRow(entryNumber, row);
    } else if (entryNumber.equals(QUERY_RELATION_ENTRY)) {
      // 删除关联关系行时，同时删除子实体对应的查询字段
      String entityAlias =
          ((DynamicObject) model.getEntryEntity(entryNumber).get(row))
              .getString(CHILD_ENTITY_ALIAS);
      deleteSelectFieldsEntryRows(entityAlias);
      model.deleteEntryRow(entryNumber, row);
      refreshConditionEntry();
      this.putRelInCacheData();
    } else {
      model.deleteEntryRow(entryNumber, row);
      putRelInCacheData();
    }
  }

  /**
   * Collects the indices of relation rows whose parent or child alias equals the alias and deletes
   * them in one call, returning whether any were removed. With rows A→B2 and B2→C, alias "B2"
   * removes both.
   */
  private boolean deleteRelationEntryRows(final String entityAlias) {
    if (StringUtils.isEmpty(entityAlias)) {
      return false;
    }
    IDataModel model = this.getModel();
    DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_RELATION_ENTRY);
    int count = 0;
    int row = 0;
    // The index array is sized for the worst case and trimmed to the match count before deletion.
    int[] rows = new int[dynColl.size()];
    for (DynamicObject dyc : dynColl) {
      String parentAlias = dyc.getString(PARENT_ENTITY_ALIAS);
      String childAlias = dyc.getString(CHILD_ENTITY_ALIAS);
      if (entityAlias.equals(parentAlias) || entityAlias.equals(childAlias)) {
        rows[count++] = row;
      }
      row++;
    }
    // 删除引用该别名的关联关系行
    if (count > 0) {
      rows = Arrays.copyOf(rows, count);
      model.deleteEntryRows(QUERY_RELATION_ENTRY, rows);
      return true;
    } else {
      return false;
    }
  }

  private boolean deleteSelectFieldsEntryRows(final String entityAlias) {
    // An empty alias removes nothing and returns false; otherwise the result tells whether any
    // select-field row was removed.
    if (StringUtils.isEmpty(entityAlias)) {
      return false;
    }
    IDataModel model = this.getModel();
    DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_SELECT_FIELDS_ENTRY);
    int count = 0;
    int row = 0;
    int[] rows = new int[dynColl.size()];
    for (DynamicObject dyc : dynColl) {
      String fieldAlias = dyc.getString(SELECT_FIELD_ALIAS);
      // Only fields written as "alias.field" match, so alias "B2" does not match fields of "B20"
      // or main-entity fields whose name starts with "B2".
      if (fieldAlias != null && fieldAlias.startsWith(entityAlias + ".")) {
        rows[count++] = row;
      }
      row++;
    }
    // 删除以该别名开头的查询字段行
    if (count > 0) {
      rows = Arrays.copyOf(rows, count);
      model.deleteEntryRows(QUERY_SELECT_FIELDS_ENTRY, rows);
      return true;
    }
    return false;
  }

  /**
   * Clears the condition grid, refills it from the cache for the focused relation and reapplies
   * inheritance locks. cellClick and deleteEntryRow rely on this sequence.
   */
  private void refreshConditionEntry() {
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    model.deleteEntryData(QUERY_RELATION_CONDITION_ENTRY);
    setDatatoConditionEntry();
    lockNotCurrentIsvQueryConditionElements();
  }

  /**
   * Rebuilds the parent and child alias combos with the main alias first, then each entity row
   * that has both alias and number. Captions read "name(alias)" in the current language, for
   * example "Order(B2)".
   */
  private void assembleQueryEntityCombo() {
    String currLCId = Lang.get().toString();
    DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
    List<ComboItem> items = new ArrayList<ComboItem>();
    String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
    // The main alias is offered even though it has no row in the entity grid.
    ComboItem mainItem = new ComboItem();
    mainItem.setValue(mainEntityAlias);
    mainItem.setCaption(
        new LocaleString(
            currLCId, getEntityNameByAlias(mainEntityAlias) + "(" + mainEntityAlias + ")"));
    items.add(mainItem);
    int size = dynColl.size();
    for (int i = 0; i < size; i++) {
      String entityAlias = dynColl.get(i).getString(COLUMN_ENTITY_ALIAS);
      String entityNumber = dynColl.get(i).getString(COLUMN_ENTITY_NUMBER);
      String displayName = dynColl.get(i).getString(ENTITY_NAME);
      if (!StringUtils.isEmpty(entityAlias) && !StringUtils.isEmpty(entityNumber)) {
        ComboItem item = new ComboItem();
        item.setValue(entityAlias);
        item.setCaption(new LocaleString(currLCId, displayName + "(" + entityAlias + ")"));
        items.add(item);
      }
    }
    // Both combos receive the same list, so any alias can be chosen on either side.
    ComboEdit subEntityfieldEditor = this.getView().getControl(CHILD_ENTITY_ALIAS);
    subEntityfieldEditor.setComboItems(items);
    ComboEdit parentEntityfieldEditor = this.getView().getControl(PARENT_ENTITY_ALIAS);
    parentEntityfieldEditor.setComboItems(items);
  }

  /**
   * Returns "" when no relation row is focused, which gives cache keys such as ":B2" or ":".
   */
  private String getCurrentSelectedChildEntityAlias() {
    DynamicObject dynObject = getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
    if (dynObject == null) {
      return "";
    } else {
      return dynObject.getString(CHILD_ENTITY_ALIAS);
    }
  }

  private String getCurrentSelectedParentEntityAlias() {
    DynamicObject dynObject = getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
    if (dynObject == null) {
      return "";
    } else {
      return dynObject.getString(PARENT_ENTITY_ALIAS);
    }
  }

  /**
   * Searches the entity grid first and falls back to the main entity's number when the alias
   * equals the main alias. Returns null for empty or unknown aliases.
   */
  private String getEntityNumberByAlias(final String entityAlias) {
    String entityNumber = null;
    if (!StringUtils.isEmpty(entityAlias)) {
      DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
      for (DynamicObject dynObj : dynColl) {
        String curEntityAlias = dynObj.getString(COLUMN_ENTITY_ALIAS);
        if (entityAlias.equals(curEntityAlias)) {
          entityNumber = dynObj.getString(COLUMN_ENTITY_NUMBER);
          break;
        }
      }
    }
    if (entityNumber == null && entityAlias != null) {
      String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
      if (mainEntityAlias != null && entityAlias.equals(mainEntityAlias)) {
        DynamicObject mainEntity = (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
        if (mainEntity != null) {
          entityNumber = mainEntity.getString(NUMBER);
        }
      }
    }
    return entityNumber;
  }

  /**
   * Same lookup as getEntityNumberByAlias but returns the display name: the entity grid first,
   * then the main entity's name for the main alias.
   */
  private String getEntityNameByAlias(final String entityAlias) {
    String entityName = null;
    if (!StringUtils.isEmpty(entityAlias)) {
      DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
      for (DynamicObject dynObj : dynColl) {
        String curEntityAlias = dynObj.getString(COLUMN_ENTITY_ALIAS);
        if (entityAlias.equals(curEntityAlias)) {
          entityName = dynObj.getString(ENTITY_NAME);
          break;
        }
      }
    }
    if (entityName == null && entityAlias != null) {
      String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
      if (entityAlias.equals(mainEntityAlias)) {
        DynamicObject mainEntity = (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
        if (mainEntity != null) {
          entityName = mainEntity.getString("name");
        }
      }
    }
    return entityName;
  }

  /**
   * Entering the relation tab refreshes the alias choices, focuses relation row 0 and draws its
   * cached conditions, then locks inherited condition rows.
   */
  @Override
  public void tabSelected(final TabSelectEvent evt) {
    final String currentTab = evt.getTabKey();
    // 关联关系关联父、子实体
    if ("tabqueryrelation".equals(currentTab)) {
      assembleQueryEntityCombo();
      EntryGrid entryGrid = this.getControl("queryrelationenrtry");
      entryGrid.focusCell(0, PARENT_ENTITY_ALIAS);
      this.getModel().setEntryCurrentRowIndex(QUERY_RELATION_ENTRY, 0);
      // 父子实体发生变化要刷新关联关系数据
      setDatatoConditionEntry();
      lockNotCurrentIsvQueryConditionElements();
    }
  }

  /**
   * Serializable holder of one join condition. Instances are serialized into the page cache, so
   * their property names become the JSON keys id, parentField, conditionField and childField that
   * setDatatoConditionEntry reads back.
   */
  class QueryCondition implements Serializable {
    private static final long serialVersionUID = -4598536842661975247L;

    // 临时存储ID
    private String id = null;

    public String getId() {
      return id;
    }

    public void setId(final String id) {
      this.id = id;
    }

    // 父实体条件字段
    private String parentField = null;
    /**
     * Holds the condition type from the grid or the compare operator from metadata, for example
     * "=".
     */
    private String conditionField = null;
    private String childField = null;

    public String getParentField() {
      return parentField;
    }

    public void setParentField(final String parentField) {
      this.parentField = parentField;
    }

    public String getConditionField() {
      return conditionField;
    }

    public void setConditionField(final String conditionField) {
      this.conditionField = conditionField;
    }

    public String getChildField() {
      return childField;
    }

    public void setChildField(String childField) {
      this.childField = childField;
    }

    public QueryCondition(String id, String parentField, String conditionField,
        String childField) {
      this.id = id;
      this.parentField = parentField;
      this.conditionField = conditionField;
      this.childField = childField;
    }
  }

  /**
   * Builds the alias tree used by the field pickers: the main entity first, then one node per
   * distinct parent alias in the relation grid, each relation adding its child below. Returns null
   * when no main entity is chosen. With main A, rows A→B2 and B2→D give [A with child B2, B2 with
   * child D].
   */
  private List<QueryEntityTreeNode> getQueryEntityConditionRelation() {
    DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_RELATION_ENTRY);
    QueryEntityTreeNode mainEntityNode = new QueryEntityTreeNode();
    final DynamicObject mainEntity =
        (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
    if (mainEntity == null) {
      return null;
    }
    // The main alias is read only after the main entity is known to be chosen.
    mainEntityNode.setEntityAlias(this.getModel().getValue(MAIN_ENTITY_ALIAS).toString());
    mainEntityNode.setEntityNumber(mainEntity.getString(NUMBER));
    List<QueryEntityTreeNode> list = new ArrayList<QueryEntityTreeNode>();
    list.add(mainEntityNode);
    for (final DynamicObject dynObj : dynColl) {
      // Relation rows without a parent alias contribute nothing.
      if (dynObj.getString(PARENT_ENTITY_ALIAS) != null) {
        QueryEntityTreeNode parentNode = new QueryEntityTreeNode();
        parentNode.setEntityAlias(dynObj.getString(PARENT_ENTITY_ALIAS));
        parentNode.setEntityNumber(getEntityNumberByAlias(dynObj.getString(PARENT_ENTITY_ALIAS)));
        // A parent alias equal to the main alias, or to an earlier parent, attaches its child to
        // the existing node instead of adding a new one.
        if (!isContainEntityTreeNode(list, parentNode)) {
          this.addChildQueryEntityToParentQuery(dynObj, parentNode);
          list.add(parentNode);
        } else {
          for (QueryEntityTreeNode entityTreeNode : list) {
            if (entityTreeNode.getEntityAlias().equals(parentNode.getEntityAlias())) {
              this.addChildQueryEntityToParentQuery(dynObj, entityTreeNode);
            }
          }
        }
      }
    }
    return list;
  }

  /**
   * Adds the relation's child as a node under parentNode, creating the child list on first use.
   */
  private void addChildQueryEntityToParentQuery(
      DynamicObject dynObj, QueryEntityTreeNode parentNode) {
    QueryEntityTreeNode childNode = new QueryEntityTreeNode();
    childNode.setEntityAlias(dynObj.getString(CHILD_ENTITY_ALIAS));
    childNode.setEntityNumber(getEntityNumberByAlias(dynObj.getString(CHILD_ENTITY_ALIAS)));
    childNode.setParent(parentNode);
    if (parentNode.getChildList() == null) {
      List<QueryEntityTreeNode> childList = new ArrayList<QueryEntityTreeNode>();
      parentNode.setChildList(childList);
    }
    parentNode.getChildList().add(childNode);
  }

  /**
   * Nodes count as the same when their aliases are equal; entity numbers are not compared.
   */
  private boolean isContainEntityTreeNode(
      final List<QueryEntityTreeNode> entityNodeList, final QueryEntityTreeNode currentNode) {
    boolean isContain = false;
    for (QueryEntityTreeNode childNode : entityNodeList) {
      if (currentNode.getEntityAlias().equals(childNode.getEntityAlias())) {
        isContain = true;
        break;
      }
    }
    return isContain;
  }

  /** 把数据源参数返回给父页面 */
  private void returnDataToReportPage() {
    // itemId, metaType and propertyName are echoed back unchanged from this view's opening
    // parameters.
    Map<String, Object> para = new HashMap<String, Object>();
    // 弹窗的itemId，弹窗返回之后寻找对应的控件
    para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
    para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
    para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
    // 返回表单弹窗数据源的值
    QueryDataSource queryDataSource = new QueryDataSource();
    // The data source carries the saved id and the name as text, serialized with
    // serializeQueryDataSource, and the same name also goes out as the alias.
    queryDataSource.setDataSourceId((String) this.getModel().getValue("id"));
    // 名称取多语言值的字符串形式
    queryDataSource.setDataSourceName(this.getModel().getValue("name").toString());
    para.put(VALUE, this.serializeQueryDataSource(queryDataSource));
    // 返回表单数据源的别名，对应一个列名属性
    para.put("alias", this.getModel().getValue("name").toString());
    this.getView().returnDataToParent(para);
    this.getView().close();
  }

  /**
   * Serializes with a DcJsonSerializer that knows only the QueryDataSource type, matching
   * deSerializeQueryDataSource.
   */
  private Map<String, Object> serializeQueryDataSource(final QueryDataSource queryDataSource) {
    final List<IDataEntityType> dataEntityTypes = this.getDataEntityType();
    final DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
    return dcJsonSerializer.serializeToMap(queryDataSource, null);
  }

  private List<IDataEntityType> getDataEntityType() {
    final List<IDataEntityType> dataEntityTypes = new ArrayList<>();
    // Builds a one-element type list holding the ORM type of QueryDataSource, used by both
    // serialization directions.
    dataEntityTypes.add(OrmUtils.getDataEntityType(QueryDataSource.class));
    return dataEntityTypes;
  }

  /**
   * Parses the value parameter of a report page back into a QueryDataSource with the same type
   * list used for serialization.
   */
  private QueryDataSource deSerializeQueryDataSource(final String jsonString) {
    final List<IDataEntityType> dataEntityTypes = this.getDataEntityType();
    final DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
    return (QueryDataSource) dcJsonSerializer.deserializeFromString(jsonString, null);
  }

  /**
   * 设置是否锁定所有元素，锁定时不可编辑
   */
  private void lockAllElements(boolean lock) {
    // 按钮
    getView().setVisible(!lock, BAR_SAVE, BAR_PERMSET, BAR_OPERATIONS_SET);
    // 主菜单所有字段
    getView().setEnable(!lock,
            "number", "name", "mainentityname", "mainentityalias", "editentityaliasname",
            "parentid", "devtype", "inheritpath", "masterid", "id", "group", ENABLE_IMPORT);
    // 实体字段行
    getView().setEnable(!lock,
            QUERY_QUERYPLUGIN_ENTRY, QUERY_ENTITY_ENTRY, QUERY_RELATION_ENTRY,
            QUERY_RELATION_CONDITION_ENTRY, QUERY_CONDITION_ENTRY, QUERY_SELECT_FIELDS_ENTRY, QUERY_SORT_FIELDS_ENTRY);
    // 工具栏
    getView().setVisible(!lock,
            "advcontoolbarentity", "advcontoolbarrelation", "advcontoolbarrelationdata",
            "advcontoolbarcondition", "advcontoolbarselectfield", "advcontoolbarplugin", "advcontoolbarsortfield");
  }

  /**
   * Disables the header fields, then for each ancestor in the inherit path disables the cells of
   * entity, relation and select-field rows whose aliases or ids appear in that ancestor's query
   * entity. Rows added locally stay editable.
   */
  private void lockNotCurrentIsvElements(String id) {
    // 选择开发商不一致不可以再编辑
    getView()
        .setEnable(
            false,
            "number",
            "name",
            "mainentityname",
            "mainentityalias",
            "editentityaliasname",
            PARENT_ID,
            DEV_TYPE,
            INHERIT_PATH,
            MASTER_ID,
            "id",
            "group",
            ENABLE_IMPORT);
    List<EntityMetadata> entityMetadataList = getInheritMetaList(id);
    for (final EntityMetadata metadata : entityMetadataList) {
      final QueryEntity queryEntity = (QueryEntity) metadata.getRootEntity();
      DynamicObjectCollection rowData = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
      int size = rowData.size();
      for (int i = 0; i < size; i++) {
        DynamicObject dyObj = rowData.get(i);
        boolean isParentEntityAlias = this.isParentEntityAlias(queryEntity, dyObj);
        if (isParentEntityAlias) {
          // Only the alias cell of an inherited entity row is disabled.
          getView().setEnable(false, i, COLUMN_ENTITY_ALIAS);
        }
      }
      rowData = this.getModel().getEntryEntity(QUERY_RELATION_ENTRY);
      int size1 = rowData.size();
      for (int i = 0; i < size1; i++) {
        DynamicObject dyObj = rowData.get(i);
        boolean isParentJoinRela = this.isParentJoinRelation(queryEntity, dyObj);
        if (isParentJoinRela) {
          this.getView()
              .setEnable(
                  false,
                  i,
                  QUERYSOURCE_JOIN_RELATION_ID,
                  PARENT_ENTITY_ALIAS,
                  COMBINATION_TYPE,
                  CHILD_ENTITY_ALIAS);
        }
      }
      rowData = this.getModel().getEntryEntity(QUERY_SELECT_FIELDS_ENTRY);
      int size2 = rowData.size();
      for (int i = 0; i < size2; i++) {
        DynamicObject dyObj = rowData.get(i);
        boolean isParentSelectField = this.isParentSelectField(queryEntity, dyObj);
        if (isParentSelectField) {
          this.getView()
              .setEnable(
                  false,
                  i,
                  QUERY_SELECT_FIELDS_ENTRY_ID,
                  SELECT_FIELD_ENTITY_NAME,
                  SELECT_FIELD_ALIAS,
                  SELECTFIELDENTITYNUMBER,
                  SELECT_FIELD_ALIAS,
                  SELECT_FIELD_DISPLAY_NAME);
        }
      }
    }
  }

  /**
   * A row counts as inherited when its hidden id equals one of the ancestor's select-field ids; a
   * null row never does.
   */
  private boolean isParentSelectField(QueryEntity queryEntity, DynamicObject dyObj) {
    if (dyObj == null) {
      return false;
    }
    List<QuerySelectField> querySelectFieldList = queryEntity.getSelectFields();
    boolean isParentSelectField = false;
    for (QuerySelectField selectField : querySelectFieldList) {
      if (selectField.getId().equals(dyObj.getString(QUERY_SELECT_FIELDS_ENTRY_ID))) {
        isParentSelectField = true;
        break;
      }
    }
    return isParentSelectField;
  }

  /**
   * A row counts as inherited when its hidden relation id equals one of the ancestor's relation
   * ids; a null row never does.
   */
  private boolean isParentJoinRelation(QueryEntity queryEntity, DynamicObject dyObj) {
    if (dyObj == null) {
      return false;
    }
    List<QuerySourceJoinRelation> joinRelaList = queryEntity.getJoinRelations();
    boolean isParentJoinRela = false;
    for (QuerySourceJoinRelation joinRela : joinRelaList) {
      if (joinRela.getId().equals(dyObj.getString(QUERYSOURCE_JOIN_RELATION_ID))) {
        isParentJoinRela = true;
        break;
      }
    }
    return isParentJoinRela;
  }

  /**
   * An entity row counts as inherited when its alias equals one of the ancestor's join entity
   * aliases; a null row never does.
   */
  private boolean isParentEntityAlias(QueryEntity queryEntity, DynamicObject dyObj) {
    if (dyObj == null) {
      return false;
    }
    List<JoinEntity> joinEntityList = queryEntity.getJoinEntitys();
    boolean isParentEntityAlias = false;
    for (JoinEntity joinEntity : joinEntityList) {
      if (joinEntity.getAlias().equals(dyObj.getString(COLUMN_ENTITY_ALIAS))) {
        isParentEntityAlias = true;
        break;
      }
    }
    return isParentEntityAlias;
  }

  /**
   * Applies only when the form has a parent id. Condition rows without a saved id are skipped, and
   * the others are disabled when any ancestor's relations contain a condition with that id.
   */
  private void lockNotCurrentIsvQueryConditionElements() {
    if (!StringUtils.isEmpty(this.getModel().getValue(PARENT_ID).toString())) {
      final String queryEntityId = (String) this.getModel().getValue("id");
      final List<EntityMetadata> inheritMetaList = getInheritMetaList(queryEntityId);
      DynamicObjectCollection dynObjColl =
          this.getModel().getEntryEntity(QUERY_RELATION_CONDITION_ENTRY);
      int size = dynObjColl.size();
      for (int i = 0; i < size; i++) {
        final DynamicObject dynObj = dynObjColl.get(i);
        final String qsConditionRowId = dynObj.getString(QS_CONDITION_ROW_ID);
        if (StringUtils.isEmpty(qsConditionRowId)) {
          continue;
        }
        for (final EntityMetadata metadata : inheritMetaList) {
          final QueryEntity queryEntity = (QueryEntity) metadata.getRootEntity();
          boolean isParentCondition = this.isParentConditionRow(queryEntity, qsConditionRowId);
          if (isParentCondition) {
            getView()
                .setEnable(
                    false,
                    i,
                    QS_CONDITION_ROW_ID,
                    RELATION_PARENT_ENTITY_PROP,
                    RELATION_PARENT_ENTITY_PROPDISNAME,
                    RELATION_CHILD_ENTITY_PROPDISNAME,
                    RELATION_CHILD_ENTITY_PROP);
          }
        }
      }
    }
  }

  /**
   * Searches every condition of every relation of one query entity for the given id.
   */
  private boolean isParentConditionRow(QueryEntity queryEntity, String qsConditionRowId) {
    List<QuerySourceJoinRelation> joinRelaList = queryEntity.getJoinRelations();
    boolean isParentCondition = false;
    for (QuerySourceJoinRelation joinRela : joinRelaList) {
      List<QSConditionRow> qsConditionList = joinRela.getCondition();
      for (QSConditionRow qSConditionRow : qsConditionList) {
        if (qSConditionRow.getId().equals(qsConditionRowId)) {
          isParentCondition = true;
          break;
        }
      }
    }
    return isParentCondition;
  }

  /**
   * Reads the entity metadata of each id in the inherit path, in path order.
   */
  private List<EntityMetadata> getInheritMetaList(final String queryEntityId) {
    final String[] inheritIdArray = getInheritIdArray(queryEntityId);
    List<EntityMetadata> inheritMeataList = new ArrayList<EntityMetadata>(10);
    for (int j = 0; j < inheritIdArray.length; j++) {
      EntityMetadata metadata =
          (EntityMetadata) MetadataDao.readMeta(inheritIdArray[j], MetaCategory.Entity);
      inheritMeataList.add(metadata);
    }
    return inheritMeataList;
  }

  /**
   * Reads the form's finheritpath and splits it on commas, so "p1,p2" gives two ids. Returns null
   * when the form has no row.
   */
  private String[] getInheritIdArray(final String queryEntityId) {
    final String sql = "select finheritpath from t_meta_formdesign where FID = ?";
    SqlParameter[] params = new SqlParameter[1];
    params[0] = new SqlParameter(":FID", 12, queryEntityId);
    ResultSetHandler<Object> callBackHanlder =
        rs -> {
          String[] inheritIdArray = null;
          try {
            if (rs.next()) {
              String inheritPathStr = rs.getString(1);
              inheritIdArray = inheritPathStr.split(",");
            }
            return inheritIdArray;
          } catch (SQLException e) {
            throw new KDException(
                e, BosErrorCode.sQL, new Object[] {String.format("Error:%s", e.getMessage())});
          }
        };
    return (String[]) DB.query(DBRoute.meta, sql, params, callBackHanlder);
  }
}
