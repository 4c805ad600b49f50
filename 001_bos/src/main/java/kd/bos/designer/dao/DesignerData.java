/*
 * Prepares form-designer metadata for new, template-based, extension, layout, print and copied
 * forms, and saves the designer's edits back. Each create path reads a template, a parent form or
 * a source form and usually gives it a fresh id. It binds an entity metadata carrying the business
 * app's database route and the current developer id, then returns a FormMetadata or the map from
 * buildDesignMeta. The save path converts the designer's content map to metadata and gates it on
 * the developer id, the key and URL rules and extension plugins. Unless saving a draft, it then
 * runs a long series of entity checks that record ErrorInfo entries through addBuildError; an
 * entry not at level 1 fails the save, otherwise they become warning text on the writer's result.
 * After writing, clearSubRuntimeMeta hands the affected form ids to a shared thread pool that
 * clears dependent runtime metadata.
 */
package kd.bos.designer.dao;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.extplugin.IDesignerDataExtPlugin;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.event.DesignerDataCheckEvent;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.UrlUtil;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.balance.checker.BalanceTbChecker;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.ExchangeRateGroupCheckUtil;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.MobTableColumnAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.MobileListAp;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * Builds design-time metadata for new, template-based, extension or copied forms and returns it
 * ready for the designer.
 * <p>
 * 设计器的数据
 * <p>
 * 设计器数据的业务处理
 * <p>
 * Design-time validations for form metadata. Problems are collected through addBuildError, which
 * gets 1 for the table-name notices and 2 for the other rule violations.
 */
@SuppressWarnings({"rawtypes"})
public class DesignerData {
    // Locale used when a name arrives as a plain string and when building design maps; no method
    // shown here reassigns it, so such names are stored under zh_CN only.
    private String localeId = "zh_CN";
    // Update template for the form-to-app relation table: %s takes the table name, the first ? the
    // app id and the second ? the form id.
    private static final String UPDATE_SQL = "update %s set  fbizappid = ? where fformid = ?";
    private static final String TABLENAME = "t_meta_bizunitrelform";

    // Prefixes tested by startWithNumber: a string whose trimmed form begins with any of these ten
    // digit characters counts as starting with a number.
    private static final String[] NUMBERS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    // Parameter-map key for the model type, shared by the create paths.
    protected static final String MODEL_TYPE = "modelType";
    private static final String BIZ_APPID = "bizappid";
    private static final String ENTITY_ID = "entityId";
    private static final String DB_ROUTE = "dbroute";
    protected static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String DESIGNER_DATA_1 = "DesignerData_1";
    // Key of the nested form map inside designer content; its ModelType entry decides which
    // converter and writer the save path uses.
    protected static final String FORM_META = "formmeta";
    private static final String MODEL_TYPE_1 = "ModelType";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String TABLE_NAME = "TableName";
    protected static final String FIELD_KEY = "FieldKey";
    private static final String BOS_METADATA = "bos-metadata";
    private static final String BASE_FORM_MODEL = "BaseFormModel";
    private static final String FIELD_NAME = "FieldName";
    // Shared pool that runs ClearSubRuntimeMetaRunnable after saves, so a save returns without
    // waiting for cache clearing; the two numbers are passed straight to ThreadPools.
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("DesignerData-Thread", 3, 100);
    private static final Log log = LogFactory.getLog(DesignerData.class);
    // Numbers of built-in templates, filled by the static block below; changeHiddenToInvisible
    // rewrites hidden controls only when the parent form's number is in this list.
    private static final List<String> SYS_TPL_LIST = new ArrayList<>();

    // Chooses the converter by model type: only the exact string PrintModel yields a print
    // converter, any other value a form converter; a null model type makes equals throw
    // NullPointerException.
    private IMetadataConverter getMetadataConverter(String modeType) {
        if (modeType.equals("PrintModel")) {
            return new PrintMetadataConverter();
        }
        return new FormMetadataConverter();
    }

    // Copies an existing form into a new one: the source form and its entity are read, given a
    // fresh shared id and the requested key, name, model type and parent, and returned as a design
    // map. It throws when the source form's id differs from its entity id, when bizappid is blank,
    // or when no developer is registered.
    public Map<String, Object> copyMeta(Map<String, Object> parameters) {
        String modelType = (String) parameters.get(MODEL_TYPE);
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        // The name may arrive as a LocaleString, an OrmLocaleValue or a plain string; each case is
        // turned into a LocaleString, a plain string being stored under localeId only.
        LocaleString name = null;
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            // Copies every locale entry of the OrmLocaleValue so LocaleString.fromMap keeps all
            // translations, not only the current one.
            Map<String, String> localNameMap = new HashMap(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            // Any other value must be a String or null, otherwise the cast throws
            // ClassCastException.
            name = new LocaleString(localeId, (String) objName);
        }
        String srcFormId = (String) parameters.get("srcFormId");
        String bizappid = (String) parameters.get(BIZ_APPID);
        String parentId = (String) parameters.get("parentId");

        // The source is read with readMeta, unlike createBlankMetadata, which reads base or
        // runtime metadata from a parent.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(srcFormId, MetaCategory.Form);

        // 仅支持表单与实体同 id 的单据复制
        if (!StringUtils.equals(formMeta.getId(), formMeta.getEntityId())) {
            throw new KDException(BosErrorCode.bOS,
                    new Object[] { String.format("Error:%s",
                            new Object[] { ResManager.loadKDString("该类型单据不支持复制", "DesignerData_89", "bos-designer-plugin", new Object[0]) }) });
        }

        // New form id; the entity takes the same id below, keeping the form-id-equals-entity-id
        // shape that was just required of the source.
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setModelType(modelType);
        formMeta.setParentId(parentId);
        formMeta.setKey(key);
        formMeta.setName(name);

        // Still the source entity id here, which readMeta needs; the variable is overwritten with
        // the new form id after the entity has been re-identified.
        String entityId = formMeta.getEntityId();
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        entityMeta.setId(formMeta.getId());
        entityMeta.setModelType(modelType);

        // A copy is never a template, even when the source was one.
        entityMeta.getRootEntity().setTemplate(false);
        // For bills the default page setting becomes a JSON object whose four layout slots are
        // empty strings, so nothing from the source's layout choice is carried over.
        if (entityMeta.getRootEntity() instanceof BillEntity) {
            ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
        }

        entityId = formMeta.getId();

        // Optional: when given, the list item with the fixed item id gets this entity id; a form
        // without that item is left unchanged.
        String mobListEntityId = (String) parameters.get("mobListEntityId");
        if (StringUtils.isNotBlank(mobListEntityId)) {
            BillListAp billListAp =(BillListAp)formMeta.getItem("1DRUs1sCNW");
            if (billListAp != null) {
                billListAp.setEntityId(mobListEntityId);
            }
        }

        DynamicObject bizappObj = null;
        if (StringUtils.isNotBlank(bizappid)) {
            // Only the industry and dbroute properties are loaded; with a blank bizappid the
            // object stays null and the else branch below throws.
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "industry,dbroute");
        }

        entityMeta.setKey(key);
        entityMeta.setName(name);
        entityMeta.getRootEntity().setKey(key);

        // The root entity takes the business app's dbroute value as its database route.
        if (bizappObj != null) {
            String dbRoute = bizappObj.getString(DB_ROUTE);
            entityMeta.getRootEntity().setdbRoute(dbRoute);
        } else {
            throw new KDException(BosErrorCode.bOS,
                    new Object[] { String.format("Error:%s",
                            new Object[] { ResManager.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin", new Object[0]) }) });
        }

        // Form and entity carry the same app id; the form's entity id is set to the new form id
        // after binding.
        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);
        // 设置isv
        String currentIsv = ISVService.getISVInfo().getId();
        // A blank developer id aborts the copy. The inner lookup's result is passed as the text
        // argument of the outer lookup under DesignerData_1.
        if (StringUtils.isBlank(currentIsv))
            throw new KDException(BosErrorCode.bOS, new Object[] { ResManager.loadKDString(
                    ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "DesignerData_105", "bos-designer-plugin", new Object[0]),
                    DESIGNER_DATA_1, "bos-designer-plugin", new Object[0]) });
        entityMeta.setIsv(currentIsv);
        formMeta.setIsv(currentIsv);
        // Returns the map built by buildDesignMeta in localeId.
        return formMeta.buildDesignMeta(localeId);
    }

    // Turns hidden controls into invisible ones when the form was created from one of the listed
    // built-in templates. It returns early on a blank parent id, a null form, or a parent id with
    // no cached bos_formmeta record.
    private void changeHiddenToInvisible(String parentId, FormMetadata formMeta) {
        if (StringUtils.isBlank(parentId) || formMeta == null) {
            return;
        }

        QFilter[] qFilters = { new QFilter("id", "=", parentId) };
        // Loads only the number property of the parent form through the cache, filtered by its id.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number", qFilters);
        if (map.isEmpty()) {
            return;
        }
        // Takes the first record the id filter returned and compares its number with SYS_TPL_LIST.
        DynamicObject tplInfo = (DynamicObject) new ArrayList(map.values()).get(0);
        String number = tplInfo.getString("number");
        if (StringUtils.isNotBlank(number) && SYS_TPL_LIST.contains(number)) {
            changeHiddenToInvisibleHandler(formMeta.getItems());
        }
    }

    // Walks the control tree depth first: each hidden control is unhidden and marked invisible
    // instead, and every container is recursed into whether or not it was hidden.
    private void changeHiddenToInvisibleHandler(List<ControlAp<?>> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (ControlAp<?> item : items) {
            if (item.isHidden()) {
                item.setHidden(false);
                item.setInvisible(true);
            }
            if (item instanceof ContainerAp) {
                changeHiddenToInvisibleHandler(((ContainerAp<?>) item).getItems());
            }
        }
    }

  // Builds a new FormMetadata without converting it to a design map. The form comes from the model
  // type's template when there is no parent; otherwise it comes from the parent form, using base
  // metadata for extensions (devType 2) and runtime metadata for the rest. The entity comes from
  // entityId when given, else from the parent form's entity, else from the template. App id,
  // database route, developer id, generated components and optional flags are then applied.
  public FormMetadata createBlankMetadata(Map<String, Object> parameters) {
    String modelType = (String)parameters.get("modelType");
    String key = (String)parameters.get("id");
    Object objName = parameters.get("name");
    Object layoutObj = null;
    
    // Same name normalization as in copyMeta: LocaleString, OrmLocaleValue or plain string under
    // localeId.
    LocaleString name = null;
    if (objName instanceof LocaleString) {
      name = (LocaleString)objName;
    } else if (objName instanceof OrmLocaleValue) {
      Map<String, String> localNameMap = new HashMap(16);
      for (String loId : ((OrmLocaleValue)objName).keySet()) {
        localNameMap.put(loId, (String)((OrmLocaleValue)objName).get(loId));
      }
      name = LocaleString.fromMap(localNameMap);
    } else {
      name = new LocaleString(this.localeId, (String)objName);
    }
    
    String parentId = (String)parameters.get("parentId");
    
    layoutObj = parameters.get("islayout");
    String bizappid = (String)parameters.get("bizappid");
    
    String devType = (String)parameters.get("devType"); //devType 为 2 时按扩展方式创建
    // A blank devType is treated as 0, so only an explicit 2 selects extension mode.
    devType = StringUtils.isBlank(devType) ? "0" : devType;
    boolean isExt = "2".equals(devType);

    boolean isLayout = false;
    // islayout must be a Boolean when present; an absent value means the request is not for a
    // layout.
    if (layoutObj != null) isLayout = (Boolean)layoutObj;

    /** 未指定父模板时，部分模型类型使用默认模板 */
    if (StringUtils.isBlank(parentId))
    {
        // Without a parent, a mobile list is built from a fixed parent id and never as a layout,
        // even when islayout was true.
        if ("MobileListModel".equals(modelType)) {
            parentId = "766c473d000001ac";
            isLayout = false;
        }
        else if ("ReportFormModel".equals(modelType))
        {
            parentId = "1b760aa100003bac";//报表空白模板
        }
    }

     /** 按模型类型创建模板 */
     IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
    FormMetadata formMeta = null;

    // With no parent, the template's own form metadata is used and no new id is generated here.
    if (StringUtils.isBlank(parentId)) {

      formMeta = template.getFormMetadata();

    } else {
      // Extensions start from the parent's base metadata, other children from its runtime
      // metadata.
      if(isExt)
        formMeta = (FormMetadata)MetadataDao.readBaseMeta(parentId,MetaCategory.Form);
      else{
        formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(parentId,MetaCategory.Form);
      }

      //基于模板创建
      formMeta.setId(DBServiceHelper.genStringId());

      // The parent's inherit path is read before any change, then the parent id is appended with a
      // comma: path a,b with parent c becomes a,b,c, and a blank path becomes just c.
      String inheritPath = formMeta.getInheritPath();
      formMeta.setModelType(modelType);
      formMeta.setParentId(parentId);
        // getDevType still returns the parent's devType here, because setDevType runs after this
        // test; an extension of an extension therefore keeps the master id it read from its
        // parent.
        if("2".equals(devType) && !"2".equals(formMeta.getDevType()))
          formMeta.setMasterId(parentId);//首次扩展时记录主元数据
      formMeta.setDevType(devType);

        if (!StringUtils.isEmpty(parentId)) {
            if (StringUtils.isBlank(inheritPath))
          inheritPath = parentId;
        else {
          inheritPath = inheritPath + ',' + parentId;
        }
        formMeta.setInheritPath(inheritPath);
        // Every control copied from the parent is flagged as inherited.
        setInheritFlag(formMeta.getItems());
      }
    }

    // The value is stored through toString, so any non-blank value type is accepted.
    if (StringUtils.isNotBlank(parameters.get("srcBizObjId"))) {
      formMeta.setSrcBizObjId(parameters.get("srcBizObjId").toString());
    }
    formMeta.setKey(key);
    formMeta.setName(name);

    /** 引入指定实体 */
      String entityId = (String) parameters.get(ENTITY_ID);
      EntityMetadata entityMeta;
      // The entity source is chosen in three ways: an explicit entityId, the parent form's entity,
      // or the template's entity.
      if (StringUtils.isNotBlank(entityId)) {
          // Layouts and ordinary forms read runtime entity metadata; only a non-layout extension
          // reads base metadata. An explicit entity keeps its own id, so the form then refers to
          // an entity with a different id.
          if(isLayout)
              entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
          else if(isExt)
              entityMeta = (EntityMetadata) MetadataDao.readBaseMeta(entityId, MetaCategory.Entity);
          else
              entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);

          //查询列表模型设置实体名称
          if ("QueryListModel".equals(modelType)) {
              // QueryListModel requires the root entity to be a QueryEntity, otherwise the cast
              // throws; entityName replaces its name only when supplied.
              QueryEntity queryEntity = (QueryEntity) entityMeta.getRootEntity();
              if (parameters.get("entityName") != null) {
                  queryEntity.setEntityName((String) parameters.get("entityName"));
              }
          }
      } else if (StringUtils.isNotBlank(parentId)) {
          /**引入关联实体*/

          if(isLayout)
              entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
          else if(isExt)
              entityMeta = (EntityMetadata) MetadataDao.readBaseMeta(formMeta.getEntityId(), MetaCategory.Entity);
          else
              entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);

          // The parent's entity is re-identified as this form's entity: same id as the form, new
          // parent and model type, and not a template.
          entityMeta.setParentId(parentId);
          entityMeta.setId(formMeta.getId());
          entityMeta.setModelType(modelType);
          entityMeta.getRootEntity().setTemplate(false);
          //继承模板时重置页面设置
          if (entityMeta.getRootEntity() instanceof BillEntity && !isExt) {
              ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
              // 清除列表的打开布局单据设置
              FormMetadata listMeta = ((BillFormAp) formMeta.getRootAp()).getListMeta();
              // The PC list and the mobile list may each be absent; each one's open-layout-bill
              // setting is cleared only when it exists.
              if (listMeta != null) {
                  listMeta.getRootAp().setListOpenLayoutBill(null);
              }
              FormMetadata mobListMeta = ((BillFormAp) formMeta.getRootAp()).getMobListMeta();
              if (mobListMeta != null) {
                  mobListMeta.getRootAp().setListOpenLayoutBill(null);
              }
          }
          // Entity items from the parent are flagged as inherited, just like the controls.
          setInheritFlag(entityMeta.getItems());

          // From here entityId holds the new form id, which becomes the form's entity id after
          // binding.
          entityId = formMeta.getId();

          // Same optional mobile-list entity override as in copyMeta, applied only on this parent
          // branch.
          String mobListEntityId = (String) parameters.get("mobListEntityId");
          if (StringUtils.isNotBlank(mobListEntityId)) {
              BillListAp billListAp =(BillListAp)formMeta.getItem("1DRUs1sCNW");
              if (billListAp != null) {
                  billListAp.setEntityId(mobListEntityId);
              }
          }

        } else {
      /**进行新建*/

        entityMeta = template.getEntityMetadata();
        // A form built from scratch: the template's entity takes the form's id, so form and entity
        // share one id.
        entityId = formMeta.getId();
        entityMeta.setId(entityId); //实体id = 表单id
    }

