/*
 * Drives the developer portal's page list. Clicks on the custom list control arrive in itemClick,
 * which blocks metadata-editing keys in production, checks the portal view permission and
 * dispatches by operation key to a handler. Most handlers check app permission and lock state,
 * store what they will need later in the page cache, then open a modal form with a CloseCallBack
 * or a confirm box with a callback id. closedCallBack and confirmCallBack route each result by
 * that id to a handler, which reads and removes the cached keys, writes through the service fields
 * and pushes refresh actions to the client through IClientViewProxy. Service helpers are reached
 * through small nested interfaces held in instance fields; git steps go to GitPagePluginProxy by
 * name and SVN steps to SvnOperationUtil and SVNManageUtil. Because the opener fills the cache and
 * the callback drains it, the opener must run first in the same page, and key names, which differ
 * only in case in places, must match on both sides.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.devportal.business.hosting.SVNCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.common.extplugin.IBizPageListExtPlugin;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.event.BeforeExtendFormEvent;
import kd.bos.devportal.common.extplugin.event.BeforeInheritFormEvent;
import kd.bos.devportal.common.extplugin.event.GotoPageDesingerEvent;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.git.proxy.GitPagePluginProxy;
import kd.bos.devportal.util.DevportalPermissionUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.DevportalUtilProxy;
import kd.bos.devportal.util.IDevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.BizCustomList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IFormDesignService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

/**
 * Besides the close callbacks, confirm boxes opened with a ConfirmCallBackListener come back to
 * confirmCallBack, which tells them apart by callback id.
 */
public class BizPageListPlugin extends AbstractFormPlugin implements IConfirmCallBack {
    private static final Log log = LogFactory.getLog(BizPageListPlugin.class);
    private static final String PAGETYPE = "PAGE_TYPE";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String FORBIDDENFORMCALLBACK = "forbiddenFormCallBack";
    private static final String ENABLEFORMCALLBACK = "enableFormCallBack";
    /**
     * These lower-case keys serve both as field names in the JSON argument sent by the client and
     * as page-cache keys shared between an opener and its callback handler.
     */
    private static final String KEY_BIZFORMID = "bizformid";
    private static final String KEY_MASTERID = "masterid";
    private static final String KEY_BIZENTITYID = "bizentityid";
    private static final String KEY_BIZUNITID = "bizunitid";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String DEVICEFILTER = "devicefilter";
    private static final String MODELTYPEFILTER = "modeltypefilter";
    private static final String PAGEATTRIBUTEFILTER = "pageattributefilter";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String KEY_ENABLED = "enabled";
    private static final String DEVICEGROUP = "deviceGroup";
    private static final String PAGEITEMPAGEGROUP = "pageItemPageGroup";
    private static final String SORTBIZPAGEGROUP = "SortBizPageGroup";
    private static final String PAGENUMBER = "pagenumber";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String SVNOPERATEKEY = "svnoperatekey";
    private static final String UNITWINDOWCLOSE = "unitWindowClose";
    private static final String INHERITPAGEWINDOWCLOSE = "inheritPageWindowClose";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MESSAGE = "message";
    private static final String ISCHECKED = "ischecked";
    private static final String BIZID = "bizid";
    private static final String SVNMSG = "svnmsg";
    private static final String FORMID = "formid";
    private static final String KEY_NUMBER = "number";
    private static final String APPID = "appid";
    private static final String BIZAPPIDS = "bizappids";
    private static final String UNITID = "unitid";
    private static final String CURRENTAPPID = "currentappid";
    private static final String APPTYPE = "apptype";
    private static final String ISCOLLECTION = "iscollection";
    /**
     * "bizAppId" differs from KEY_BIZAPPID ("bizappid") only in case, and the page cache treats
     * them as two separate entries; a value put under one cannot be read under the other.
     */
    private static final String BIZAPPID = "bizAppId";
    private static final String REFRESH_UNIT_LIST = "REFRESH_UNIT_LIST";
    private static final String JSESSIONID = "jsessionid";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_SCRIPT = "script";
    private static final String PAGEID = "pageid";
    private static final String BIZ_CLOUDID = "bizcloudid";
    private static final String BIZPAGEID = "bizpageid";
    /**
     * Camel-case key used only between openMovePageWindow, which stores the unit id, and
     * handleInsertPage, which reads and removes it after the insert-page form closes.
     */
    private static final String BIZUNITID = "bizUnitId";
    private static final String REFRESH_IMPORTPAGE_LIST = "REFRESH_IMPORTPAGE_LIST";
    private static final String BOS_DEVPORTAL_BIZPAGELIST = "bos_devportal_bizpagelist";

    private static final String SELECTEDUNIT = "selectedUnit";
    private static final String DEVTYPE = "devtype";
    private static final String ALLFORMMODEL = "AllFormModel";
    private static final String MODELTYPE = "modeltype";
    private static final String IS_COLLECTION = "isCollection";
    private static final String ENTITYID = "entityid";
    private static final String DEVPORTAL = "devportal";
    private static final String BIZNAME = "bizname";
    private static final String BIZNUMBER = "biznumber";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BIZCLOUDID = "bizCloudId";
    private static final String APPPAGEID = "apppageid";
    private static final String ID_NAME = "id,name";
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    private static final String PAGELISTPAGEID = "pagelistpageid";
    private static final String BIZAPP = "bizapp";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";

    private static final String FORMNAME = "formname";
    /**
     * Client action name; its payload is a JSON object whose svnmsg field carries the session id
     * the client keeps for later SVN calls.
     */
    private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";
    private static final String BIZAPPNUMBER = "bizappnumber";
    private static final String ISEXTENDED = "isextended";
    private static final String ISINHERIT = "isinherit";
    private static final String GITMSG = "gitmsg";

    /**
     * These names are passed as the first argument to GitPagePluginProxy.invoke and select which
     * git step it runs; the rest of the git flow is not handled in this class.
     */
    private static final String GIT_OPERATE = "gitOperate";
    private static final String GIT_OPERATE_CONFIRM_CALLBACK = "gitOperateConfirmCallBack";
    private static final String GIT_CONFLICT_CONFIRM_CALLBACK = "gitConflictConfirmCallBack";
    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";
    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";
    private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";
    private static final String GIT_PULL_UPDATEMETA_CALL_BACK = "gitPullUpdateMetaCallBack";
    private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";
    private static final String GIT_LOGIN_CALLBACK = "gitLoginCallback";
    private static final String GIT_COMMIT_CALLBACK = "gitCommitCallback";
    private static final String GIT_UPDATE_CALLBACK = "gitUpdateCallback";
    private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";
    private static final String GIT_LOGIN_INFO_CALLBACK = "gitLoginInfoCallBack";
    private static final String GIT_DELETE = "gitDelete";

    /**
     * Static, so one instance is shared by every plugin instance; it is created on first use in
     * getOrCreateDesignService.
     */
    private static IFormDesignService formDesignService;

    /**
     * Operation keys that change metadata. itemClick checks membership in this list before
     * anything else to block these keys in a production environment, with extend_EA as the single
     * key that opens a guide instead of an error.
     */
    private static List<String> editOp = new ArrayList<>(10);

    /**
     * Reached for first-login flags, page deletion, unit and page lists, resource positioning and
     * the extension count used by extendForm.
     */
    private IDevportalUtil devportalUtil = new DevportalUtilProxy();

