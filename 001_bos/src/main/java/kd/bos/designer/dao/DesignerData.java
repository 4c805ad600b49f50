package kd.bos.designer.dao;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * Builds design-time metadata for new, template-based, extension or copied forms and returns it
 * ready for the designer.
 */
public class DesignerData {
    /**
     * Locale used for plain-string names and for building the design view.
     */
    private String localeId = "zh_CN";
    private static final String UPDATE_SQL = "update %s set  fbizappid = ? where fformid = ?";
    private static final String TABLENAME = "t_meta_bizunitrelform";

    private static final String[] NUMBERS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    protected static final String MODEL_TYPE = "modelType";
    private static final String BIZ_APPID = "bizappid";
    private static final String ENTITY_ID = "entityId";
    private static final String DB_ROUTE = "dbroute";
    protected static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String DESIGNER_DATA_1 = "DesignerData_1";
    protected static final String FORM_META = "formmeta";
    private static final String MODEL_TYPE_1 = "ModelType";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String TABLE_NAME = "TableName";
    protected static final String FIELD_KEY = "FieldKey";
    private static final String BOS_METADATA = "bos-metadata";
    private static final String BASE_FORM_MODEL = "BaseFormModel";
    private static final String FIELD_NAME = "FieldName";
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("DesignerData-Thread", 3, 100);
    private static final Log log = LogFactory.getLog(DesignerData.class);
    private static final List<String> SYS_TPL_LIST = new ArrayList<>();

    /**
     * "PrintModel" gets the print converter and every other type gets the form converter. A null
     * type throws.
     */
    private IMetadataConverter getMetadataConverter(String modeType) {
        if (modeType.equals("PrintModel")) {
            return new PrintMetadataConverter();
        }
        return new FormMetadataConverter();
    }

    /**
     * Copies an existing form and its entity under a new id, key and name. It fails when the
     * source form id differs from its entity id, when the bizapp cannot be loaded, or when no ISV
     * is registered.
     */
    public Map<String, Object> copyMeta(Map<String, Object> parameters) {
        String modelType = (String) parameters.get(MODEL_TYPE);
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        LocaleString name = null;
        // A LocaleString name is used as given, an OrmLocaleValue is copied locale by locale, and
        // anything else is cast to String under localeId.
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(localeId, (String) objName);
        }
        String srcFormId = (String) parameters.get("srcFormId");
        String bizappid = (String) parameters.get(BIZ_APPID);
        String parentId = (String) parameters.get("parentId");

        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(srcFormId, MetaCategory.Form);

        // 仅支持表单与实体同 id 的单据复制
        if (!StringUtils.equals(formMeta.getId(), formMeta.getEntityId())) {
            throw new KDException(BosErrorCode.bOS,
                    new Object[] { String.format("Error:%s",
                            new Object[] { ResManager.loadKDString("该类型单据不支持复制", "DesignerData_89", "bos-designer-plugin", new Object[0]) }) });
        }

        // Form and entity share this new id, which is also assigned to the entity below.
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setModelType(modelType);
        formMeta.setParentId(parentId);
        formMeta.setKey(key);
        formMeta.setName(name);

        String entityId = formMeta.getEntityId();
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        entityMeta.setId(formMeta.getId());
        entityMeta.setModelType(modelType);

        // The copy is no longer a template, and a bill's page settings are cleared for all four
        // page kinds.
        entityMeta.getRootEntity().setTemplate(false);
        if (entityMeta.getRootEntity() instanceof BillEntity) {
            ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
        }

        entityId = formMeta.getId();

        String mobListEntityId = (String) parameters.get("mobListEntityId");
        if (StringUtils.isNotBlank(mobListEntityId)) {
            // The list control is looked up by this fixed item key and is changed only if present.
            BillListAp billListAp =(BillListAp)formMeta.getItem("1DRUs1sCNW");
            if (billListAp != null) {
                billListAp.setEntityId(mobListEntityId);
            }
        }