    DynamicObject bizappObj = null;
    if (StringUtils.isNotBlank(bizappid)) {
      // A blank bizappid leaves bizappObj null.
      bizappObj = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "industry,dbroute");
     }

    // Layouts keep the entity's own key, name and route; only non-layout forms rename the entity
    // and require a business app.
    if (!isLayout) {
      entityMeta.setKey(key);
      entityMeta.setName(name);
      entityMeta.getRootEntity().setKey(key);

      // With a blank bizappid a non-layout form throws here; layouts skip this requirement.
      if (bizappObj != null) {
        String dbRoute = bizappObj.getString(DB_ROUTE);
        entityMeta.getRootEntity().setdbRoute(dbRoute);
      } else {
        throw new KDException(BosErrorCode.bOS, new Object[] { String.format("Error:%s", new Object[] { ResManager.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin", new Object[0]) }) });
      } 
    } 

    // The app id is set even for layouts and even when blank.
    formMeta.setBizappId(bizappid);
    entityMeta.setBizappId(bizappid);

      // forceGen defaults to false and must be a Boolean when present.
      Boolean forceGen = (parameters.get("forceGen") == null) ? Boolean.FALSE : (Boolean)parameters.get("forceGen");
    // && binds tighter than ||, so this reads (not layout and not extension) or forceGen: a layout
    // or an extension gets generated components only when forced.
    if (!isLayout && !isExt || forceGen) {
      // Both generators are called with the same arguments; no choice by model type is made here.
      DynamicComponentAssemble.genNewBillTemplate(formMeta, entityMeta, modelType, parentId);
      DynamicComponentAssemble.genNewBaseTemplate(formMeta, entityMeta, modelType, parentId);
    } 
    // Binding happens once the entity is configured; the form's entity id then becomes entityId,
    // which is the explicit entity id or the form's own id.
    formMeta.bindEntityMetadata(entityMeta);
    formMeta.setEntityId(entityId);
    // Marks the build as a new page through a fresh MetaBuildContext.
    createMetaBuildContext(formMeta);
    // 设置isv
    String currentIsv = ISVService.getISVInfo().getId();
    // A blank developer id aborts creation, with the same nested message lookup as copyMeta.
    if (StringUtils.isBlank(currentIsv)) {
        throw new KDException(BosErrorCode.bOS, new Object[]{ResManager
                .loadKDString(ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "DesignerData_105", "bos-designer-plugin", new Object[0]),
                        DESIGNER_DATA_1, "bos-designer-plugin", new Object[0])});
    }
    entityMeta.setIsv(currentIsv);
    formMeta.setIsv(currentIsv);

    // Runs after the developer id is set and affects only forms whose parent is a listed built-in
    // template.
    changeHiddenToInvisible(parentId, formMeta);

    // Any non-null value turns the limits on, even Boolean.FALSE.
    if(parameters.get("enableGlobalExtLimits")!=null) {
      entityMeta.setEnableGlobalExtLimits(Boolean.TRUE);
      formMeta.setEnableGlobalExtLimits(Boolean.TRUE);
    }
    // subSysId must be an Integer, otherwise the cast throws.
    if(parameters.get("subSysId")!=null) {
      entityMeta.setSubSysId((Integer)parameters.get("subSysId"));
      formMeta.setSubSysId((Integer)parameters.get("subSysId"));
    }
    // Returns the metadata itself; createBlankModel builds the design map from it.
    return formMeta;
  }

    // Creates or copies: isCopy may be a Boolean or anything whose string form parses as true. The
    // string true selects copyMeta, while null (read as the text null) or the text yes both create
    // a blank form.
    public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        boolean isCopy = (parameters.get("isCopy") instanceof Boolean) ? (Boolean) parameters.get("isCopy") : Boolean.parseBoolean(String.valueOf(parameters.get("isCopy")));
        if (isCopy) {
            return this.copyMeta(parameters);
        } else {
            FormMetadata formMeta = createBlankMetadata(parameters);
            return formMeta.buildDesignMeta(this.localeId);
            }
        }

    // Attaches a fresh build context flagged as a new page; createBlankMetadata and
    // createOriginalLayout call it, while copyMeta and createPrintModel do not.
    private void createMetaBuildContext(FormMetadata formMeta) {
        MetaBuildContext context = new MetaBuildContext();
        context.setNewPage(true);
        formMeta.setBuildContext(context);

    }

    static {
        // Fills SYS_TPL_LIST once, when the class is loaded.
        SYS_TPL_LIST.add("bos_basegrouporgtpl");
        SYS_TPL_LIST.add("bos_basegrouptpl");
        SYS_TPL_LIST.add("bos_baseorgtpl");
        SYS_TPL_LIST.add("bos_basetpl");
        SYS_TPL_LIST.add("bos_basetreeorgtpl");
        SYS_TPL_LIST.add("bos_basetreetpl");
        SYS_TPL_LIST.add("bos_billorgtpl");
        SYS_TPL_LIST.add("bos_billtpl");
        SYS_TPL_LIST.add("bos_appparametertpl");
        SYS_TPL_LIST.add("bos_billparametertpl");
        SYS_TPL_LIST.add("bos_billtypeparametertpl");
        SYS_TPL_LIST.add("bos_cloudparametertpl");
        SYS_TPL_LIST.add("bos_listoptiontpl");
        SYS_TPL_LIST.add("bos_orgoptiontpl");
        SYS_TPL_LIST.add("bos_useroptiontpl");
        SYS_TPL_LIST.add("bos_commfilterrpttpl");
        SYS_TPL_LIST.add("bos_grouprpttpl");
        SYS_TPL_LIST.add("bos_rptqingtpl");
        SYS_TPL_LIST.add("bos_rpttpl");
        SYS_TPL_LIST.add("bos_card_template_new");
        SYS_TPL_LIST.add("bos_dialogtpl");
        SYS_TPL_LIST.add("bos_dialogtpl_middle");
        SYS_TPL_LIST.add("bos_portal_apphome_grid");
        SYS_TPL_LIST.add("bos_portal_gridcontainer");
        SYS_TPL_LIST.add("bos_wizardtpl");
        SYS_TPL_LIST.add("bos_mobiletpl");
        SYS_TPL_LIST.add("bos_personalinfotpl");
        SYS_TPL_LIST.add("bos_reimbursetpl");
        SYS_TPL_LIST.add("bos_logbilltpl");
    }

    //开发者模式和设计器，相关对象并发加锁
    static final Interner<String> METALOCK = Interners.newWeakInterner();

    // Name of the system property that, when true, turns off the _mob suffix rule in
    // checkNumber(FormMetadata).
    private static String checkNumber = "designer.save.ignorechecknumber";
    // Set at class load and again on each configuration change by the static block below.
    private static boolean ignoreCheckNumber = false;

    static {
        // Boolean.parseBoolean gives false for an absent property, so the suffix rule is enforced
        // by default.
        ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
        // The listener re-reads the system property rather than using the key and value passed to
        // onChange.
        ConfigurationUtil.observeChange(checkNumber, new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
            }
        });
    }

    // Builds a design map for a layout of an existing form, preferring a stored default layout.
    // Without a parent, a PC layout request reads the entity's default layout and re-parents it
    // under a fresh id; with a parent, the parent's default layout is read. The entity comes from
    // entityId, the parent form's entity or the template, and the result comes from
    // buildDesignMeta.
    @SuppressWarnings({"unchecked"})
    public Map<String, Object> createOriginalLayout(Map<String, Object> parameters) {
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        // isRuntime is passed to readDefaultLayout; only a value whose string form parses as true
        // counts as true.
        boolean isRuntime = Boolean.parseBoolean(String.valueOf(parameters.get("isRuntime")));
        LocaleString name = null;
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(this.localeId, (String) objName);
        }
        String parentId = (String) parameters.get("parentId");
        Object layoutObj = parameters.get("islayout");
        String bizappid = (String) parameters.get("bizappid");
        String devType = (String) parameters.get("devType");
        devType = StringUtils.isBlank(devType) ? "0" : devType;
        boolean isLayout = false;
        // isPc is cleared for mobile model types, which keeps them away from the default-layout
        // lookup below.
        boolean isPc = true;
        if (layoutObj != null) {
            isLayout = ((Boolean) layoutObj).booleanValue();
        }
        if (StringUtils.isBlank(parentId)) {
            // Same defaults as createBlankMetadata, but here MobileFormModel and
            // MobileBillFormModel also mark the request as non-PC when there is no parent.
            if ("MobileListModel".equals(modelType)) {
                parentId = "766c473d000001ac";
                isLayout = false;
                isPc = false;
            } else if ("ReportFormModel".equals(modelType)) {
                parentId = "1b760aa100003bac";
            } else if ("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)) {
                isPc = false;
            }
        }
        FormMetadata formMeta = null;
        String entityId = (String) parameters.get("entityId");
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        if (StringUtils.isBlank(parentId)) {
            // Only a PC layout without a parent looks up the entity's stored default layout;
            // mobile and non-layout requests go straight to the template.
            if (isLayout && isPc) {
                formMeta = (FormMetadata) MetadataDao.readDefaultLayout(entityId, isRuntime);
            }
            // A missing default layout falls back to the template's form metadata.
            if (formMeta == null) {
                formMeta = template.getFormMetadata();
            } else {
                // Re-parents the default layout before replacing its id: with id L and path P it
                // gets parent L and path P,L (just L when P is blank), then the fresh id replaces
                // L.
                String id = DBServiceHelper.genStringId();
                formMeta.setParentId(formMeta.getId());
                formMeta.setInheritPath(StringUtils.isBlank(formMeta.getInheritPath()) ? formMeta.getId() : formMeta.getInheritPath() + "," + formMeta.getId());
                formMeta.setId(id);
                formMeta.setModelType(modelType);
                formMeta.setDevType(devType);
            }
        } else {
            // With a parent, the parent's default layout is the starting point; the steps that
            // follow match the parent branch of createBlankMetadata.
            formMeta = (FormMetadata) MetadataDao.readDefaultLayout(parentId, isRuntime);
            formMeta.setId(DBServiceHelper.genStringId());
            String inheritPath = formMeta.getInheritPath();
            formMeta.setModelType(modelType);
            formMeta.setParentId(parentId);
            if("2".equals(devType) && !"2".equals(formMeta.getDevType())){
                formMeta.setMasterId(parentId);
            }
            formMeta.setDevType(devType);
            if (!StringUtils.isEmpty(parentId)) {
                if (StringUtils.isBlank(inheritPath)) {
                    inheritPath = parentId;
                } else {
                    inheritPath = inheritPath + ',' + parentId;
                }
                formMeta.setInheritPath(inheritPath);
                setInheritFlag(formMeta.getItems());
            }
        }
        formMeta.setKey(key);
        formMeta.setName(new LocaleString(this.localeId, name));
        EntityMetadata entityMeta;
        if (StringUtils.isNotBlank(entityId)) {
            // Layouts read runtime entity metadata; other requests read stored metadata with
            // readMeta, unlike the base-or-runtime choice in createBlankMetadata.
            entityMeta = isLayout?(EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity):(EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        } else if (StringUtils.isNotBlank(parentId)) {
            entityMeta = isLayout? (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity):(EntityMetadata) MetadataDao.readMeta(formMeta.getEntityId(), MetaCategory.Entity);
            // The parent's entity is re-identified as this form's entity, flagged non-template,
            // and its items are marked inherited.
            entityMeta.setParentId(parentId);
            entityMeta.setId(formMeta.getId());
            entityMeta.setModelType(modelType);
            entityMeta.getRootEntity().setTemplate(false);
            setInheritFlag(entityMeta.getItems());
            entityId = formMeta.getId();
            String mobListEntityId = (String) parameters.get("mobListEntityId");
            if (StringUtils.isNotBlank(mobListEntityId)) {
                BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
                if (billListAp != null) {
                    billListAp.setEntityId(mobListEntityId);
                }
            }
        } else {
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        // Only non-layout requests rename the entity and need a business app.
        if (!isLayout) {
            entityMeta.setKey(key);
            entityMeta.setName(new LocaleString(this.localeId, name));
            entityMeta.getRootEntity().setKey(key);

            // Unlike the other create paths, a blank bizappid throws before any load, and only
            // dbroute is loaded from the app.
            if (!StringUtils.isNotBlank(bizappid)) {
                throw new KDException(BosErrorCode.bOS, new Object[]
                        { String.format("Error:%s", ResManager.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin", new Object[0])) });
            }

            DynamicObject bizapp = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "dbroute");
            String dbRoute = bizapp.getString("dbroute");
            entityMeta.getRootEntity().setdbRoute(dbRoute);
        }
        if (StringUtils.isNotBlank(parameters.get("srcBizObjId"))) {
            formMeta.setSrcBizObjId(parameters.get("srcBizObjId").toString());
        }
        // The build context is attached before binding here; createBlankMetadata attaches it
        // after.
        createMetaBuildContext(formMeta);
        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);

        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)) {
            throw new KDException(BosErrorCode.bOS, new Object[]
                    { ResManager.loadKDString(
                            ResManager.loadKDString(
                                    "当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "DesignerData_105", "bos-designer-plugin", new Object[0]),
                            "DesignerData_1", "bos-designer-plugin", new Object[0]) });
        }
        // Only the form receives the developer id here; the entity's is left as read.
        formMeta.setIsv(currentIsv);
        return formMeta.buildDesignMeta(this.localeId);
    }

    // Runs the two mapping validators with a shared lookup that finds an item's nearest enclosing
    // entity. Boolean.getBoolean returns true only when the named system property equals true,
    // ignoring case, which skips the validation.
    private void checkMetaMapping(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        if ((formMetadata.getModelType() != "BaseFormModel") && (formMetadata.getModelType() != "BillFormModel")
                && (formMetadata.getModelType() != "MobileBillFormModel")) {
            return;
        }
        if (Boolean.getBoolean("ide.formdesigner.metamappingcheck.ignore")) {
            return;
        }
        // Follows parentId links upward until it meets an Entity. It returns null for a null item,
        // a blank parent id or a link to a missing item. For example, a field whose parent is a
        // non-entity item under entry E returns E.
        BiFunction<EntityItem, EntityMetadata, Entity> getParentEntryFunc = (it, meta) -> {
            if (it == null) {
                return null;
            }
            String parentId = it.getParentId();
            Entity parent = null;
            while ((StringUtils.isNotBlank(parentId)) && (parent == null)) {
                EntityItem p = meta.getItemById(parentId);
                if ((p instanceof Entity)) {
                    parent = (Entity) p;
                    break;
                }
                if (p == null) {
                    break;
                }
                parentId = p.getParentId();
            }
            return parent;
        };
        validateEntityItemMapping(entityMetadata.getRootEntity(), entityMetadata, getParentEntryFunc);
        validateControlMapping((ContainerAp) formMetadata.getRootAp(), entityMetadata.getRootEntity().getKey(),
                formMetadata, entityMetadata, getParentEntryFunc);
    }

    // Warns at level 1, which does not block the save, for each sub-entry control whose parent
    // entry has no control on the form. Every EntryAp is indexed by its entry key, and sub-entry
    // controls are also grouped under their parent entry's key; a parent key missing from the
    // first index means the parent is not displayed.
    private void checkParentEntryAp(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        for (Entity it : entityMetadata.getEntitys()) {
            if ((it instanceof SubEntryEntity)) {
            }
        }
        Map<String, List<EntryAp>> subEntryMap = new HashMap();
        Map<String, List<EntryAp>> allEntryApMap = new HashMap(10);
        for (ControlAp ctl : formMetadata.getItems()) {
            if ((ctl instanceof EntryAp)) {
                EntryAp entryAp = (EntryAp) ctl;
                // Controls whose entry id matches no entry in the entity metadata are left out of
                // both indexes.
                EntryEntity entry = entityMetadata.getEntryById(entryAp.getEntryId());
                if (entry != null) {
                    List<EntryAp> entryApList = (List) allEntryApMap.get(entry.getKey());
                    if (entryApList == null) {
                        entryApList = new ArrayList(2);
                        allEntryApMap.put(entry.getKey(), entryApList);
                    }
                    entryApList.add((EntryAp) ctl);
                    if ((entry instanceof SubEntryEntity)) {
                        // A sub-entry whose parent id resolves to no entry is not grouped, so it
                        // never triggers the warning.
                        String parentEntityId = ((SubEntryEntity) entry).getParentId();
                        EntryEntity entity = entityMetadata.getEntryById(parentEntityId);
                        if (entity != null) {
                            List<EntryAp> subList = (List) subEntryMap.get(entity.getKey());
                            if (subList == null) {
                                subList = new ArrayList();
                                subEntryMap.put(entity.getKey(), subList);
                            }
                            subList.add(entryAp);
                        }
                    }
                }
            }
        }
        // Example: sub-entry S under entry E with no EntryAp bound to E gives one warning per
        // control that shows S.
        for (Map.Entry<String, List<EntryAp>> ent : subEntryMap.entrySet()) {
            String parentEntryKey = (String) ent.getKey();
            if (allEntryApMap.get(parentEntryKey) == null) {
                for (EntryAp subAp : (List<EntryAp>) ent.getValue()) {
                    addBuildError(1, subAp.getName().getLocaleValue(),
                            MessageFormat.format(
                                    ResManager.loadKDString("请添加子单据体{0}对应的父单据体，以确保数据的正常录入及展示。",
                                            "DesignerData_83", "bos-designer-plugin", new Object[0]),
                                    new Object[]
                                    { subAp.getName().getLocaleValue() }),
                            entityMetadata);
                }
            }
        }
    }

    // Recursively checks a container against the key of the entry it shows, starting with the root
    // entity's key. A field control whose field lies on an entity with another key (compared
    // ignoring case) is a level-2 error, and so is an entry control with no bound entry. A bound
    // entry's children are checked against that entry's key; fields with no enclosing entity pass.
    private void validateControlMapping(ContainerAp entryAp, String currenEntryKey, FormMetadata formMetadata,
                                        EntityMetadata entityMetadata, BiFunction<EntityItem, EntityMetadata, Entity> getParentFunc) {
        List<ControlAp> items = entryAp.getItems();
        for (ControlAp ctl : items) {
            Entity entry;
            if ((ctl instanceof FieldAp)) {
                entry = (Entity) getParentFunc.apply(((FieldAp) ctl).getField(), entityMetadata);
                if ((entry != null) && (!StringUtils.equalsIgnoreCase(entry.getKey(), currenEntryKey))) {
                    addBuildError(2, ctl.getName().getLocaleValue(),
                            MessageFormat.format(
                                    ResManager.loadKDString("“{0}”{1}的控制字段不在符合要求的实体上。", "DesignerData_127",
                                            "bos-designer-plugin", new Object[0]),
                                    new Object[]
                                    { ctl.getName().getLocaleValue(), ctl.getKey() }),
                            entityMetadata);
                }
            } else if ((ctl instanceof EntryAp)) {
                if (((EntryAp) ctl).getEntry() == null) {
                    addBuildError(2, ctl.getName().getLocaleValue(),
                            MessageFormat.format(ResManager.loadKDString("“{0}”{1}未绑定实体。", "DesignerData_84",
                                    "bos-designer-plugin", new Object[0]), new Object[]
                                    { ctl.getName().getLocaleValue(), ctl.getKey() }),
                            entityMetadata);
                } else {
                    // Recursion switches the expected key to the nested entry's own key.
                    validateControlMapping((ContainerAp) ctl, ((EntryAp) ctl).getEntry().getKey(), formMetadata,
                            entityMetadata, getParentFunc);
                }
            }
        }
    }

    // Checks control fields of base-data property fields in this entity and, recursively, in its
    // nested entries. The accepted owners are the root entity always, plus, for an entry, the
    // entry itself and each of its ancestor entities.
    private void validateEntityItemMapping(Entity entity, EntityMetadata entityMetadata, BiFunction<EntityItem, EntityMetadata, Entity> getParentFunc) {
        // Keys compare ignoring case; the stored values are not used beyond being non-null.
        Map<String, String> acceptedEntityKeys = new CaseInsensitiveMap(3);
        Map<EntityItem, Field> controlFields = new LinkedHashMap(10);
        acceptedEntityKeys.put(entityMetadata.getRootEntity().getKey(), entityMetadata.getRootEntity().getKey());
        if ((entity instanceof EntryEntity)) {
            acceptedEntityKeys.put(entity.getKey(), entity.getKey());
            // Climbs through ancestors with the lookup until none is found, adding each ancestor's
            // key.
            for (Entity p = (Entity) getParentFunc.apply(entity, entityMetadata); p != null; p = (Entity) getParentFunc.apply(p, entityMetadata)) {
                acceptedEntityKeys.put(p.getKey(), p.getKey());
            }
        }
        List<EntityItem<?>> items = entity.getItems();
        for (EntityItem item : items)
            if ((item instanceof BasedataPropField)) {
                Field controlField = ((Field) item).getControlField();
                if (controlField != null) {
                    controlFields.put(item, controlField);
                }
            } else if ((item instanceof EntryEntity)) {
                // Nested entries are validated as they are met, each with its own accepted keys.
                validateEntityItemMapping((Entity) item, entityMetadata, getParentFunc);
            }
        Object entry;
        // Each collected control field must lie on an accepted entity, and also on the same entity
        // (key ignoring case) as its property field. Example: a property field in entry E whose
        // control field sits on the root passes the first test but fails the second, giving
        // DesignerData_87.
        for (Map.Entry<EntityItem, Field> it : controlFields.entrySet()) {
            entry = (Entity) getParentFunc.apply(it.getValue(), entityMetadata);
            boolean isBasePropField = it.getKey() instanceof BasedataPropField;
            Entity basePropEntry = null;
            if (isBasePropField) {
                basePropEntry = (Entity) getParentFunc.apply(it.getKey(), entityMetadata);
            }
            if ((entry != null) && (acceptedEntityKeys.get(((Entity) entry).getKey()) != null)) {
                if ((isBasePropField) && (
                        (basePropEntry == null) || (!StringUtils.equalsIgnoreCase(((Entity) entry).getKey(), basePropEntry.getKey())))) {
                    addBuildError(2, it.getValue().getName().getLocaleValue(),
                            MessageFormat.format(ResManager.loadKDString(
                                    "基础资料属性字段“{0}”{1}的绑定的基础资料字段不在当前实体上。", "DesignerData_87", "bos-designer-plugin", new Object[0]),
                                    new Object[]
                                    { ((BasedataPropField) it.getKey()).getName().getLocaleValue(), it.getKey().getKey() }),
                            entityMetadata);
                }
            } else {
                // The control field lies outside the current entity chain, or on no entity at all.
                addBuildError(2, it.getValue().getName().getLocaleValue(),
                        MessageFormat.format(ResManager.loadKDString("“{0}”{1}的控制字段不在当前实体或上层实体上。", "DesignerData_85",
                                "bos-designer-plugin", new Object[0]), new Object[]
                                { it.getKey().getName().getLocaleValue(), it.getKey().getKey() }),
                        entityMetadata);
            }
        }
    }

    // Builds a print design map from the print template, stamping the current developer id, key
    // and name. The entity is read as runtime metadata from entityId, or else taken from the
    // template and given the print form's id. No parent, app id or build context is set; the map
    // gets three extra entries: modelType, bizappid (empty string when null) and subSystem (1 when
    // null).
    @SuppressWarnings("unchecked")
    public Map<String, Object> createPrintModel(Map<String, Object> parameters) {
        Map<String, Object> tMap = new HashMap();
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        String bizappid = (String) parameters.get("bizappid");
        // subSystem must be an Integer when present.
        Integer subSystemId = (Integer) parameters.get("subSystem");
        Object objName = parameters.get("name");
        LocaleString name = null;
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(this.localeId, (String) objName);
        }
        EntityMetadata entityMeta;
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        // The template for this model type must be a PrintFormTemplate, otherwise the cast throws.
        PrintMetadata formMeta = ((PrintFormTemplate) template).getPrintMetadata();
        formMeta.setIsv(ISVService.getISVInfo().getId());
        formMeta.setKey(key);
        formMeta.setName(name);
        String entityId = (String) parameters.get("entityId");
        if (StringUtils.isNotBlank(entityId)) {
            // An existing entity keeps its own id; only the form's entity id points at it.
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        } else {
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        formMeta.setEntityId(entityId);

        // The map from buildDesignMeta replaces the empty map created above before the extra
        // entries are added.
        tMap = formMeta.buildDesignMeta(this.localeId);
        tMap.put("modelType", modelType);
        tMap.put("bizappid", bizappid == null ? "" : bizappid);
        tMap.put("subSystem", subSystemId == null ? Integer.valueOf(1) : subSystemId);
        return tMap;
    }

    // Flags each element of the list as inherited; a null list throws NullPointerException.
    private void setInheritFlag(List<? extends AbstractElement> els) {
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

    // Delegates to MetadataDao; checkForm reads true as meaning the number is already used.
    public boolean checkNumber(String number) {
        return MetadataDao.checkNumber(number);
    }

    public static String getMasterId(String id) {
        return MetadataDao.getMasterId(id);
    }

    public static String getNumberById(String id) {
        return MetadataDao.getNumberById(id);
    }

    // checkForm compares a bill root's stored number with its current key through this;
    // checkGroupField uses it to recognise the bos_group entity.
    public static String getEntityNumberById(String id) {
        return MetadataDao.getEntityNumberById(id);
    }

    public boolean checkName(String name) {
        return MetadataDao.checkName(name);
    }

    // Plain save: not a draft and without previous content, so the change checks compare the
    // metadata with itself.
    public Map<String, Object> save(Map<String, Object> content) {
        return saveDesignMetadata(content, false);
    }

    // oldContent supplies the previous version that the change checks compare against, such as
    // primary-key type, table and field names, encryption and scale.
    public Map<String,Object> save(Map<String,Object> content,Map<String,Object> oldContent){
    	return saveDesignMetadata(content,oldContent,false);
    }

    public Map<String, Object> save(Map<String, Object> content, boolean isDraft) {
        return saveDesignMetadata(content, isDraft);
    }

    // Converts designer content to metadata and then to design-meta objects through a
    // MetadataWriter. A form whose id differs from its entity id is converted alone; otherwise its
    // entity metadata is converted with it.
    @SuppressWarnings("unchecked")
    public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {
        // content must hold a formmeta map with a ModelType entry.
        Map<String, Object> formMeta = (Map) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        MetadataWriter writer = new MetadataWriter(metadata.getModelType());
        if ((metadata instanceof FormMetadata)) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            FormMetadata formMetadata = (FormMetadata) metadata;
            if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
                return writer.convertToDesignMeta(new AbstractMetadata[]
                        { metadata });
            }
            return writer.convertToDesignMeta(new AbstractMetadata[]
                    { metadata, entityMetadata });
        }
        return writer.convertToDesignMeta(new AbstractMetadata[]
                { metadata });
    }

    // Same conversion as above, but returns the design map built in the given language.
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {
        Map<String, Object> formMeta = (Map) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        return metadata.buildDesignMeta(lang);
    }

    // Without comparison content every change check sees no difference; for example,
    // checkPkTypeChange compares a primary-key type with itself.
    public Map<String, Object> saveDesignMetadata(Map<String, Object> content,
    		boolean isDraft) {
    	return saveDesignMetadata(content,null,isDraft);
    }

    // Converts the content, checks the developer id, runs the key, URL and plugin gates and,
    // unless saving a draft, the entity checks. It writes through the writer, schedules
    // runtime-cache clearing and appends level-1 messages to the result's message. Each failing
    // gate returns success false with an errors list.
    protected Map<String, Object> saveDesignMetadata(Map<String, Object> content, Map<String, Object> oldContent, boolean isDraft) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = this.convertTo(content, modelType);
        // oldMetadata is the same object as metadata unless oldContent is given.
        AbstractMetadata oldMetadata = metadata;
        if (oldContent != null) {
            oldMetadata = this.convertTo(oldContent, modelType);
        }

        // The writer comes from the overridable getMetadataWriter.
        MetadataWriter writer = this.getMetadataWriter(modelType);
        Map<String, Object> result = null;
        // Collects warning text from the plugin check, the entity checks and the writer's level-1
        // errors; it is appended to the result at the end.
        List<String> warnInfo = new ArrayList();

        //检查全局定义的isv标识
        String currentIsv = ISVService.getISVInfo().getId();
        // A blank developer id fails the save with a single ErrorInfo before any check runs.
        if (StringUtils.isBlank(currentIsv)) {
            result = new HashMap(2);
            ((Map) result).put("success", false);
            List<ErrorInfo> errors = new ArrayList();
            ErrorInfo errInfo = new ErrorInfo();
            errInfo.setError(ResManager.loadKDString(ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "DesignerData_105", "bos-designer-plugin", new Object[0]), "DesignerData_1", "bos-designer-plugin", new Object[0]));
            errors.add(errInfo);
            ((Map) result).put("errors", errors);
            return result;
        }
        String metadataIsv = metadata.getIsv();
        //开发商跟平台一致且元数据未设置开发商时，补上当前开发商
        if ("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            metadata.setIsv(currentIsv);
        }
        // 设置isv签名
        if (metadata instanceof FormMetadata && !"2".equals(metadata.getDevType())) {
            // Only non-extension forms get a signature derived from their key; an extension
            // (devType 2) keeps the signature it carries.
            metadata.setIsvSign(ISVService.getIsvSign(((FormMetadata) metadata).getKey()));
        }
        //后台验证isv一致性
        result = checkIsv(content, metadata, currentIsv);
        // A non-null result from checkIsv means the developer does not match, and the save ends.
        if (result != null) {
            return result;
        }
        if (metadata instanceof FormMetadata) {
            // The _mob suffix and URL rules record their errors on the form metadata itself, and
            // the result returns those build errors.
            if (!checkNumber((FormMetadata) metadata)) {
                result = new HashMap(2);
                ((Map) result).put("success", false);
                ((Map) result).put("errors", metadata.getBuildErrors());
                return result;
            }
            if (!checkUrl((FormMetadata) metadata)) {
                result = new HashMap(2);
                ((Map) result).put("success", false);
                ((Map) result).put("errors", metadata.getBuildErrors());
                return result;
            }
            // Plugins see the new and old forms; any level-2 error they add stops the save, and
            // other entries become warnings.
            result = this.extPluginCheck(metadata, oldMetadata, modelType, warnInfo);
            if (result != null) {
                return result;
            }
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            // oldMetadata is cast to FormMetadata as well, so old content must convert to a form
            // whenever the new content does.
            EntityMetadata oldentityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();
            if (entityMetadata != null) {
                // The entity gets the form's signature, whether it was set just above or carried
                // in the content.
                entityMetadata.setIsvSign(metadata.getIsvSign());
                // Drafts skip every entity check below but still pass through the developer, key,
                // URL and plugin gates.
                if (!isDraft) {
                    // The checks below report through addBuildError into the entity metadata's
                    // build errors; their combined result is judged once, after the block.
                    this.checkFormName((FormMetadata) metadata);
                    this.checkEntityId(metadata);
                    this.checkFieldKey(metadata);
                    // Each call starts its own predicate list; the form and, for bills, its list
                    // metadata are scanned for unmapped controls.
                    this.checkEmptyFieldId(metadata, entityMetadata, new ArrayList());
                    FormAp rootAp = ((FormMetadata) metadata).getRootAp();
                    if (rootAp instanceof BillFormAp) {
                        FormMetadata listMeta = ((BillFormAp)rootAp).getListMeta();
                        // A bill without list metadata passes null, which checkEmptyFieldId
                        // ignores because null is not a FormMetadata.
                        this.checkEmptyFieldId(listMeta, entityMetadata, new ArrayList());
                    }
                    this.checkExtIsChangeTemplate(entityMetadata, oldentityMetadata);
                    this.checkBillType(entityMetadata);
                    this.checkNameVersionControl(entityMetadata, (FormMetadata) metadata);
                    this.checkFieldName(entityMetadata, modelType);
                    this.checkForm(entityMetadata, oldentityMetadata, modelType);
                    this.checkEncryptField(entityMetadata, oldentityMetadata);
                    this.checkInShardingOrIndicesField(entityMetadata, oldentityMetadata, modelType);
                    this.checkItemClassType(entityMetadata);
                    this.checkGroupField(entityMetadata);
                    this.checkAmountSummaryField(entityMetadata);
                    this.checkRepeatFieldName(entityMetadata);
                    this.checkParentEntryAp((FormMetadata) metadata, entityMetadata);
                    // Starts with the form itself; checkNumberConstraint then recurses into the
                    // bill's list, mobile form and mobile list, each with its own label.
                    this.checkNumberConstraint((FormMetadata) metadata, entityMetadata, ResManager.getLocaleString("表单", "MetaIsvCheck_0", "bos-designer-plugin"),
                            MetaType.Form);
                    this.checkControlStrategyConstraint(entityMetadata);
                    this.checkDateRangeStartEndName(entityMetadata);
                    this.checkTimeRangeStartEndName(entityMetadata);
                    this.checkDateTimeRangeStartEndKey(entityMetadata);
                    // Balance models get an extra table check from BalanceTbChecker.
                    if ("BalanceModel".equals(modelType)) {
                        BalanceTbChecker checker = new BalanceTbChecker(entityMetadata);
                        checker.checkMetadata();
                    }
                    // Adjusts the permission dimension instead of reporting, so later code sees
                    // the corrected dimension.
                    this.checkDataDimension(entityMetadata);
                    this.checkExchangeRateGroupField((FormMetadata) metadata, entityMetadata);
                    this.checkTableAndFieldChange(entityMetadata, oldentityMetadata, modelType);
                    this.checkPkTypeChange(entityMetadata, oldentityMetadata, modelType);
                }

                // When every entry is level 1, all of them become warnings; otherwise the save
                // fails and only the level-2 entries are returned. Example: one level-1 and one
                // level-2 entry fail the save with only the level-2 entry listed.
                if (!entityMetadata.getBuildErrors().isEmpty() ) {
                    if (!entityMetadata.getBuildErrors().stream().allMatch((error) -> {
                        return error.getLevel() == 1;
                    })) {
                        List<ErrorInfo> errors = (List)entityMetadata.getBuildErrors().stream().filter((error) -> {
                            return error.getLevel() == 2;
                        }).collect(Collectors.toList());
                        result = new HashMap(2);
                        ((Map) result).put("success", false);
                        ((Map) result).put("errors", errors);
                        return result;
                    }

                    entityMetadata.getBuildErrors().stream().forEach((e) -> {
                        warnInfo.add(e.getError());
                    });
                }
            }
            FormMetadata formMetadata = (FormMetadata) metadata;
            // A form whose id differs from its entity id is written alone; otherwise the entity
            // metadata is written together with it.
            if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
                result = writer.save(Boolean.valueOf(isDraft), new AbstractMetadata[]{metadata});
            } else {
                result = writer.save(Boolean.valueOf(isDraft), new AbstractMetadata[]{metadata, entityMetadata});
            }
        } else if (metadata instanceof PrintMetadata) {
            // For print metadata, the Key in formmeta must not already belong to another id; a
            // clash fails with a level-2 ErrorInfo on the print metadata.
            String key = (String) formMeta.get("Key");
            boolean isExistNumber = MetadataDao.checkNumber(key, metadata.getId());
            if (isExistNumber) {
                ErrorInfo info = new ErrorInfo();
                info.setItemId(metadata.getId());
                info.setPropertyName("Key");
                info.setType("formmeta");
                info.setLevel(2);
                info.setError(ResManager.loadKDString("表单标识已存在。", "DesignerData_4", "bos-designer-plugin", new Object[0]));
                metadata.addError(info);
                result = new HashMap(2);
                ((Map) result).put("success", false);
                ((Map) result).put("errors", metadata.getBuildErrors());
                return result;
            }

            // A print template without an app id takes the app of the form it prints. The relation
            // table row for this form id is updated to that app inside a required transaction
            // before the writer runs.
            if (StringUtils.isBlank(metadata.getBizappId())) {
                String entityId = ((PrintMetadata) metadata).getEntityId();
                DynamicObject appInfo = BizAppServiceHelp.getBizAppByFormID(entityId);
                // The app record returned for the printed form must exist; its primary key value
                // is used as the app id.
                String appId = (String) appInfo.getPkValue();
                metadata.setBizappId(appId);
                String formId = metadata.getId();
                String sql = String.format("update %s set  fbizappid = ? where fformid = ?", "t_meta_bizunitrelform");
                SqlParameter[] params = new SqlParameter[]{new SqlParameter("fbizappid", 12, appId), new SqlParameter("fformid", 12, formId)};

                try {
                    // The handle is closed in the finally block; when the update failed, an
                    // exception from close is attached to that failure as suppressed rather than
                    // replacing it.
                    TXHandle txHandle = TX.required();
                    Throwable primaryError = null;
                    try {
                        DB.execute(DBRoute.meta, sql, params);
                    } catch (Throwable error) {
                        primaryError = error;
                        throw error;
                    } finally {
                        if (txHandle != null) {
                            if (primaryError != null) {
                                try {
                                    txHandle.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                txHandle.close();
                            }
                        }
                    }
                } catch (Exception err) {
                    // KDException and OrmException pass through unchanged; any other exception is
                    // wrapped in a KDException with the SQL error code and its message.
                    if (err instanceof KDException) {
                        throw (KDException) err;
                    }
                    if (err instanceof OrmException) {
                        throw (OrmException) err;
                    }
                    throw new KDException(err, BosErrorCode.sQL, new Object[]{String.format("Error:%s.", err.getMessage())});
                }
            }

            result = writer.save(Boolean.valueOf(isDraft), new AbstractMetadata[]{metadata});
        } else {
            // Other metadata types are written after the developer gate with no further checks.
            result = writer.save(Boolean.valueOf(isDraft), new AbstractMetadata[]{metadata});
        }
        // Cache clearing is scheduled whatever the writer's result says, and runs on the shared
        // pool.
        this.clearSubRuntimeMeta(metadata);

        // The writer's level-1 errors join the warnings; a failure while reading them is logged
        // and does not change the result.
        try {
            List<ErrorInfo> saveError = (List) ((Map) result).get("errors");
            if (saveError != null) {
                for (ErrorInfo errorInfo : saveError) {
                    if (errorInfo.getLevel() == 1) {
                        warnInfo.add(errorInfo.getError());
                    }
                }
            }
        } catch (Exception err) {
            log.error("DesignerData.save err, msg: " + err.getMessage(), err);
        }

        // With warnings, the result gets the metadata id, warning set to true, and the warnings
        // joined by spaces appended to its message.
        if (!warnInfo.isEmpty()) {
            ((Map) result).put("id", metadata.getId());
            ((Map) result).put("warning", true);
            ((Map) result).put("message", ((Map) result).get("message") + String.join(" ", warnInfo));
        }

        return (Map) result;
    }

    // Returns null when the save may go on: content flags isDeveloper as true, or the metadata's
    // developer id equals the current one ignoring case. Otherwise it returns success false with
    // one message, worded for print templates (copy, then edit) or for other metadata (extend,
    // then edit).
    protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {
        //开发者模式忽略isv校验
        if ((content.get("isDeveloper") == null || !(Boolean) content.get("isDeveloper")) && !currentIsv.equalsIgnoreCase(metadata.getIsv())) {
            Map<String, Object> result = new HashMap(2);
            result.put("success", false);
            List<ErrorInfo> errors = new ArrayList();
            ErrorInfo errInfo = new ErrorInfo();
            String message = "";
            if (metadata.getModelType().equals("PrintModel")) {
                message = String.format(ResManager.loadKDString("您修改的打印模板不属于当前开发商%s，不能保存. 可复制该元数据后再进行修改、保存.", "DesignerData_2", "bos-designer-plugin", new Object[0]), currentIsv);
            } else {
                message = String.format(ResManager.loadKDString("您修改的元数据不属于当前开发商%s，不能保存。如需修改请扩展该元数据再进行修改。", "DesignerData_3", "bos-designer-plugin", new Object[0]), currentIsv);
            }

            errInfo.setError(message);
            errors.add(errInfo);
            result.put("errors", errors);
            return result;
        } else {
            return null;
        }
    }

    // Protected factory for the writer used by the save path.
    protected MetadataWriter getMetadataWriter(String modelType) {
        return new MetadataWriter(modelType);
    }

    // Calls checkMetadata on the IDesignerDataExtPlugin plugins through callReplace, with an event
    // carrying the new form, the old form and the model type. It then reads the form's build
    // errors: any level-2 entry fails the save with those entries, otherwise every message is
    // added to the warnings.
    private Map<String, Object> extPluginCheck(AbstractMetadata metadata, AbstractMetadata oldMetadata 
    		, String modelType, List<String> warnInfo) {
        PluginProxy<IDesignerDataExtPlugin> extPluginPluginProxy = (new PluginProxyImpl()).create(null, IDesignerDataExtPlugin.class);
        // Both casts require form metadata, which holds because only the form branch of the save
        // calls this.
        DesignerDataCheckEvent event = new DesignerDataCheckEvent((FormMetadata) metadata, (FormMetadata) oldMetadata, modelType);
        extPluginPluginProxy.callReplace((plugin) -> {
            plugin.checkMetadata(event);
            return null;
        });
        List<ErrorInfo> errorInfoList = (List)metadata.getBuildErrors().stream().filter((error) -> {
            return error.getLevel() == 2;
        }).collect(Collectors.toList());
        if (!errorInfoList.isEmpty()) {
            Map<String, Object> result = new HashMap(2);
            result.put("success", false);
            result.put("errors", errorInfoList);
            return result;
        } else {
            // With no level-2 entry, every build-error message of the form, whatever its level, is
            // added to warnInfo.
            metadata.getBuildErrors().stream().forEach((e) -> {
                warnInfo.add(e.getError());
            });
            return null;
        }
    }

    // For bill and base models, a changed primary-key type on the root entity only warns at level
    // 1; without old content the two types are the same.
    private void checkPkTypeChange(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
        if (oldEntityMetadata != null) {
            if ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) {
                int pkType = entityMetadata.getRootEntity().getPkType();
                int oldPkType = oldEntityMetadata.getRootEntity().getPkType();
                if (pkType != oldPkType) {
                    this.addBuildError(1, "PkType", ResManager.loadKDString("主键类型已发生变化，请确认是否和数据表一致。", "DesignerData_96", "bos-designer-plugin", new Object[0]),
                            entityMetadata);
                }
            }
        }
    }

    // A bill whose business control enables bill types may not also name a default layout. The
    // page setting JSON is read as a map, and any non-blank value is a level-2 error. Example: the
    // reset value with four empty slots passes, while a non-empty pcbill entry fails.
    private void checkBillType(EntityMetadata entityMetadata) {
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
            BillEntity billEntity = (BillEntity) entityMetadata.getRootEntity();
            if (billEntity.getBusinessControl().isBillType()) {
                String defaultPageSetting = billEntity.getDefaultPageSetting();
                if (StringUtils.isNotBlank(defaultPageSetting)) {
                    // SerializationUtils parses the stored JSON text into a map of slot name to
                    // value.
                    Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(defaultPageSetting, Map.class);
                    if (map.values().stream().anyMatch(StringUtils::isNotBlank)) {
                        this.addBuildError(2, "DefaultPageSetting",
                                ResManager.loadKDString("不能同时设置单据类型（业务控制）和默认布局（实体属性）。", "DesignerData_95", "bos-designer-plugin", new Object[0]), entityMetadata);
                    }
                }
            }

        }
    }

    // When the bill's custom property VersionControl names a field id, the first field control
    // bound to that id without immediate update events adds a level-1 suggestion, and the scan
    // stops.
    private void checkNameVersionControl(EntityMetadata entityMetadata, FormMetadata formMetadata) {
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
            BillEntity billEntity = (BillEntity)entityMetadata.getRootEntity();
            String versionControlId = (String)billEntity.getCustomProperties().get("VersionControl");
            if (versionControlId != null) {
                for (ControlAp<?> item : formMetadata.getItems()) {
                    if (item instanceof FieldAp) {
                        FieldAp fieldAp = (FieldAp)item;
                        if (fieldAp.getFieldId().equals(versionControlId) && !fieldAp.isFireUpdEvt()) {
                            this.addBuildError(1, "FireUpdEvt", String.format(ResManager.loadKDString("名称历史控制字段配置日期字段后，建议开启【%s】的【即时触发值更新】属性。", "DesignerData_97", "bos-designer-plugin", new Object[0]), fieldAp.getName()), entityMetadata);
                            return;
                        }
                    }
                }

            }
        }
    }

    // Validates each hyperlink control's URL with UrlUtil.checkUrl. The first invalid one records
    // a level-2 ErrorInfo on the form metadata and returns false, so later links are not checked.
    // The message shows the key when the control has no name.
    private boolean checkUrl(FormMetadata metadata) {
        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HyperlinkAp) {
                String url = ((HyperlinkAp)item).getLinkUrl();
                if (!UrlUtil.checkUrl(url)) {
                    ErrorInfo info = new ErrorInfo();
                    info.setItemId(metadata.getId());
                    info.setPropertyName(item.getKey());
                    info.setType("formmeta");
                    info.setLevel(2);
                    String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                    info.setError(String.format(ResManager.loadKDString("超链接:%s 的链接地址格式不合法，请重新输入。", "DesignerData_78", "bos-designer-plugin", new Object[0]), name));
                    metadata.addError(info);
                    return false;
                }
            }
        }

        return true;
    }

    // A null name, or one blank in the current locale, is a level-2 error recorded on the form's
    // entity metadata.
    private void checkFormName(FormMetadata metadata){
        LocaleString name = metadata.getName();
        if(null == name || StringUtils.isBlank(name.getLocaleValue())){
            this.addBuildError(2, "Name", ResManager.loadKDString("页面名称不能为空", "DesignerData_106", "bos-designer-plugin", new Object[0]), metadata.getEntityMetadata());
        }
    }

    // Tells checkNumberConstraint which metadata it is scanning; only Form enables the date and
    // time range checks. The codes 1 to 4 are stored as shorts and read through getValue.
    enum MetaType {
        Form(1), List(2), MobForm(3), MobList(4);

        private short nCode;

        MetaType(int _nCode) {
            this.nCode = (short)_nCode;
        }

        public short getValue() {
            return nCode;
        }
    }

    // Protects sharding and quick-index columns. The first BillEntity's table selects the sharding
    // config; when it is enabled, the root config's sharding fields and index names are matched
    // against the old metadata's field names. Each matching key must still exist, keep its key and
    // keep its field name; the first violation adds a level-2 error and stops.
    private void checkInShardingOrIndicesField(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata,
        String modelType) {
        String mainTableName = "";
        List<Entity<?,?>> entitys =  entityMetadata.getEntitys();
        for(Entity<?,?> entity: entitys) {
            if (entity instanceof BillEntity) {
                mainTableName = entity.getTableName();
                break;
            }
        }
        // 没有单据主表名时无需校验
        if(StringUtils.isEmpty(mainTableName)){
            return;
        }
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(mainTableName);
        if (config != null && config.isEnabled()) {
            // 子表配置向上取到根配置
            while (config instanceof ChildrenTableConfig) {
                // Climbs from a child table's config through its parents until it reaches a config
                // that is not a child config.
                config = ((ChildrenTableConfig)config).getParent();
            }
            Set<String> shardingSet = new HashSet(6);
            shardingSet.addAll(Arrays.asList(config.getShardingFields()));
            shardingSet.addAll(config.getOptions().getIndexNameSet());
            Set<String> keySet = new HashSet(shardingSet.size());

            // The old items are matched here because a renamed or deleted field would not appear
            // under its old column name in the new metadata.
            List<EntityItem<?>> items =  oldEntityMetadata.getItems();
            items.forEach((item) -> {
                if (item instanceof Field) {
                    String fieldName = ((Field)item).getFieldName();
                    if (shardingSet.contains(fieldName)) {
                        keySet.add(item.getKey());
                    }
                }
            });

            // First pass: a protected key missing from the new metadata is reported before any
            // rename is considered.
            Iterator<String> it = keySet.iterator();
            while(it.hasNext()) {
                String key = it.next();
                Field<?> fieldByKey = entityMetadata.getFieldByKey(key);
                if (fieldByKey == null) {
                    this.addBuildError(2, "FieldKey", ResManager
                        .loadKDString("{0}做为分片属性或分片快速索引，标识不能修改和删除。",
                            "DesignerData_56", "bos-designer-plugin", new Object[] {key}),
                        entityMetadata);
                    return;
                }
            }

            // Second pass: the old field's id is looked up in the new metadata; a different key
            // there, or the same key with a different field name, is rejected. Example: key amount
            // with column famount changed to column famt fails on the field name.
            Iterator<String> it1 = keySet.iterator();
            while(it1.hasNext()) {
                String key = it1.next();
                Field<?>  oldFieldByKey = oldEntityMetadata.getFieldByKey(key);
                String oldId = oldFieldByKey.getId();
                String fieldName = oldFieldByKey.getFieldName();

                EntityItem<?> itemById = entityMetadata.getItemById(oldId);
                String newFieldKey = itemById.getKey();
                if (!key.equals(newFieldKey)) {
                    this.addBuildError(2, "FieldKey", ResManager
                        .loadKDString("{0}做为分片属性或分片快速索引，标识不能修改。",
                            "DesignerData_57", "bos-designer-plugin", new Object[] {key}),
                        entityMetadata);
                    return;
                }
                Field<?> fieldByKey = entityMetadata.getFieldByKey(newFieldKey);
                if (!fieldName.equals(fieldByKey.getFieldName())) {
                    this.addBuildError(2, "FieldKey", ResManager
                        .loadKDString("{0}做为分片属性或分片快速索引，字段名不能修改。",
                        "DesignerData_58", "bos-designer-plugin", new Object[] {key}), entityMetadata);
                    return;
                }
            }
        }

    }

    /**
     * 表名规则：不允许以_u结尾
     *
     * @param entityMetadata
     */
    private void checkControlStrategyConstraint(EntityMetadata entityMetadata) {
        // Scans entities and multi-select base-data fields of the whole metadata; each table name
        // that ends in _u after trimming, in any letter case, adds its own level-2 error. Example:
        // T_ABC_U fails, t_abc_user passes.
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        for (EntityItem<?> item : entityItems) {
            String tableName = null;
            if (item instanceof Field) {
                if (item instanceof MulBasedataField) {
                    tableName = ((MulBasedataField)item).getTableName();
                }
            } else if (item instanceof Entity) {
                tableName = ((Entity)item).getTableName();
            }

            if (tableName == null) {
                continue;
            }

            if (StringUtils.isNotBlank(tableName) && StringUtils.endsWithIgnoreCase(tableName.trim(), "_u")) {
                String msg =
                    ResManager.loadKDString("由于管控策略限制表名 %s 不能以 _u 结尾", "DesignerData_46",
                        "bos-designer-plugin", new Object[0]);
                msg = String.format(msg, tableName);
                this.addBuildError(2, "TableName", msg, entityMetadata);
            }
        }
    }

    /**
     * 日期范围：开始字段和结束字段不能为空
     * @param entityMetadata
     */
    private void checkDateRangeStartEndName(EntityMetadata entityMetadata){
        // Each date range field missing its start or end field name gets its own level-1 entry; a
        // missing display name prints as an empty string.
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity:entityList){
            if (entity instanceof DateRangeField){
                DateRangeField dateRangeField = (DateRangeField)entity;
                if (StringUtils.isBlank(dateRangeField.getEndDateFieldName()) || StringUtils.isBlank(dateRangeField.getStartDateFieldName())){
                    LocaleString localeString = dateRangeField.getName();
                    String name = localeString == null ? "" : localeString.getLocaleValue();
                    this.addBuildError(1, "startDateFieldName",
                            String.format(
                                    ResManager.loadKDString("“日期范围”:“%s”的“开始字段名”和“结束字段名”不能为空。", "DesignerData_90",
                                            "bos-designer-plugin", new Object[0]), name),
                            entityMetadata);
                }
            }
        }

    }

    /**
     * 时间范围：开始字段和结束字段不能为空
     * @param entityMetadata
     */
    private void checkTimeRangeStartEndName(EntityMetadata entityMetadata){
        // Same level-1 rule as for date ranges, applied to time range fields.
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity:entityList){
            if (entity instanceof TimeRangeField){
                TimeRangeField timeRangeField = (TimeRangeField)entity;
                if (StringUtils.isBlank(timeRangeField.getEndDateFieldName()) || StringUtils.isBlank(timeRangeField.getStartDateFieldName())){
                    LocaleString localeString = timeRangeField.getName();
                    String name = localeString == null ? "" : localeString.getLocaleValue();
                    this.addBuildError(1, "startDateFieldName",
                            String.format(
                                    ResManager.loadKDString("“时间范围”:“%s”的“开始字段名”和“结束字段名”不能为空。", "DesignerData_91",
                                            "bos-designer-plugin", new Object[0]), name),
                            entityMetadata);
                }
            }
        }

    }

    /**
     * 标识名校验
     *
     * @param formMeta
     * @param entityMeta
     * @param type 提示信息前缀
     * @param metaType 表单、列表、移动表单或移动列表
     */
    private void checkNumberConstraint(FormMetadata formMeta, EntityMetadata entityMeta, LocaleString type,
        MetaType metaType) {

        // Ends the recursion on a null form, which happens for each list or mobile metadata a bill
        // lacks and for the three recursive calls made from a non-bill form.
        if (null == formMeta) {
            return;
        }

        // The current developer id decides how severe a digit-leading key is. When the developer
        // id also starts with a digit and the key starts with it, ignoring case, the entry is
        // level 1; otherwise it is level 2. Example: developer 9abc with key 9abc_field warns, key
        // 1field fails.
        String isv = ISVService.getISVInfo().getId();

        List<ControlAp<?>> controlAps = formMeta.getItems();
        BillFormAp billFormAp = null;
        String msgStartWithIsv = ResManager.loadKDString("控件:%1$s 的标识:%2$s 以[0-9]数字开头可能会造成 oql，algo 取数异常，请留意",
            "DesignerData_47", "bos-designer-plugin", new Object[0]);
        String msgStartWithNum = ResManager.loadKDString("控件:%1$s 标识:%2$s 的标识:%3$s 不能以[0-9]数字开头",
            "DesignerData_42", "bos-designer-plugin", new Object[0]);
        // Form, bill, list and mobile root controls are skipped; a BillFormAp is remembered so
        // that the bill's other metadata can be checked afterwards.
        for (ControlAp<?> controlAp : controlAps) {

            if (controlAp instanceof BillFormAp) {
                billFormAp = (BillFormAp)controlAp;
            }
            String fieldKey = controlAp.getKey();
            // 表单、单据、列表类控件跳过校验
            if (judgeControlApType(controlAp)) {
                continue;
            }

            if (startWithNumber(fieldKey)) {
                String msg;
                if (startWithNumber(isv) && StringUtils.startsWithIgnoreCase(fieldKey, isv)) {
                    msg = type.getLocaleValue()
                        + String.format(msgStartWithIsv, controlAp.getName(), controlAp.getKey());
                    this.addBuildError(1, "FieldKey", msg, entityMeta);
                } else {
                    msg = type.getLocaleValue()
                        + String.format(msgStartWithNum, controlAp.getName(), controlAp.getKey(), fieldKey);
                    this.addBuildError(2, "FieldKey", msg, entityMeta);
                }
            }
        }

        if (null == entityMeta) {
            return;
        }

        // Entity items are checked again on each recursive call, with the caller's label as
        // prefix; findings for one item are joined by full-width commas into a single level-2
        // entry.
        List<EntityItem<?>> entityItems = entityMeta.getItems();
        for (EntityItem<?> item : entityItems) {

            StringBuilder msgList = new StringBuilder();

            if (item instanceof Field) {
                // 实体关联字段校验
                String field = ((Field)item).getFieldName();
                if (startWithNumber(field)) {
                    String tpl =
                        ResManager.loadKDString("实体:%1$s 标识:%2$s 的字段名:%3$s 不能以[0-9]数字开头", "DesignerData_43",
                            "bos-designer-plugin", new Object[0]);
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), field);
                    msgList.append(msg).append("，");
                }

                // 日期范围检查
                if (item instanceof DateRangeField && metaType == MetaType.Form) {
                    DateRangeField rangeField = (DateRangeField)item;
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();

                    String msg = null;

                    if (startWithNumber(rangeField.getStartDateFieldKey())) {
                        msg = type.getLocaleValue()
                            + String
                                .format(
                                    ResManager.loadKDString("“日期范围”:“%1$s”的“开始标识”:%2$s不能以[0-9]数字开头",
                                        "DesignerData_48", "bos-metadata", new Object[0]),
                                    name, rangeField.getStartDateFieldKey());
                        msgList.append(msg).append("，");
                    }

                    if (startWithNumber(rangeField.getStartDateFieldName())) {
                        msg = type.getLocaleValue()
                            + String
                                .format(
                                    ResManager.loadKDString("“日期范围”:“%1$s”的“开始字段名”:%2$s不能以[0-9]数字开头",
                                        "DesignerData_49", "bos-metadata", new Object[0]),
                                    name, rangeField.getStartDateFieldName());
                        msgList.append(msg).append("，");
                    }

                    if (startWithNumber(rangeField.getEndDateFieldKey())) {
                        msg = type.getLocaleValue()
                            + String
                                .format(
                                    ResManager.loadKDString("“日期范围”:“%1$s”的“结束标识”:%2$s不能以[0-9]数字开头",
                                        "DesignerData_50", "bos-metadata", new Object[0]),
                                    name, rangeField.getEndDateFieldKey());
                        msgList.append(msg).append("，");
                    }

                    if (startWithNumber(rangeField.getEndDateFieldName())) {
                        msg = type.getLocaleValue()
                            + String
                                .format(
                                    ResManager.loadKDString("“日期范围”:“%1$s”的“结束字段名”:%2$s不能以[0-9]数字开头",
                                        "DesignerData_51", "bos-metadata", new Object[0]),
                                    name, rangeField.getEndDateFieldName());
                        msgList.append(msg).append("，");
                    }

                }

                // 时间范围检查
                if (item instanceof TimeRangeField && metaType == MetaType.Form) {
                    TimeRangeField rangeField = (TimeRangeField)item;
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();

                    String msg = null;

                    if (startWithNumber(rangeField.getStartDateFieldKey())) {
                        msg = type.getLocaleValue()
                            + String.format(
                                ResManager.loadKDString("“时间范围”:“%1$s”的“开始标识”:%2$s不能以[0-9]数字开头",
                                    "DesignerData_52", "bos-metadata", new Object[0]),
                                name, rangeField.getStartDateFieldKey());
                        msgList.append(msg).append("，");
                    }

                    if (startWithNumber(rangeField.getStartDateFieldName())) {
                        msg = type.getLocaleValue()
                            + String.format(
                                ResManager.loadKDString("“时间范围”:“%1$s”的“开始字段名”:%2$s不能以[0-9]数字开头",
                                    "DesignerData_53", "bos-metadata", new Object[0]),
                                name, rangeField.getStartDateFieldName());
                        msgList.append(msg).append("，");
                    }

                    if (startWithNumber(rangeField.getEndDateFieldKey())) {
                        msg = type.getLocaleValue()
                            + String.format(
                                ResManager.loadKDString("“时间范围”:“%1$s”的“结束标识”:%2$s不能以[0-9]数字开头",
                                    "DesignerData_54", "bos-metadata", new Object[0]),
                                name, rangeField.getEndDateFieldKey());
                        msgList.append(msg).append("，");

                    }

                    if (startWithNumber(rangeField.getEndDateFieldName())) {
                        msg = type.getLocaleValue()
                            + String.format(
                                ResManager.loadKDString("“时间范围”:“%1$s”的“结束字段名”:%2$s不能以[0-9]数字开头",
                                    "DesignerData_55", "bos-metadata", new Object[0]),
                                name, rangeField.getEndDateFieldName());
                        msgList.append(msg).append("，");
                    }
                }

                // 多选基础资料 中间表名
                if (item instanceof MulBasedataField) {
                    String tableName = ((MulBasedataField)item).getTableName();
                    if (startWithNumber(tableName)) {
                        String tpl = ResManager.loadKDString("“多选基础资料”:“%1$s”标识:%2$s的表名:%3$s 不能以[0-9]数字开头",
                            "DesignerData_44", "bos-designer-plugin", new Object[0]);
                        LocaleString nameLocale = item.getName();
                        String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                        String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), tableName);
                        msgList.append(msg).append("，");
                    }
                }
            }

            // Entities (the root and its entries) have their table names checked for a leading
            // digit.
            if (item instanceof Entity) {
                // 实体表名校验
                String tableName = ((Entity)item).getTableName();
                if (startWithNumber(tableName)) {
                    String tpl = ResManager.loadKDString("实体:%1$s 标识:%2$s 的表名:%3$s 不能以[0-9]数字开头",
                        "DesignerData_45", "bos-designer-plugin", new Object[0]);
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), tableName);
                    msgList.append(msg).append("，");
                }
            }

            if (null == msgList || msgList.length() == 0) {
                continue;
            }
            // The trailing full-width comma becomes a full-width full stop before the entry is
            // added.
            if (msgList.charAt(msgList.length() - 1) == '，') {
                msgList.setCharAt(msgList.length() - 1, '。');
            }
            addBuildError(2, "FieldKey", msgList.toString(), entityMeta);
        }

        // Recurses with the bill's list, mobile form and mobile list metadata; a form with no bill
        // control passes null three times and each call returns at once.
        FormMetadata listMeta = null == billFormAp ? null : billFormAp.getListMeta();
        checkNumberConstraint(listMeta, entityMeta,
            ResManager.getLocaleString("列表", "MetaIsvCheck_1", "bos-designer-plugin"), MetaType.List);
        FormMetadata mobMeta = null == billFormAp ? null : billFormAp.getMobMeta();
        checkNumberConstraint(mobMeta, entityMeta,
            ResManager.getLocaleString("移动表单", "MetaIsvCheck_2", "bos-designer-plugin"), MetaType.MobForm);
        FormMetadata mobListMeta = null == billFormAp ? null : billFormAp.getMobListMeta();
        checkNumberConstraint(mobListMeta, entityMeta,
            ResManager.getLocaleString("移动列表", "MetaIsvCheck_3", "bos-designer-plugin"), MetaType.MobList);
    }

    /**
     * 判断控件类型，满足条件不进行标识校验
     *
     * @param controlAp
     * @return
     */
    private boolean judgeControlApType(ControlAp<?> controlAp) {
        // 当前类型有表单，单据，列表，移动表单，移动列表
        return controlAp instanceof FormAp || controlAp instanceof BillFormAp || controlAp instanceof BillListAp
            || controlAp instanceof MobileFormAp || controlAp instanceof MobileListAp;

    }

    // True unless the ignore property has been set to true.
    private boolean isCheckNumber() {
        if (!ignoreCheckNumber) {
            return true;
        }
        return false;

    }

    // Rejects a root key ending in _mob in any letter case, for example Demo_MOB, unless the
    // ignore property is on; the level-2 error goes on the form metadata itself.
    private boolean checkNumber(FormMetadata metadata) {
        String key = metadata.getRootAp().getKey();
        // Lowercasing with a fixed locale keeps the suffix test independent of the server's
        // default locale.
        key = key.toLowerCase(Locale.ENGLISH);
        if (key.endsWith("_mob")) {
            if (isCheckNumber()) {
                ErrorInfo info = new ErrorInfo();
                info.setItemId(metadata.getId());
                info.setPropertyName("Key");
                info.setType("formmeta");
                info.setLevel(2);
                info.setError(
                    ResManager.loadKDString("表单标识不能用'_mob'做为后缀。", "DesignerData_39", "bos-designer-plugin", new Object[0]));
                metadata.addError(info);
                return false;
            }
        }

        return true;
    }

	// For an extension (devType 2) the master form id is queued, and the extension's own cached
	// copy is cleared at once when it has an id; otherwise the form's own id is queued.
	private void clearSubRuntimeMeta(AbstractMetadata formMeta) {
		List<String> formIds = new ArrayList<String>();
		if("2".equals(formMeta.getDevType())){
			formIds.add(formMeta.getMasterId());
			if (StringUtils.isNotBlank(formMeta.getId()))
				MetadataDao.clearExtendCache(Collections.singletonList(formMeta.getId()));
		}
		else
			formIds.add(formMeta.getId());
		// The request context is captured on the saving thread and installed on the worker by the
		// runnable.
		es.execute(new ClearSubRuntimeMetaRunnable(RequestContext.get(), formIds));
	}

	//按模型类型将内容转换为元数据
	public AbstractMetadata convertTo(Map<String, Object> content,String modelType){
		return getMetadataConverter(modelType).convertTo(content);
	}

	// Checks that field and entry controls point at existing entity items: a control passes when
	// its own id or its bound field or entry id is among the entity's item ids. Report lists, flat
	// fields, field controls without a field id and other control types are skipped. The first
	// missing binding adds one level-2 error and stops the scan.
	protected void checkEntityId(AbstractMetadata metadata) {
		if (metadata instanceof FormMetadata) {
			EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
			List<EntityItem<?>> entityItems = entityMetadata.getItems();
			// Item ids of the whole entity metadata, used for the membership tests below.
			List<String> entityIdList = entityItems.stream().map(AbstractElement::getId).collect(Collectors.toList());
			List<ControlAp<?>> aps = (List)((FormMetadata) metadata).getItems();
			for (ControlAp<?> ap : aps) {
				boolean entityExist = false;
				if(ap instanceof ReportListAp || ap instanceof FlatFieldAp) {
					//报表列表和平铺字段不校验
				} else if (ap instanceof FieldAp) {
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
		
		// Metadata with neither a database route key nor a root table name is not checked.
		if (StringUtils.isBlank(entityMetadata.getDBRouteKey()) && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
			return;
		}
		// Each entity, the root and its entries, is checked against its own table.
		for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
		    checkEncryptFieldInEntry(entity, entityMetadata, oldEntityMetadata);
		}
	}

    // Collects this entity's fields whose encrypt flag differs from the old metadata, then reads
    // the table schema. Only when the table holds at least one row does each such field with an
    // existing column get a level-2 error; a change on an empty table or on a field with no column
    // yet passes.
    private void checkEncryptFieldInEntry(Entity<?, ?> entity, EntityMetadata entityMetadata,
        EntityMetadata oldEntityMetadata) {
        String dbrouteKey = entityMetadata.getDBRouteKey();
        List<Field<?>> cols = new ArrayList<>(16);
        for (EntityItem<?> ap : entity.getItems()) {
            if (ap != null && Field.class.isAssignableFrom(ap.getClass())) {
                Field<?> f = (Field<?>) ap;
                if (!StringUtils.isBlank(f.getFieldName()) && isFieldEncryptChanged((Field<?>) ap, oldEntityMetadata))
                    cols.add((Field<?>) ap);
            }
        }
        if (cols.isEmpty()) {
            return;
        }
        // No schema or no columns means there is no table to inspect, so nothing is reported.
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbrouteKey, entity.getTableName(), false);
        if (table == null || table.getColumns().isEmpty())
            return;

        // Reads at most one row of the first column, which is enough to tell whether the table
        // holds data.
        String sql = String.format("select top 1 %s from %s ;", table.getColumns().get(0).getName(), entity.getTableName());
 
        // The handler returns true as soon as one row exists.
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
            // Fields whose column is not yet in the table are skipped.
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

	// True only when the old metadata has a field with the same key and its encrypt flag has
	// changed. (not old) == new holds exactly when old and new differ: old false, new true gives
	// true == true.
	private boolean isFieldEncryptChanged(Field<?> currentField, EntityMetadata oldEntityMetadata) {
		if(oldEntityMetadata == null) {
			return false;
		}
		Field<?> oldfield = oldEntityMetadata.getFieldByKey(currentField.getKey());
		if(oldfield == null) {
			return false;
		}
		return !oldfield.isEncrypt() == currentField.isEncrypt();
	}

	// Scans form controls, skipping the form root and list columns. A repeated key adds a level-2
	// error for each repeat, and a key ending in _id in any case adds a level-1 warning. The set
	// is case-sensitive, so Name and name do not count as duplicates.
	protected void checkFieldKey(AbstractMetadata metadata) {
		if (metadata instanceof FormMetadata) {
			FormMetadata formMetadata = (FormMetadata) metadata;
			List<ControlAp<?>> controlAps = (List)formMetadata.getItems();
			Set<String> fieldKeys = new HashSet<>();
			for (ControlAp<?> ap : controlAps) {
				if (ap instanceof FormAp || ap instanceof ListColumnAp) {
					continue;
				}
				String fieldKey = ap.getKey();
				if (fieldKeys.contains(fieldKey)) {
					addBuildError(2, "FieldKey", 
							String.format(ResManager.loadKDString("%s \u6807\u8bc6\u91cd\u590d\u3002", "DesignerData_108", "bos-designer-plugin", new Object[0]), ap.getKey()), 
							formMetadata.getEntityMetadata());
					// A repeated key is reported and not tested again for the _id suffix.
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

	// Blank input never counts; leading whitespace is trimmed first, so " 1abc" counts while "a1"
	// does not.
	protected boolean startWithNumber(String str) {
		if (StringUtils.isBlank(str))
			return false;
		return StringUtils.startsWithAny(str.trim(), NUMBERS);
	}

	// Checks summary-to targets of decimal fields across all entities. Two fields summarizing into
	// the same key is a level-2 error; a target key that is not the key of a decimal field in the
	// metadata is another. Example: fields a and b both summarizing into total fail, and a
	// summarizing into a missing key x fails.
	private void checkAmountSummaryField(EntityMetadata entityMetadata) {
		if (StringUtils.isBlank(entityMetadata.getDBRouteKey()) 
				&& StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
			return;
		}
		// Maps each target key to the first field that summarizes into it.
		Map<String, EntityItem<?>> map = new HashMap<String, EntityItem<?>>(16);
		List<DecimalField> decimalFields = new ArrayList();
		for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
			for (EntityItem<?> item : entity.getItems()) {
				if(item instanceof DecimalField){
					DecimalField decimalField = (DecimalField)item;
					SummaryToField summaryToField = decimalField.getSummaryToField();
					if (summaryToField != null) {
						String fieldKey = summaryToField.getFieldKey();
						if ((StringUtils.isNotBlank(fieldKey)) && (map.containsKey(fieldKey))) {
							Field existField = (Field)map.get(fieldKey);
							String msg = String.format(ResManager.loadKDString("%1$s:%2$s(%3$s)\u548c%4$s(%5$s)\u7684\u6c47\u603b\u81f3\u5b57\u6bb5\u5c5e\u6027\u914d\u7f6e\u91cd\u590d\uff0c\u8bf7\u5220\u9664\u3002", "DesignerData_102", "bos-designer-plugin", new Object[0]), 
									entity.getName().toString(), item.getName().toString(), item.getKey(), existField.getName().toString(), existField.getKey());
							addBuildError(2, item.getKey(), msg, entityMetadata);
							// break leaves only the current entity's item loop; later entities are
							// still scanned.
							break;
						} 
						map.put(fieldKey, item);
					}
					decimalFields.add((DecimalField)item);
				}
			}
		}
		
		// Targets matching some decimal field's key are marked as found; the others are reported
		// below.
		List<String> existItem = new ArrayList<String>();
		for (EntityItem<?> item : decimalFields) {
			if (map.containsKey(item.getKey())) {
				existItem.add(item.getKey());
			}
		}
		for (Map.Entry<String, EntityItem<?>> entry : map.entrySet()) {
			if (!existItem.contains(entry.getKey())) {
				EntityItem<?> item = (EntityItem)entry.getValue();
				String msg = String.format(ResManager.loadKDString("%1$s(%2$s)\u7684\u201c\u6c47\u603b\u81f3\u5b57\u6bb5\u201d\u5c5e\u6027\u5bf9\u5e94\u7684\u76ee\u6807\u5b57\u6bb5\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", "DesignerData_103", "bos-designer-plugin", new Object[0]), 
						item.getName().toString(), item.getKey());
				addBuildError(2, item.getKey(), msg, entityMetadata);
			}
		}
	}

	// For bill and base models, checks the column names of plain fields. A blank name warns, and
	// is also a level-2 error when the field is the main organization field. A name ending in _pr
	// warns as a reserved privacy suffix. Any other name that, lowercased, fails the pattern is
	// collected into one level-1 warning. Example: fname and fName pass, while name, f-name and a
	// lone f fail because a character must follow the f.
	private void checkFieldName(EntityMetadata entityMetadata, String modelType) {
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
		if (!fieldNames.isEmpty()) {
			addBuildError(1, "FieldName", 
					String.format(ResManager.loadKDString("%s\u5b57\u6bb5\u540d\u5fc5\u987b\u4ee5 f \u5f00\u5934\u4e14\u7531\u5b57\u6bcd\u3001\u6570\u5b57\u6216\u4e0b\u5212\u7ebf\u7ec4\u6210", 
					"DesignerData_16", "bos-designer-plugin", new Object[0]), String.join(",", fieldNames)), entityMetadata);
		}
	}

	// 校验同一实体内重复的字段名
	private void checkRepeatFieldName(EntityMetadata entityMetadata) {
		// Per entity, maps each column name already claimed to the field that claims it: a field's
		// own column, a date or time range's start and end columns, and a geo point's longitude,
		// latitude and address columns. The first clash in an entity adds one level-2 error and
		// moves on to the next entity. Example: a field with column fdate and a date range whose
		// start column is fdate clash.
		if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
				&& StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
			return;
		}
		for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
			// Keys are case-sensitive, so fName and fname do not clash here.
			Map<String, Object> map = new HashMap<>(16);
			for (EntityItem<?> item : entity.getItems()) {
				if (!(item instanceof Field)) {
					continue;
				}
				String key = ((Field<?>) item).getFieldName();
				if (StringUtils.isNotBlank(key) && map.containsKey(key)) {
					Field<?> field = (Field<?>) map.get(key);
					addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>) item, field);
					break;
				} else {
					map.put(key, item);
				}
				if (item instanceof DateRangeField) {
					DateRangeField rangeField = (DateRangeField) item;
					String startName = rangeField.getStartDateFieldName();
					String endName = rangeField.getEndDateFieldName();
					if (StringUtils.isNotBlank(startName) && map.containsKey(startName)) {
						Field<?> field = (Field<?>) map.get(startName);
						// Both sides of the clash are labelled through getRepeatFieldMessage, the
						// range side as its start column.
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
				// Geo point columns are checked in the order longitude, latitude, address.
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

	// Per entity, date and time range fields share one map of claimed names holding their start
	// keys, end keys and column names. A start or end key already claimed gives DesignerData_114,
	// a column name already claimed gives the repeated-field-name error, and either one stops that
	// entity. Example: a range whose start and end keys are equal clashes with itself.
	private void checkDateTimeRangeStartEndKey(EntityMetadata entityMetadata) {

		for (Entity<?, ?> entity : entityMetadata.getEntitys()) {

			Map<String, Object> map = new HashMap<>(16);

			for (EntityItem<?> item : entity.getItems()) {

				if (item instanceof DateRangeField) {

					DateRangeField rangeField = (DateRangeField) item;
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
					// Only range fields enter this map, so clashes with ordinary fields are left
					// to checkRepeatFieldName.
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

	// Formats the repeated-name message with the entity name, the current field's name and key and
	// the earlier field's name and key, filed at level 2 under the current field's key.
	private void addRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, Field<?> item,
			Field<?> existField) {
		String msg = String.format(
				ResManager.loadKDString("重复的字段名：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_67", "bos-designer-plugin"),
				entity.getName().toString(), item.getName().toString(), item.getKey(),
				existField.getName().toString(), existField.getKey());
		addBuildError(2, item.getKey(), msg, entityMetadata);
	}

	// When the earlier owner of the name is also a geo point, its label names which of its columns
	// clashed, unless that column has the same role as the current one; the current field is
	// labelled with the role passed in. Example: a latitude column equal to an earlier geo point's
	// longitude column reads as earlier.longitude against current.latitude.
	private void addGeoRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, EntityItem<?> item,
			String fieldKey, String fieldName, Map<String, Object> map) {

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

	// Builds a label for one side of a clash. For a range field it names the start or end part:
	// when the start column contains the end column (ignoring case) the startField flag decides;
	// otherwise the start part is chosen when its column equals existKey, and the end part for
	// anything else. Example: start and end both fdate lets startField decide. Other fields show
	// their name and column.
	private String getRepeatFieldMessage(String existKey, Field<?> field, boolean startField) {
		String repeatTip = null;
		if (field instanceof DateRangeField) {
			DateRangeField dateRangeField = (DateRangeField) field;
			String startDateFieldKey = dateRangeField.getStartDateFieldName();
			String endDateFieldKey = dateRangeField.getEndDateFieldName();
			boolean fieldSame = StringUtils.containsIgnoreCase(startDateFieldKey, endDateFieldKey);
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

	// A scale not below the precision is a level-2 error, for example precision 10 with scale 10.
	// If the old metadata has a decimal field with the same key, a changed scale adds a level-1
	// reminder to update the database.
	private void checkDecimalScale(DecimalField field, EntityMetadata entityMetadata,
			EntityMetadata oldEntityMetadata) {

		if (field.getScale() >= field.getPrecision()) {
			addBuildError(2, "FieldName",
					String.format(
							ResManager.loadKDString("%s字段的小数精度大于等于整体精度。", "DesignerData_59", "bos-designer-plugin"),
							field.getName().getLocaleValue()),
					entityMetadata);
		}

		// Requires old metadata; a missing or non-decimal old field ends the check after the scale
		// test.
		Field oldField = oldEntityMetadata.getFieldByKey(field.getKey());
		if (!(oldField instanceof DecimalField)) {
			return;
		}
		// 金额字段精度是可变的，不能根据 decimalfield 的setscale 之设置精度
		int oldScale = oldField instanceof AmountField ? ((AmountField) oldField).getScaleByPrecisionType()
				: ((DecimalField) oldField).getScale();
		int newScale = field instanceof AmountField ? ((AmountField) field).getScaleByPrecisionType()
				: (field).getScale();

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

	// Compares the max length with the old field of the same key for text and combo fields; a
	// larger new length adds a level-1 reminder, while a smaller or equal one adds nothing.
	// Example: 100 to 200 warns, 200 to 100 does not.
	private void checkFieldLenthChange(Field field, EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
		Field oldField = (Field) oldEntityMetadata.getFieldByKey(field.getKey());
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
		// Applies only when extension control marks this field's MaxLength as specially locked.
		// The master entity is then read, and the new length must not be smaller than the
		// master's. Example: master 50 with extension 40 fails, 60 passes.
		ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field",
				entityMetadata.getModelType(), field.getId(), "MaxLength");
		if (!ExtLockTypeEnum.speciallock.equals(lockType)) {
			return;
		}
		// A field absent from the master entity skips the comparison.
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
		if (newLenth < oriLenth) {
			addBuildError(2, "FieldName", String.format(ResManager
					.loadKDString("基于源页面的业务对象扩展控制，%1$s(%2$s) 的最大长度属性只能修改为更大值。", "DesignerData_129",
							"bos-designer-plugin"),
					field.getName().getLocaleValue(), field.getKey()), entityMetadata);
		}

	}

	// Selects the fields checkFieldName inspects: any Field except date range, time range, radio,
	// base-data property and multi-select base-data fields.
	private boolean judgeEntityItemType(EntityItem<?> entity) {
		return (entity instanceof Field<?>) && !(entity instanceof DateRangeField)
				&& !(entity instanceof TimeRangeField) && !(entity instanceof RadioField)
				&& !(entity instanceof BasedataPropField) && !(entity instanceof MulBasedataField);
	}

	// Each item-class-type field with no item types is a level-2 error.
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

	// An assistant field with no assistant type id is a level-2 error.
	private void checkAssistantField(AssistantField field, EntityMetadata entityMetadata) {

		if (field.getAsstTypeId() == null) {

			addBuildError(2, "asstTypeId",
					String.format(ResManager.loadKDString("“%s”关联的“辅助资料类型”不能为空。", "AssistantField_0", "bos-metadata"),
							field.getName()),
					entityMetadata);
		}
	}

	// A group field bound to the entity numbered bos_group must name a group table unless the main
	// entity is a template. isTemplate starts false and is updated when the MainEntity item is
	// reached, so the flag a group field sees depends on list order.
	private void checkGroupField(EntityMetadata entityMetadata) {
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		boolean isTemplate = false;
		for (EntityItem<?> entity : entityList) {

			if (entity instanceof MainEntity) {
				isTemplate = ((MainEntity) entity).isTemplate();
			} else if (entity instanceof GroupField) {

				GroupField groupField = (GroupField) entity;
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

    // One pass over all entity items that dispatches on type. Bill roots check key uniqueness,
    // base-data name and number fields, repeated tables and table/key syntax. Entries and
    // sub-entries check repeated and blank tables when table checks apply. Attachment, decimal,
    // text, combo, date-time, base-data and multi-select fields get their own checks. Afterwards,
    // blank entry tables are reported together, and entry tables that are another entity's main
    // table add a level-1 warning.
    private void checkForm(EntityMetadata entityMetadata,
                           EntityMetadata oldEntityMetadata, String modelType) {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        List<String> emptyEntryTables = new ArrayList<>();
        // Table checks for entries apply only to bill and base models whose root entity is not a
        // template.
        boolean isNeedCheckTable = isNeedCheckTable(entityMetadata, true, modelType);
        // Table names are compared ignoring case across the root, the entries and attachment
        // fields; the value kept is the display name of the first owner.
        Map<String, String> allTables = new CaseInsensitiveMap();
        Set<String> entryTables = new HashSet<>(10);
        for (EntityItem<?> entity : entityList) {
            if (entity instanceof BillEntity) {
                String number = getEntityNumberById(entity.getId());
                String pkFieldName = ((BillEntity) entity).getPkFieldName();
                String tableName = ((BillEntity) entity).getTableName();
                String key = entity.getKey();
                // A key that differs from the stored number for this entity id and is already in
                // use collides with another form.
                if (key != null && !key.equals(number) && checkNumber(key)) {
                    addBuildError(2, "Key",
                            ResManager.loadKDString("表单标识已存在。", "DesignerData_4",
                                    "bos-designer-plugin"), entityMetadata);
                }

                if ("BaseFormModel".equals(modelType)) {//基础资料必填项判断
                    // A base model root must be a BaseEntity; a missing name field only warns,
                    // while a missing number field fails.
                    BaseEntity baseEntity = ((BaseEntity) entity);
                    if (StringUtils.isEmpty(baseEntity.getNameFieldId())) {
                        addBuildError(1, "NameFieldId",
                                ResManager.loadKDString("基础资料名称字段不能为空。",
                                        "DesignerData_17", "bos-designer-plugin"), entityMetadata);
                    }
                    if (StringUtils.isEmpty(baseEntity.getNumberFieldId())) {
                        addBuildError(2, "numberFieldId",
                                ResManager.loadKDString("基础资料编码字段不能为空。", "DesignerData_18",
                                        "bos-designer-plugin"), entityMetadata);
                    }
                }

                // The root table always takes part in the repeat check, whatever isNeedCheckTable
                // says.
                checkRepeatTable(allTables, tableName, entity, entityMetadata);

                // Root table, primary key and key syntax; a blank root table warns.
                checkFormResult(pkFieldName, tableName, key, true,
                        entityMetadata);
            } else if (entity instanceof SubEntryEntity) {
                // The sub-entry branch comes before the entry branch, and the item is also treated
                // as an EntryEntity in it; a parent id that resolves to no entry is a level-2
                // error.
                if (entityMetadata.getEntryById(((SubEntryEntity) entity)
                        .getParentId()) == null) {

                    addBuildError(2,
                            entity.getName() == null ? "" : entity.getName()
                                    .getLocaleValue(),
                            ResManager.loadKDString("子单据体的父单据体不能为空。",
                                    "DesignerData_19", "bos-designer-plugin"),
                            entityMetadata);
                }
                String entrytableName = ((EntryEntity) entity)
                        .getTableName();
                if (isNeedCheckTable) {
                    checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
                    if (StringUtils.isBlank(entrytableName)) {
                        emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
                    } else {
                        entryTables.add(entrytableName);
                    }
                }
            } else if (entity instanceof EntryEntity) {
                String entryPkFieldName = ((EntryEntity) entity)
                        .getEntryPkFieldName();
                String entrytableName = ((EntryEntity) entity)
                        .getTableName();
                if (isNeedCheckTable) {
                    checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
                    if (StringUtils.isBlank(entrytableName)) {
                        emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
                    } else {
                        entryTables.add(entrytableName);
                    }
                }
                // Entry tables are syntax-checked with a fixed placeholder key, so the key test
                // passes, and a blank entry table is not reported here because checkEmpty is
                // false.
                String entrykey = "entrykey";
                checkFormResult(entryPkFieldName, entrytableName, entrykey,
                        false, entityMetadata);
            } else if (entity instanceof IAttachmentCountField) {
                if (StringUtils
                        .isBlank(((IAttachmentCountField) entity).getFieldName())) {
                    addBuildError(2, entity.getName().getLocaleValue(),
                            ResManager.loadKDString("附件数的字段名不能为空。",
                                    "DesignerData_20", "bos-designer-plugin"),
                            entityMetadata);
                }
            } else if (entity instanceof IAttachmentField
                    && ("BillFormModel".equals(entityMetadata.getModelType()) || "BaseFormModel".equals(entityMetadata.getModelType()))) {
                // Only for bill and base models, judged by the entity metadata's own model type: a
                // blank attachment table warns, and a named one joins the repeat check.
                String tableName = ((IAttachmentField) entity).getTableName();
                if (StringUtils.isBlank(tableName)) {
                    addBuildError(1, "TableName", String.format(ResManager.loadKDString("请注意：%s表名为空。", "DesignerData_120", "bos-designer-plugin"), entity.getName().getLocaleValue()), entityMetadata);
                }
                checkRepeatTable(allTables, tableName, entity, entityMetadata);
            } else if (entity instanceof DecimalField) {
                // 金额类型属于decimal类型

                checkDecimalDefValueAndScope((DecimalField) entity, entityMetadata);
                // Decimal fields, amount fields included, are checked first for default value and
                // range, then for scale against the old metadata.
                checkDecimalScale((DecimalField) entity, entityMetadata, oldEntityMetadata);

            } else if (entity instanceof TextField) {
                // 校验文本字段的“缺省值”长度和最大最小值
                checkTextDefValueLengthAndMaxMin((TextField) entity,
                        entityMetadata);
                // Text fields are checked for max-length growth against the old metadata and for
                // the extension lock on max length, after the default-length check.
                checkFieldLenthChange((Field) (TextField) entity, entityMetadata,
                        oldEntityMetadata);
                checkFieldMaxLength((Field) (TextField) entity, entityMetadata);

            } else if (entity instanceof ComboField) {
                checkFieldLenthChange((Field) (ComboField) entity, entityMetadata,
                        oldEntityMetadata);
                checkFieldMaxLength((Field) (ComboField) entity, entityMetadata);
            } else if (entity instanceof DateTimeField) {
                checkDateTimeDefValue((DateTimeField) entity, entityMetadata);
            } else if (entity instanceof BasedataField) {
                // Plain base-data fields are checked against the permission dimension; assistant
                // fields also need an assistant type.
                checkPermissionDimension((BasedataField) entity, entityMetadata);
                if (entity instanceof AssistantField) {
                    checkAssistantField((AssistantField) entity, entityMetadata);
                }
            } else if (entity instanceof MulBasedataField) {
                // A blank multi-select table warns unless the model is a parameter or report form,
                // or the field is an attachment field on a mobile, dynamic or report form.
                boolean isNeedCheckTableName = true;
                MulBasedataField mulBasedataField = (MulBasedataField) entity;
                if (mulBasedataField instanceof IAttachmentField) {
                    if ("MobileFormModel".equalsIgnoreCase(modelType) || "DynamicFormModel".equalsIgnoreCase(modelType) || "ReportFormModel".equalsIgnoreCase(modelType)) {
                        isNeedCheckTableName = false;
                    }
                }

                if ("ParameterFormModel_application".equals(modelType) || "ParameterFormModel_public".equals(modelType) || "ReportFormModel".equalsIgnoreCase(modelType)) {
                    isNeedCheckTableName = false;
                }

                if (isNeedCheckTableName && StringUtils.isBlank(mulBasedataField.getTableName())) {
                    addBuildError(1, "TableName", String.format(ResManager.loadKDString("请注意：%s表名为空。", "DesignerData_120", "bos-designer-plugin"), mulBasedataField.getName().getLocaleValue()), entityMetadata);
                }

            }
        }

        // 单据体表名为空，提示
        if (!emptyEntryTables.isEmpty()) {
            addBuildError(1, null, String.format(ResManager.loadKDString("请注意：%s表名为空。", "DesignerData_120", "bos-designer-plugin"),
                    String.join("、", emptyEntryTables)), entityMetadata);
        }

        // 检查单据体表名是否与其它单据主表冲突
        if (!entryTables.isEmpty()) {
            // Looks for another main entity whose table equals one of the entry tables; a query
            // failure is only logged and does not add an error.
            try {
                SqlBuilder sqlbuilder = new SqlBuilder();
                sqlbuilder.append(
                        "select top 1 fid from t_meta_mainentityinfo where fid != ?",
                        new SqlParameter[]{
                                new SqlParameter(":fid", java.sql.Types.VARCHAR,
                                        entityMetadata.getId())}).append(" and ");
                sqlbuilder.appendIn("ftablename", entryTables.toArray(new String[entryTables.size()]));
                boolean exist = DB.query(DBRoute.meta, sqlbuilder,
                        (rs) -> {
                            if (rs.next()) {
                                return Boolean.TRUE;
                            }
                            return Boolean.FALSE;
                        });
                if (exist) {
                    addBuildError(1, "TableName", ResManager.loadKDString("请注意存在单据体表名和其它单据主表冲突。", "DesignerData_88", "bos-designer-plugin"), entityMetadata);
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

    }

    /**
     * 不允许有重复的表
     *
     * @param tables                {@link Map} 存放表名及其元数据项名称的map
     * @param currentTable          {@link String} 当前表名
     * @param currentEntity         {@link EntityItem} 当前元数据项
     * @param currentEntityMetadata {@link EntityMetadata} 当前元数据
     */
    private void checkRepeatTable(Map<String, String> tables, String currentTable,
                                  EntityItem<?> currentEntity, EntityMetadata currentEntityMetadata) {
        // Blank tables are ignored; the first owner of a name stays in the map, and each later
        // owner adds a level-2 error naming both.
        if (StringUtils.isBlank(currentTable)) {
            return;
        }
        if (tables.containsKey(currentTable)) {
            addBuildError(2, "Table", String.format(ResManager.loadKDString("%1$s和%2$s表名不能相同。",
                    "DesignerData_128", "bos-designer-plugin"), tables.get(currentTable),
                    currentEntity.getName() == null ? "" : currentEntity.getName().getLocaleValue()),
                    currentEntityMetadata);
        } else {
            tables.put(currentTable, currentEntity.getName() == null ? "" : currentEntity.getName().getLocaleValue());
        }
    }

    /**
     * 校验基础资料字段 实体标识 和 权限控制/数据方案/默认权限设置主属性中 的 权限控制的关联 是否相等
     *
     * @param basedataField
     * @param entityMetadata
     */
    private void checkPermissionDimension(BasedataField basedataField,
                                          EntityMetadata entityMetadata) {
        // Skipped for organization fields and when no permission dimension is set. When the
        // field's key equals the dimension's data field, its base entity id must equal the data
        // dimension, otherwise a level-2 error is added.
        if (entityMetadata.getRootEntity().getPermissionDimension() != null && !(basedataField instanceof OrgField)) {
            String fieldData = entityMetadata.getRootEntity().getPermissionDimension().getDataDimension();
            String fieldName = entityMetadata.getRootEntity().getPermissionDimension().getDataDimensionField();
            //基础资料字段 实体标识 的值 和 权限控制/数据方案/默认权限设置主属性中 的 权限控制一致
            if (fieldData != null && fieldName != null && basedataField.getBaseEntityId() != null) {
                String fieldNameMain = basedataField.getKey();
                if (StringUtils.equals(fieldNameMain, fieldName)) {
                    String fieldDataMain = basedataField.getBaseEntityId();
                    if (!StringUtils.equals(fieldDataMain, fieldData)) {
                        addBuildError(2, fieldName, String.format(ResManager.loadKDString("%s与权限控制中的权限控制主字段关联不符", "DesignerData_25", "bos-designer-plugin"), fieldName), entityMetadata);
                    }
                }

            }
        }
    }

    /**
     * 字段科学性校验 文本字段，缺省值长度需要在最大至最小值长度之间
     *
     * @param entity         文本字段
     * @param entityMetadata 元数据实体
     */
    private void checkTextDefValueLengthAndMaxMin(TextField entity,
                                                  EntityMetadata entityMetadata) {
        // A non-empty default must be between min and max length inclusive: with min 2 and max 5,
        // ab and abcde pass, a and abcdef fail. Separately, a min length above the max length is a
        // level-2 error.
        String defVal = entity.getDefValue();
        int minLen = entity.getMinLength();
        int maxLen = entity.getMaxLength();

        if (defVal == null || "".equals(defVal)) {
            /** 参数为空，跳过 */
        } else {
            int len = defVal.length();
            if (minLen > len || len > maxLen) {
                // 缺省值长度必须大于最小长度小于最大长度
                addBuildError(2, entity.getName().getLocaleValue(),
                        String.format(ResManager.loadKDString("%1$s2$s缺省值长度必须大于最小长度小于最大长度。",
                                "DesignerData_26", "bos-designer-plugin"),
                                entity.getName(), entity.getKey()),
                        entityMetadata);
            }
        }

        if (minLen > maxLen) {
            // 该字段的最小长度大于最大长度
            addBuildError(2, "FieldName",
                    String.format(
                            ResManager.loadKDString("%s字段的“最大长度”小于“最小长度”。",
                                    "DesignerData_121", "bos-designer-plugin"),
                            entity.getName().getLocaleValue()),
                    entityMetadata);
        }
    }

    /**
     * 校验数值类字段，缺省值不能超出精度、数值范围
     *
     * @param decimalfield   数值类字段
     * @param entityMetadata 元数据实体
     **/
    private void checkDecimalDefValueAndScope(DecimalField decimalfield, EntityMetadata entityMetadata) {
        // Checks a decimal default against its integer digits and its value range. Integer digits
        // are the BigDecimal's precision minus scale: 1234.5 has 5 - 1 = 4, which fails a field of
        // precision 5 and scale 2 (3 integer digits). Amount fields use the precision and scale
        // from their precision type.
        BigDecimal defVal = decimalfield.getDefValue();
        // A missing default skips every test below.
        if (StringUtils.isBlank(defVal)) {
            return;
        }
        int precision = decimalfield.getPrecision();
        int scale = decimalfield.getScale();
        if (decimalfield instanceof AmountField) {
            precision = ((AmountField) decimalfield).getPrecisionByPrecisionType();
            scale = ((AmountField) decimalfield).getScaleByPrecisionType();
        }
        if (defVal.precision() - defVal.scale() > precision - scale) {
            addBuildError(2, decimalfield.getName().getLocaleValue(),
                    MessageFormat.format(ResManager.loadKDString("“{0}”{1}：缺省值超出精度范围（{2},{3}）。",
                            "DesignerData_82", "bos-designer-plugin"),
                            decimalfield.getName().getLocaleValue(), decimalfield.getKey(), precision, scale), entityMetadata);
            return;
        }

        String min = decimalfield.getMinDataScope();
        String max = decimalfield.getMaxDataScope();

        // ( and ) mark exclusive bounds; any other mark means inclusive.
        boolean isMinExclude = "(".equals(decimalfield.getMinDataScopeMark());
        boolean isMaxExclude = ")".equals(decimalfield.getMaxDataScopeMark());

        boolean isBlankMin = StringUtils.isBlank(min);
        boolean isBlankMax = StringUtils.isBlank(max);

        // Without any range only integer fields are tested again, against their own precision and
        // scale.
        if (isBlankMin && isBlankMax) {
            if (decimalfield instanceof IntegerField
                    && defVal.precision() - defVal.scale() > decimalfield.getPrecision() - decimalfield.getScale()) {
                addBuildError(2, decimalfield.getName().getLocaleValue(),
                        String.format(ResManager.loadKDString("%s字段缺省值超出数值范围。", "DesignerData_60", "bos-designer-plugin"),
                                decimalfield.getName().getLocaleValue()),
                        entityMetadata);
            }
            return;
        }

        BigDecimal minVal;
        BigDecimal maxVal;

        boolean result = true;
        // The minimum must fit the field type's range; only then is it compared with the maximum,
        // and only if it is not above the maximum is the default tested against it. Example: an
        // exclusive minimum 0 rejects default 0, an inclusive one accepts it.
        if (!isBlankMin) {
            minVal = new BigDecimal(min);
            if (result = validScope(decimalfield, minVal, entityMetadata)) {
                if (!isBlankMax && minVal.compareTo(new BigDecimal(max)) > 0) {
                    addBuildError(2, decimalfield.getName().getLocaleValue(),
                            ResManager.loadKDString("”数值范围“的最小值大于最大值。",
                                    "DesignerData_27", "bos-designer-plugin"),
                            entityMetadata);
                } else if (isMinExclude ? defVal.compareTo(minVal) <= 0
                        : defVal.compareTo(minVal) < 0) {
                    // 该字段的缺省值小于数值范围的最小值
                    addBuildError(2, decimalfield.getName().getLocaleValue(), String.format(ResManager.loadKDString("“%s”的“缺省值”小于“数值范围”的最小值。",
                            "DesignerData_28", "bos-designer-plugin"), decimalfield.getName()), entityMetadata);
                }
            }
        }

        // The maximum is checked only when the minimum passed its range test or was absent; same
        // bound rule, for example an exclusive maximum 100 rejects default 100.
        if (!isBlankMax) {
            maxVal = new BigDecimal(max);
            if (result && validScope(decimalfield, maxVal, entityMetadata)) {
                if (isMaxExclude ? defVal.compareTo(maxVal) >= 0
                        : defVal.compareTo(maxVal) > 0) {
                    // 该字段的缺省值大于数值范围的最大值
                    addBuildError(2, decimalfield.getName().getLocaleValue(),
                            String.format(ResManager.loadKDString("“%s”的“缺省值”大于“数值范围”的最大值。",
                                    "DesignerData_29", "bos-designer-plugin"), decimalfield.getName()), entityMetadata);
                }
            }
        }
    }

    /**
     * 校验数值范围是否超过精度范围
     *
     * @param decimalfield   数值类字段
     * @param val            校验值
     * @param entityMetadata 元数据实体
     * @return 校验值是否在字段类型的取值范围内
     **/
    private boolean validScope(DecimalField decimalfield, BigDecimal val, EntityMetadata entityMetadata) {
        // BigIntField (tested first) is limited to the long range and IntegerField to the int
        // range; other decimal fields pass. A bound outside the range adds a level-2 error showing
        // the limits as plain integers and returns false.
        BigDecimal[] scope = new BigDecimal[2];
        DecimalFormat df = new DecimalFormat("#");
        if (decimalfield instanceof BigIntField) {
            scope[0] = new BigDecimal(Long.MIN_VALUE);
            scope[1] = new BigDecimal(Long.MAX_VALUE);
        } else if (decimalfield instanceof IntegerField) {
            scope[0] = new BigDecimal(Integer.MIN_VALUE);
            scope[1] = new BigDecimal(Integer.MAX_VALUE);
        } else {
            return true;
        }
        boolean valid = scope[0].compareTo(val) <= 0 && scope[1].compareTo(val) >= 0;
        if (!valid) {
            addBuildError(2, decimalfield.getName().getLocaleValue(), String.format(ResManager.loadKDString("%1$s数值范围必须位于[%2$s,%3$s]之间。", "DesignerData_30", "bos-designer-plugin"),
                    new Object[]{decimalfield.getName().getLocaleValue(), df.format(scope[0]), df.format(scope[1])}), entityMetadata);
        }
        return valid;
    }

    // Computes the design default through DefaultValueCalculator and requires it to lie within the
    // designer's min and max dates, both inclusive. A missing default, no bounds, or a null
    // computed value skip the check.
    private void checkDateTimeDefValue(DateTimeField field, EntityMetadata meta) {
        FieldDefValue defValueDesign = field.buildDesignDefValue();
        Date minDate = field.getDesignMinDate();
        Date maxDate = field.getDesignMaxDate();
        if (defValueDesign == null) {
            return;
        }
        if (minDate == null && maxDate == null) {
            return;
        }
        DefaultValueCalculator calculator = new DefaultValueCalculator();
        Date def = (Date) calculator.getValue2(null, null, null, defValueDesign);
        if (def == null) {
            return;
        }
        Date defDate = (Date) ConvertUtils.convert(def, Date.class);
        boolean left = minDate == null ? true : defDate.getTime() >= minDate.getTime();
        boolean right = maxDate == null ? true : defDate.getTime() <= maxDate.getTime();
        if (!left || !right) {
            addBuildError(2, field.getName().toString(), MessageFormat.format(ResManager.loadKDString("“{0}”字段：字段“缺省值”超出“可选范围”",
                    "DesignerData_74", "bos-designer-plugin"), field.getName().toString()), meta);
        }
    }

	// The entity checks in this class record findings here: the ErrorInfo carries the entity
	// metadata's id, type entity, the level and the message. saveDesignMetadata later reads these
	// entries, treating level 1 as a warning and level 2 as blocking.
	protected void addBuildError(int level, String propertyName, String error,EntityMetadata entityMetadata){
		ErrorInfo info = new ErrorInfo();
		info.setItemId(entityMetadata.getId());
		info.setPropertyName(propertyName);
		info.setType("entity");
		info.setLevel(level);
		info.setError(error);
		entityMetadata.addError(info);
	}

	// True only for bill or base models whose root entity is not a template.
	private boolean isNeedCheckTable(EntityMetadata entityMetadata, boolean isEntry, String modelType) {
		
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
		// Shared syntax check: the pattern allows ASCII letters, digits and underscore. A table
		// name must be at most 25 characters and match; a primary-key name has the same limit,
		// though a bad character there only warns; the key must be non-empty and match. Example:
		// t_demo_ab passes, t-demo fails, and a 26-character name fails.
		String regex = "[a-z0-9A-Z_]+";
		if(StringUtils.isBlank(tableName)){
			// A blank table warns only when checkEmpty is set, which the bill-root call does.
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

	// Checks one form, and through a bill control its mobile list and mobile form, for controls
	// without a field mapping. Level-2 errors cover unmapped list columns and fields, entry tables
	// without a data source, tables mapped to card entries, and unmapped columns of a mapped
	// table; a required mobile filter without a default only warns.
	private void checkEmptyFieldId(AbstractMetadata metadata,EntityMetadata entityMetadata,List<Predicate<MobTableAp>> predicates){
	    if(metadata instanceof FormMetadata){
	        FormMetadata formMetadata = (FormMetadata)metadata;
	        List<ControlAp<?>> controlAps = formMetadata.getItems();
	        List<MobTableAp> dataSourceMobTableList  = new ArrayList<>();
            List<MobTableColumnAp> mobTableColumnApList = new ArrayList<>();
	        for (ControlAp<?> ap : controlAps) {
                // Card entries are collected before the recursive loop, so the mobile metadata
                // scanned below tests against this form's card entries; a mobile bill form adds
                // none.
                if(ap instanceof CardEntryAp && !(formMetadata.getRootAp() instanceof MobileBillFormAp)){
                    // Matches a mobile table whose data source Key equals this card entry's key;
                    // it is only tested on tables that have a data source.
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
                    if(filterColumnAp.isMustInput() && StringUtils.isBlank(filterColumnAp.getDefValue())){
                        addBuildError(1, "FieldId",String.format(
                                ResManager.loadKDString("%1$s(%2$s)字段设置了必录但是没有设置默认值。", "DesignerData_76", "bos-designer-plugin", new Object[0]), filterColumnAp.getFieldName(),ap.getName()), entityMetadata);
                    }
                }
            }
	        for (MobTableAp mobTableAp : dataSourceMobTableList) {
                Map<String, Object> mobTableDataSource = mobTableAp.getMobTableDataSource();
                if (StringUtils.equals("entryTable", mobTableAp.getMobTableType())&&mobTableDataSource == null) {
                    addBuildError(2, "MobTableField", String.format(
                            ResManager.loadKDString("请设置%1$s(%2$s)数据源。", "MobTableDesignerData_2", "bos-designer-plugin", new Object[0]), mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                } else if(mobTableDataSource != null){
                    boolean isNotCardEntryMapping = true;
                    for (Predicate<MobTableAp> predicate : predicates) {
                        if (predicate.test(mobTableAp)) {
                            addBuildError(2, "MobTableField", String.format(
                                    ResManager.loadKDString("%1$s(%2$s)暂不支持映射卡片分录。", "MobTableDesignerData_1", "bos-designer-plugin", new Object[0]), mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                            isNotCardEntryMapping = false;
                        }
                    }
                    // Column checks are skipped for a table already reported as mapped to a card
                    // entry; a column belongs to the table whose id equals its parent id.
                    for (MobTableColumnAp ap : mobTableColumnApList) {
                        if(isNotCardEntryMapping && StringUtils.equals(mobTableAp.getId(),ap.getParentId()) && StringUtils.isBlank(ap.getMobTableField())){
                            addBuildError(2, "MobTableField",String.format(
                                    ResManager.loadKDString("请设置 %1$s %2$s 的字段映射。", "DesignerData_41", "bos-designer-plugin", new Object[0]), ap.getKey(),ap.getName()), entityMetadata);
                        }
                    }
                }
            }
	    }
	}

	// Adjusts the metadata instead of reporting: for an organization-based permission dimension
	// (DIM_ORG, any case), the data dimension is set to the main organization field's id and key
	// whenever it differs. It returns early without a root entity, a main organization, its item
	// or a permission dimension.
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
		
		if (null == item || null == permissionDimension) {
			
			return;
		}
		
		String controllType = permissionDimension.getDimension();
		
		if (StringUtils.isNotBlank(controllType) && "DIM_ORG".equalsIgnoreCase(controllType)) {
			
			String dataDimension = permissionDimension.getDataDimension();
			String manOrgField = item.getKey();
			
			if (!mainOrgId.equals(dataDimension)) {
				
				permissionDimension.setDataDimension(mainOrgId);
				permissionDimension.setDataDimensionField(manOrgField);
				
				entityMetadata.getRootEntity().setPermissionDimension(permissionDimension);
			}
		}
	}

	// Delegates to ExchangeRateGroupCheckUtil for the form and, when the root is a bill with a
	// mobile form, for that mobile form too.
	private void checkExchangeRateGroupField(FormMetadata formMetadata, EntityMetadata entityMetadata) {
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
		// Builds id-keyed maps of table names and column names for the new and old items, then
		// lists each non-empty name that changed, tables first, numbered 1, 2, and so on, in one
		// level-1 entry. Added or removed items are not listed, because both names must be
		// non-empty.
		if (null == oldEntityMetadata) {
			//旧的表单元数据为空
			return;
		}
		if (!"BillFormModel".equals(modelType) && !"BaseFormModel".equals(modelType)) {
			return;
		}
		List<EntityItem<?>> newItems = entityMetadata.getItems();
		List<EntityItem<?>> oldItems = oldEntityMetadata.getItems();
		Map<String, String> newMap = new HashMap<>(16);
		Map<String, String> oldMap = new HashMap<>(16);
		getTableAndFieldNameMap(newItems, newMap);
		getTableAndFieldNameMap(oldItems, oldMap);
		int i = 1;
		StringBuilder sbu = new StringBuilder();
		for (Map.Entry<String, String> entry : newMap.entrySet()) {
			if (entry.getKey().contains("TableName")) {
				String newTableName = entry.getValue();
				String oldTableName = oldMap.get(entry.getKey());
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
			addBuildError(1, "",str + sbu, entityMetadata);
		}
	}

	// Bill roots, entries and multi-select fields contribute table names under their id plus
	// TableName, and other fields their column names under the bare id; a null or empty list adds
	// nothing. Example: entry e1 maps e1TableName to its table.
	private void getTableAndFieldNameMap(List<EntityItem<?>> items, Map<String, String> map) {
		if(!CollectionUtils.isEmpty(items)) {
			for (EntityItem<?> item : items) {
				String id = item.getId();
				if (item instanceof BillEntity) {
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
		// Only extension entities (non-blank master id) with old metadata are checked; changing
		// the root entity's template flag is a level-2 error.
		if (null == entityMetadata || null == oldEntityMetadata) {
			//为空不用继续检验
			return;
		}
		if (StringUtils.isBlank(entityMetadata.getMasterId())) {
			//不为扩展实体
			return;
		}
		
		if (entityMetadata.getRootEntity().isTemplate() != oldEntityMetadata.getRootEntity().isTemplate()) {
			
			addBuildError(2, "",ResManager.loadKDString(
					"【模板】属性不支持扩展修改，请检查实体属性。", "DesignerData_122", "bos-designer-plugin",new Object[0]), entityMetadata);
		}
	}

	// Runs on the shared pool after a save: it installs a copy of the saving request's context on
	// the worker thread, then asks MetadataDao to clear the runtime metadata derived from the
	// given forms. Any exception is logged as a warning with its stack, so a failure here does not
	// reach the save that has already returned.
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