    /**
     * Instance-held adapter that forwards each call unchanged to the static AppMetaServiceHelper.
     * Code that calls the static helper directly, such as getUnitNameById, openMovePageWindow and
     * the error branch of handleImportPageCallback, does not go through this field.
     */
    private IAppMetaServiceHelper appMetaServiceHelper = new IAppMetaServiceHelper() {
        @Override
        public void deleteFunctionPacketById(String funcId, String bizAppId) {
            AppMetaServiceHelper.deleteFunctionPacketById(funcId, bizAppId);
        }

        @Override
        public AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime) {
            return AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, runtime);
        }

        @Override
        public AppFunctionPacketElement getFunctionPacketById(String funcId, String bizAppId, boolean runtime) {
            return AppMetaServiceHelper.getFunctionPacketById(funcId, bizAppId, runtime);
        }
    };

    /**
     * Forwards to QueryServiceHelper; getPageList uses queryDataSet for its three data sets,
     * collectPage uses exists and queryOne, and hasScriptList uses exists.
     */
    private IQueryServiceHelper queryServiceHelper = new IQueryServiceHelper() {
        @Override
        public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        }

        @Override
        public boolean exists(String entityName, QFilter[] qFilters) {
            return QueryServiceHelper.exists(entityName, qFilters);
        }

        @Override
        public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
            return QueryServiceHelper.queryOne(entityName, selectFields, filters);
        }
    };

    /**
     * Method reference whose signature matches IDB; copyPage runs its raw SQL against the meta
     * route through it.
     */
    private IDB idb = DB::queryDataSet;
    /**
     * Forwards to MetadataDao. handleExtendPageWindowClose and extendForm call the static
     * MetadataDao directly and so bypass this field.
     */
    private IMetadataDao metadataDao = new IMetadataDao() {
        @Override
        public AbstractMetadata readMeta(String id, MetaCategory category) {
            return MetadataDao.readMeta(id, category);
        }

        @Override
        public String getNumberById(String id) {
            return MetadataDao.getNumberById(id);
        }

        @Override
        public void rebuildRuntimeMetaById(String id) {
            MetadataDao.rebuildRuntimeMetaById(id);
        }
    };

    /**
     * Lambda over BizAppServiceHelp; preview uses it to find the app id of a card form from its
     * number.
     */
    private IBizAppServiceHelp bizAppServiceHelp = BizAppServiceHelp::getAppIdByFormNum;

    /**
     * Forwards to DevportalVerify and DevVerifyServiceHelper; verifyPermissionAndLock combines its
     * permission and lock checks, while the tip texts are taken from the static DevportalVerify.
     */
    private IDevportalVerify devportalVerify = new IDevportalVerify() {
        @Override
        public String getBizAppId(JSONObject arg) {
            return DevportalVerify.getBizAppId(arg);
        }

        @Override
        public boolean verifyPermission(String item, String bizAppId) {
            return DevVerifyServiceHelper.verifyPermission(item, bizAppId);
        }

        @Override
        public Map<String, Object> verifyLock(String item, String bizNumber) {
            return DevVerifyServiceHelper.verifyLock(item, bizNumber);
        }

        @Override
        public boolean isLockFormByNumber(String number) {
            return DevVerifyServiceHelper.isLockFormByNumber(number);
        }
    };

    /**
     * Forwards ownership, page-permission and delete-check calls to AppUtils; the static AppUtils
     * is still called directly for logging and session keys.
     */
    private IAppUtils appUtils = new IAppUtils() {
        @Override
        public boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
            return AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
        }

        @Override
        public boolean checkPagePermission(String pageNumber, String permissionItemId) {
            return AppUtils.checkPagePermission(pageNumber, permissionItemId);
        }

        @Override
        public boolean checkDeleteResource(String id, String bizAppId, IFormView view, String resourceType, String sceneType) {
            return AppUtils.checkDeleteResource(id, bizAppId, view, resourceType, sceneType);
        }
    };

    /**
     * loadSingle reads current data for the enable/disable toggle, while the loadSingleFromCache
     * variants are used where only a few fields such as number, modeltype or isinherit are needed.
     */
    private IBusinessDataServiceHelper businessDataServiceHelper = new IBusinessDataServiceHelper() {
        @Override
        public DynamicObject loadSingle(Object pk, String entityName) {
            return BusinessDataServiceHelper.loadSingle(pk, entityName);
        }

        @Override
        public DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
            return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectProperties);
        }

        @Override
        public DynamicObject loadSingleFromCache(Object pk, String entityName) {
            return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
        }

        @Override
        public DynamicObject newDynamicObject(String entityName) {
            return BusinessDataServiceHelper.newDynamicObject(entityName);
        }
    };

    /**
     * update writes back the changed form and entity rows in the enable/disable toggle; save
     * inserts the new shortcut row in collectPage.
     */
    private ISaveService saveService = new ISaveService() {
        @Override
        public void update(DynamicObject dataEntity) {
            SaveServiceHelper.update(dataEntity);
        }

        @Override
        public void save(IDataEntityType type, Object[] dataEntities) {
            SaveServiceHelper.save(type, dataEntities);
        }
    };

    /**
     * Used by collectPage to remove an existing shortcut by primary key; the other deletions in
     * this class call DeleteServiceHelper with filters directly.
     */
    private IDeleteService deleteService = new IDeleteService() {
        @Override
        public void delete(IDataEntityType type, Object[] pks) {
            DeleteServiceHelper.delete(type, pks);
        }
    };

    /**
     * Read only through getORM.
     */
    private ORM orm;

    /**
     * Returns the field when it is set; otherwise a new ORM is created on every call and not
     * stored, so each call to hasPageList or refreshCloudAndApp gets its own instance.
     */
    private ORM getORM() {
        if (orm != null) {
            return orm;
        }
        return ORM.create();
    }

    /**
     * Factory for the extension-plugin proxy built in getExtPluginPluginProxy.
     */
    private IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();

  /**
   * Built lazily on first use and then reused for the life of this plugin instance; read it
   * through getExtPluginPluginProxy rather than directly, since it stays null until then.
   */
  @SuppressWarnings("rawtypes")
  PluginProxy<IBizPageListExtPlugin> extPluginPluginProxy;


    /**
     * Lists only the AppMetaServiceHelper calls this class makes, so the field above can be given
     * any implementation of these three methods.
     */
    interface IAppMetaServiceHelper {
        void deleteFunctionPacketById(String funcId, String bizAppId);

        AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean runtime);

        AppFunctionPacketElement getFunctionPacketById(String funcId, String bizAppId, boolean runtime);
    }

    /**
     * Lists only the QueryServiceHelper calls this class makes.
     */
    interface IQueryServiceHelper {
        DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys);

        boolean exists(String entityName, QFilter[] filters);

        DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters);
    }

    /**
     * Matches the shape of DB.queryDataSet, which lets the field be a plain method reference.
     */
    interface IDB {
        DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params);
    }

    /**
     * Lists only the MetadataDao calls this class makes through its field.
     */
    interface IMetadataDao {
        AbstractMetadata readMeta(String id, MetaCategory category);

        String getNumberById(String id);

        void rebuildRuntimeMetaById(String id);
    }

    /**
     * Single-method interface, so the field can hold a method reference.
     */
    interface IBizAppServiceHelp {
        String getAppIdByFormNum(String formId);
    }

    /**
     * Groups the app-id lookup, permission check and lock check that verifyPermissionAndLock and
     * importPage rely on.
     */
    interface IDevportalVerify {
        String getBizAppId(JSONObject arg);

        boolean verifyPermission(String item, String bizAppId);

        Map<String, Object> verifyLock(String item, String bizNumber);

        boolean isLockFormByNumber(String number);
    }

    /**
     * Ownership, page-permission and per-resource delete checks used before any delete or create
     * dialog opens.
     */
    interface IAppUtils {
        boolean checkResourceBelongsToCurDeveloper(String bizAppId);

        boolean checkPagePermission(String pageNumber, String permissionItemId);

        boolean checkDeleteResource(String id, String bizAppId, IFormView view, String resourceType, String sceneType);
    }

    /**
     * Lists the BusinessDataServiceHelper calls made here, with both loadSingleFromCache
     * overloads.
     */
    interface IBusinessDataServiceHelper {
        DynamicObject loadSingle(Object pk, String entityName);

        DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties);

        DynamicObject loadSingleFromCache(Object pk, String entityName);

        DynamicObject newDynamicObject(String entityName);
    }

    /**
     * Lists the SaveServiceHelper calls made here.
     */
    interface ISaveService {
        void update(DynamicObject dataEntity);

        void save(IDataEntityType type, Object[] dataEntities);
    }

    /**
     * Lists the DeleteServiceHelper call made here by primary keys.
     */
    interface IDeleteService {
        void delete(IDataEntityType type, Object[] pks);
    }

    static {
        // Runs once when the class loads; the list has 14 keys and is never changed afterwards in
        // this class.
        editOp.add("addnewunit");
        editOp.add("editunit");
        editOp.add("deleteunit");
        editOp.add("addnewpage");
        editOp.add("importpage");
        editOp.add("fastinherit");
        editOp.add("inherit");
        editOp.add("copypage");
        editOp.add("layout");
        editOp.add("extend_EA");
        editOp.add("codemanage");
        editOp.add("svnoperate");
        editOp.add("gitoperate");
        editOp.add("deleteappsource");
    }

  /**
   * Registers this plugin on the control "bizcustomlistap"; without this, clicks on the custom
   * list would not reach itemClick.
   */
  @Override
  public void registerListener(EventObject e) {
    BizCustomList pageList = this.getView().getControl("bizcustomlistap");
    pageList.addCustomListListener(this);
  }

  /**
   * Creates the proxy on the first call and returns the same one on each later call; inherit,
   * extendForm and gotoPageDesinger all go through it to reach IBizPageListExtPlugin
   * implementations.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private PluginProxy<IBizPageListExtPlugin> getExtPluginPluginProxy()
  {
    if (extPluginPluginProxy == null)
    {
      // The first argument is passed as null to the factory, and the proxy is typed to
      // IBizPageListExtPlugin.
      extPluginPluginProxy = pluginProxyUtil.create(null, IBizPageListExtPlugin.class);
    }
    return extPluginPluginProxy;
  }

  /**
   * Only under git management does it ask the client for its local-storage entry gitmsg;
   * clientCallBack handles a callback named gitmsg and stores the session id from it in the page
   * cache.
   */
  @Override
  public void afterBindData(EventObject e) {
    IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
    boolean type = DevportalCommonUtil.isGitManageType();
    if (type) {
      clientViewProxy.getClientLocalStorage("gitmsg");
    }
  }

  /**
   * Shows the onboarding guide only when the form was opened with isneedguide set and the current
   * user has not yet seen this list page.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
      FormShowParameter parameter = this.getView().getFormShowParameter();
      // The parameter must be present: a missing value is cast to a null Boolean and unboxing it
      // in the next test throws.
      Boolean type =  (Boolean)parameter.getCustomParam("isneedguide");
      if(!type){
          return;
      }
      // The user id from the request context is a numeric string; parsing it lets the first-login
      // flag be looked up per user and per form key.
      long userId = Long.parseLong(RequestContext.get().getUserId());
      Boolean isFirstLogin = devportalUtil.isFirstLogin(userId, BOS_DEVPORTAL_BIZPAGELIST);

        if(isFirstLogin) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // The guide payload is built only when it will be shown.
            Map<String, Object> guideItems = getPageListGuideData();
            proxy.addAction("showGuide", guideItems);

            // 将 user的首次登陆标记更新为 取消
            devportalUtil.updateFirstLoginFlag(userId, BOS_DEVPORTAL_BIZPAGELIST);
        }
    }

    /**
     * Builds the payload for the client action showGuide: a map with one key, guideItems, holding
     * three steps in display order.
     */
    private Map<String, Object> getPageListGuideData()
    {
        // Each guide step anchors to DOM elements inside this page, so the page id is passed with
        // every step.
        String domPageId = this.getView().getPageId();

        // 构造 引导按钮信息
        Map<String, Object> guideItemsData = new HashMap<>();

        List<Map<String, Object>> guideItems = new ArrayList<>();
        // First step points at the element named bizUnits, the unit tree; the numeric offsets and
        // flags are passed to DevportalUtil.getGuideItemData as given.
        Map<String, Object> guideItemFirst = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_function.png",
            ResManager.loadKDString("功能分组", "BizPageListPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]),
            ResManager.loadKDString("您可以自行创建功能分组，以便更好的组织应用内的资源", "BizPageListPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]),
            "2", -41, -8, domPageId, "bizUnits", 3, "", 15, 0, 0, 1);
        guideItems.add(guideItemFirst);

        // Second step points at pageCard, the resource card.
        Map<String, Object> guideItemSecond = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_resource.png",
            ResManager.loadKDString("资源卡片", "BizPageListPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),
            ResManager.loadKDString("每张卡片代表一张页面", "BizPageListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]),
            "2", -32, -6, domPageId, "pageCard", 3, "", 15, 0, 60, 1);
        guideItems.add(guideItemSecond);

        // Third step points at collectedPage, the card toolbar.
        Map<String, Object> guideItemThird = DevportalUtil.getGuideItemData("/images/pc/emotion/guide_tools_100_100.png",
            ResManager.loadKDString("资源卡片工具栏", "BizPageListPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]),
            ResManager.loadKDString("包含卡片对应的资源进行各种操作", "BizPageListPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]),
            "2", -120, -10, domPageId, "collectedPage", 3, "", 15, 0, 86, 1);
        guideItems.add(guideItemThird);

        guideItemsData.put("guideItems", guideItems);
        return guideItemsData;
    }

  /**
   * Routes a closed message box by its callback id. The unit-delete, SVN, git-operate and git
   * commit-and-push branches run only on Yes; the git-conflict, unit-test, and enable/forbid
   * branches are entered for any result and inspect it themselves.
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
  {
    // The base handler runs first, before any of the branches below.
    super.confirmCallBack(messageBoxClosedEvent);
    if ("unitDeleteCallBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))
    {
      handleUnitDeleteConfirmCallBack();
    }
    else if ("svnOperateCallBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes
      .equals(messageBoxClosedEvent.getResult()))
    {
      handleSvnOperateConfirmCallBack();
    }
    else if ("gitOperateCallBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes
      .equals(messageBoxClosedEvent.getResult()))
    {
      handleGitOperateConfirmCallBack();
    }
    else if ("gitConflictCallBack".equals(messageBoxClosedEvent.getCallBackId()))
    {
      handleGitConflictConfirmCallBack(messageBoxClosedEvent);
    }
    else if ("deletepageunittest".equals(messageBoxClosedEvent.getCallBackId()))
    {
      handleDeletePageUnitTestConfirmCallback(messageBoxClosedEvent);
    }
    else if ("enableFormCallBack".equals(messageBoxClosedEvent.getCallBackId()) || "forbiddenFormCallBack"
      .equals(messageBoxClosedEvent.getCallBackId()))
    {
      handleEnableOrForbiddenFormConfirmCallBack(messageBoxClosedEvent);
    }
    else if ("gitCommitAndPushConfirmBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes
      .equals(messageBoxClosedEvent.getResult()))
    {
      handleGitCommitAndPushConfirmBack();
    }
  }

  /**
   * Hands the commit-and-push step to the git proxy with an empty argument.
   */
  private void handleGitCommitAndPushConfirmBack() {
    GitPagePluginProxy.getProxy(this).invoke(GIT_COMMIT_PUSH_CONFIRM_BACK, "");
  }

  /**
   * Completes publishForm's enable or disable after the user confirms. All context comes from the
   * page cache entries publishForm stored; a No answer changes nothing.
   */
  private void handleEnableOrForbiddenFormConfirmCallBack(MessageBoxClosedEvent event)
  {
    if (MessageBoxResult.Yes.equals(event.getResult()))
    {
      String fromId = this.getPageCache().get("bizformid");
      String bizMasterId = this.getPageCache().get("masterid");
      String bizEntityId = this.getPageCache().get("bizentityid");
      String bizUnitId = this.getPageCache().get("bizunitid");
      String bizAppId = this.getPageCache().get("bizappid");
      String deviceFilter = this.getPageCache().get("devicefilter");
      String modelTypeFilter = this.getPageCache().get("modeltypefilter");
      String pageAttributeFilter = this.getPageCache().get("pageattributefilter");
      // Both the form row and its entity row are loaded and given the same enabled value, so the
      // two stay in step.
      DynamicObject formObject = businessDataServiceHelper.loadSingle(fromId, "bos_formmeta");
      DynamicObject entityObject = businessDataServiceHelper.loadSingle(bizEntityId, "bos_entitymeta");
      // The version is set to the current epoch milliseconds, so every toggle writes a new value.
      formObject.set("version", System.currentTimeMillis());
      if ("enableFormCallBack".equals(event.getCallBackId()))
      {
        formObject.set("enabled", Boolean.TRUE);
        entityObject.set("enabled", Boolean.TRUE);
      }
      else if ("forbiddenFormCallBack".equals(event.getCallBackId()))
      {
        formObject.set("enabled", Boolean.FALSE);
        entityObject.set("enabled", Boolean.FALSE);
      }
      // Both rows are saved before the runtime metadata is rebuilt by master id, so the rebuild
      // sees the new enabled flags.
      saveService.update(formObject);
      saveService.update(entityObject);
      metadataDao.rebuildRuntimeMetaById(bizMasterId);
      String formNumber = formObject.getString("number");
      // Logged as MetaLogType.PageEnable whether the form was enabled or disabled.
      this.writeLog(fromId, formNumber, MetaLogType.PageEnable);
      this.getPageCache().remove(fromId);
      this.getPageCache().remove(bizMasterId);
      this.getPageCache().remove(bizEntityId);
      JSONObject arg = new JSONObject();
      arg.put("bizunitid", bizUnitId);
      arg.put("bizappid", bizAppId);
      // The three list filters are passed on only when all are non-blank; if any one is blank, for
      // example the device filter, the list reloads with no filters at all.
      if (StringUtils.isNotBlank(deviceFilter) && StringUtils.isNotBlank(modelTypeFilter) && StringUtils.isNotBlank(pageAttributeFilter))
      {
        arg.put("deviceGroup", deviceFilter);
        arg.put("pageItemPageGroup", modelTypeFilter);
        arg.put("SortBizPageGroup", pageAttributeFilter);
      }
      if ("enableFormCallBack".equals(event.getCallBackId()))
      {
        this.getView().showMessage(ResManager.loadKDString("表单启用成功。", "BizPageListPlugin_78", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      }
      else if ("forbiddenFormCallBack".equals(event.getCallBackId()))
      {
        this.getView().showMessage(ResManager.loadKDString("表单禁用成功。", "BizPageListPlugin_79", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      }
      // Reloads the current unit's page list so the card shows its new state.
      this.listPage(arg);
    }
  }

  /**
   * pagenumber is read and removed before the answer is checked, so a No answer also clears it.
   */
  private void handleDeletePageUnitTestConfirmCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
    String pageNumber = this.getPageCache().get("pagenumber");
    this.getPageCache().remove("pagenumber");
    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))
    {
      // On Yes, every ide_unit_test_detail row whose txt_object_id equals the page number is
      // deleted.
      QFilter[] filters = new QFilter[] { new QFilter("txt_object_id", "=", pageNumber) };
      DeleteServiceHelper.delete("ide_unit_test_detail", filters);
    }
  }

  private void handleGitConflictConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    GitPagePluginProxy.getProxy(this).invoke(GIT_CONFLICT_CONFIRM_CALLBACK, messageBoxClosedEvent);
  }

  /**
   * Finishes deleteUnitConfirm after Yes: deletes the unit, then sends the refreshed unit list and
   * a filter reset to the client.
   */
  private void handleUnitDeleteConfirmCallBack() {
    String bizUnitId = this.getPageCache().get("bizunitid");
    this.getPageCache().remove("bizunitid");
    // deleteUnit reads bizappid from the page cache itself, so that entry must still be there at
    // this point and is removed only afterwards.
    this.deleteUnit(bizUnitId);
    String bizAppId = this.getPageCache().get("bizappid");
    this.getPageCache().remove("bizappid");
    // The DELETE_UNIT payload carries the deleted unit's id together with the unit list read after
    // the delete.
    JSONArray array = DevportalUtil.getUnitListData(bizAppId);
    JSONObject data = new JSONObject();
    data.put("bizunitid", bizUnitId);
    data.put("items", array);
    this.getView().getService(IClientViewProxy.class).addAction("DELETE_UNIT", data);
    this.getView().getService(IClientViewProxy.class).addAction("RESET_RESOURCEFILTER", new JSONArray());
  }

  /**
   * Resumes an SVN operation that needed confirmation. The svninfo entry is a JSON object with the
   * id, type, key and session id of the pending operation.
   */
  private void handleSvnOperateConfirmCallBack() {
    JSONObject svnInfo = JSONObject.parseObject(this.getPageCache().get("svninfo"));
    String id = svnInfo.getString("svnoperateid");
    String type = svnInfo.getString("svnoperatetype");
    String operateKey = svnInfo.getString("svnoperatekey");
    String sessionId = svnInfo.getString("svnoperatesessionid");
    this.getPageCache().remove("svninfo");
    // Continues with isChecked false, so no credentials are stored in the session here.
    SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, false, this);
  }

  private void handleGitOperateConfirmCallBack() {
    GitPagePluginProxy.getProxy(this).invoke(GIT_OPERATE_CONFIRM_CALLBACK);
  }

  /**
   * Routes a closed child form by action id. Branches tested with a non-null return value skip
   * forms closed without data; the others receive null and check it themselves. Copy and inherit
   * share one handler and differ only in the success message.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent e)
  {
    if ("unitWindowClose".equals(e.getActionId()) && e.getReturnData() != null)
    {
      this.handleUnitWindowClose(e);
    }
    else if ("newPageWindowClose".equals(e.getActionId()))
    {
      this.handleNewPageWindowClose(e);
    }
    else if ("insert_page".equals(e.getActionId()))
    {
      this.handleInsertPage();
    }
    else if ("importpagecallback".equals(e.getActionId()))
    {
      this.handleImportPageCallback(e);
    }
    else if ("exportsourcecallback".equals(e.getActionId()))
    {
      this.handleExportSourceCallback(e);
    }
    else if ("movepagecallback".equals(e.getActionId()))
    {
      this.handleMovePageCallback(e);
    }
    else if ("copypagecallback".equals(e.getActionId()))
    {
      String s = ResManager.loadKDString("页面复制成功。", "BizPageListPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]);
      this.handleCopyPageCallback(e, s);
    }
    else if ("viewcallback".equals(e.getActionId()))
    {
      this.handleViewCallback(e);
    }
    else if ("sourceDeleteCallBack".equals(e.getActionId()))
    {
      this.handleSourceDeleteCallBack(e);
    }
    else if ("pageDeleteCallBack".equals(e.getActionId()))
    {
      this.handlePageDeleteCallBack(e);
    }
    else if ("inheritPageWindowClose".equals(e.getActionId()))
    {
      String s = ResManager.loadKDString("页面继承成功。", "BizPageListPlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]);
      this.handleCopyPageCallback(e, s);
    }
    else if ("fastInheritCallBack".equals(e.getActionId()))
    {
      this.handleFastInheritCallBack(e);
    }
    else if ("layoutPageWindowClose".equals(e.getActionId()))
    {
      this.handleLayoutPageWindowClose(e);
    }
    else if ("pringPageWindowClose".equals(e.getActionId()))
    {
      this.handlePringPageWindowClose(e);
    }
    else if ("svnlogincallback".equals(e.getActionId()))
    {
      this.handleSvnLoginCallback(e);
    }
    else if ("svncheckincallback".equals(e.getActionId()))
    {
      this.handleSvnCheckInCallback(e);
    }
    else if ("gitlogincallback".equals(e.getActionId()) && e.getReturnData() != null)
    {
      this.handleGitLoginCallback(e);
    }
    else if ("gitcommitcallback".equals(e.getActionId()) && e.getReturnData() != null)
    {
      this.handleGitCommitCallback(e);
    }
    else if ("gitupdatecallback".equals(e.getActionId()) && e.getReturnData() != null)
    {
      this.handleGitUpdateCallback(e);
    }
    else if ("extendPageWindowClose".equals(e.getActionId()))
    {
      this.handleExtendPageWindowClose(e);
    }
    else if ("refreshpagelistcallback".equals(e.getActionId()) && e.getReturnData() != null)
    {
      this.handleRefreshPageCallBack(e);
    }
    else if ("gitCommitNewCallBack".equals(e.getActionId()) && e.getReturnData() != null)
    {
      this.handleGitCommitNewCallBack(e);
    }
    else if ("gitPushNewCallBack".equals(e.getActionId()) && e.getReturnData() != null)
    {
      GitPagePluginProxy.getProxy(this).invoke(GIT_PUSH_NEW_CALLBACK, e);
    }
    else if ("gitPullUpdateMetaCallBack".equals(e.getActionId()) && e.getReturnData() != null)
    {
      this.handleGitPullUpdateMetaCallBack(e);
    }
    else if ("gitRestoreCallBack".equals(e.getActionId()) && e.getReturnData() != null)
    {
      this.handleGitRestoreCallBack(e);
    }
    else if ("gitPullConflictCallBack".equals(e.getActionId()) && e.getReturnData() != null)
    {
      this.handleGitPullConflictCallBack(e);
    }
    else if ("gitLoginInfoCallBack".equals(e.getActionId()) && e.getReturnData() != null)
    {
      this.handleGitLoginInfoCallBack(e);
    }
  }

  /**
   * Only the callback named gitmsg is handled; its actonResult value becomes gitSessionId in the
   * page cache, which layout, inherit, codeManage and saveMetadataToRepository read later.
   */
  @Override
  public void clientCallBack(ClientCallBackEvent e)
  {
    Map<String, Object> param = e.getParam();
    if ("gitmsg".equals(e.getName())) {
      if (StringUtils.isNotBlank(param)) {
        String gitSessionId = (String)param.get("actonResult");
        this.getPageCache().put("gitSessionId", gitSessionId);
      } else {
        // An empty string rather than a removal, so later reads get "" instead of null when the
        // client had nothing stored.
        this.getPageCache().put("gitSessionId", "");
      }
    }
  }

  /**
   * Only the exact return value EXPORT_SUCCESS shows a notice; any other value, including null,
   * closes silently.
   */
  private void handleExportSourceCallback(ClosedCallBackEvent event) {
    String message = (String)event.getReturnData();
    if (StringUtils.isNotBlank(message) && "EXPORT_SUCCESS".equals(message))
    {
      this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BizPageListPlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]), Integer.valueOf(1000));
    }
  }

  /**
   * 扩展页面窗口关闭后保存元数据并定位到扩展页面
   *
   * @param event 关闭回调事件
   */
  private void handleExtendPageWindowClose(ClosedCallBackEvent event)
  {
    // A null map or a missing success flag means the form closed without a result, and nothing
    // happens.
    Map<String, Object> map = (Map)event.getReturnData();
    if (map != null && map.get("success") != null)
    {
      if ((Boolean)map.get("success"))
      {
        // On success the return data holds a JSON object with bizpageid and bizappid of the new
        // extension page.
        JSONObject data = (JSONObject)map.get("data");
        String bizPageId = data.getString("bizpageid");
        String bizAppId = data.getString("bizappid");
        // The metadata is saved to the repository before the list moves to the new page.
        saveMetadataToRepository(bizAppId, bizPageId);
        DevportalUtil.locateResourcePos(data, this.getView(), "page");
        // The number is looked up from the page id so the FormDesign log entry names the page.
        String number = MetadataDao.getNumberById(bizPageId);
        this.writeLog(bizPageId, number, MetaLogType.FormDesign);
      }
      else
      {
        this.getView().showErrorNotification(map.get("message").toString());
      }
    }
  }

  /**
   * Close handler of the lock/unlock dialog opened by lockFrom. It restores the list filters
   * lockFrom cached and always reloads the page list, whatever the dialog returned.
   */
  private void handleRefreshPageCallBack(ClosedCallBackEvent event) {
    String bizappid = this.getPageCache().get("bizappid");
    String bizunitid = this.getPageCache().get("bizunitid");
    String SortBizPageGroup = this.getPageCache().get("SortBizPageGroup");
    String deviceGroup = this.getPageCache().get("deviceGroup");
    String pageItemPageGroup = this.getPageCache().get("pageItemPageGroup");
    this.getPageCache().remove("SortBizPageGroup");
    this.getPageCache().remove("deviceGroup");
    this.getPageCache().remove("pageItemPageGroup");
    JSONObject arg = new JSONObject();
    arg.put("bizunitid", bizunitid);
    arg.put("bizappid", bizappid);
    // The filters are passed on only when all three are non-blank; otherwise the list reloads
    // unfiltered.
    if (StringUtils.isNotBlank(SortBizPageGroup) && StringUtils.isNotBlank(deviceGroup) && StringUtils.isNotBlank(pageItemPageGroup))
    {
      arg.put("SortBizPageGroup", SortBizPageGroup);
      arg.put("deviceGroup", deviceGroup);
      arg.put("pageItemPageGroup", pageItemPageGroup);
    }
    String result = (String)event.getReturnData();
    // Only the exact value SUCCESS clears lock caches: first through clearLock(true), then for the
    // page number lockFrom stored under lock_number.
    if (StringUtils.equals("SUCCESS", result))
    {
      DevportalCache.clearLock(true);
      String lock_number = this.getPageCache().get("lock_number");
      if (lock_number != null)
      {
        DevportalCache.clearLock(lock_number, false);
        this.getPageCache().remove(lock_number);
      }
    }
    this.listPage(arg);
  }

  /**
   * Each of the following git handlers passes the close event unchanged to the git proxy under its
   * step name.
   */
  private void handleGitCommitNewCallBack(ClosedCallBackEvent event) {
    GitPagePluginProxy.getProxy(this).invoke(GIT_COMMIT_NEW_CALLBACK, event);
  }

  private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent event) {
    GitPagePluginProxy.getProxy(this).invoke(GIT_PULL_UPDATEMETA_CALL_BACK, event);
  }

  private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
    GitPagePluginProxy.getProxy(this).invoke(GIT_RESTORE_CALL_BACK, e);
  }

  private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
    GitPagePluginProxy.getProxy(this).invoke(GIT_PULL_CONFLICT_CALLBACK, e);
  }

  /**
   * Unlike the other git handlers, this one passes only the return data, cast to String, rather
   * than the whole event.
   */
  private void handleGitLoginInfoCallBack(ClosedCallBackEvent e) {
    String arg = (String)e.getReturnData();
    GitPagePluginProxy.getProxy(this).invoke(GIT_LOGIN_INFO_CALLBACK, arg);
  }

  private void handleGitUpdateCallback(ClosedCallBackEvent event) {
    GitPagePluginProxy.getProxy(this).invoke(GIT_UPDATE_CALLBACK, event);
  }

  private void handleGitLoginCallback(ClosedCallBackEvent event) {
    GitPagePluginProxy.getProxy(this).invoke(GIT_LOGIN_CALLBACK, event);
  }

  /**
   * Runs after the SVN check-in dialog closes. The return data is a JSON string with annotation
   * and checkinappflag; the rest of the context comes from the page cache and from the session
   * named by svnmsg.
   */
  private void handleSvnCheckInCallback(ClosedCallBackEvent event) {
    JSONObject returnMsg = JSONObject.parseObject((String)event.getReturnData());
    if (returnMsg != null)
    {
      String bizId = this.getPageCache().get("bizid");
      String bizAppId = this.getPageCache().get("bizappid");
      String checkinType = this.getPageCache().get("checkintype");
      String svnMsg = this.getPageCache().get("svnmsg");
      boolean isChecked = Boolean.parseBoolean(this.getPageCache().get("ischecked"));
      // The user name and encoded password are read from the session that svnmsg identifies.
      SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(svnMsg);
      String userName = (String)sessionDao.getAttribute("username");
      String passWord = (String)sessionDao.getAttribute("password");
      String annotation = returnMsg.getString("annotation");
      // checkinappflag must be present in the return data; a missing value is a null Boolean and
      // throws when unboxed.
      boolean checkinappFlag = ((Boolean)returnMsg.get("checkinappflag")).booleanValue();
      JSONObject pathMsg = JSONObject.parseObject(this.getPageCache().get("pathmsg"));
      String svnPath = pathMsg.getString("svnpath");
      String localPath = pathMsg.getString("localpath");
      SVNCodeHostingServiceImpl ssi = new SVNCodeHostingServiceImpl();
      try
      {
        // If decoding fails, an error notice is shown but the method goes on with the value as
        // read from the session.
        passWord = Encrypters.decode(passWord);
      }
      catch (Exception passwordException)
      {
        this.getView().showErrorNotification(passwordException.getMessage());
      }
      String lockUser = ssi.getLockUser(bizId, checkinType, svnPath, userName, passWord);
      // When someone already holds the lock, the method stops before any cache entry is removed,
      // so the same context is still there for another attempt.
      if (StringUtils.isNotBlank(lockUser))
      {
        this.getView().showTipNotification(String.format(ResManager.loadKDString("当前资源已被%s锁定", "BizPageListPlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[] { lockUser }));
        return;
      }
      this.getPageCache().remove("bizid");
      this.getPageCache().remove("checkintype");
      this.getPageCache().remove("pathMsg");
      JSONObject checkInReturnMsg = new JSONObject();
      // Only page and script check-ins call SVNManageUtil.checkIn with a one-element id list; for
      // any other type an empty JSON object reaches checkinMsg.
      if ("PAGE_TYPE".equals(checkinType) || "SCRIPT_TYPE".equals(checkinType))
      {
        List<String> bizIds = new ArrayList<>();
        bizIds.add(bizId);
        checkInReturnMsg = SVNManageUtil.checkIn(bizAppId, checkinType, svnPath, localPath, userName, passWord, annotation, checkinappFlag, bizIds, null);
      }
      // checkinMsg reports the outcome to the view; svnmsg is removed only after that call.
      SVNManageUtil.checkinMsg(checkInReturnMsg, svnMsg, this.getView(), isChecked);
      this.getPageCache().remove("svnmsg");
    }
  }

  /**
   * Runs after the SVN login dialog. The return data is a JSON string with the credentials, the
   * pending operation and whether to remember the login.
   */
  private void handleSvnLoginCallback(ClosedCallBackEvent event) {
    JSONObject sourceMsg = JSONObject.parseObject((String)event.getReturnData());
    if (sourceMsg != null)
    {
      String sessionId = this.getPageCache().get("svnmsg");
      String svnPath = sourceMsg.getString("svnpath");
      String userName = sourceMsg.getString("username");
      String passWord = sourceMsg.getString("password");
      String operateKey = sourceMsg.getString("svnoperatekey");
      String id = sourceMsg.getString("svnoperateid");
      String type = sourceMsg.getString("svnoperatetype");
      // ischecked must be present; a missing value is null and throws at the booleanValue call
      // below.
      Boolean isChecked = sourceMsg.getBoolean("ischecked");
      // The credentials also go into the page cache under username and password.
      this.getPageCache().put("username", userName);
      this.getPageCache().put("password", passWord);
      // When the user asked to be remembered, the credentials are stored as JSON in the session
      // under a key built from the SVN path and session id, and a second time under the mobile SVN
      // URL when one is given.
      if (isChecked.booleanValue())
      {
        JSONObject userInfo = new JSONObject();
        userInfo.put("username", userName);
        userInfo.put("password", passWord);
        String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
        SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
        sessionDao.setAttribute(sessionKey, userInfo.toJSONString());
        String mobilesvnurl = sourceMsg.getString("mobilesvnurl");
        if (mobilesvnurl != null)
        {
          String sessionKey2 = AppUtils.getSessionKey(mobilesvnurl, sessionId);
          sessionDao.setAttribute(sessionKey2, userInfo.toJSONString());
        }
        JSONObject session = new JSONObject();
        session.put("svnmsg", sessionId);
        // Tells the client to keep this session id for later SVN calls.
        this.getView().getService(IClientViewProxy.class).addAction("SAVE_JSESSION_ID", session);
      }
      // svndiff uses its own session id and key, derived from old_svnmsg, so the diff view finds
      // the credentials separately.
      if ("svndiff".equals(operateKey))
      {
        JSONObject userInfo = new JSONObject();
        userInfo.put("username", userName);
        userInfo.put("password", passWord);
        String oldsessionId = AppUtils.getSessionIdForSvnDiff(this.getPageCache().get("old_svnmsg"));
        String sessionKey = AppUtils.getSessionKeyForSvnDiff(svnPath, oldsessionId);
        SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(oldsessionId);
        sessionDao.setAttribute(sessionKey, userInfo.toJSONString());
      }
      // An ERROR entry stops the flow with its message; otherwise the operation that required
      // login is started.
      if (StringUtils.isNotBlank(sourceMsg.get("ERROR")))
      {
        this.getView().showErrorNotification((String)sourceMsg.get("ERROR"));
      }
      else
      {
        SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, isChecked, this);
      }
    }
  }

  /**
   * Close handler of the print template form: shows its message as success or error, then reloads
   * the list for the cached unit and app.
   */
  private void handlePringPageWindowClose(ClosedCallBackEvent event) {
    Map<String, Object> map = (Map)event.getReturnData();
    if (map != null)
    {
      if ((Boolean)map.get("success"))
      {
        this.getView().showSuccessNotification(map.get("message").toString());
      }
      else if (!(Boolean)map.get("success"))
      {
        this.getView().showErrorNotification(map.get("message").toString());
      }
      String bizUnitId = this.getPageCache().get("bizunitid");
      String bizAppId = this.getPageCache().get("bizappid");
      this.getPageCache().remove("bizunitid");
      this.getPageCache().remove("bizappid");
      JSONObject arg = new JSONObject();
      arg.put("bizunitid", bizUnitId);
      arg.put("bizappid", bizAppId);
      this.listPage(arg);
    }
  }

  /**
   * Close handler of the layout form: shows its message as success or error, then reloads the page
   * list for the cached unit and app.
   */
  private void handleLayoutPageWindowClose(ClosedCallBackEvent event) {
    Map<String, Object> map = (Map)event.getReturnData();
    if (map != null)
    {
      if ((Boolean)map.get("success"))
      {
        this.getView().showSuccessNotification(map.get("message").toString());
      }
      else if (!(Boolean)map.get("success"))
      {
        this.getView().showErrorNotification(map.get("message").toString());
      }
      String bizUnitId = this.getPageCache().get("bizunitid");
      String bizAppId = this.getPageCache().get("bizappid");
      this.getPageCache().remove("bizunitid");
      JSONObject arg = new JSONObject();
      arg.put("bizunitid", bizUnitId);
      arg.put("bizappid", bizAppId);
      this.listPage(arg);
    }
  }

  /**
   * Runs after the form picker opened by fastInheritPage closes. Only the first selected row is
   * used; closing with no selection does nothing.
   */
  private void handleFastInheritCallBack(ClosedCallBackEvent event) {
    ListSelectedRowCollection rt = (ListSelectedRowCollection)event.getReturnData();
    if (rt != null && rt.size() > 0)
    {
      FormShowParameter parameter = new FormShowParameter();
      parameter.setFormId("bos_devp_fastinheritpage");
      parameter.setCaption(ResManager.loadKDString("创建继承页面", "BizPageListPlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setCustomParam("formid", rt.get(0).getPrimaryKeyValue());
      parameter.setCustomParam("name", rt.get(0).getName());
      parameter.setCustomParam("number", rt.get(0).getNumber());
      // bizappids was stored as a JSON list string by fastInheritPage and is turned back into a
      // List<String> here.
      parameter.setCustomParam("appid", SerializationUtils.fromJsonStringToList(this.getPageCache().get("bizappids"), String.class));
      parameter.setCustomParam("unitid", this.getPageCache().get("unitid"));
      parameter.setCustomParam("currentappid", this.getPageCache().get("currentappid"));
      parameter.setCustomParam("apptype", this.getPageCache().get("apptype"));
      // Shares the inherit close handler, so the result is shown with the inherit success message.
      CloseCallBack callBack = new CloseCallBack(this, "inheritPageWindowClose");
      parameter.setCloseCallBack(callBack);
      this.getView().showForm(parameter);
      this.getPageCache().remove("appid");
      this.getPageCache().remove("unitid");
      this.getPageCache().remove("currentappid");
      this.getPageCache().remove("apptype");
    }
  }

  /**
   * Runs after the page delete confirmation form. Only the ok button continues; msg and success
   * are independent, so an error message can be shown and the delete still proceed.
   */
  private void handlePageDeleteCallBack(ClosedCallBackEvent event) {
    Map<String, Object> map = (Map)event.getReturnData();
    if (map != null && "ok".equals(map.get("btn")))
    {
      String msg = (String)map.get("msg");
      String success = (String)map.get("success");
      Boolean isDelGITMetaData = (Boolean)map.get("isdelgitmetadata");
      if (msg != null)
      {
        this.getView().showErrorNotification(msg);
      }
      // formid, iscollection and bizAppId were stored by deletePageConfirm.
      String formId = this.getPageCache().get("formid");
      if (success != null)
      {
        String bizUnitId = this.getPageCache().get("bizunitid");
        Boolean isCollection = Boolean.valueOf(this.getPageCache().get("iscollection"));
        String bizAppId = this.getPageCache().get("bizAppId");
        this.getPageCache().remove(FORMID);
        this.getPageCache().remove(ISCOLLECTION);
        AppMetadata appMeta = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        // The app's dev type decides later whether the unit list also needs a refresh.
        String type = appMeta.getDevType();
        // The delete is logged before it runs and without a page number.
        this.writeLog(formId, null, MetaLogType.PageDelete);
        Map<String, Object> result = devportalUtil.deletePage(formId, bizUnitId, isCollection, bizAppId, type, "PAGE_TYPE", "bos_formmeta");
        // The delete counts as failed only when a message exists and success is missing or false.
        // For example {message: "x"} stops here, while {message: "x", success: true} continues.
        if (result != null && result.get(KEY_MESSAGE) != null && (result.get("success") == null || !((Boolean)result.get("success"))))
        {
          this.getView().showErrorNotification(result.get(KEY_MESSAGE).toString());
          return;
        }
        String SortBizPageGroup = this.getPageCache().get("SortBizPageGroup");
        String deviceGroup = this.getPageCache().get("deviceGroup");
        String pageItemPageGroup = this.getPageCache().get("pageItemPageGroup");
        this.getPageCache().remove("SortBizPageGroup");
        this.getPageCache().remove("deviceGroup");
        this.getPageCache().remove("pageItemPageGroup");
        JSONObject arg = new JSONObject();
        arg.put("bizunitid", bizUnitId);
        arg.put("bizappid", bizAppId);
        if (StringUtils.isNotBlank(SortBizPageGroup) && StringUtils.isNotBlank(deviceGroup) && StringUtils.isNotBlank(pageItemPageGroup))
        {
          arg.put("SortBizPageGroup", SortBizPageGroup);
          arg.put("deviceGroup", deviceGroup);
          arg.put("pageItemPageGroup", pageItemPageGroup);
        }
        // For dev type "2" the unit list is sent again as well, since a unit's contents may change
        // there.
        if ("2".equals(type))
        {
          this.listPage(arg);
          JSONArray array = devportalUtil.getUnitListData(bizAppId);
          this.getView().getService(IClientViewProxy.class).addAction("REFRESH_UNIT_LIST", array);
        }
        else
        {
          this.listPage(arg);
        }
        // A session id returned by the dialog is handed to the client for later SVN calls.
        String jSessionId = (String)map.get("jsessionid");
        if (StringUtils.isNotBlank(jSessionId))
        {
          JSONObject sessionId = new JSONObject();
          sessionId.put("svnmsg", jSessionId);
          this.getView().getService(IClientViewProxy.class).addAction("SAVE_JSESSION_ID", sessionId);
        }
        // A rebuildruntimemeta entry means the delete happened but rebuilding runtime metadata
        // reported a problem, which is shown as a tip with that text.
        if (result != null && result.get("rebuildruntimemeta") != null)
        {
          this.getView().showTipNotification(String.format(ResManager.loadKDString("删除成功,存在问题：%s", "BizPageListPlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[] { result.get("rebuildruntimemeta") }));
        }
        else
        {
          this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizPageListPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]), Integer.valueOf(1000));
        }
      }
    }
  }

  /**
   * Runs after the confirmation opened by deleteAppSource. The cached source is a JSON array of
   * the selected items and type says whether they are pages or scripts.
   */
  private void handleSourceDeleteCallBack(ClosedCallBackEvent event) {
    Map<String, Object> map = (Map)event.getReturnData();
    if (map != null && "ok".equals(map.get("btn")))
    {
      String msg = (String)map.get("msg");
      String success = (String)map.get("success");
      if (msg != null)
      {
        this.getView().showErrorNotification(msg);
      }
      if (success != null)
      {
        String source = this.getPageCache().get("source");
        String bizUnitId = this.getPageCache().get("bizunitid");
        String bizAppId = this.getPageCache().get("bizappid");
        String sourceType = this.getPageCache().get("type");
        this.getPageCache().remove("bizunitid");
        this.getPageCache().remove("bizAppId");
        this.getPageCache().remove("source");
        this.getPageCache().remove("type");
        // Dev type of the app, passed to each page delete and to the list refresh.
        String type = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getDevType();
        JSONArray sourceInfos = JSONArray.parseArray(source);
        if ("page".equals(sourceType))
        {
          for (int i = 0; i < sourceInfos.size(); ++i)
          {
            String sourceInfo = sourceInfos.getString(i);
            // Page entries have the form "id-collected"; for example "abc-true" yields page id abc
            // with collected flag true. An entry with no dash has no second element and throws.
            String[] sourceInfoArr = sourceInfo.split("-");
            String sourceId = sourceInfoArr[0];
            String sourceCollected = sourceInfoArr[1];
            Boolean isCollection = Boolean.valueOf(sourceCollected);
            devportalUtil.deletePage(sourceId, bizUnitId, isCollection, bizAppId, type, "PAGE_TYPE", "bos_formmeta");
          }
        }
        else if ("script".equals(sourceType))
        {
          // Script entries are plain ids; each one is deleted from ide_pluginscript by id.
          for (int i = 0; i < sourceInfos.size(); ++i)
          {
            String sourceId = sourceInfos.getString(i);
            QFilter[] filter = new QFilter[] { new QFilter("id", "=", sourceId) };
            DeleteServiceHelper.delete("ide_pluginscript", filter);
          }
        }
        JSONObject arg = new JSONObject();
        arg.put("bizunitid", bizUnitId);
        arg.put("bizappid", bizAppId);
        String deviceGroup = this.getPageCache().get("deviceGroup");
        String pageItemPageGroup = this.getPageCache().get("pageItemPageGroup");
        String SortBizPageGroup = this.getPageCache().get("SortBizPageGroup");
        this.getPageCache().remove("SortBizPageGroup");
        this.getPageCache().remove("deviceGroup");
        this.getPageCache().remove("pageItemPageGroup");
        // pageid names the list view that opened the delete, and refreshSourceList rewrites that
        // view's grid.
        String pageId = this.getPageCache().get("pageid");
        AppMetadata metadata = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String appParentId = metadata.getParentId();
        this.refreshSourceList(bizAppId, appParentId, type, bizUnitId, pageId, sourceType, deviceGroup, pageItemPageGroup, SortBizPageGroup);
        // When the app has a parent app, the unit list is also refreshed.
        if (StringUtils.isNotBlank(appParentId))
        {
          JSONArray array = devportalUtil.getUnitListData(bizAppId);
          this.getView().getService(IClientViewProxy.class).addAction("REFRESH_UNIT_LIST", array);
        }
        String jSessionId = (String)map.get("jsessionid");
        if (StringUtils.isNotBlank(jSessionId))
        {
          JSONObject sessionId = new JSONObject();
          sessionId.put("svnmsg", jSessionId);
          this.getView().getService(IClientViewProxy.class).addAction("SAVE_JSESSION_ID", sessionId);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizPageListPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // Pushes the pending changes of the other view to the client in this response, since its
        // grid was rewritten here.
        this.getView().sendFormAction(this.getView().getView(pageId));
      }
    }
  }

  /**
   * The hierarchy form returns a JSON object with cloud, app, unit and page ids, and the list
   * moves to that page.
   */
  private void handleViewCallback(ClosedCallBackEvent event) {
    if (event.getReturnData() != null)
    {
      JSONObject positionMsg = (JSONObject)event.getReturnData();
      String bizCloudId = positionMsg.getString("bizcloudid");
      String bizAppId = positionMsg.getString("bizappid");
      String bizUnitId = positionMsg.getString("bizunitid");
      String bizPageId = positionMsg.getString("bizpageid");
      this.markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
    }
  }

  /**
   * Shared by copy and inherit: on success it moves to the new page, saves its metadata to the
   * repository and shows msg; on failure it shows the returned message. The success flag must be
   * present, or unboxing throws.
   */
  private void handleCopyPageCallback(ClosedCallBackEvent e, String msg) {
    Map<String, Object> map = (Map)e.getReturnData();
    if (map != null)
    {
      if ((Boolean)map.get("success"))
      {
        String bizCloudId = map.get("bizcloudid").toString();
        String bizAppId = map.get("bizappid").toString();
        String bizUnitId = map.get("bizunitid").toString();
        String bizPageId = map.get("bizpageid").toString();
        this.markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
        this.saveMetadataToRepository(bizAppId, bizPageId);
        this.getView().showSuccessNotification(msg);
      }
      else if (!(Boolean)map.get("success"))
      {
        this.getView().showErrorNotification(map.get("message").toString());
      }
    }
  }

  /**
   * The move form returns a JSON object with the page's new position; the metadata is saved before
   * the list moves there.
   */
  private void handleMovePageCallback(ClosedCallBackEvent event) {
    if (event.getReturnData() != null)
    {
      JSONObject arg = (JSONObject)event.getReturnData();
      String bizPageId = arg.getString("bizpageid");
      String bizAppId = arg.getString("bizappid");
      this.saveMetadataToRepository(bizAppId, bizPageId);
      DevportalUtil.locateResourcePos(arg, this.getView(), "page");
      this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "BizPageListPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }
  }

  /**
   * The import form returns either one JSONObject with the result or a List of per-page messages,
   * which is shown in a separate form.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void handleImportPageCallback(ClosedCallBackEvent event)
  {
    Object data = event.getReturnData();
    if (data instanceof JSONObject)
    {
      JSONObject message = (JSONObject)data;
      String errorMessage = message.getString("ERROR");
      String runtimeErrorMessage = message.getString("RUNTIMEERROR");
      String successMessage = message.getString("SUCCESS");
      // With an ERROR message the list still moves to the page but the metadata is not saved to
      // the repository; RUNTIMEERROR and SUCCESS fall through to locate and save.
      if (StringUtils.isNotBlank(errorMessage))
      {
        this.getView().showErrorNotification(errorMessage);

        String bizAppId = message.getString(KEY_BIZAPPID);
        String bizUnitId = message.getString(KEY_BIZUNITID);
        String bizPageId = message.getString("bizpageid");
        // This branch calls the static AppMetaServiceHelper, the fall-through below calls the
        // field.
        String bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getBizCloudID();
        markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
        return;
      }
      else if (StringUtils.isNotBlank(runtimeErrorMessage))
      {
        this.getView().showErrorNotification(runtimeErrorMessage);
      }
      else if (StringUtils.isNotBlank(successMessage))
      {
        this.getView().showSuccessNotification(successMessage);
      }

      String bizAppId = message.getString(KEY_BIZAPPID);
      String bizUnitId = message.getString(KEY_BIZUNITID);
      String bizPageId = message.getString("bizpageid");
      String bizCloudId = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getBizCloudID();
      this.markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
      this.saveMetadataToRepository(bizAppId, bizPageId);
    }
    else if (data instanceof List)
    {
      List<JSONObject> message = (List)data;
      FormShowParameter parameter = new FormShowParameter();
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setFormId("bos_devp_importpagemsg");
      parameter.setCustomParam("importMsg", message);
      this.getView().showForm(parameter);
    }
  }

  /**
   * Reads the camel-case keys openMovePageWindow stored, then sends the refreshed page list of
   * that unit to the client.
   */
  private void handleInsertPage() {
    String bizUnitId = this.getPageCache().get(BIZUNITID);
    String bizAppId = this.getPageCache().get(BIZAPPID);
    this.getPageCache().remove(BIZUNITID);
    this.getPageCache().remove(BIZAPPID);
    JSONArray pageItems = getPageList(bizAppId, bizUnitId);
    this.getView().getService(IClientViewProxy.class).addAction("REFRESH_IMPORTPAGE_LIST", pageItems);
  }

  /**
   * Runs after the creation wizard. On success it shows the message, moves the list to the new
   * page, opens it in the designer and saves its metadata.
   */
  private void handleNewPageWindowClose(ClosedCallBackEvent event) {
    Map<String, Object> map = (Map)event.getReturnData();
    if (map != null && (Boolean)map.get("success"))
    {
      String bizUnitId = this.getPageCache().get(KEY_BIZUNITID);
      String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
      this.getPageCache().remove(KEY_BIZUNITID);
      this.getPageCache().remove(BIZAPPID);
      this.getView().showSuccessNotification(map.get("message").toString());
      JSONObject data = new JSONObject();
      String formId = (String)map.get(FORMID);
      data.put("bizappid", bizAppId);
      data.put("bizunitid", bizUnitId);
      data.put("bizpageid", formId);
      devportalUtil.locateResourcePos(data, this.getView(), "page");

      // A failure to open the designer shows its own message without undoing anything, since the
      // form already exists.
      try
      {
        JSONObject arg = new JSONObject();
        String SortBizPageGroup = this.getPageCache().get("SortBizPageGroup");
        String deviceGroup = this.getPageCache().get("deviceGroup");
        String pageItemPageGroup = this.getPageCache().get("pageItemPageGroup");
        this.getPageCache().remove("SortBizPageGroup");
        this.getPageCache().remove("deviceGroup");
        this.getPageCache().remove("pageItemPageGroup");
        // The list filters go into the designer argument only when all three are non-blank.
        if (StringUtils.isNotBlank(SortBizPageGroup) && StringUtils.isNotBlank(deviceGroup) && StringUtils.isNotBlank(pageItemPageGroup))
        {
          arg.put("SortBizPageGroup", SortBizPageGroup);
          arg.put("deviceGroup", deviceGroup);
          arg.put("pageItemPageGroup", pageItemPageGroup);
        }
        arg.put("bizunitid", bizUnitId);
        arg.put("bizappid", bizAppId);
        // id and bizpageid both carry the new form id; gotoPageDesinger reads id.
        arg.put("id", formId);
        arg.put("bizpageid", formId);
        this.gotoPageDesinger(arg);
      }
      catch (Exception ex)
      {
        this.getView().showErrorNotification(ResManager.loadKDString("表单已创建成功，在BOS设计器中打开表单失败。", "BizPageListPlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      }
      // The save runs whether or not the designer opened.
      this.saveMetadataToRepository(bizAppId, formId);
    }
    else if (map != null && !(Boolean)map.get("success"))
    {
      this.getView().showErrorNotification(map.get("message").toString());
    }
  }

  /**
   * Runs after the unit editor closes with data (closedCallBack checks this). It reloads the unit
   * list, selects the returned unit and shows that unit's unfiltered pages.
   */
  private void handleUnitWindowClose(ClosedCallBackEvent event) {
    String bizAppId = this.getPageCache().get("bizappid");
    this.getPageCache().remove("bizappid");
    JSONObject selectedUnit = new JSONObject();
    JSONObject selectedUnitName = new JSONObject();
    JSONObject selectedUnitType = new JSONObject();
    String thisUnit = (String)((JSONObject)event.getReturnData()).get("selectedUnit");
    String thisUnitName = null;
    String thisUnitType = null;
    // If the unit cannot be found, its name and type stay null; the name is still sent, the type
    // action is skipped.
    AppFunctionPacketElement unitObject = appMetaServiceHelper.getFunctionPacketById(thisUnit,bizAppId,false);
    if (unitObject != null) {
      thisUnitName = unitObject.getName().getLocaleValue();
      thisUnitType = unitObject.getType();
    }
    selectedUnit.put("selectedUnit", thisUnit);
    selectedUnitName.put("selectedUnitName", thisUnitName);
    selectedUnitType.put("selectedUnitType", thisUnitType);
    JSONObject arg = new JSONObject();
    arg.put("bizappid", bizAppId);
    // devtype was cached by openUnitEditWindow or initCloudAndApp and limits the unit list when
    // present.
    if (StringUtils.isNotBlank(this.getPageCache().get("devtype"))) {
      arg.put("devtype", this.getPageCache().get("devtype"));
    }
    this.listUnit(arg);
    this.getView().getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITID", selectedUnit);
    this.getView().getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITNAME", selectedUnitName);
    if (StringUtils.isNotBlank(thisUnitType)) {
      this.getView().getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITTYPE", selectedUnitType);
    }
    // Null device, model and sort arguments return the unit's pages without filters.
    JSONArray pageItems = devportalUtil.getSelectedUnitPages(bizAppId, thisUnit, (String)null, (String)null, (String)null);
    this.getView().getService(IClientViewProxy.class).addAction("REFRESH_IMPORTPAGE_LIST", pageItems);
    this.getView().getService(IClientViewProxy.class).addAction("RESET_RESOURCEFILTER", new JSONArray());
    // The embedded list layout is reset with the default filters all, AllFormModel and number.
    this.refreshListFormLayout(pageItems, thisUnit, bizAppId, "all", "AllFormModel", "number");
  }

  private void handleGitCommitCallback(ClosedCallBackEvent event) {
    GitPagePluginProxy.getProxy(this).invoke(GIT_COMMIT_CALLBACK, event);
  }

  /**
   * Rebuilds the page grid of another view, pageId, after resources were deleted there. Blank
   * filters fall back to all, AllFormModel and number; script deletions leave the grid as it is.
   */
  private void refreshSourceList(String bizAppId, String bizAppParentId, String bizAppType, String bizUnitId, String pageId, String sourceType, String deviceType, String bizPageModelType, String sortBizPageGroupType) {
    if (StringUtils.isBlank(deviceType))
    {
      deviceType = "all";
    }
    if (StringUtils.isBlank(bizPageModelType))
    {
      bizPageModelType = "AllFormModel";
    }
    if (StringUtils.isBlank(sortBizPageGroupType))
    {
      sortBizPageGroupType = "number";
    }
    if ("page".equals(sourceType))
    {
      JSONArray pageInfos = DevportalUtil.getSelectedUnitPages(bizAppId, bizUnitId, deviceType, bizPageModelType, sortBizPageGroupType);
      // Existing rows are cleared first, so the grid never keeps rows of deleted pages.
      this.getView().getView(pageId).getModel().deleteEntryData("entryentity");
      if (pageInfos != null && pageInfos.size() > 0)
      {
        // Rows are created in one batch and filled by index; with three pages, rows 0, 1 and 2 get
        // the first, second and third entries in order.
        this.getView().getView(pageId).getModel().batchCreateNewEntryRow("entryentity", pageInfos.size());
        for (int i = 0; i < pageInfos.size(); ++i)
        {
          JSONObject pageInfo = pageInfos.getJSONObject(i);
          this.getView().getView(pageId).getModel().setValue("pageid", pageInfo.get("id"), i);
          this.getView().getView(pageId).getModel().setValue("pagenumber", pageInfo.get("number"), i);
          this.getView().getView(pageId).getModel().setValue("pagename", pageInfo.get("name"), i);
          this.getView().getView(pageId).getModel().setValue("pagetype", pageInfo.get("modeltype"), i);
          this.getView().getView(pageId).getModel().setValue("modifier", pageInfo.get("modifiername"), i);
          this.getView().getView(pageId).getModel().setValue("modifydate", pageInfo.get("modifydate"), i);
          this.getView().getView(pageId).getModel().setValue("sourcepage", pageInfo.get("parentnumber"), i);
          this.getView().getView(pageId).getModel().setValue("iscollected", pageInfo.get("isCollection"), i);
          this.getView().getView(pageId).getModel().setValue("pageentityid", pageInfo.get("entityid"), i);
        }
      }
    }
  }

  /**
   * Moves the list to one page; isneedguide is always set to true in this argument.
   */
  private void markTargetPage(String bizCloudId, String bizAppId, String bizUnitId, String bizPageId) {
    JSONObject arg = new JSONObject();
    arg.put("bizcloudid", bizCloudId);
    arg.put("bizappid", bizAppId);
    arg.put("bizunitid", bizUnitId);
    arg.put("bizpageid", bizPageId);
    arg.put("isneedguide", Boolean.TRUE);
    devportalUtil.locateResourcePos(arg, this.getView(), "page");
  }

  /**
   * Entry point for every toolbar and card action of the custom list. The operation key says what
   * to do and the item key is a JSON object with its arguments; both are required.
   */
  @SuppressWarnings({"unchecked"})
  public void itemClick(ItemClickEvent evt)
  {
    String id = evt.getOperationKey();
    // The item key must parse to a JSON object; a JSON array fails the cast and throws.
    JSONObject arg = evt.getItemKey() == null ? null : (JSONObject)JSON.parse(evt.getItemKey());
    if (StringUtils.isNotBlank(id) && arg != null)
    {
      // The production check runs before the permission check, so in production an edit key is
      // refused even for users with full rights.
      if (editOp.contains(id) && EnvTypeHelper.isProductEnv())
      {
        // extend_EA is the only edit key allowed through in production, and it opens the patch
        // guide instead of creating an extension.
        if (!"extend_EA".equals(id))
        {
          String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "PageListLayoutPlugin_20", "bos-devportal-plugin", new Object[0]);
          this.getView().showErrorNotification(errorMsg);
          return;
        }
        else
        {
          FormShowParameter parameter = new FormShowParameter();
          parameter.setFormId("ide_secdev_patch_guide");
          parameter.getOpenStyle().setShowType(ShowType.Modal);
          this.getView().showForm(parameter);
          return;
        }
      }
      else
      {
        // Every key outside the production block needs the portal view permission; the id is
        // passed as given.
        boolean isHasPermission = DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac");
        if (!isHasPermission)
        {
          this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "BizAppListPlugin_80", "bos-devportal-plugin", new Object[0]));
          return;
        }
        else
        {
          switch (id)
          {
            case "initcloudandapp":
              this.initCloudAndApp();
              break;
            case "refreshcloudandapp":
              this.refreshCloudAndApp(arg);
              break;
            case "localetocloud":
              this.localeToCloud();
              break;
            case "addnewunit":
              this.openUnitEditWindow("ADDNEW", arg);
              break;
            case "editunit":
              this.openUnitEditWindow("EDIT", arg);
              break;
            case "deleteunit":
              this.deleteUnitConfirm(arg);
              break;
            case "listunit":
              this.listUnit(arg);
              break;
            case "addnewpage":
              this.newEntrance(arg);
              break;
            case "deletepage":
              this.deletePageConfirm(arg);
              break;
            case "listpage":
              this.listPage(arg);
              break;
            case "initpagelist":
              this.initPageList(arg);
              break;
            case "gotopagedesigner":
              this.gotoPageDesinger(arg);
              break;
            case "collectpage":
              this.collectPage(arg);
              break;
            case "insertpage":
              this.openMovePageWindow(arg);
              break;
            case "previewpage":
              this.preview(arg);
              break;
            case "importpage":
              this.importPage(arg);
              break;
            case "exportpage":
              this.exportPage(arg);
              break;
            case "fastinherit":
              this.fastInheritPage(arg);
              break;
            case "view":
              this.view(arg);
              break;
            case "inherit":
              this.inherit(arg);
              break;
            case "publishform":
              this.publishForm(arg);
              break;
            case "layout":
              this.layout(arg);
              break;
            case "printtemplate":
              this.printTemplate(arg);
              break;
            case "copypage":
              this.copyPage(arg);
              break;
            case "movepage":
              this.movePage(arg);
              break;
            case "changeTab_unit":
              this.changeTabToApp();
              break;
            case "selectpagefilter":
              this.selectPageFilter(arg);
              break;
            case "changetype":
              this.changeManageType(arg);
              break;
            case "lockform":
              this.lockFrom(arg);
              break;
            case "extend_EA":
              this.extendForm(arg);
              break;
            case "codemanage":
              this.codeManage(arg);
              break;
            case "svnoperate":
              this.svnOperate(arg);
              break;
            case "gitoperate":
              this.gitOperate(arg);
              break;
            case "deleteappsource":
              this.deleteAppSource(arg);
              break;
            // Unknown keys are ignored.
            default:
              break;
          }
        }
      }
    }
    else
    {
      // Reached when the operation key is blank or the item key is missing.
      this.getView().showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("传入参数为空。", "BizPageListPlugin_21", "bos-devportal-plugin", new Object[0]));
    }
  }

  /**
   * Starts a bulk delete of pages or scripts. Ownership and page permission are checked first,
   * then each item; only when all pass is the context cached and the confirmation form opened.
   */
  private void deleteAppSource(JSONObject arg) {
    String bizAppId = arg.getString(KEY_BIZAPPID);
    if (!this.appUtils.checkResourceBelongsToCurDeveloper(bizAppId))
    {
      this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
    }
    else
    {
      boolean isHasPermisson = this.appUtils.checkPagePermission("bos_devportal_bizpagelist", "4715e1f1000000ac");
      if (!isHasPermisson)
      {
        this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizPageListPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      }
      else
      {
        String source = arg.getString("source");
        String type = arg.getString("type");
        JSONArray sourceInfos = JSONArray.parseArray(source);
        if ("page".equals(type))
        {
          for (int i = 0; i < sourceInfos.size(); ++i)
          {
            String sourceInfo = sourceInfos.getString(i);
            // Page entries are "id-collected" strings and only the id part is checked.
            String[] sourceInfoArr = sourceInfo.split("-");
            String sourceId = sourceInfoArr[0];
            boolean checkDeleteResource = this.appUtils.checkDeleteResource(sourceId, bizAppId, this.getView(), "page", "devportal");
            if (!checkDeleteResource)
            {
              // The first item that fails its check ends the whole request; nothing is cached and
              // no dialog opens.
              return;
            }
          }
        }
        else if ("script".equals(type))
        {
          for (int i = 0; i < sourceInfos.size(); ++i)
          {
            String sourceId = sourceInfos.getString(i);
            boolean checkDeleteResource = this.appUtils.checkDeleteResource(sourceId, bizAppId, this.getView(), "script", "devportal");
            if (!checkDeleteResource)
            {
              return;
            }
          }
        }
        String pageId = arg.getString("pageid");
        String bizUnitId = arg.getString("bizunitid");
        String jSessionId = arg.getString("svnmsg");
        // These entries are read by handleSourceDeleteCallBack when the confirmation form closes.
        this.getPageCache().put("type", type);
        this.getPageCache().put("source", source);
        this.getPageCache().put("bizappid", bizAppId);
        this.getPageCache().put("bizunitid", bizUnitId);
        this.getPageCache().put("pageid", pageId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_confirmdel");
        parameter.setCaption(ResManager.loadKDString("删除资源", "BizPageListPlugin_23", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setCustomParam("message", ResManager.loadKDString("确定删除当前选中资源吗?", "BizPageListPlugin_24", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setCustomParam("source", source);
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("jsessionid", jSessionId);
        parameter.setCloseCallBack(new CloseCallBack(this, "sourceDeleteCallBack"));
        this.getView().showForm(parameter);
      }
    }
  }

  /**
   * Opens code management for the app, choosing git or SVN by the git manage setting after the
   * usual permission and lock check.
   */
  private void codeManage(JSONObject arg) {
    if (!this.verifyPermissionAndLock(arg, null))
    {
      return;
    }
    String svnmsg = arg.getString("svnmsg");
    String bizAppId = arg.getString("bizappid");
    String bizunitid = arg.getString("bizunitid");
    String bizAppNumber = AppMetadataCache.getAppNumberById(bizAppId);
    this.getPageCache().put("bizappid", bizAppId);
    this.getPageCache().put("bizappnumber", bizAppNumber);
    this.getPageCache().put("bizunitid", bizunitid);
    // The type is "git" when git manage mode is on and "svn" otherwise.
    boolean flag = this.devportalUtil.isGitManageType();
    String codeManageType = "svn";
    if (flag)
    {
      codeManageType = "git";
    }
    if ("code".equals(codeManageType))
    {
      FormShowParameter parameter = new FormShowParameter();
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setCustomParam("bizappid", bizAppId);
      parameter.setCustomParam("bizappnumber", bizAppNumber);
      parameter.setCustomParam("bizunitid", bizunitid);
      parameter.setCustomParam("svnmsg", svnmsg);
      parameter.setFormId("bos_devp_codemanage");
      parameter.setCloseCallBack(new CloseCallBack(this, "codemanagecallback"));
      this.getView().showForm(parameter);
    }
    else if ("svn".equals(codeManageType))
    {
      SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
    }
    else if ("git".equals(codeManageType))
    {
      // With the new git flow the step runs in the git proxy; a missing session id from the client
      // is replaced by the gitSessionId cached by clientCallBack.
      if (DevportalCommonUtil.isEnableNewGit())
      {
        if (StringUtils.isBlank(svnmsg))
        {
          svnmsg = this.getPageCache().get("gitSessionId");
          arg.put("gitmsg", svnmsg);
        }
        GitPagePluginProxy.getProxy(this).invoke("gitManagerNew", arg);
      }
      else
      {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_gitmanage");
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("svnmsg", svnmsg);
        parameter.setCustomParam("bizappnumber", bizAppNumber);
        parameter.setCustomParam("bizunitid", bizunitid);
        parameter.setCloseCallBack(new CloseCallBack(this, "gitmanageclosecallback"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
      }
    }
  }

  /**
   * Opens the lock/unlock dialog for one page. The list filters and the page number are cached for
   * handleRefreshPageCallBack, which runs when the dialog closes.
   */
  private void lockFrom(JSONObject arg) {
    if (!this.verifyPermissionAndLock(arg, null))
    {
      return;
    }
    String bizAppId = arg.getString("bizappid");
    String bizId = arg.getString("bizid");
    String bizunitid = arg.getString("bizunitid");
    String SortBizPageGroup = arg.getString("SortBizPageGroup");
    String deviceGroup = arg.getString("deviceGroup");
    String pageItemPageGroup = arg.getString("pageItemPageGroup");
    this.getPageCache().put("bizappid", bizAppId);
    this.getPageCache().put("bizunitid", bizunitid);
    this.getPageCache().put("SortBizPageGroup", SortBizPageGroup);
    this.getPageCache().put("deviceGroup", deviceGroup);
    this.getPageCache().put("pageItemPageGroup", pageItemPageGroup);
    DynamicObject formObj = businessDataServiceHelper.loadSingleFromCache(bizId, "bos_formmeta");

    String number = formObj.getString("number");
    // The current lock state decides whether the dialog offers locking or unlocking.
    boolean flag = this.devportalVerify.isLockFormByNumber(number);
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("bos_devportal_lockapp");
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCustomParam("bizAppId", bizAppId);
    parameter.setCustomParam("bizId", bizId);
    parameter.setCustomParam("bizUnitId", bizunitid);
    parameter.setCustomParam("type", "sys");
    parameter.setCustomParam("flag", flag);
    parameter.setCustomParam("number", number);
    this.getPageCache().put("lock_number", number);
    if (flag)
    {
      parameter.setCaption(ResManager.loadKDString("解锁页面", "BizPageListPlugin_82", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定解锁 %s?", "BizPageListPlugin_84", BOS_DEVPORTAL_PLUGIN, new Object[0]), number));
    }
    else
    {
      parameter.setCaption(ResManager.loadKDString("锁定页面", "BizPageListPlugin_83", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定锁定 %s?", "BizPageListPlugin_85", BOS_DEVPORTAL_PLUGIN, new Object[0]), number));
    }
    // The cached lock entry for this number is cleared before the dialog opens.
    DevportalCache.clearLock(number, false);
    parameter.setCloseCallBack(new CloseCallBack(this, "refreshpagelistcallback"));
    this.getView().showForm(parameter);
  }

  /**
   * Runs an SVN action on one resource. It is checked with the gitoperate permission item, the
   * same one gitOperate uses.
   */
  private void svnOperate(JSONObject arg) {
    if (!this.verifyPermissionAndLock(arg, "gitoperate"))
    {
      return;
    }
    String sessionId = arg.getString("svnmsg");
    String type = arg.getString("type");
    String id = arg.getString("id");
    String operateKey = arg.getString("svnoperatekey");
    // The key must be present, since a switch on a null String throws. Keys that change the
    // repository go through a confirmation first; svndiff and svnlog run at once. Other keys do
    // nothing.
    switch (operateKey)
    {
      case "svndelete":
      case "svnrevert":
      case "svnmove":
      case "svnlock":
      case "svnunlock":
      case "svnclean":
        SvnOperationUtil.svnConfirmOperate(id, type, operateKey, sessionId, this);
        break;
      case "svndiff":
      case "svnlog":
        SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, false, this);
    }
  }

  /**
   * Returns true only when the user has the item's permission on the app and the resource is not
   * locked; otherwise a tip is shown and false returned. A null item is passed on as is.
   */
  private boolean verifyPermissionAndLock(JSONObject arg, String item) {
    String bizAppId = this.devportalVerify.getBizAppId(arg);
    boolean isPermission = this.devportalVerify.verifyPermission(item, bizAppId);
    if (!isPermission)
    {
      this.getView().showTipNotification(DevportalVerify.getNoPermissionTip());
      return false;
    }
    else
    {
      // The number to check for a lock is taken from the argument for the given item.
      String bizNumber = DevportalVerify.getBizNumber(arg, item);
      Map<String, Object> lockInfo = this.devportalVerify.verifyLock(item, bizNumber);
      // The lock map must contain result; the user name in it is shown in the tip.
      if ((Boolean)lockInfo.get("result"))
      {
        String userName = (String)lockInfo.get("username");
        this.getView().showTipNotification(DevportalVerify.getLockTip(userName));
        return false;
      }
      else
      {
        return true;
      }
    }
  }

  /**
   * Passes the whole argument to the git proxy after the permission and lock check.
   */
  private void gitOperate(JSONObject arg) {
    if (!this.verifyPermissionAndLock(arg, "gitoperate"))
    {
      return;
    }
    GitPagePluginProxy.getProxy(this).invoke(GIT_OPERATE, arg);
  }

  private void changeManageType(JSONObject arg)
  {
  }

  /**
   * Opens the print template form. When old print templates are closed it stops at once, even
   * before the null check of the argument.
   */
  private void printTemplate(JSONObject arg) {
	  if (this.getOrCreateDesignService().isOldPrintClose()) {
		  this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("旧打印模版已不再支持新建，请使用新打印。", "BizPageListPlugin_90", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		  return;
	  }
    if (arg == null)
    {
      this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("printTemplate接收参数为空。", "BizPageListPlugin_27", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }
    else if (this.verifyPermissionAndLock(arg, null))
    {
      String bizAppId = arg.getString(KEY_BIZAPPID);
      String bizUnitId = arg.getString(KEY_BIZUNITID);
      String entityId = arg.getString(ENTITYID);
      String pageName = arg.getString(BIZNAME);
      String pageNumber = arg.getString(BIZNUMBER);
      // Unit and app ids are cached for handlePringPageWindowClose, which reloads the list with
      // them.
      this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
      this.getPageCache().put(KEY_BIZAPPID, bizAppId);
      FormShowParameter parameter = new FormShowParameter();
      parameter.setFormId("bos_devp_pageprint");
      parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
      parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
      parameter.setCustomParam(ENTITYID, entityId);
      parameter.setCustomParam("pagename", pageName);
      parameter.setCustomParam(PAGENUMBER, pageNumber);
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("打印页面", "BizPageListPlugin_28", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      CloseCallBack callBack = new CloseCallBack(this, "pringPageWindowClose");
      parameter.setCloseCallBack(callBack);
      this.getView().showForm(parameter);
    }
  }

  /**
   * Opens the layout form for one page. The git session id is passed as sessionId so the layout
   * form can save with it.
   */
  private void layout(JSONObject arg) {
    if (arg == null)
    {
      this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("layout方法接收参数为空。", "BizPageListPlugin_29", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }
    else if (this.verifyPermissionAndLock(arg, null))
    {
      String bizAppId = arg.getString(KEY_BIZAPPID);
      String bizUnitId = arg.getString(KEY_BIZUNITID);
      String modelType = arg.getString(MODELTYPE);
      String entityId = arg.getString(ENTITYID);
      String pageName = arg.getString(BIZNAME);
      String pageNumber = arg.getString(BIZNUMBER);
      this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
      this.getPageCache().put(KEY_BIZAPPID, bizAppId);
      FormShowParameter parameter = new FormShowParameter();
      parameter.setFormId("bos_devp_pagelayout");
      parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
      parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
      parameter.setCustomParam(MODELTYPE, modelType);
      parameter.setCustomParam(ENTITYID, entityId);
      parameter.setCustomParam("pagename", pageName);
      parameter.setCustomParam(PAGENUMBER, pageNumber);
      parameter.setCustomParam("sessionId", this.getPageCache().get("gitSessionId"));
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("页面布局", "BizPageListPlugin_30", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      CloseCallBack callBack = new CloseCallBack(this, "layoutPageWindowClose");
      parameter.setCloseCallBack(callBack);
      this.getView().showForm(parameter);
    }
  }

  /**
   * Asks the user to enable or disable a form and caches everything
   * handleEnableOrForbiddenFormConfirmCallBack will need. The cached map is stored in one put
   * call.
   */
  private void publishForm(JSONObject arg) {
    String bizFormId = arg.getString(BIZID);
    String bizEntityId = arg.getString(ENTITYID);
    String bizAppId = arg.getString(KEY_BIZAPPID);
    String bizUnitId = arg.getString(KEY_BIZUNITID);
    String bizMasterId = arg.getString(KEY_MASTERID);
    String bizFormName = arg.getString(BIZNAME);
    // enabled must be present; null throws when unboxed in the test below.
    Boolean enabled = arg.getBoolean("enabled");
    String deviceFilter = arg.getString("devicefilter");
    String modelTypeFilter = arg.getString("modeltypefilter");
    String pageAttributeFilter = arg.getString("pageattributefilter");
    Map<String, String> publishParams = new HashMap<>();
    publishParams.put(KEY_BIZFORMID, bizFormId);
    publishParams.put(KEY_BIZENTITYID, bizEntityId);
    publishParams.put(KEY_MASTERID, bizMasterId);
    publishParams.put(KEY_BIZUNITID, bizUnitId);
    publishParams.put(KEY_BIZAPPID, bizAppId);
    publishParams.put(DEVICEFILTER, deviceFilter);
    publishParams.put(MODELTYPEFILTER, modelTypeFilter);
    publishParams.put(PAGEATTRIBUTEFILTER, pageAttributeFilter);
    this.getPageCache().put(publishParams);
    // A currently enabled form is offered for disabling and vice versa; the callback id tells the
    // confirm handler which way to go.
    if (enabled.booleanValue())
    {
      this.getView().showConfirm(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("确认禁用表单【%s】？", "BizPageListPlugin_80", BOS_DEVPORTAL_PLUGIN, new Object[0]), bizFormName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("forbiddenFormCallBack"));
    }
    else
    {
      this.getView().showConfirm(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("确认启用表单【%s】？", "BizPageListPlugin_81", BOS_DEVPORTAL_PLUGIN, new Object[0]), bizFormName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("enableFormCallBack"));
    }
  }

  /**
   * Opens the inherit dialog for one page after permission, lock and inheritability checks, and
   * lets extension plugins veto the step.
   */
  private void inherit(JSONObject arg) {
    if (!this.verifyPermissionAndLock(arg, null))
    {
      return;
    }
    String bizAppId = arg.getString(KEY_BIZAPPID);
    String bizUnitId = arg.getString(KEY_BIZUNITID);
    String modeltype = arg.getString(MODELTYPE);
    String formId = arg.getString(BIZID);
    String selectFields = "isinherit,modeltype";
    DynamicObject parent = businessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", selectFields);
    // A missing form row counts as inheritable; only a row with isinherit false stops here.
    boolean isInHerit = parent == null ? true : parent.getBoolean("isinherit");
    if (!isInHerit)
    {
      this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("本页面不允许被继承。", "PageListLayoutPlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      return;
    }
    BeforeInheritFormEvent event = new BeforeInheritFormEvent();
    event.setArgs(Collections.unmodifiableMap(arg.getInnerMap()));
    // Extension plugins get a read-only view of the argument and may cancel, in which case their
    // message is shown and nothing opens.
    getExtPluginPluginProxy().callReplace(extPlugin -> {
      extPlugin.beforeInherialForm(event);
      return null;
    });

    if(event.isCancel()){
        this.getView().showTipNotification(event.getCancelMessage());
        return;
    }

    // A PCLayout page passes its parent's model type to the dialog instead.
    if (parent != null && "PCLayout".equals(modeltype))
    {
      modeltype = parent.getString("modeltype");
    }
    String parentId = arg.getString(BIZID);
    String parentName = arg.getString(BIZNAME);
    String parentNumber = arg.getString(BIZNUMBER);
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("bos_devp_pageinherit");
    parameter.setCustomParam("bizAppId", bizAppId);
    parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
    parameter.setCustomParam(MODELTYPE, modeltype);
    parameter.setCustomParam("parentId", parentId);
    parameter.setCustomParam("parentName", parentName);
    parameter.setCustomParam("parentNumber", parentNumber);
    parameter.setCustomParam("sessionId", this.getPageCache().get("gitSessionId"));
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("继承页面", "BizPageListPlugin_32", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    // Closes into handleCopyPageCallback, with the inherit success message.
    CloseCallBack callBack = new CloseCallBack(this, "inheritPageWindowClose");
    parameter.setCloseCallBack(callBack);
    this.getView().showForm(parameter);
  }

  /**
   * Reloads the pages of the selected unit with the chosen device, model and sort filters and
   * updates the embedded list layout with the same result. The argument keys here differ from
   * those listPage reads.
   */
  private void selectPageFilter(JSONObject args) {
    String bizAppId = args.getString("bizappid");
    String bizSelectedUnitId = args.getString("bizselectedunitId");
    String deviceType = args.getString("deviceGroup");
    String bizPageModelType = args.getString("pageGroup");
    String sortBizPageGroupType = args.getString("sortBizPageGroup");
    JSONArray pageArray = DevportalUtil.getSelectedUnitPages(bizAppId, bizSelectedUnitId, deviceType, bizPageModelType, sortBizPageGroupType);
    this.getView().getService(IClientViewProxy.class).addAction("REFRESH_PAGE_LIST", pageArray);
    this.refreshListFormLayout(pageArray, bizSelectedUnitId, bizAppId, deviceType, bizPageModelType, sortBizPageGroupType);
  }

  /**
   * Switches the parent view back to the app tab and sends it the cloud and app lists for the
   * current cloud.
   */
  private void changeTabToApp() {
    IFormView parentView = this.getView().getParentView();
    Tab tab = parentView.getControl("tabap");
    tab.activeTab("tabpageap1");
    // Pushes the parent view's tab change to the client in this response.
    this.getView().sendFormAction(parentView);
    String bizCloudId = (String)this.getView().getFormShowParameter().getCustomParam(BIZ_CLOUDID);
    String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
    JSONArray cloudItems = DevportalUtil.getCloudsInfo(this.getView());
    JSONArray appItems = DevportalUtil.getAppsInfoByCloudId(bizCloudId, this.getView());
    String bizCloudName = DevportalUtil.getBizCloudNameById(bizCloudId);
    JSONObject data = new JSONObject();
    data.put("bizAppId", bizAppId);
    data.put(BIZ_CLOUDID, bizCloudId);
    data.put("clouditems", cloudItems);
    data.put("appitems", appItems);
    data.put("bizcloudname", bizCloudName);
    this.getView().getService(IClientViewProxy.class).addAction("RESET_APPPAGE", data);
  }

  /**
   * Loads the first screen from the form's custom parameters. Without a cloud id it only shows a
   * tip.
   */
  private void initCloudAndApp() {
    FormShowParameter parameter = this.getView().getFormShowParameter();
    String bizAppId = (String)parameter.getCustomParam(KEY_BIZAPPID);
    String bizCloudId = (String)parameter.getCustomParam(BIZ_CLOUDID);
    if (StringUtils.isBlank(bizCloudId))
    {
      this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("请先创建业务应用。", "BizPageListPlugin_33", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }
    else
    {
      DynamicObject appObj = businessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP, "id,name,type,isv,parentid");
      String appType = appObj.getString("type");
      String resIsv = appObj.getString("isv");
      String id = appObj.getString("id");
      String parentId = appObj.getString("parentid");
      String appName = appObj.getLocaleString("name").toString();
      // devtype, bizappid and bizCloudId are cached for later handlers; refreshListFormLayout
      // reads bizCloudId.
      this.getPageCache().put(DEVTYPE, appType);
      this.getPageCache().put(KEY_BIZAPPID, id);
      String parentAppId = parentId;
      this.getPageCache().put(BIZCLOUDID, bizCloudId);
      JSONObject initData = new JSONObject();
      // The parent app name is added only when the app has a parent and that parent can be loaded.
      if (StringUtils.isNotBlank(parentAppId))
      {
        DynamicObject parentAppObj = businessDataServiceHelper.loadSingleFromCache(parentAppId, BOS_DEVPORTAL_BIZAPP, "name");
        if (StringUtils.isNotBlank(parentAppObj))
        {
          String parentAppName = parentAppObj.getLocaleString("name").getLocaleValue();
          initData.put("parentappname", parentAppName);
        }
      }
      initData.put(BIZ_CLOUDID, bizCloudId);
      initData.put(KEY_BIZAPPID, bizAppId);
      initData.put("parentappid", parentAppId);
      initData.put("apptype", appType);
      String appPageId = (String)this.getView().getFormShowParameter().getCustomParam(APPPAGEID);
      initData.put(APPPAGEID, appPageId);
      String fieldCloud = "id,name";
      DynamicObject queryOneCloud = businessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", fieldCloud);
      if (queryOneCloud != null)
      {
        initData.put("bizcloudname", queryOneCloud.getLocaleString("name").toString());
      }
      initData.put("bizappname", appName);
      // isowner is true only when the app's isv equals the current ISV id; a null isv gives false.
      if (resIsv != null && resIsv.equals(ISVService.getISVInfo().getId()))
      {
        initData.put("isowner", Boolean.TRUE);
      }
      else
      {
        initData.put("isowner", Boolean.FALSE);
      }
      this.getView().getService(IClientViewProxy.class).addAction("initData", initData);
    }
  }

  /**
   * Re-sends initData for a cloud and app chosen on the client. Unlike initCloudAndApp it reads
   * the app name through a fresh ORM query, as a plain string.
   */
  private void refreshCloudAndApp(JSONObject arg) {
    String bizAppId = arg.getString(KEY_BIZAPPID);
    String bizCloudId = arg.getString(BIZ_CLOUDID);
    this.getPageCache().put(BIZCLOUDID, bizCloudId);
    JSONObject initData = new JSONObject();
    String parentAppId = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getParentId();
    initData.put(BIZ_CLOUDID, bizCloudId);
    initData.put(KEY_BIZAPPID, bizAppId);
    initData.put("parentappid", parentAppId);
    String appPageId = (String)this.getView().getFormShowParameter().getCustomParam(APPPAGEID);
    initData.put(APPPAGEID, appPageId);
    String fieldCloud = "id,name";
    DynamicObject queryOneCloud = businessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", fieldCloud);
    if (queryOneCloud != null)
    {
      initData.put("bizcloudname", queryOneCloud.getLocaleString("name").getLocaleValue());
    }
    String fieldApp = "id,name";
    QFilter f2 = new QFilter("id", "=", bizAppId);
    QFilter[] filterApp = { f2 };
    DynamicObject queryOneApp = this.getORM().queryOne(BOS_DEVPORTAL_BIZAPP, fieldApp, filterApp);
    if (queryOneApp != null)
    {
      initData.put("bizappname", queryOneApp.getString("name"));
    }
    this.getView().getService(IClientViewProxy.class).addAction("initData", initData);
  }

  /**
   * Sends the applistpageid parameter to the client under the action name apppageid.
   */
  private void localeToCloud() {
    String appPageId = (String)this.getView().getFormShowParameter().getCustomParam("applistpageid");
    JSONObject data = new JSONObject();
    data.put(APPPAGEID, appPageId);
    this.getView().getService(IClientViewProxy.class).addAction(APPPAGEID, data);
  }

  /**
   * Sends the unit list of one app. The duration is logged at warn level in seconds; 1534 ms is
   * logged as 1.534s.
   */
  private void listUnit(JSONObject arg) {
    long start = System.currentTimeMillis();
    String appId = arg.getString(KEY_BIZAPPID);
    JSONArray array = DevportalUtil.getUnitListData(appId);
    this.getView().getService(IClientViewProxy.class).addAction("REFRESH_UNIT_LIST", array);
    log.warn("BizPageListPlugin-listUnit cost time:" + (System.currentTimeMillis() - start) / 1000.0 + "s");
  }

  /**
   * Opens the unit editor in add or edit mode after the addnewunit permission and lock check,
   * which both modes share. The app id must not be null, since it is compared with equals.
   */
  private void openUnitEditWindow(String status, JSONObject arg) {
    if (!this.verifyPermissionAndLock(arg, "addnewunit"))
    {
      return;
    }
    String bizAppId = arg.getString(KEY_BIZAPPID);
    String bizUnitId = arg.getString(KEY_BIZUNITID);
    if (bizAppId.equals(""))
    {
      this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("该业务云下没有业务应用。", "BizPageListPlugin_34", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }
    else
    {
      // devtype is cached only when given, for handleUnitWindowClose to reuse.
      if (StringUtils.isNotBlank(arg.getString(DEVTYPE)))
      {
        this.getPageCache().put(DEVTYPE, arg.getString(DEVTYPE));
      }
      if (status.equals("ADDNEW"))
      {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_metadataunit");
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "unitWindowClose");
        parameter.setCloseCallBack(callBack);
        parameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("新增功能分组", "BizPageListPlugin_35", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setStatus(OperationStatus.ADDNEW);
        String selectedUnitId = arg.getString("selectedunitid");
        // getParentId returns "" for an unknown unit. Only a non-blank parent id is passed to the
        // editor together with that unit's name.
        String parentId = this.getParentId(selectedUnitId, bizAppId);
        if (parentId == null || parentId.isEmpty() || parentId.trim().isEmpty())
        {
          ;
        }
        else
        {
          String parentName = this.getUnitNameById(parentId, bizAppId);
          parameter.setCustomParam("parentunitname", parentName);
          parameter.setCustomParam("parentunitid", parentId);
        }
        this.getView().showForm(parameter);
      }
      else if (status.equals("EDIT"))
      {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_metadataunit");
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "unitWindowClose");
        parameter.setCloseCallBack(callBack);
        parameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("修改功能分组", "BizPageListPlugin_36", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        parameter.setStatus(OperationStatus.EDIT);
        // Edit mode passes the unit being edited as thisunitid.
        parameter.setCustomParam("thisunitid", bizUnitId);
        this.getView().showForm(parameter);
      }
    }
  }

  /**
   * Deletion is refused in this order: the app does not belong to the developer, the unit has
   * child units, it holds pages, or it holds scripts. Only when all pass are ids cached and the
   * Yes/No box shown.
   */
  private void deleteUnitConfirm(JSONObject arg) {
    String bizUnitId = arg.getString(KEY_BIZUNITID);
    String bizAppId = arg.getString(KEY_BIZAPPID);
    if (!this.appUtils.checkResourceBelongsToCurDeveloper(bizAppId))
    {
      this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
    }
    else
    {
      Boolean isParentUnit = this.isParentUnit(bizUnitId, bizAppId);
      if (isParentUnit)
      {
        this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("当前功能分组包含子节点，不能删除。", "BizPageListPlugin_37", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      }
      else
      {
        Boolean hasPageList = this.hasPageList(bizUnitId);
        if (hasPageList)
        {
          this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("当前功能分组包含页面，不能删除。", "BizPageListPlugin_38", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
        else
        {
          Boolean hasScriptList = this.hasScriptList(bizUnitId);
          if (hasScriptList)
          {
            this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("当前功能分组包含脚本，不能删除。", "BizPageListPlugin_39", BOS_DEVPORTAL_PLUGIN, new Object[0]));
          }
          else
          {
            String bizUnitName = arg.getString("bizunitname");
            this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
            this.getPageCache().put(KEY_BIZAPPID, bizAppId);
            this.getView().showConfirm(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("确定删除%s吗？", "BizPageListPlugin_40", BOS_DEVPORTAL_PLUGIN, new Object[0]), bizUnitName), MessageBoxOptions.YesNo, new ConfirmCallBackListener("unitDeleteCallBack"));
          }
        }
      }
    }
  }

  /**
   * True when any script row refers to this unit.
   */
  private Boolean hasScriptList(String bizUnitId) {
    QFilter q = new QFilter("bizunitid", "=", bizUnitId);
    QFilter[] filters = { q };
    return this.queryServiceHelper.exists("ide_pluginscript", filters);
  }

  /**
   * Scans every unit of the app and returns true as soon as one has this unit as its parent; an
   * app with no units gives false.
   */
  private Boolean isParentUnit(String bizUnitId, String bizAppId) {
    List<AppFunctionPacketElement> appFunctionPackets = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getAppFunctionPackets();
    for (AppFunctionPacketElement appFunctionPacket : appFunctionPackets)
    {
      String parentId = appFunctionPacket.getParentId();
      if (parentId != null && parentId.equals(bizUnitId))
      {
        return Boolean.TRUE;
      }
    }
    return Boolean.FALSE;
  }

  /**
   * An unknown unit gives ""; a known unit returns its parent id as stored, which may be null.
   */
  private String getParentId(String bizUnitId, String bizAppId) {
    AppFunctionPacketElement functionPacket = appMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
    if (functionPacket == null)
    {
      return "";
    }
    else
    {
      return functionPacket.getParentId();
    }
  }

  /**
   * Goes to the static AppMetaServiceHelper directly; an unknown unit gives "".
   */
  private String getUnitNameById(String bizUnitId, String bizAppId) {
    AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
    if (functionPacket == null)
    {
      return "";
    }
    else
    {
      return functionPacket.getName().getLocaleValue();
    }
  }

  /**
   * True when any unit-to-form relation row points at this unit.
   */
  private Boolean hasPageList(String bizUnitId) {
    QFilter f1 = new QFilter("bizunit", "=", bizUnitId);
    QFilter[] filter = { f1 };
    return this.getORM().exists(BOS_DEVPORTAL_UNITRELFORM, filter);
  }

  /**
   * Deletes the unit, logs it, then selects the first remaining unit and shows its pages. The app
   * id comes from the page cache, so it must still be present when this runs.
   */
  private void deleteUnit(String bizUnitId) {
    String bizAppId = this.getPageCache().get(KEY_BIZAPPID);
    appMetaServiceHelper.deleteFunctionPacketById(bizUnitId, bizAppId);
    AppUtils.addLog("bos_devportal_bizunit", kd.bos.dataentity.resource.ResManager.loadKDString("删除", "BizPageListPlugin_41", BOS_DEVPORTAL_PLUGIN, new Object[0]), kd.bos.dataentity.resource.ResManager.loadKDString("删除功能分组", "BizPageListPlugin_42", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    this.getView().showSuccessNotification(kd.bos.dataentity.resource.ResManager.loadKDString("删除成功。", "BizPageListPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    AppMetadata appMetadata = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
    String type = appMetadata.getDevType();
    // For dev type "2" the first unit is taken from the parent app rather than the app itself.
    if ("2".equals(type))
    {
      bizAppId = appMetadata.getParentId();
    }
    String firstUnitId = this.getFirstUnitId(bizAppId);
    // With no units left, nothing is selected and no list is sent.
    if (firstUnitId.trim().length() == 0)
    {
    }
    else
    {
      JSONObject selectedUnit = new JSONObject();
      JSONObject selectedUnitName = new JSONObject();
      selectedUnit.put("selectedUnit", firstUnitId);
      AppFunctionPacketElement func = appMetaServiceHelper.getFunctionPacketById(firstUnitId, bizAppId, false);
      String firstUnitName = func.getName().getLocaleValue();
      selectedUnitName.put("selectedUnitName", firstUnitName);
      this.getView().getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITID", selectedUnit);
      this.getView().getService(IClientViewProxy.class).addAction("INIT_SELECTEDUNITNAME", selectedUnitName);
      JSONArray pageItems = this.getPageList(bizAppId, firstUnitId);
      JSONObject arg = new JSONObject();
      arg.put(KEY_BIZUNITID, firstUnitId);
      arg.put(KEY_BIZAPPID, bizAppId);
      this.getView().getService(IClientViewProxy.class).addAction("REFRESH_IMPORTPAGE_LIST", pageItems);
      this.refreshListFormLayout(pageItems, firstUnitId, bizAppId, "all", "AllFormModel", "number");
    }
  }

  /**
   * Returns the id of the first unit in the app's stored order, or "" when the app has none.
   */
  private String getFirstUnitId(String bizAppId) {
    String firstUnitId = "";
    AppMetadata metadata = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
    if (metadata.getAppFunctionPackets().size() > 0)
    {
      firstUnitId = ((AppFunctionPacketElement)metadata.getAppFunctionPackets().get(0)).getId();
    }
    return firstUnitId;
  }

  /**
   * Sends the pages of one unit with the filters in the argument; filters that are absent are
   * passed on as null.
   */
  private void listPage(JSONObject arg) {
    if (arg == null)
    {
      this.getView().showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("listPage方法接受参数为null", "BizPageListPlugin_44", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }
    else
    {
      String bizAppId = arg.getString(KEY_BIZAPPID);
      String bizUnitId = arg.getString(KEY_BIZUNITID);
      String deviceGroup = arg.getString(DEVICEGROUP);
      String pageItemPageGroup = arg.getString(PAGEITEMPAGEGROUP);
      String SortBizPageGroup = arg.getString(SORTBIZPAGEGROUP);
      JSONArray array = devportalUtil.getSelectedUnitPages(bizAppId, bizUnitId, deviceGroup, pageItemPageGroup, SortBizPageGroup);
      this.getView().getService(IClientViewProxy.class).addAction("REFRESH_PAGE_LIST", array);
    }
  }

  /**
   * Embeds the page list form in the container pagelist under a new random page id. That id is
   * cached as pagelistpageid so refreshListFormLayout can find the embedded view later.
   */
  private void initPageList(JSONObject arg) {
    FormShowParameter parameter = new FormShowParameter();
    String pageListPageId = UUID.randomUUID().toString();
    parameter.setFormId("bos_devp_pagelist");
    parameter.setPageId(pageListPageId);
    this.getPageCache().put(PAGELISTPAGEID, pageListPageId);
    parameter.getOpenStyle().setShowType(ShowType.InContainer);
    parameter.getOpenStyle().setTargetKey("pagelist");
    this.getView().showForm(parameter);
  }

  /**
   * Builds the page cards of one unit from three queries: the unit's page relations, all form
   * metadata of the app, and the current user's shortcuts. Returns null for an unknown unit.
   */
  @SuppressWarnings("deprecation")
  public JSONArray getPageList(String bizAppId, String bizUnitId) {
    AppFunctionPacketElement unitObject = appMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
    if (unitObject == null)
    {
      return null;
    }
    else
    {
      String unitType = null;
      if (unitObject != null)
      {
        unitType = unitObject.getType();
        // A unit type of a single space is treated as type "1".
        if (" ".equals(unitType))
        {
          unitType = "1";
        }
      }
      QFilter unitRelFormFilter = new QFilter("bizunit", "=", bizUnitId);
      QFilter unitRelFormFilter_1 = new QFilter("bizapp", "=", bizAppId);
      QFilter[] unitRelFormFilters = { unitRelFormFilter, unitRelFormFilter_1 };
      String unitrelformFields = "bizapp,bizunit,form";
      String formMetaFields = "id,number,name,modeltype,version,basedatafield,type,parentid," +
          "createdate,modifydate,modifierid,masterid,isextended," +
          "isinherit,enabled";
      QFilter[] formMetaFilters = { new QFilter("bizappid", "=", bizAppId) };
      long userId = Long.parseLong(RequestContext.get().getUserId());
      QFilter shortcutFilter = new QFilter("user", "=", userId);
      QFilter[] shortcutFilters = { shortcutFilter };
      String shortcutFields = "bizapp,bizpage";
      String orderby = "number asc";
      JSONArray pageArray = null;
      // The three data sets are opened one after the other and each is closed in its own finally
      // block, innermost first.
      DataSet unitRelFormDataSet = queryServiceHelper.queryDataSet(BOS_DEVPORTAL_UNITRELFORM, BOS_DEVPORTAL_UNITRELFORM, unitrelformFields, unitRelFormFilters, "form asc");
      Throwable unitRelFormError = null;
      try
      {
        DataSet formMetaDataSet = queryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", formMetaFields, formMetaFilters, "number asc");
        Throwable formMetaError = null;
        try
        {
          DataSet shortcutDataSet = queryServiceHelper.queryDataSet(BOS_DEVPORTAL_SHORTCUT, BOS_DEVPORTAL_SHORTCUT, shortcutFields, shortcutFilters, "bizpage asc");
          Throwable shortcutError = null;
          try
          {
            // getPageListSQL combines the three sets into the JSON array and orders it by number
            // ascending.
            pageArray = devportalUtil.getPageListSQL(bizAppId, unitType, unitRelFormDataSet, formMetaDataSet, shortcutDataSet, orderby, false);
          }
          catch (Throwable shortcutFailure)
          {
            shortcutError = shortcutFailure;
            // The failure is recorded before rethrowing so the finally block can attach any close
            // error to it as suppressed.
            throw shortcutFailure;
          }
          finally
          {
            if (shortcutDataSet != null)
            {
              // When the body failed, an error while closing is added as suppressed so the
              // original failure is the one that propagates; without a failure, a close error
              // propagates itself.
              if (shortcutError != null)
              {
                try
                {
                  shortcutDataSet.close();
                }
                catch (Throwable suppressed)
                {
                  shortcutError.addSuppressed(suppressed);
                }
              }
              else
              {
                shortcutDataSet.close();
              }
            }
          }
        }
        catch (Throwable formMetaFailure)
        {
          // If this query or anything inside failed, the outer data set is still closed by the
          // finally below.
          formMetaError = formMetaFailure;
          throw formMetaFailure;
        }
        finally
        {
          if (formMetaDataSet != null)
          {
            if (formMetaError != null)
            {
              try
              {
                formMetaDataSet.close();
              }
              catch (Throwable suppressed)
              {
                formMetaError.addSuppressed(suppressed);
              }
            }
            else
            {
              formMetaDataSet.close();
            }
          }
        }
      }
      catch (Throwable unitRelFormFailure)
      {
        unitRelFormError = unitRelFormFailure;
        throw unitRelFormFailure;
      }
      finally
      {
        if (unitRelFormDataSet != null)
        {
          if (unitRelFormError != null)
          {
            try
            {
              unitRelFormDataSet.close();
            }
            catch (Throwable suppressed)
            {
              unitRelFormError.addSuppressed(suppressed);
            }
          }
          else
          {
            unitRelFormDataSet.close();
          }
        }
      }
      return pageArray;
    }
  }

  /**
   * Opens the creation wizard. Production environments are refused first, then the addnewpage
   * permission and lock check and the page permission.
   */
  private void newEntrance(JSONObject arg) {
    if (EnvTypeHelper.isProductEnv())
    {
      String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "PageListLayoutPlugin_20", "bos-devportal-plugin", new Object[0]);
      this.getView().showErrorNotification(errorMsg);
      return;
    }
    else if (!this.verifyPermissionAndLock(arg, "addnewpage"))
    {
      return;
    }
    else
    {
      boolean isHasPermisson = this.appUtils.checkPagePermission("bos_devportal_bizpagelist", "47156aff000000ac");
      if (!isHasPermisson)
      {
        this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizPageListPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        return;
      }
      else
      {
        String SortBizPageGroup = arg.getString(SORTBIZPAGEGROUP);
        String deviceGroup = arg.getString(DEVICEGROUP);
        String pageItemPageGroup = arg.getString(PAGEITEMPAGEGROUP);
        String bizapptype = arg.getString("bizapptype");
        String bizAppId = arg.getString(KEY_BIZAPPID);
        String bizUnitId = arg.getString(KEY_BIZUNITID);
        // The filters and ids are cached for handleNewPageWindowClose, which uses them to reopen
        // the list and the designer.
        this.getPageCache().put(SORTBIZPAGEGROUP, SortBizPageGroup);
        this.getPageCache().put(DEVICEGROUP, deviceGroup);
        this.getPageCache().put(PAGEITEMPAGEGROUP, pageItemPageGroup);
        this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
        this.getPageCache().put(KEY_BIZAPPID, bizAppId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_entrance");
        parameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("创建向导", "BizPageListPlugin_45", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // bizAppType is passed only when the client sent one.
        if (bizapptype != null)
        {
          parameter.setCustomParam("bizAppType", bizapptype);
        }
        parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
        parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "newPageWindowClose");
        parameter.setCloseCallBack(callBack);
        parameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(parameter);
      }
    }
  }

  /**
   * Opens the delete confirmation for one page after the permission and lock check, a production
   * check, ownership, page permission and a per-resource check.
   */
  private void deletePageConfirm(JSONObject arg) {
    String bizAppId = arg.getString(KEY_BIZAPPID);
    if (!this.verifyPermissionAndLock(arg, "deletepage"))
    {
      return;
    }
    // In production only print templates may be deleted: a form with modeltype PrintModel
    // continues, while BillFormModel, an unknown form or a blank id is refused.
    if (EnvTypeHelper.isProductEnv())
    {
      boolean enableDelete = false;
      String formId = arg.getString(FORMID);
      if (StringUtils.isNotBlank(formId))
      {
        DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", "modeltype");
        String modelType = form == null ? "" : form.getString("modeltype");
        if (StringUtils.isNotBlank(modelType) && "PrintModel".equals(modelType))
        {
          enableDelete = true;
        }
      }
      if (!enableDelete)
      {
        String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "PageListLayoutPlugin_20", "bos-devportal-plugin", new Object[0]);
        this.getView().showErrorNotification(errorMsg);
        return;
      }
    }

    if (!this.appUtils.checkResourceBelongsToCurDeveloper(bizAppId))
    {
      this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
    }
    else
    {
      boolean isHasPermisson = this.appUtils.checkPagePermission("bos_devportal_bizpagelist", "4715e1f1000000ac");
      if (!isHasPermisson)
      {
        this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizPageListPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      }
      else
      {
        String formId = arg.getString(FORMID);
        boolean checkDeleteResource = this.appUtils.checkDeleteResource(formId, bizAppId, this.getView(), "page", "devportal");
        if (!checkDeleteResource)
        {
          return;
        }
        else
        {
          String formName = arg.getString("formname");
          String bizUnitId = arg.getString(KEY_BIZUNITID);
          String isCollection = arg.getString(ISCOLLECTION);
          String jSessionId = arg.getString(SVNMSG);
          String SortBizPageGroup = arg.getString(SORTBIZPAGEGROUP);
          String deviceGroup = arg.getString(DEVICEGROUP);
          String pageItemPageGroup = arg.getString(PAGEITEMPAGEGROUP);
          // The source uses the same "id-collected" form as bulk deletes, for example "abc-true",
          // so the confirmation form gets one format for both.
          String source = formId + "-" + isCollection;
          JSONArray pageArray = new JSONArray();
          pageArray.add(source);
          // Stored under the camel-case key bizAppId, the one handlePageDeleteCallBack reads.
          this.getPageCache().put(BIZAPPID, bizAppId);
          this.getPageCache().put(SORTBIZPAGEGROUP, SortBizPageGroup);
          this.getPageCache().put(DEVICEGROUP, deviceGroup);
          this.getPageCache().put(PAGEITEMPAGEGROUP, pageItemPageGroup);
          this.getPageCache().put(FORMID, formId);
          this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
          this.getPageCache().put(ISCOLLECTION, isCollection);
          FormShowParameter parameter = new FormShowParameter();
          parameter.getOpenStyle().setShowType(ShowType.Modal);
          parameter.setFormId("bos_devportal_confirmdel");
          parameter.setCustomParam("message", String.format(kd.bos.dataentity.resource.ResManager.loadKDString("确定删除页面%s吗？", "BizPageListPlugin_46", BOS_DEVPORTAL_PLUGIN, new Object[0]), formName));
          parameter.setCustomParam("source", pageArray.toJSONString());
          parameter.setCustomParam("type", "page");
          parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
          parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
          parameter.setCustomParam(JSESSIONID, jSessionId);
          parameter.setCloseCallBack(new CloseCallBack(this, "pageDeleteCallBack"));
          this.getView().showForm(parameter);
        }
      }
    }
  }

  /**
   * Lets extension plugins handle or cancel opening the designer first; if none cancels, the page
   * whose id is in the argument opens in the designer.
   */
  private void gotoPageDesinger(JSONObject arg) {
      GotoPageDesingerEvent event = new GotoPageDesingerEvent();
      event.setFormView(this.getView());
      event.setArgs(Collections.unmodifiableMap(arg.getInnerMap()));

      getExtPluginPluginProxy().callReplace(extPlugin -> {
          extPlugin.gotoPageDesinger(event);
          return null;
      });
      if(event.isCancel()){
          return;
      }

    String id = arg.getString("id");

    DevportalUtil.gotoPageDesinger(this.getView(), id, BOS_DEVPORTAL_BIZPAGELIST);
  }

  /**
   * Toggles the current user's shortcut for a page in an app and sends the new state to the client
   * as isCollected.
   */
  private void collectPage(JSONObject arg) {
    String bizAppId = arg.getString(KEY_BIZAPPID);
    String bizPageId = arg.getString("bizpageid");
    String userid = RequestContext.get().getUserId();
    QFilter q1 = new QFilter(BIZAPP, "=", bizAppId);
    QFilter q2 = new QFilter("user", "=", Long.valueOf(userid));
    QFilter q3 = new QFilter("bizpage", "=", bizPageId);
    QFilter[] filters = { q1, q2, q3 };
    // The same three filters find the existing shortcut, so there is at most one per user, app and
    // page through this method.
    boolean exists = this.queryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
    JSONObject data = new JSONObject();
    if (exists)
    {
      // The row's id is read and the row deleted by primary key.
      String pkId = this.queryServiceHelper.queryOne(BOS_DEVPORTAL_SHORTCUT, "id", filters).getString("id");
      Object[] pkIds = { pkId };
      MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
      this.deleteService.delete(met, pkIds);
      AppUtils.addLog("bos_formmeta", kd.bos.dataentity.resource.ResManager.loadKDString("取消收藏", "BizPageListPlugin_55", BOS_DEVPORTAL_PLUGIN, new Object[0]), kd.bos.dataentity.resource.ResManager.loadKDString("取消表单的收藏", "BizPageListPlugin_56", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      data.put(IS_COLLECTION, Boolean.FALSE);
    }
    else
    {
      // A new shortcut row is created with the user, app and page.
      DynamicObject shortcut = businessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_SHORTCUT);
      shortcut.set("user", Long.valueOf(userid));
      shortcut.set(BIZAPP, bizAppId);
      shortcut.set("bizpage", bizPageId);
      MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
      this.saveService.save(met, new DynamicObject[] { shortcut });
      AppUtils.addLog("bos_formmeta", kd.bos.dataentity.resource.ResManager.loadKDString("收藏", "BizPageListPlugin_57", BOS_DEVPORTAL_PLUGIN, new Object[0]), kd.bos.dataentity.resource.ResManager.loadKDString("保存表单的收藏", "BizPageListPlugin_58", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      data.put(IS_COLLECTION, Boolean.TRUE);
    }
    this.getView().getService(IClientViewProxy.class).addAction("isCollected", data);
  }

  /**
   * Opens the insert-page form for the selected unit. The ids are cached under camel-case keys for
   * handleInsertPage.
   */
  private void openMovePageWindow(JSONObject arg) {
    String bizAppId = arg.getString("bizappid");
    String bizUnitId = arg.getString("bizunitid");
    String bizCloudId = this.getPageCache().get("bizCloudId");
    this.getPageCache().put("bizUnitId", bizUnitId);
    this.getPageCache().put("bizAppId", bizAppId);
    AppFunctionPacketElement unitObject = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
    // A blank unit id or an unknown unit shows a tip instead of opening the form.
    if (unitObject == null || StringUtils.isBlank(bizUnitId))
    {
      this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("请先选中一个功能分组，在功能分组下引入页面。", "BizPageListPlugin_59", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }
    else
    {
      FormShowParameter parameter = new FormShowParameter();
      parameter.setFormId("bos_devportal_insertpage");
      parameter.setCustomParam("bizcloudid", bizCloudId);
      parameter.setCustomParam("bizappid", bizAppId);
      parameter.setCustomParam("bizunitid", bizUnitId);
      // A fresh page id is used for the form and also passed to it as a custom parameter.
      String pageId = UUID.randomUUID().toString();
      parameter.setPageId(pageId);
      parameter.setCustomParam("pageId", pageId);
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setCloseCallBack(new CloseCallBack(this, "insert_page"));
      this.getView().showForm(parameter);
    }
  }

  /**
   * Previews a page. Card models are shown on the client from form metadata; other models open the
   * preview form.
   */
  private void preview(JSONObject arg) {
    if (arg != null)
    {
      Map<String, Object> map = new HashMap<>();
      String devType = arg.getString(DEVTYPE);
      String modelType = arg.getString(MODELTYPE);
      String tag = arg.getString("tag");
      if ("CardModel".equals(modelType))
      {
        String formNumber = arg.getString(KEY_NUMBER);
        // A card without a number shows nothing.
        if (StringUtils.isBlank(formNumber))
        {

        }
        else
        {
          String formId = arg.getString(FORMID);
          FormMetadata meta = (FormMetadata)this.metadataDao.readMeta(formId, MetaCategory.Form);
          Map<String, Object> config = new HashMap<>(16);
          config.put("type", "cardform");
          config.put("formId", formNumber);
          config.put("appId", this.bizAppServiceHelp.getAppIdByFormNum(formNumber));
          config.put("pageId", this.getView().getPageId());
          config.put("language", meta.getRootAp().getLanguage());
          // Width, height and style are included only when the root control defines them.
          if (meta.getRootAp().getWidth() != null) {
            config.put("width", meta.getRootAp().getWidth().toString());
          }
          if (meta.getRootAp().getHeight() != null) {
            config.put("height", meta.getRootAp().getHeight().toString());
          }
          config.put("backgroundColor", meta.getRootAp().getBackColor());
          Style style = meta.getRootAp().getStyle();
          if (style != null) {
            config.put("style", style.getStyle());
          }
          String mobDomainUrl = UrlService.getMobileDomainContextUrl();
          config.put("ajaxUrl", mobDomainUrl);
          IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
          clientViewProxy.addAction("showForm", config);
        }
      }
      else
      {
        // Name and number come from the argument unless dev type is "2" or dev type is "1" with
        // tag "2". In those cases they come from the runtime form of the master's number when both
        // its config and root exist, else the argument values are kept.
        if (!"2".equals(devType) && (!"1".equals(devType) || !"2".equals(tag)))
        {
          map.put(FORMNAME, arg.getString("name"));
          map.put("formnumber", arg.getString(KEY_NUMBER));
        }
        else
        {
          String masterId = arg.getString(KEY_MASTERID);
          String formNumber = this.metadataDao.getNumberById(masterId);
          FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
          FormRoot formRoot = FormMetadataCache.getRootControl(formNumber);
          String name = arg.getString("name");
          String number = arg.getString(KEY_NUMBER);
          if (formConfig != null && formRoot != null)
          {
            name = formConfig.getCaption().getLocaleValue();
            number = formRoot.getKey();
          }
          map.put(FORMNAME, name);
          map.put("formnumber", number);
        }

        map.put("devtype", devType);
        map.put(FORMID, arg.getString(FORMID));
        map.put(MODELTYPE, modelType);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_pagepreview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(map);
        parameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("预览与调试", "BizPageListPlugin_60", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        this.getView().showForm(parameter);
      }
    }
  }

  /**
   * Opens the import form for the selected unit. Production environments are refused; only the
   * importpage permission is checked, not the lock.
   */
  private void importPage(JSONObject arg) {
    if (EnvTypeHelper.isProductEnv())
    {
      String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "PageListLayoutPlugin_20", "bos-devportal-plugin", new Object[0]);
      this.getView().showErrorNotification(errorMsg);
      return;
    }
    else
    {
      // The app id arrives under appid here and is cached as bizAppId.
      String bizAppId = arg.getString(APPID);
      this.getPageCache().put(BIZAPPID, bizAppId);
      String selectedUnitId = arg.getString("selectedunitid");
      if (StringUtils.isBlank(selectedUnitId))
      {
        this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("请先创建功能分组。", "BizPageListPlugin_61", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      }
      else
      {
        String appId = this.devportalVerify.getBizAppId(arg);
        boolean isPermission = this.devportalVerify.verifyPermission("importpage", appId);
        if (!isPermission)
        {
          this.getView().showTipNotification(DevportalVerify.getNoPermissionTip());
        }
        else
        {
          this.getPageCache().put("selectedUnitId", selectedUnitId);
          FormShowParameter parameter = new FormShowParameter();
          parameter.getOpenStyle().setShowType(ShowType.Modal);
          parameter.setFormId("bos_devp_importpage");
          parameter.setCustomParam(KEY_BIZUNITID, selectedUnitId);
          parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
          CloseCallBack callBack = new CloseCallBack(this, "importpagecallback");
          parameter.setCloseCallBack(callBack);
          this.getView().showForm(parameter);
          // The import is logged when the form opens, before any page is imported.
          AppUtils.addLog("bos_formmeta", kd.bos.dataentity.resource.ResManager.loadKDString("导入", "BizPageListPlugin_62", BOS_DEVPORTAL_PLUGIN, new Object[0]), kd.bos.dataentity.resource.ResManager.loadKDString("导入表单", "BizPageListPlugin_63", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
      }
    }
  }

  /**
   * Opens the export form for one page after the permission and lock check; the export is logged
   * when the form opens.
   */
  private void exportPage(JSONObject arg) {
    if (!this.verifyPermissionAndLock(arg, null))
    {
      return;
    }
    String bizAppId = arg.getString(KEY_BIZAPPID);
    String bizFormid = arg.getString("bizid");
    String bizFormNumber = arg.getString(BIZNUMBER);
    String bizunitId = arg.getString(KEY_BIZUNITID);
    this.getPageCache().put(KEY_BIZAPPID, bizAppId);
    this.getPageCache().put("bizformid", bizFormid);
    this.getPageCache().put("bizformnumber", bizFormNumber);
    FormShowParameter parameter = new FormShowParameter();
    parameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("导出页面", "BizPageListPlugin_64", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
    parameter.setCustomParam(KEY_BIZUNITID, bizunitId);
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setFormId("bos_devp_exportsource");
    parameter.setCustomParam("bizid", bizFormid);
    parameter.setCustomParam("bizformnumber", bizFormNumber);
    parameter.setCustomParam("type", "PAGE_TYPE");
    CloseCallBack callBack = new CloseCallBack(this, "exportsourcecallback");
    parameter.setCloseCallBack(callBack);
    this.getView().showForm(parameter);
    AppUtils.addLog("bos_formmeta", kd.bos.dataentity.resource.ResManager.loadKDString("导出", "BizPageListPlugin_65", BOS_DEVPORTAL_PLUGIN, new Object[0]), kd.bos.dataentity.resource.ResManager.loadKDString("导出表单", "BizPageListPlugin_66", BOS_DEVPORTAL_PLUGIN, new Object[0]));
  }

  /**
   * Opens a form picker listing pages that can be inherited, from the current app, its referenced
   * app and, for dev type "2", the apps on its inherit path.
   */
  private void fastInheritPage(JSONObject arg) {
    if (!this.verifyPermissionAndLock(arg, "fastinherit"))
    {
      return;
    }
    String bizAppId = arg.getString(APPID);
    String bizUnitId = arg.getString(UNITID);
    AppMetadata metadata = appMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
    String refAppId = metadata.getAppElement().getRefAppId();
    ArrayList<String> list = new ArrayList<>();
    list.add(bizAppId);
    ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_formmeta", false);
    if (listShowParameter != null)
    {
      listShowParameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("表单选择页面", "BizPageListPlugin_67", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      listShowParameter.setFormId("bos_devp_formtreelistf7");
      if (StringUtils.isNotBlank(refAppId))
      {
        list.add(refAppId);
      }
      String appType = metadata.getDevType();
      String inheritPath = metadata.getInheritPath();
      // The inherit path is a comma list; "a,b" adds a and b, a single id is added as is.
      if ("2".equals(appType))
      {
        if (inheritPath.contains(","))
        {
          String[] inheritPaths = inheritPath.split(",");
          for (String inherit : inheritPaths)
          {
            list.add(inherit);
          }
        }
        else
        {
          list.add(inheritPath);
        }
      }
      listShowParameter.setCustomParam("bizappids", list);
      List<QFilter> qFilters = new ArrayList<>();
      // The picker excludes print templates and forms of type "2", and forms whose isinherit is
      // "0".
      QFilter filter = new QFilter("modeltype", "!=", "PrintModel");
      QFilter filter1 = new QFilter(ISINHERIT, "!=", "0");
      listShowParameter.setCustomParam("runtime", Boolean.FALSE);
      QFilter q = new QFilter("type", "!=", "2");
      filter.and(q);
      if ("2".equals(appType))
      {
        // apptype is cached only for dev type "2", for handleFastInheritCallBack to pass on.
        this.getPageCache().put(APPTYPE, "2");
      }
      qFilters.add(filter);
      qFilters.add(filter1);
      ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, (String)null);
      listShowParameter.setListFilterParameter(listFilterParameter);
      listShowParameter.setCloseCallBack(new CloseCallBack(this, "fastInheritCallBack"));
      this.getView().showForm(listShowParameter);
      // These entries are read by handleFastInheritCallBack; the app id list is cached as a JSON
      // string.
      this.getPageCache().put(UNITID, bizUnitId);
      this.getPageCache().put(CURRENTAPPID, bizAppId);
      this.getPageCache().put(BIZAPPIDS, SerializationUtils.toJsonString(list));
    }
  }

  /**
   * Saves one page's metadata to the repository with the cached git session id. Any failure is
   * logged at info level and swallowed, so callers always continue.
   */
  private void saveMetadataToRepository(String bizAppId, String id) {
    try
    {
      GitSaveMetadata saveMetadata = new GitSaveMetadata();
      String gitSessionId = this.getPageCache().get("gitSessionId");
      saveMetadata.saveMetadataToRepository(gitSessionId, bizAppId, id, "page");
    }
    catch (Exception e)
    {
      log.info("git save metadata error", e);
    }
  }

  /**
   * Opens the copy dialog for a page after checking that its kind may be copied.
   */
  private void copyPage(JSONObject arg) {
    Object appId = arg.get("appId");
    // When only appId is sent, it is copied into bizappid so the permission check finds the app.
    if (appId != null && arg.get(KEY_BIZAPPID) == null)
    {
      arg.put(KEY_BIZAPPID, appId);
    }
    if (!this.verifyPermissionAndLock(arg, null))
    {
      return;
    }
    String id = arg.getString("id");
    String modelType = "";
    if (StringUtils.isNotBlank(id))
    {
      String selectSql = " select fid,fentityid,fmodeltype,ftype from t_meta_formdesign where fid= ? ";
      List<SqlParameter> params = new ArrayList<>(10);
      // The id is bound as a parameter of SQL type 12, VARCHAR in java.sql.Types.
      params.add(new SqlParameter("fid", 12, id));
      boolean shouldReturn = false;
      try
      {
        DataSet dataSet = this.idb.queryDataSet(BizPageListPlugin.class.getName(), DBRoute.meta, selectSql, params.toArray(new SqlParameter[0]));
        Throwable readError = null;
        try
        {
          // Only the first row is used; with no row the method returns from inside the try, and
          // the finally still closes the data set.
          Row firstRow = dataSet.hasNext() ? dataSet.next() : null;
          if (firstRow != null)
          {
            modelType = firstRow.getString("fmodeltype");
            // Print models are checked first, so they skip the other checks and are refused only
            // when old print is closed.
            if ("PrintModel".equals(modelType))
            {
              if (this.getOrCreateDesignService().isOldPrintClose()) {
        	  this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString(
        			  "旧打印模版已不再支持复制，请使用新打印。", "BizPageListPlugin_91", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        	  shouldReturn = true;
              }
            }
            else if (!this.enableCopy(modelType))
            {
              this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("该单据类型不支持复制。", "BizPageListPlugin_93", BOS_DEVPORTAL_PLUGIN, new Object[0]));
              shouldReturn = true;
            }
            else if (StringUtils.equals("2", firstRow.getString("ftype")))
            {
              this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("扩展单据不支持复制。", "BizPageListPlugin_92", BOS_DEVPORTAL_PLUGIN, new Object[0]));
              shouldReturn = true;
            }
            else if (!StringUtils.equals(firstRow.getString("fid"), firstRow.getString("fentityid")))
            {
              this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("布局不支持复制。", "BizPageListPlugin_94", BOS_DEVPORTAL_PLUGIN, new Object[0]));
              shouldReturn = true;
            }
          }
          else
          {
            return;
          }
        }
        catch ( Throwable readFailure )
        {
          readError = readFailure;
          throw readFailure;
        }
        finally
        {
          if (dataSet != null)
          {
            if (readError != null)
            {
              try
              {
                dataSet.close();

              }
              catch ( Throwable closeFailure )
              {
                readError.addSuppressed(closeFailure);
              }
            }
            else
            {
              dataSet.close();
            }
          }
        }
      }
      catch ( Exception exception )
      {
        // A query failure is logged and the copy dialog still opens with an empty model type.
        log.error(exception);
      }

      if (shouldReturn)
      {
        return;
      }
    }

    FormShowParameter parameter = new FormShowParameter();
    // Print models use bos_devportal_copypage; every other kind uses bos_devportal_formcopy.
    if (StringUtils.equals("PrintModel", modelType))
    {
      parameter.setFormId("bos_devportal_copypage");
    }
    else
    {
      parameter.setFormId("bos_devportal_formcopy");
    }
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCustomParam("pagename", arg.getString("name"));
    parameter.setCustomParam(PAGENUMBER, arg.getString(KEY_NUMBER));
    // The app id for the dialog is read from appId.
    parameter.setCustomParam(KEY_BIZAPPID, arg.getString("appId"));
    parameter.setCustomParam(KEY_BIZUNITID, arg.getString(KEY_BIZUNITID));
    parameter.setCustomParam("bizformid", arg.getString("id"));
    this.getPageCache().put(KEY_BIZUNITID, arg.getString(KEY_BIZUNITID));
    CloseCallBack callBack = new CloseCallBack(this, "copypagecallback");
    parameter.setCloseCallBack(callBack);
    this.getView().showForm(parameter);
  }

  /**
   * Only BaseFormModel and BillFormModel may be copied.
   */
  private boolean enableCopy(String modelType) {
    switch (modelType)
    {
      case "BaseFormModel":
      case "BillFormModel":
        return true;
      default:
        return false;
    }
  }

  /**
   * Opens the move-page form after the permission and lock check; a null argument shows a message
   * instead.
   */
  private void movePage(JSONObject arg) {
    if (arg == null)
    {
      this.getView().showMessage(ResManager.loadKDString("movePage接收的参数为null", "BizPageListPlugin_68", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }
    else if (!this.verifyPermissionAndLock(arg, null))
    {
      return;
    }
    else
    {
      String bizAppId = arg.getString(KEY_BIZAPPID);
      String bizUnitId = arg.getString(KEY_BIZUNITID);
      String bizFormId = arg.getString(BIZID);
      String entityId = arg.getString(ENTITYID);
      FormShowParameter parameter = new FormShowParameter();
      parameter.setFormId("bos_devportal_movepage");
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setCustomParam(KEY_BIZAPPID, bizAppId);
      parameter.setCustomParam(KEY_BIZUNITID, bizUnitId);
      parameter.setCustomParam("bizformid", bizFormId);
      parameter.setCustomParam("bizentityid", entityId);
      CloseCallBack callBack = new CloseCallBack(this, "movepagecallback");
      parameter.setCloseCallBack(callBack);
      this.getView().showForm(parameter);
    }
  }

  /**
   * Opens the hierarchy view of one form; its close handler moves the list to the page chosen
   * there.
   */
  private void view(JSONObject arg) {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("bos_devportal_hierarchy");
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCustomParam(FORMID, arg.get(BIZID));
    CloseCallBack callBack = new CloseCallBack(this, "viewcallback");
    parameter.setCloseCallBack(callBack);
    this.getView().showForm(parameter);
  }

  /**
   * Opens the extension dialog for one page, after the extensibility check, the permission and
   * lock check, extension plugins and the extension count check.
   */
  private void extendForm(JSONObject arg) {
    String extbizAppId = arg.getString(KEY_BIZAPPID);
    String bizUnitId = arg.getString(KEY_BIZUNITID);
    String bizformId = arg.getString(BIZID);
    // The page name is read from the stored form metadata before any check runs.
    LocaleString bizPageName = ((FormMetadata) MetadataDao.readMeta(bizformId, MetaCategory.Form)).getName();
    String bizPageNumber = arg.getString(BIZNUMBER);
    String modelType = arg.getString(MODELTYPE);
    String selectFields = "isextended,modeltype";
    DynamicObject oriForm = businessDataServiceHelper.loadSingleFromCache(bizformId, BOS_FORMMETA, selectFields);
    // A missing form row counts as extensible; only isextended false stops here.
    boolean isExtended = oriForm == null ? true : oriForm.getBoolean(ISEXTENDED);
    if (!isExtended)
    {
      this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("本页面不允许被扩展。", "PageListLayoutPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }
    else
    {
      boolean verifyPermissionAndLock = this.verifyPermissionAndLock(arg, null);
      if (!verifyPermissionAndLock)
      {
        return;
      }
      else
      {
        // A PCLayout page passes its original form's model type instead.
        if (oriForm != null && "PCLayout".equals(modelType))
        {
          modelType = oriForm.getString(MODELTYPE);
        }

        String entityId = arg.getString(ENTITYID);
        BeforeExtendFormEvent event = new BeforeExtendFormEvent();
        event.setArgs(Collections.unmodifiableMap(arg.getInnerMap()));
        getExtPluginPluginProxy().callReplace(extPlugin -> {
            extPlugin.beforeExtendForm(event);
            return null;
        });
        if(event.isCancel()){
         this.getView().showTipNotification(event.getCancelMessage());
         return;
        }

        // The dialog opens only when the count is "0"; any other value shows that the page may be
        // extended once.
        String count = this.devportalUtil.getParallelExtCountByIsv(bizformId, BOS_FORMMETA, "parentid");
        if ("0".equals(count))
        {
          this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
          this.getPageCache().put("extbizAppId", extbizAppId);
          FormShowParameter parameter = new FormShowParameter();
          parameter.setFormId("bos_devp_extappextpage");
          parameter.setCustomParam("extBizAppId", extbizAppId);
          parameter.setCustomParam("oriBizunitId", bizUnitId);
          parameter.setCustomParam("oriFormId", bizformId);
          parameter.setCustomParam("oriBizPageName", bizPageName);
          parameter.setCustomParam("oriBizPageNumber", bizPageNumber);
          parameter.setCustomParam("modelType", modelType);
          parameter.setCustomParam(ENTITYID, entityId);
          parameter.getOpenStyle().setShowType(ShowType.Modal);
          parameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("扩展页面", "BizPageListPlugin_69", BOS_DEVPORTAL_PLUGIN, new Object[0]));
          CloseCallBack callBack = new CloseCallBack(this, "extendPageWindowClose");
          parameter.setCloseCallBack(callBack);
          this.getView().showForm(parameter);
        }
        else
        {
          this.getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("该页面只允许扩展1次。", "BizPageListPlugin_70", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
      }
    }
  }

  /**
   * Updates the embedded page list view, if one was registered by initPageList and still exists,
   * with new table data and the current filters.
   */
  private void refreshListFormLayout(JSONArray pageArray, String bizUnitId, String bizAppId, String deviceType, String bizPageModelType, String sortBizPageGroupType) {
    if (this.getPageCache().get("pagelistpageid") != null)
    {
      String pageListPageId = this.getPageCache().get("pagelistpageid");
      IFormView view = this.getView().getView(pageListPageId);
      if (view != null)
      {
        // The rows go in as a JSON string custom parameter, and ids and filters into that view's
        // own page cache, before its data is rebuilt.
        view.getFormShowParameter().setCustomParam("tabledata", pageArray.toJSONString());
        IPageCache cache = view.getService(IPageCache.class);
        cache.put(KEY_BIZUNITID, bizUnitId);
        cache.put(KEY_BIZAPPID, bizAppId);
        cache.put(BIZ_CLOUDID, this.getPageCache().get(BIZCLOUDID));
        cache.put("devicetype", deviceType);
        cache.put("pagetype", bizPageModelType);
        cache.put("sortrule", sortBizPageGroupType);
        // New data is created between beginInit and endInit, then the view is updated and its
        // actions sent in this response.
        view.getModel().beginInit();
        view.getModel().createNewData();
        view.getModel().endInit();
        view.updateView();
        this.getView().sendFormAction(view);
      }
    }
  }

  /**
   * Writes a metadata log entry with a new global id; failures are logged and swallowed so the
   * calling operation still completes.
   */
  private void writeLog(String formId, String formNumber, MetaLogType type) {
    try
    {
      long fid = DB.genGlobalLongId();
      MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
      logService.addMetaLog(formId, formNumber, type.getValue(), fid, MetaType.Form.getValue());
    }
    catch (Exception e)
    {
      log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
    }
  }

  /**
   * Creates the print designer service by class name on first call and keeps it in the static
   * field for all later calls in every instance.
   */
  protected IFormDesignService getOrCreateDesignService()
  {
      if ( formDesignService == null )
      {
    	  formDesignService = (IFormDesignService)TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
      }
      return formDesignService;
  }
}