        DynamicObject bizappObj = null;
        if (StringUtils.isNotBlank(bizappid)) {
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "industry,dbroute");
        }

        entityMeta.setKey(key);
        entityMeta.setName(name);
        entityMeta.getRootEntity().setKey(key);

        // A blank bizappid also lands here, so copying always requires a resolvable bizapp.
        if (bizappObj != null) {
            String dbRoute = bizappObj.getString(DB_ROUTE);
            entityMeta.getRootEntity().setdbRoute(dbRoute);
        } else {
            throw new KDException(BosErrorCode.bOS,
                    new Object[] { String.format("Error:%s",
                            new Object[] { ResManager.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin", new Object[0]) }) });
        }

        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);
        formMeta.bindEntityMetadata(entityMeta);
        // The entity id is set after binding, so the form ends up referencing the new shared id.
        formMeta.setEntityId(entityId);
        // 设置isv
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv))
            throw new KDException(BosErrorCode.bOS, new Object[] { ResManager.loadKDString(
                    ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "DesignerData_105", "bos-designer-plugin", new Object[0]),
                    DESIGNER_DATA_1, "bos-designer-plugin", new Object[0]) });
        entityMeta.setIsv(currentIsv);
        formMeta.setIsv(currentIsv);
        return formMeta.buildDesignMeta(localeId);
    }

    /**
     * Only forms whose parent number is in SYS_TPL_LIST are converted. A blank parent, a null
     * form, or a parent that cannot be found changes nothing.
     */
    private void changeHiddenToInvisible(String parentId, FormMetadata formMeta) {
        if (StringUtils.isBlank(parentId) || formMeta == null) {
            return;
        }

        QFilter[] qFilters = { new QFilter("id", "=", parentId) };
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number", qFilters);
        if (map.isEmpty()) {
            return;
        }
        // The filter is on id, so only the first match is used.
        DynamicObject tplInfo = (DynamicObject) new ArrayList(map.values()).get(0);
        String number = tplInfo.getString("number");
        if (StringUtils.isNotBlank(number) && SYS_TPL_LIST.contains(number)) {
            changeHiddenToInvisibleHandler(formMeta.getItems());
        }
    }

    /**
     * Walks the control tree depth-first, turning hidden controls into visible-but-invisible ones.
     * Containers are always descended into, whatever their own hidden state.
     */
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

  /**
   * Builds a FormMetadata from the model type's template, from a parent form, or from a given
   * entity, without saving it.
   */
  public FormMetadata createBlankMetadata(Map<String, Object> parameters) {
    String modelType = (String)parameters.get("modelType");
    String key = (String)parameters.get("id");
    Object objName = parameters.get("name");
    Object layoutObj = null;
    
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
    // A blank devType counts as "0", and only "2" selects extension mode.
    devType = StringUtils.isBlank(devType) ? "0" : devType;
    boolean isExt = "2".equals(devType);

    boolean isLayout = false;
    // Any non-null islayout value must be a Boolean, or the cast fails.
    if (layoutObj != null) isLayout = (Boolean)layoutObj;

    /** 未指定父模板时，部分模型类型使用默认模板 */
    if (StringUtils.isBlank(parentId))
    {
        // Without a parent, mobile lists and reports fall back to fixed parent templates. Mobile
        // lists are then never treated as layouts.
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

    if (StringUtils.isBlank(parentId)) {

      formMeta = template.getFormMetadata();

    } else {
      // Extensions start from the parent's base metadata, while other forms start from its runtime
      // metadata.
      if(isExt)
        formMeta = (FormMetadata)MetadataDao.readBaseMeta(parentId,MetaCategory.Form);
      else{
        formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(parentId,MetaCategory.Form);
      }

      //基于模板创建
      formMeta.setId(DBServiceHelper.genStringId());

      String inheritPath = formMeta.getInheritPath();
      formMeta.setModelType(modelType);
      formMeta.setParentId(parentId);
        // The master id is recorded only when the parent is not itself an extension, so chained
        // extensions keep pointing at the first master.
        if("2".equals(devType) && !"2".equals(formMeta.getDevType()))
          formMeta.setMasterId(parentId);//首次扩展时记录主元数据
      formMeta.setDevType(devType);

        // parentId is never blank in this branch, so the path always grows. For example, a stored
        // path "A" with parent "B" gives "A,B", and an empty path gives just "B".
        if (!StringUtils.isEmpty(parentId)) {
            if (StringUtils.isBlank(inheritPath))
          inheritPath = parentId;
        else {
          inheritPath = inheritPath + ',' + parentId;
        }
        formMeta.setInheritPath(inheritPath);
        setInheritFlag(formMeta.getItems());
      }
    }

    if (StringUtils.isNotBlank(parameters.get("srcBizObjId"))) {
      formMeta.setSrcBizObjId(parameters.get("srcBizObjId").toString());
    }
    formMeta.setKey(key);
    formMeta.setName(name);

    /** 引入指定实体 */
      String entityId = (String) parameters.get(ENTITY_ID);
      EntityMetadata entityMeta;
      // An explicitly given entity keeps its own id. The layout flag takes priority over the
      // extension flag when choosing runtime or base metadata.
      if (StringUtils.isNotBlank(entityId)) {
          if(isLayout)
              entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
          else if(isExt)
              entityMeta = (EntityMetadata) MetadataDao.readBaseMeta(entityId, MetaCategory.Entity);
          else
              entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);

          //查询列表模型设置实体名称
          if ("QueryListModel".equals(modelType)) {
              // QueryListModel requires the root entity to be a QueryEntity.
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

          // The inherited entity is re-keyed to the new form id and stops being a template.
          entityMeta.setParentId(parentId);
          entityMeta.setId(formMeta.getId());
          entityMeta.setModelType(modelType);
          entityMeta.getRootEntity().setTemplate(false);
          //继承模板时重置页面设置
          if (entityMeta.getRootEntity() instanceof BillEntity && !isExt) {
              ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
              // 清除列表的打开布局单据设置
              FormMetadata listMeta = ((BillFormAp) formMeta.getRootAp()).getListMeta();
              if (listMeta != null) {
                  listMeta.getRootAp().setListOpenLayoutBill(null);
              }
              FormMetadata mobListMeta = ((BillFormAp) formMeta.getRootAp()).getMobListMeta();
              if (mobListMeta != null) {
                  mobListMeta.getRootAp().setListOpenLayoutBill(null);
              }
          }
          setInheritFlag(entityMeta.getItems());

          entityId = formMeta.getId();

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
        // A brand-new entity takes the form id.
        entityId = formMeta.getId();
        entityMeta.setId(entityId); //实体id = 表单id
    }

    DynamicObject bizappObj = null;
    if (StringUtils.isNotBlank(bizappid)) {
      bizappObj = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "industry,dbroute");
     }

    // Layout forms keep the source entity's key, name and db route, and they do not require a
    // bizappid. Every other form must resolve a bizapp record or creation fails.
    if (!isLayout) {
      entityMeta.setKey(key);
      entityMeta.setName(name);
      entityMeta.getRootEntity().setKey(key);

      if (bizappObj != null) {
        String dbRoute = bizappObj.getString(DB_ROUTE);
        entityMeta.getRootEntity().setdbRoute(dbRoute);
      } else {
        throw new KDException(BosErrorCode.bOS, new Object[] { String.format("Error:%s", new Object[] { ResManager.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin", new Object[0]) }) });
      } 
    } 

    formMeta.setBizappId(bizappid);
    entityMeta.setBizappId(bizappid);

      // A missing forceGen counts as false. Any other value must be a Boolean.
      Boolean forceGen = (parameters.get("forceGen") == null) ? Boolean.FALSE : (Boolean)parameters.get("forceGen");
    // Precedence makes this (!isLayout && !isExt) || forceGen, so forceGen regenerates template
    // components even for layout or extension forms.
    if (!isLayout && !isExt || forceGen) {
      DynamicComponentAssemble.genNewBillTemplate(formMeta, entityMeta, modelType, parentId);
      DynamicComponentAssemble.genNewBaseTemplate(formMeta, entityMeta, modelType, parentId);
    } 
    // Binding happens first and the entity id is set afterwards. The id is the caller's entityId
    // when one was supplied, otherwise the new form id.
    formMeta.bindEntityMetadata(entityMeta);
    formMeta.setEntityId(entityId);
    createMetaBuildContext(formMeta);
    // 设置isv
    String currentIsv = ISVService.getISVInfo().getId();
    if (StringUtils.isBlank(currentIsv)) {
        throw new KDException(BosErrorCode.bOS, new Object[]{ResManager
                .loadKDString(ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "DesignerData_105", "bos-designer-plugin", new Object[0]),
                        DESIGNER_DATA_1, "bos-designer-plugin", new Object[0])});
    }
    entityMeta.setIsv(currentIsv);
    formMeta.setIsv(currentIsv);

    // This runs after the ISV is set. It uses the possibly defaulted parentId, so default parents
    // are checked against SYS_TPL_LIST too.
    changeHiddenToInvisible(parentId, formMeta);

    // Any non-null value turns the limit on, including Boolean.FALSE.
    if(parameters.get("enableGlobalExtLimits")!=null) {
      entityMeta.setEnableGlobalExtLimits(Boolean.TRUE);
      formMeta.setEnableGlobalExtLimits(Boolean.TRUE);
    }
    if(parameters.get("subSysId")!=null) {
      // subSysId must be an Integer, or the cast fails.
      entityMeta.setSubSysId((Integer)parameters.get("subSysId"));
      formMeta.setSubSysId((Integer)parameters.get("subSysId"));
    }
    return formMeta;
  }

    /**
     * isCopy accepts a Boolean or a string parsed without regard to case, so null or any string
     * other than "true" means a fresh form.
     */
    public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        boolean isCopy = (parameters.get("isCopy") instanceof Boolean) ? (Boolean) parameters.get("isCopy") : Boolean.parseBoolean(String.valueOf(parameters.get("isCopy")));
        if (isCopy) {
            return this.copyMeta(parameters);
        } else {
            FormMetadata formMeta = createBlankMetadata(parameters);
            return formMeta.buildDesignMeta(this.localeId);
            }
        }

    /**
     * Marks the metadata as a new page for later builds.
     */
    private void createMetaBuildContext(FormMetadata formMeta) {
        MetaBuildContext context = new MetaBuildContext();
        context.setNewPage(true);
        formMeta.setBuildContext(context);

    }

    static {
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

    private static String checkNumber = "designer.save.ignorechecknumber";
    private static boolean ignoreCheckNumber = false;

    static {
        // An absent property parses to false. The flag is re-read from the system property
        // whenever the configuration key changes.
        ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
        ConfigurationUtil.observeChange(checkNumber, new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
            }
        });
    }
}
