/*
 * Server-side plugin for the form designer page. On bind it loads stored designer metadata, or
 * builds a blank or print template, and opens it in the main FormDesigner control. It lets the
 * user move between that control and a sub-designer for the list, mobile and mobile-list views,
 * and it handles save, preview, export, publish, XML editing and the metadata log. Handlers across
 * requests share state only through page cache keys such as "id", "modelType", MODIFY_DATE,
 * MERGE_VERSION, LOCALE_ITEMS, OLD_METADATA, DESIGNER and the ref-field caches. afterBindData
 * writes these keys first, and saveData and the callbacks read and refresh them later. Before
 * saving, switching views or returning to the main tab, commitSubDesignerData copies sub-designer
 * edits back into the main content; modal forms come back in through closedCallBack.
 */
package kd.bos.designer;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.bizobjext.BizObjectExtDesignerPlugin;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.designer.bizobjext.ExtDeployDesignerData;
import kd.bos.designer.bizobjext.TempSaveDesignerData;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.designer.dao.LibAddress;
import kd.bos.designer.dao.MetadataUtil;
import kd.bos.designer.dao.OperationInfo;
import kd.bos.designer.property.BillListCDWDesignerPlugin;
import kd.bos.designer.property.ListDesignerValidator;
import kd.bos.designer.property.MobBillDesignerPlugin;
import kd.bos.devportal.common.FieldsType;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.AfterAddControlEvent;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.CreateOperationUtils;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.isv.IsvParamCache;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignerMetas;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.MetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.service.IFormDesignService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.servicehelper.util.GitPermissionUtil;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

/**
 * Also acts as listener for tab switches, which reset the sub-designer sidebar; for key presses,
 * where Ctrl+S saves; and for controls added at runtime, where card entry operations are
 * synchronised into the designer content.
 */
public class FormDesignerPlugin extends AbstractFormDesignerPlugin implements TabSelectListener, ShortCutKeyListener, AfterAddControlListener{
	private static final Log log = LogFactory.getLog(FormDesignerPlugin.class);
	/**
	 * Action id of the deploy page opened by the test-deploy button. closedCallBack matches it
	 * case-insensitively and then saves the deployed content.
	 */
	public static final String CALLBACK_DOPUBLISH = "dopublish";
	/**
	 * 服务
	 */
	private static IFormDesignService formDesignService;

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	/**
	 * The value "modelType" is the same key that afterBindData, initDesignerView and isPrintModel
	 * use as a literal, so the constant and the literal address one page cache entry.
	 */
	private static final String MODE_TYPE = "modelType";
	private static final String CONTEXT = "context";
	private static final String VALUE = "value";
	private static final String LANGUAGE = "language";
	private static final String DESIGNER_PARAMS = "designerparams";
	private static final String FORM_ID = "formId";
	private static final String FORM_META = "formmeta";
	private static final String BIZ_APPID = "bizappid";
	private static final String OPEN_FORM_ID="openformid";
	private static final String LOCALE_ITEMS = "localeItems";
	private static final String ENTITY_TREE = "entitytree";
	private static final String OUTLINE = "outline";
	private static final String OLD_METADATA = "oldmetadata";
	private static final String REALTIME_METADATA = "realtimemetadata";
	private static final String MODIFY_DATE = "modifyDate";
	private static final String IS_OLD_VIEW = "isOldView";
	private static final String ITEMS = "Items";
	private static final String ENTITY_META = "entitymeta";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String ZH_CN = "zh_CN";
	private static final String PARAM_TYPE = "paramType";
	private static final String GET_USER_THEME = "getUserTheme";

	private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
	private static final String BIZ_UNIT = "bizunit";

	/* 按钮集合 */
	public static final String NUMBER = "number";
	public static final String PREVIEW = "preview";
	public static final String EXPORT = "export";
	public static final String LIST_PREVIEW = "listpreview";
	public static final String PUBLISH = "publish";
	public static final String SAVE = "save";
	//新增测试保存按钮
	public static final String TEST_SAVE = "testsave";
	//新增测试部署按钮
	public static final String TEST_DEPLOY = "testdeploy";
	public static final String BTN_PC = "btnpc";
	public static final String BTN_MOBILE = "btnmobile";
	public static final String BTN_PC_LIST = "btnpclist";
	public static final String BTN_MOBILE_LIST = "btnmobilelist";
	public static final String BTN_XML = "btnxml";
	public static final String BTN_LOG = "btnlog";
	public static final String BTN_USER = "btnuser";
	/* ControlId */
	public static final String LIST_META = "ListMeta";
	public static final String MOB_META = "MobMeta";
	public static final String MOB_LIST_META = "MobListMeta";

	public static final String FORM_DESIGNER = "formdesigner";
	public static final String SUB_FORM_DESIGNER = "subformdesigner";

	public static final String TAB_DESIGNERS = "tabdesigners";

	/* 当前界面中使用的PageCache的Key */
	public static final String DESIGNER = "designer";

	/* 初始化超级管理员头像 */
	public static final String SUPERADMIN_DEFAULT_ICON = "/icons/pc/other/superAdministrators_38_38.png";
	/**
	 * 默认的开发商
	 */
	public static final String ISV_KINGDEE = "kingdee";
	/**
	 * Suffix appended by autoExtendedNumber, and the length it keeps when the number is cut to 25
	 * characters.
	 */
	public static final String FORM_EXT = "_ext";
	/**
	 * Page cache key for the merge version read at bind time; checkMetadataVersion refuses to save
	 * when the stored version has changed since then.
	 */
	private static final String MERGE_VERSION = "mergeVersion";
	private static final String SHOW_FORM_LANG_PARAM = "formConfigShowLang";
	private static final String GITMSG = "gitmsg";

	protected static final String DO_DELETE = "doDelete";
	protected static final String DELETE_FILED_REFERENCED_LIST = "deleteReferencedList";

	/**
	 * Page cache keys holding the ids of controls to prune from the list, mobile and mobile-list
	 * metas; dealDeleteControlApContent reads one key per sub-meta.
	 */
	protected static final String DELETE_FILED_REFERENCED_LIST_LIST_META = "deleteReferencedList_ListMeta";
	protected static final String DELETE_FILED_REFERENCED_LIST_MOB_META = "deleteReferencedList_MobMeta";
	protected static final String DELETE_FILED_REFERENCED_LIST_MOB_LIST_META = "deleteReferencedList_MobListMeta";

	/**
	 * Close-callback id of the metadata log form; closedCallBack acts on it only when the returned
	 * data is non-null.
	 */
	private static final String METADATA_MERGE_CALL_BACK  = "metadataMergeCallBack";

	private static final boolean BOOLEAN_TRUE = true;
	private static final boolean BOOLEAN_FALSE = false;
	/**
	 * Page cache key set to TEST_SAVE or TEST_DEPLOY by those buttons. writeLog reads it to pick
	 * the log type, and it is passed to the metadata log form. Nothing in this class clears it, so
	 * the last test button pressed stays recorded for later saves.
	 */
	private static final String BIZ_OPERATE_KEY = "bizOperateKey";

	/**
	 * Copies the opening parameters into the page cache so that handlers in later requests can
	 * read them. "id" and "number" are stored only when present, while "bizappid" is stored even
	 * when it is null.
	 */
	@Override
	public void initialize() {
		super.initialize();
		FormShowParameter showParameter = getView().getFormShowParameter();
		String id = (String) showParameter.getCustomParam("id");
		if (id != null) {
			getPageCache().put("id", id);
		}
		String bizAppId = (String) showParameter.getCustomParam("bizappid");
		getPageCache().put("bizappid", bizAppId);
		String number = (String) showParameter.getCustomParam("number");
		if (number != null) {
			getPageCache().put("number", number);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// afterBindData writes this key. While it is still absent, or for any other model, the
		// standard listeners come from super.registerListener instead of the query-list designer.
		String modeltype = getPageCache().get(MODE_TYPE);
		FormDesigner designer = getView().getControl(getDesignerKey());
		designer.addCreateUIElemntListener(new NameCombineCreateUIElemntListener(getView()));

		if ("QueryListModel".equals(modeltype)){
			designer.addCreateUIElemntListener(new ListCreateUIElemntListener(getView()));
			AbstractFormDesignerPlugin plugin = new QueryListDesigner();
			plugin.setView(getView());
			designer.addPropertyButtonClickListener(plugin);
		}else{
			super.registerListener(e);
		}

		// Every toolbar button shares click(), which dispatches on the button key.
		addClickListeners(SAVE, PREVIEW,EXPORT, PUBLISH, BTN_PC, BTN_MOBILE, BTN_PC_LIST, BTN_MOBILE_LIST, BTN_XML, BTN_USER, BTN_LOG,TEST_SAVE,TEST_DEPLOY);
		Tab tab = (Tab) getControl(TAB_DESIGNERS);
		tab.addTabSelectListener(this);
		// Listeners are registered again on each request, so the sub-designer plugin is
		// re-attached according to which sub-view DESIGNER currently names.
		attachSubDesigner();
		designer.addShortCutKeyListener(this);
		// Add a control at runtime, call the client.
		designer.addAfterAddControlListener(this);

		// The companion plugin gets the same registration and, through setView and afterBindData,
		// the same view and bind events as this plugin.
		designer.addCreateUIElemntListener(new ExchangeRateGroupCreateUIElemntListener());
		bizObjectExtDesignerPlugin.registerListener(e);
	}

	/**
	 * Helper plugin for business-object extension forms. It is created together with this plugin
	 * and driven by forwarded lifecycle calls rather than by its own registration.
	 */
	private BizObjectExtDesignerPlugin bizObjectExtDesignerPlugin = new BizObjectExtDesignerPlugin();

	/**
	 * Forwards the view to the companion plugin, so it works on the same form as this one.
	 */
	@Override
	public void setView(IFormView formView) {
		super.setView(formView);
		bizObjectExtDesignerPlugin.setView(formView);
	}

	/**
	 * Chooses the sub-designer plugin from the DESIGNER cache value. ListMeta and MobListMeta
	 * share BillListCDWDesignerPlugin, and the list listener is flagged as mobile only for
	 * MobListMeta. MobMeta gets MobBillDesignerPlugin, and any other value, including the "" set
	 * on return to the main tab, attaches nothing.
	 */
	private void attachSubDesigner() {
		String designerName = getPageCache().get(DESIGNER);
		AbstractFormDesignerPlugin plugin = null;
		FormDesigner designer = getView().getControl(SUB_FORM_DESIGNER);
		if (LIST_META.equals(designerName) || MOB_LIST_META.equals(designerName)) {
			plugin = new BillListCDWDesignerPlugin();
			ListCreateUIElemntListener listCreateUIElemntListener = new ListCreateUIElemntListener(getView());
			listCreateUIElemntListener.setMobList(MOB_LIST_META.equals(designerName)?true:false);
			designer.addCreateUIElemntListener(listCreateUIElemntListener);
		} else if (MOB_META.equals(designerName)) {
			plugin = new MobBillDesignerPlugin();
		}
		if (designer == null || plugin == null) {
			return;
		}
		plugin.setView(getView());
		designer.addPropertyButtonClickListener(plugin);
		designer.addAfterAddControlListener(this);
	}

	/**
	 * Loads the chosen sub-view into the sub-designer and brings its tab forward. MobMeta uses the
	 * mobile plugin and every other property name uses the list plugin.
	 */
	public void openSubDesigner(PropertyEvent e) {
		// 获取值
		FormDesigner designer = getView().getControl(SUB_FORM_DESIGNER);
		Map<String, Object> tMap;
		if ("MobMeta".equals(e.getPropertName())) {
			MobBillDesignerPlugin plugin = new MobBillDesignerPlugin();
			plugin.setView(getView());
			tMap = plugin.loadData(designer, e.getParam().get(CONTEXT), e.getPropertName(), e.getParam().get(VALUE),
					(String) e.getParam().get(LANGUAGE));
		} else {
			BillListCDWDesignerPlugin plugin = new BillListCDWDesignerPlugin();
			plugin.setView(getView());
			tMap = plugin.loadData(designer, e.getParam().get(CONTEXT), e.getPropertName(), e.getParam().get(VALUE),
					(String) e.getParam().get(LANGUAGE));
		}
		Tab tab = getControl(TAB_DESIGNERS);
		tab.activeTab("tabpagesubdesigner");
		// itemId and metaType are stored under DESIGNER_PARAMS so that commitSubDesignerData can
		// later write the sub-view back onto the same form item.
		Map<String, Object> params = new HashMap<>(3);
		params.put("itemId", e.getItemId());
		params.put("metaType", e.getMetaType());
		// The content map returned by loadData carries the params and the designer name, and the
		// page cache also records the name. That cache value drives attachSubDesigner, tabSelected
		// and doPreview.
		tMap.put(DESIGNER_PARAMS, params);
		tMap.put(DESIGNER, e.getPropertName());
		getPageCache().put(DESIGNER, e.getPropertName());
	}

	/**
	 * 是否为插件扩展表单
	 *
	 * @return
	 */
	private boolean isBizObjExt() {
		// Only the exact string "true" counts. A missing parameter, or a value of another type,
		// makes this false.
		return "true".equals(getView().getFormShowParameter().getCustomParam("bizext"));
	}

	/**
	 * 是否有效ISV
	 *
	 * @return
	 */
	private boolean isInValidIsv() {

		// Returns false when the current developer record can be read. On KDException it clears
		// the ISV parameter cache, disables the save button, shows the error message and returns
		// true.
		try {
			IsvParamCache.setIsvParam(true);
			ISVService.getISVInfo().getId();
			return false;
		} catch (KDException kde) {
			log.error(kde);
			IsvParamCache.remove();
			getView().setEnable(false, SAVE);

			getView().showErrorNotification(String
					.format(ResManager.loadKDString("%s\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u5f00\u53d1\u5546\u8d44\u8d28\u6587\u4ef6\u3002",
							"MainPlugin_13", "bos-devportal-plugin", new Object[0]), kde.getMessage()));
			return true;
		}
	}

	private boolean isProductEnv() {
		return EnvTypeHelper.isProductEnv()
				// 这个参数判断的是表单设计器是否为“平台启动第二步”创建的
				&& getView().getFormShowParameter().getCustomParam("plmstart") == null
				&& !isBizObjExt();
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		// The || short-circuits. In a production environment for a non-print model, save is hidden
		// and isInValidIsv is not evaluated, so no ISV error is shown in that case.
		if ((isProductEnv() && !isPrintModel()) || isInValidIsv()) {
			getView().setVisible(false, new String[] { SAVE });
		}
		// In production, extension forms also open the patch guide modal. isExtendForm queries the
		// database on every call.
		if(isProductEnv() && isExtendForm()){
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ide_secdev_patch_guide");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(parameter);
		}
		// This is only a message. Saving while deployment runs is blocked separately in saveData.
		if (!isExtendForm() && EnvTypeHelper.isDeploying()) {
			String msg = ResManager.loadKDString("\u5e73\u53f0\u6b63\u5728\u8fdb\u884c\u7cfb\u7edf\u5347\u7ea7\uff0c\u6682\u4e0d\u5141\u8bb8\u8fdb\u884c\u6b64\u64cd\u4f5c\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
					"FormDesignerPlugin_31", "bos-designer-plugin", new Object[0]);
			getView().showMessage(msg);
		}
		// Print templates created under another organisation open with save disabled. saveData
		// repeats the same check before saving.
		if(isPrintModel()){
			FormShowParameter showParameter = getView().getFormShowParameter();
			String tplId = (String) showParameter.getCustomParam("id");
			boolean preview = getOrCreateDesignService().isCanEditTpl(tplId);
			if (!preview) {
				getView().setEnable(false, new String[] { SAVE });
				getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u5957\u6253\u6a21\u7248\u521b\u5efa\u7ec4\u7ec7\u548c\u5f53\u524d\u7ec4\u7ec7\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u8fdb\u884c\u4fdd\u5b58\u3002", "FormDesignerPlugin_33",
						"bos-designer-plugin", new Object[0]));
			}
		}
	}

	/**
	 * 根据ID获取APPID
	 * 
	 * @param id
	 * @return
	 */
	private String getAppIdByFormId(String id) {
		// Looks up the application of a form record by id. It returns "" when no row matches and
		// the column value, which may be null, otherwise.
		String sql = "select fbizappid from t_meta_formdesign where fid = ?";
		SqlParameter[] params = { new SqlParameter(":fid", Types.VARCHAR, id) };
		return (String) DB.query(DBRoute.meta, sql, params, rs -> {
			String id1 = "";
			if (rs.next()) {
				id1 = rs.getString(1);
			}
			return id1;
		});
	}

	/**
	 * 判断当前表单是否为扩展表单（ftype为2）。
	 *
	 * @return
	 */
	private boolean isExtendForm() {
		// Uses the cached "id". When the form is new, the query finds no row, ftype stays "" and
		// the result is false.
		String sql = "select ftype from t_meta_formdesign where fid = ?";
		SqlParameter[] params = { new SqlParameter(":fid", Types.VARCHAR, getPageCache().get("id")) };
		String type = (String) DB.query(DBRoute.meta, sql, params, rs -> {
			String ftype = "";
			if (rs.next()) {
				ftype = rs.getString(1);
			}
			return ftype;
		});
		return "2".equals(type);
	}

	/**
	 * Runs once when the designer page is bound. It loads or creates the designer metadata, opens
	 * it, fills the page cache that later handlers rely on, sets button visibility and the browser
	 * caption, and may switch straight into a sub-view.
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Every language other than simplified and traditional Chinese gets the English logo.
		if (RequestContext.get().getLang() != Lang.zh_CN && RequestContext.get().getLang() != Lang.zh_TW) {
			Image image = getControl("imageap");
			image.setUrl("/images/pc/other/Dev_platform_logo_en.png");
		}
		// 是否选择模式，列表视图控制是否显示页面框架按钮
		String hideFormListButton = (String) getView().getFormShowParameter().getCustomParam("hideFormListButton");
		getView().setVisible(false, EXPORT);
		if ("true".equals(getView().getFormShowParameter().getCustomParam("ext"))) {
			getView().setVisible(false, new String[] { BTN_XML });
		}

		FormDesigner designer = getView().getControl(getDesignerKey());

		String id = getPageCache().get("id");
		String openFormId = "";
		String modelType = "";
		Map<String, Object> designerMetadata = null;
		// Existing form: the metadata is loaded in the current request language. A null result
		// leaves designerMetadata null and skips opening the designer.
		if (id != null) {
			designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
			if (designerMetadata != null) {
				// openFormId is the form's Key (its number), not its id. initDesignerView resolves
				// it back to an id.
				openFormId = (String) ((Map<String, Object>) designerMetadata.get(FORM_META)).get("Key");

				// Only records the stored modify time in the page cache. checkMetaModifier later
				// compares that time with the latest saved one.
				recordTimeAndAquireMutex(openFormId, designerMetadata);

				// checkMetadataVersion compares this cached merge version at save time and refuses
				// to save if it has changed.
				getPageCache().put(MERGE_VERSION, (String) designerMetadata.get(MERGE_VERSION));
				modelType = (String) designerMetadata.get("modelType");
				designerMetadata.put("subSystem", 1);
				// 元数据的isv为kdprod时沿用，否则取当前开发商
				Map<String, Object> formmeta = (Map<String, Object>) designerMetadata.get(FORM_META);
				// When the stored Isv is "kdprod" it is kept; otherwise the current developer id
				// is sent to the designer.
				if(formmeta != null && "kdprod".equals((String) formmeta.get("Isv"))) {
					designerMetadata.put("isv", formmeta.get("Isv"));
				}else {
					designerMetadata.put("isv", ISVService.getISVInfo().getId());
				}
				String bizappId = (String) getView().getFormShowParameter().getCustomParam(BIZ_APPID);
				// When the caller did not pass an application id, it is read from the form record
				// in the database.
				if (StringUtils.isBlank(bizappId)) {
					bizappId = getAppIdByFormId(id);
				}
				if ("PrintModel".equals(modelType)) {
					getView().setVisible(false, new String[] { LIST_PREVIEW, PUBLISH,EXPORT });
				}
				// This overrides the earlier print-model hiding for PUBLISH alone. Only model
				// types starting with "ParameterFormModel" show the publish button.
				getView().setVisible(modelType.startsWith("ParameterFormModel"), PUBLISH);
				designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
				designerMetadata.put(BIZ_APPID, bizappId);
				// When the form's EntityId differs from its own id and the model is a bill or base
				// form, the client is told not to allow pasting entities.
				Map<String, Object> options = new HashMap<>(3);
				// 单据表单是否可以粘贴实体
				if (formmeta != null
						&& !String.valueOf(formmeta.get("EntityId")).equals(id)
						&& ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType))) {
					options.put("isNotAllowPasteEntity", BOOLEAN_TRUE);
				}
				designerMetadata.put("options", options);
				designer.open(modelType, designerMetadata);
				designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible(id));
			}
		} else {
			FormShowParameter showParameter = getView().getFormShowParameter();
			// New form: the template comes from the "newParam" map, and the id of the created
			// template becomes the working id.
			Map<String, Object> newParam = (Map<String, Object>) showParameter.getCustomParam("newParam");
			if (newParam != null) {
				modelType = (String) newParam.get("modelType");
				designerMetadata = createBlackTemplate(newParam);
				if (designerMetadata != null) {
					id = (String) designerMetadata.get("id");
				}

				designer.open(modelType, designerMetadata);
				designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible(id));
			}
		}

		// For a new form openFormId is still "", so the cached open form id starts empty until
		// analyseSaveResult stores the saved Key.
		if (StringUtils.isNotBlank(id)) {
			getPageCache().put(OPEN_FORM_ID, openFormId);
		}
		getPageCache().put("modelType",modelType);
		
		// Locale items are taken out of the metadata after designer.open and kept only in the page
		// cache. saveData, editMetadata and afterSetProperty put them back before use.
		if (designerMetadata != null) {
			getPageCache().put(LOCALE_ITEMS, SerializationUtils.toJsonString(designerMetadata.remove(LOCALE_ITEMS)));
		}

		// When neither an id nor newParam was supplied, modelType is "" and designerMetadata is
		// null. initDesignerView then takes its last branch.
		initDesignerView(openFormId, modelType, designerMetadata);
		getView().setVisible(false, "back");
		// Leftover realtime snapshots and sub-designer names in the page cache are cleared, so the
		// page starts on the main designer.
		getPageCache().remove(REALTIME_METADATA);
		getPageCache().remove(DESIGNER);
		setTabColor(BTN_PC);
		if ("QueryListModel".equals(modelType)) {
			designer.resetSideBar(new String[] { ENTITY_TREE, OUTLINE });
		}
		// OLD_METADATA is the baseline passed to the save function and is replaced after each
		// successful save. originMetadata is written only here and is read by MetaIsvCheck.
		getPageCache().put(OLD_METADATA, SerializationUtils.toJsonString(designerMetadata));
		getPageCache().put("originMetadata", SerializationUtils.toJsonString(designerMetadata));

		if (null != designerMetadata && !designerMetadata.isEmpty()) {
			// The result is not used here. A failed check only shows its notification, while
			// saveData runs the check again and stops on failure.
			resourceCheck(designerMetadata);// 资源检查
			// Caption fallback chain: the plain caption, then the string form of
			// fullLocaleCaption, then the first non-blank value among its locales, otherwise "".
			String browerTitle = (String) designerMetadata.get("caption");
			if (StringUtils.isBlank(browerTitle)) {
				Map<String, String> fullCaption = (Map<String, String>)designerMetadata.get("fullLocaleCaption");
				LocaleString localeCaption = fullCaption == null ? new LocaleString("") : LocaleString.fromMap(fullCaption);
				browerTitle = localeCaption.toString();
				if (StringUtils.isBlank(browerTitle) && localeCaption.size() > 0) {
					browerTitle = localeCaption.values().stream()
							.filter(t -> StringUtils.isNotBlank(t))
							.findFirst()
							.orElseGet(() -> "");
				}
			}

			getView().executeClientCommand("setCaption", new Object[] { browerTitle });
		}
		switchPreviewLang(RequestContext.get().getLang().toString());
		// For a selection-mode caller with hideFormListButton "yes", the PC buttons are hidden and
		// the page opens directly on the mobile sub-view.
		if ("yes".equals(hideFormListButton) && commitSubDesignerData()) {
			//排除PC按钮
			getView().setVisible(Boolean.FALSE, new String[]{BTN_PC, BTN_PC_LIST});
			changeView(MOB_META, designerMetadata);
			setTabColor(BTN_MOBILE);
		}
		// 如果已有子设计器展示，进行视图切换
		if (commitSubDesignerData()) {
			// The tabKey parameter chooses the initial sub-view: "listmeta", "mobmeta" or
			// "moblistmeta". Any other value stays on the main designer.
			String tabKey = (String) getView().getFormShowParameter().getCustomParam("tabKey");
			if ("listmeta".equals(tabKey)) {
				changeView(LIST_META, designerMetadata);
				setTabColor(BTN_PC_LIST);
			} else if ("mobmeta".equals(tabKey)) {
				changeView(MOB_META, designerMetadata);
				setTabColor(BTN_MOBILE);
			} else if ("moblistmeta".equals(tabKey)) {
				changeView(MOB_LIST_META, designerMetadata);
				setTabColor(BTN_MOBILE_LIST);
			}
		}
		// Asks the client for its stored git message. The answer comes back through
		// clientCallBack.
		getGitSessionId();
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		// The encoding elements are sent to the main designer control only.
		DecodeHandlerFactory.sendDesignerEncodingElements(FORM_DESIGNER, clientViewProxy);
		bizObjectExtDesignerPlugin.afterBindData(e);
	}

	/**
	 * 获取gitsessionId
	 */
	private void getGitSessionId() {
		IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		// Only in git-managed mode does the client get asked. clientCallBack then caches
		// "gitSessionId", which saveMetadataToRepository reads after a save.
		boolean type = DevportalCommonUtil.isGitManageType();
		if (type) {
			clientViewProxy.getClientLocalStorage(GITMSG);
		}
	}
	/**
	 * 构建白板模版
	 *
	 * @param newParam
	 * @return
	 */
	private Map<String, Object> createBlackTemplate(Map<String, Object> newParam) {
		// Builds either a print template or a blank model from newParam. For print templates it
		// also hides the list preview, publish and export buttons. A null newParam returns null.
		Map<String, Object> designerMetadata = null;
		if (newParam != null) {
			DesignerData designerData = new DesignerData();
			boolean isPrint = false;
			// "isprint" must hold a Boolean when present; when absent the model is not a print
			// model.
			Object printObj = newParam.get("isprint");
			if (printObj != null) {
				isPrint = (Boolean) printObj;
			}
			if (isPrint) {
				designerMetadata = designerData.createPrintModel(newParam);
				getView().setVisible(false, new String[] { LIST_PREVIEW, PUBLISH,EXPORT });
			} else {
				designerMetadata = designerData.createBlankModel(newParam);
			}
		}
		return designerMetadata;
	}

	/**
	 * Records the stored modify time in milliseconds as a string, or "0" when the metadata has no
	 * date. No mutex is taken here.
	 */
	private void recordTimeAndAquireMutex(String formId, Map<String, Object> designerMetadata) {
		Date date = (Date) designerMetadata.get(MODIFY_DATE);
		long modifyDate = date == null ? 0 : date.getTime();
		getPageCache().put(MODIFY_DATE, String.valueOf(modifyDate));
	}

	/**
	 * Sets which view-switch buttons are visible. The choice depends on the model type and on
	 * whether the bill keeps its list and mobile views in the old combined form.
	 */
	private void initDesignerView(String formId, String modelType, Map<String, Object> metaData) {
		if (modelType.equals("BillFormModel") || modelType.equals("BaseFormModel")) {
			// New-style view: the runtime form metadata is read by number. When its entity id
			// differs from its own id, only the PC form and PC list buttons are shown.
			if(!isOldView(metaData)) {
				FormMetadata formMetadata = (FormMetadata) MetadataDao
						.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
				if(!StringUtils.equals(formMetadata.getEntityId(), formMetadata.getId())) {
					getView().setVisible(true, new String[] { BTN_PC, BTN_PC_LIST });
					getView().setVisible(false, new String[] { BTN_MOBILE, BTN_MOBILE_LIST });
				}else {
					getView().setVisible(true, new String[] { BTN_PC, BTN_MOBILE, BTN_PC_LIST, BTN_MOBILE_LIST });
				}
			}else{
				// 是否选择模式，列表视图控制是否显示页面框架按钮
				String hideFormListButton = (String) getView().getFormShowParameter()
						.getCustomParam("hideFormListButton");
				// Old-style view: selection mode with hideFormListButton "yes" shows only the
				// mobile buttons; otherwise all four are shown.
				if ("yes".equals(hideFormListButton)) {
					getView().setVisible(true, new String[] { BTN_MOBILE, BTN_MOBILE_LIST });
				} else {
					getView().setVisible(true, new String[] { BTN_PC, BTN_MOBILE, BTN_PC_LIST, BTN_MOBILE_LIST });
				}
			}
		} else if (modelType.equals("BalanceModel")) {
			// Balance and log-bill models get only the PC form and PC list buttons.
			getView().setVisible(true, new String[] { BTN_PC, BTN_PC_LIST });
		} else if (modelType.equals("LogBillFormModel")) {
			getView().setVisible(true, new String[] { BTN_PC, BTN_PC_LIST });
		} else {
			// For every other model, BTN_PC and BTN_MOBILE_LIST are shown only for
			// MobileBillFormModel and hidden otherwise. The other two buttons are left as they
			// were.
			getView().setVisible(modelType.equals("MobileBillFormModel"),
			    new String[]{BTN_PC, BTN_MOBILE_LIST });
		}
	}

	/**
	 * 判断单据是使用旧的视图，移动端和列表都在一个控件中
	 * 
	 * @param metaData
	 *            如不为null，根据metaData判断，反之，根据页面缓存判断
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected boolean isOldView(Map<String, Object> metaData) {
		// With metadata, the flag is taken from the first form item and cached under IS_OLD_VIEW.
		// With null, as in the xmledit callback, it is read back from the cache and defaults to
		// false.
		boolean isOldView = false;
		if (metaData == null) {
			isOldView = getPageCache().get(IS_OLD_VIEW) == null ? false : Boolean.parseBoolean(getPageCache().get(IS_OLD_VIEW));
		} else {
			// The root form item is Items[0]. If it carries a MobMeta or MobListMeta key, the
			// sub-views are embedded in it, which is the old view.
			Map<String, Object> designerItems = ((List<Map<String, Object>>) (((Map<String, Object>) metaData.get(FORM_META)).get(ITEMS))).get(0);
			isOldView = designerItems.containsKey(MOB_META) || designerItems.containsKey(MOB_LIST_META);
			getPageCache().put(IS_OLD_VIEW, Boolean.toString(isOldView));
		}
		return isOldView;
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		// Unknown button keys fall through the switch with no action.
		switch (btn.getKey()) {
			case SAVE:
				saveData();
				break;
			// The marker makes writeLog record a business-extension save. The save itself goes
			// through the full saveData checks, with TempSaveDesignerData as the writer.
			case TEST_SAVE:
				//测试标记
				getPageCache().put(BIZ_OPERATE_KEY,TEST_SAVE);
				saveData((content,oldContent)->{
					DesignerData designerData = new TempSaveDesignerData();
					return designerData.save(content, oldContent);
				});
				break;
			// The sub-designer is committed into the content, which is parked in the page cache
			// under "deploydata", and the deploy page opens. Saving happens only later, in
			// closedCallBack, once the page returns a map with "success".
			case TEST_DEPLOY:
				getPageCache().put(BIZ_OPERATE_KEY,TEST_DEPLOY);
				FormDesigner designer = getView().getControl("formdesigner");
				Map<String, Object> content = designer.getContent();
				boolean isCommit = commitSubDesignerData(content);
				// 先提交子设计器数据到表单数据
				if (isCommit && !content.isEmpty()) {
					getPageCache().put("deploydata", SerializationUtils.toJsonString(content));
					// 打开部署页面，部署结果在回调中处理并保存
					DesignerDataUtil.createDeployShowParameter(this,(String) content.get("id"), CALLBACK_DOPUBLISH);
				}
				break;
			case PREVIEW:
				doPreview();
				break;
			case EXPORT:
				exportFile(true);
				break;
			case PUBLISH:
				doPublish();
				break;
			case "back":
				back();
				break;
			// The PC button and "back" both commit the sub-designer and return to the main tab. If
			// the commit fails, the view stays where it is.
			case BTN_PC:
				// 返回设计界面
				back();
				break;
			// Each view switch first commits the current sub-view. When the commit fails, for
			// example after a validation message, the switch and the tab highlight do not happen.
			case BTN_MOBILE:
				// 切换至移动界面
				if (commitSubDesignerData()) {
					changeView(MOB_META);
					setTabColor(btn.getKey());
				}
				break;
			case BTN_PC_LIST:
				// 切换至列表界面
				if (commitSubDesignerData()) {
					changeView(LIST_META);
					setTabColor(btn.getKey());
				}
				break;
			case BTN_MOBILE_LIST:
				// 切换至移动列表界面
				if (commitSubDesignerData()) {
					changeView(MOB_LIST_META);
					setTabColor(btn.getKey());
				}
				break;
			case BTN_XML:
				// 编辑元数据
				editMetadata();
				break;
			case BTN_LOG:
				showMetadataLog();
				break;
		}
	}

	/**
	 * Sets the user avatar button from the current user's picture field. A blank picture gets the
	 * default icon only for user id 1, a value containing "http" is used as it is, and anything
	 * else is resolved through the object storage URL service.
	 */
	private void initUserInfo() {
		String userIdStr = RequestContext.get().getUserId();
		// Long.parseLong throws NumberFormatException if the request user id is not numeric.
		long userId = Long.parseLong(userIdStr);
		Set<String> props = new HashSet<>(3);
		props.add("picturefield");
		DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType("bos_user", props);
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, dt);
		String imgURL = "";
		if (user != null) {
			imgURL = user.getString("picturefield");
		}
		IImage btnUser = getControl(BTN_USER);
		if (StringUtils.isBlank(imgURL)) {
			// 默认超级管理员的头像
			if (userId == 1) {
				btnUser.setUrl(SUPERADMIN_DEFAULT_ICON);
			}
		} else {
			if (imgURL.contains("http")) {
				btnUser.setUrl(imgURL);
			} else {
				btnUser.setUrl(UrlService.getFullUrlFromOos(imgURL));
			}
		}
	}

	private void editMetadata(){
		// Permission and lock are checked first. If either fails, nothing opens.
		JSONObject arg = devPermission();
		boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
		if(!verifyPermissionAndLock){
			return;
		}
		FormDesigner designer = getView().getControl("formdesigner");
		Map<String, Object> content = designer.getContent();
		DesignerMetas metas = new DesignerMetas();
		// When the designer has no content, an empty DesignerMetas is sent to the XML editor.
		if (content != null) {

			String localItem = getPageCache().get(LOCALE_ITEMS);
			if (localItem != null) {
				content.put("localeItems", (Map<String, Object>) SerializationUtils.fromJsonString(localItem, Map.class));
			}

			// The full locale items are merged back from the page cache first, because the
			// designer content lacks them.
			DesignerData designerData = new DesignerData();
			metas.setItems(designerData.getDesignerMeatadata(content));
		}

		FormShowParameter parameter1 = new FormShowParameter();
		parameter1.setFormId("ide_metadataxml");
		parameter1.getOpenStyle().setShowType(ShowType.NewTabPage);
		// 目标容器的标识，注意tab标签的key
		parameter1.getOpenStyle().setTargetKey(TAB_DESIGNERS);
		// The XML editor opens inside the designer tab container and returns through the "xmledit"
		// callback.
		parameter1.setCustomParam("metas", metas.toJsonString());
		CloseCallBack closeCallBack = new CloseCallBack(this, "xmledit");
		parameter1.setCloseCallBack(closeCallBack);
		parameter1.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
		getView().showForm(parameter1);

		// The toolbar stays hidden while XML is edited. closedCallBack("xmledit") restores it
		// whether or not data came back.
		getView().setVisible(false,
				new String[] { BTN_PC, BTN_MOBILE, BTN_PC_LIST, BTN_MOBILE_LIST, SAVE, PREVIEW, EXPORT, BTN_XML, PUBLISH,
						BTN_LOG });
	}

	/**
	 * 元数据变更log
	 */
	private void showMetadataLog() {
		FormDesigner designer = getView().getControl("formdesigner");
		Map<String, Object> content = designer.getContent();
		// Both ISV flags are computed from the current content before the permission check, and
		// they are passed to the log form as custom parameters.
		boolean currentIsv = checkCurrentIsv();
		boolean isvIsSame = checkIsvIsSame(content);

		//检查权限
		JSONObject arg = devPermission();
		boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
		if(!verifyPermissionAndLock){
			return;
		}

		// Modal metadata log form. Its close result goes to closedCallBack under
		// METADATA_MERGE_CALL_BACK, where a successful restore refreshes the page.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_metalog_new");
		String id = getPageCache().get("id");
		parameter.setCustomParam("id", id);
		parameter.setCustomParam("gray", AppGroupUtils.isGrayGroup());
		parameter.setCustomParam("prod", EnvTypeHelper.isProductEnv() && !isPrintModel());
		parameter.setCustomParam("deploy", EnvTypeHelper.isDeploying());
		parameter.setCustomParam("currentIsvIsBank", currentIsv);
		parameter.setCustomParam("isvIsSame", isvIsSame);
		parameter.setCustomParam("bizext", getView().getFormShowParameter().getCustomParam("bizext"));
		parameter.setCustomParam("designerMetaLog", "true");
		parameter.setCustomParam("isPrintModel", String.valueOf(isPrintModel()));
		parameter.setCustomParam(BIZ_OPERATE_KEY,getPageCache().get(BIZ_OPERATE_KEY));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, METADATA_MERGE_CALL_BACK));
		getView().showForm(parameter);
	}

	/**
	 * 检查当前session isv是否为空
	 *
	 * @return
	 */
	private boolean checkCurrentIsv(){
		// Returns true when the session has no developer id, which the log form receives as
		// "currentIsvIsBank".
		String currentIsv = ISVService.getISVInfo().getId();
		return StringUtils.isBlank(currentIsv);
	}

	/**
	 * 检查session的isv是否和元数据一致
	 *
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean checkIsvIsSame(Map<String, Object> content){
		// Same ownership rule as resourceCheck, but without messages. A blank metadata ISV counts
		// as owned when the current developer is "kingdee", and the ids are compared only when
		// isDeveloper is null or true.
		String currentIsv = ISVService.getISVInfo().getId();
		// input: formMeta
		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		String modelType = (String) formMeta.get("ModelType");
		// Print models need the print converter. Every other model type uses the form converter to
		// get at the metadata's ISV.
		AbstractMetadata meta = ((MetadataConverter) ("PrintModel".equals(modelType) ? new PrintMetadataConverter()
				: new FormMetadataConverter())).convertTo(content);
		String metadataIsv = meta.getIsv();
		if (ISV_KINGDEE.equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
			metadataIsv = currentIsv;
		}
		Boolean isDeveloper = (Boolean) content.get("isDeveloper");
		if (null == isDeveloper || isDeveloper) {
			if (!StringUtils.equals(currentIsv, metadataIsv)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Switches to a sub-view using the live designer content.
	 */
	private void changeView(String subDesignerName) {
		changeView(subDesignerName, null);
	}

	@SuppressWarnings("unchecked")
	private void changeView(String subDesignerName, Map<String, Object> designerMetadata) {
		// 只要考虑FormMeta的字段
		FormDesigner designer = getView().getControl("formdesigner");
		// Builds the same property event the client would send for the form item's sub-view
		// property, so openSubDesigner can load it. During bind the freshly loaded metadata is
		// used, because the designer content may not be readable yet.
		Map<String, Object> content = designerMetadata;
		if (content == null) {
			content = designer.getContent();
		}
		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
		List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
		Map<String, Object> formAp = items.get(0);
		String itemId = (String) formAp.get("Id");
		Map<String, Object> param = new HashMap<>(2);
		// The sub-view value is the entry on the root form item named after the sub-view, for
		// example formAp["MobMeta"].
		param.put(VALUE, formAp.get(subDesignerName));// value
		param.put(LANGUAGE, content.get(LANGUAGE));

		// 移动端控件需增加过滤条件
		if (MOB_META.equals(subDesignerName)) {
			// The mobile sub-view receives both the form items and the entity items as context.
			// The list sub-views receive only the entity items.
			List<Object> context = new ArrayList<>(2);
			items = (List<Map<String, Object>>) formMeta.get(ITEMS);
			context.add(items);
			context.add(entityMeta.get(ITEMS));

			param.put(CONTEXT, context);
		} else {
			param.put(CONTEXT, entityMeta.get(ITEMS));
		}
		PropertyEvent e = new PropertyEvent(designer, itemId, "formmeta", subDesignerName, param);
		openSubDesigner(e);
	}

    /**
     * Removes items from a sub-view meta whose Id occurs in the given string. The match is
     * String.contains, so for "abc,def" items "abc" and "def" are removed. A blank string or null
     * meta leaves the meta unchanged.
     */
    private void deleteContentControlAp(Map<String,Object> formmeta,String filedReferencedIds) {
        if (formmeta != null) {
            List<Map<String, Object>> metaitems = (List<Map<String, Object>>) formmeta.get(ITEMS);
            Iterator<Map<String, Object>> iterable = metaitems.iterator();
            while (StringUtils.isNotBlank(filedReferencedIds) && iterable.hasNext()) {
                Map<String, Object> map = iterable.next();
                if (filedReferencedIds.contains((String) map.get("Id"))) {
                    iterable.remove();
                }
            }
            formmeta.put(ITEMS, metaitems);
        }
    }

	/**
	 * Only the sidebar of the sub-designer is reset. List views show the entity tree and outline,
	 * and the mobile view also shows the toolbox.
	 */
	public void tabSelected(TabSelectEvent e) {
		String designerName = getPageCache().get(DESIGNER);
		if (LIST_META.equals(designerName) || MOB_LIST_META.equals(designerName)) {
			FormDesigner designer = getView().getControl(SUB_FORM_DESIGNER);
			designer.resetSideBar(new String[] { ENTITY_TREE, OUTLINE });
		} else if (MOB_META.equals(designerName)) {
			FormDesigner designer = getView().getControl(SUB_FORM_DESIGNER);
			designer.resetSideBar(new String[] { ENTITY_TREE, OUTLINE, "toolbox" });
		}
	}

	/**
	 * Returns to the main designer only after the sub-view has been committed without error.
	 */
	private void back() {
		if (commitSubDesignerData()) {
			switchToMainDesigner();
		}
	}

	// 切换回主设计器
	public void switchToMainDesigner() {
		// The realtime snapshot is taken before the tab changes, while the sub-designer content is
		// still readable.
		Tab tab = getControl(TAB_DESIGNERS);
		setRealtimeMetadataPageCache();
		tab.activeTab("tabpagedesigner");
		// Setting DESIGNER to "" makes attachSubDesigner attach nothing and makes doPreview
		// preview the main form.
		getPageCache().put(DESIGNER, "");
		setTabColor(BTN_PC);
	}

	/**
	 * Copies the sub-designer's formmeta onto the root form item under the sub-view name, then
	 * stores the whole main content as JSON under REALTIME_METADATA. This changes the map returned
	 * by the main designer's getContent.
	 */
	private void setRealtimeMetadataPageCache() {
		FormDesigner subDesigner = getView().getControl(SUB_FORM_DESIGNER);
		FormDesigner formDesigner = getView().getControl(FORM_DESIGNER);
		Map<String, Object> content = formDesigner.getContent();
		if (subDesigner.getContent() != null) {

			String designerKey = (String) subDesigner.getContent().get(DESIGNER);
			Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
			List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
			Map<String, Object> formAp = items.get(0);
			// metaType
			formAp.put(designerKey, subDesigner.getContent().get(FORM_META));
		}
		getPageCache().put(REALTIME_METADATA, SerializationUtils.toJsonString(content));
	}

	/**
	 * Returns the plugin that can extract a sub-view's data, or null for names it does not handle.
	 */
	private ISubDesginer getISubDesigner(String metaType) {
		ISubDesginer plugin = null;
		if (LIST_META.equals(metaType) || MOB_LIST_META.equals(metaType)) {
			plugin = new BillListCDWDesignerPlugin();
		} else if (MOB_META.equals(metaType)) {
			plugin = new MobBillDesignerPlugin();
		}
		return plugin;
	}

	/**
	 * 提交子设计器的数据到主表单
	 */
	@SuppressWarnings("unchecked")
	protected boolean commitSubDesignerData() {
		// Outcome rules: true when there is nothing to commit; false when the plugin returns
		// Boolean false or any String, with non-blank text shown as a tip; otherwise the returned
		// map is applied to the main designer with setProperty.
		FormDesigner subdesigner = getView().getControl(SUB_FORM_DESIGNER);
		Map<String, Object> tmap = subdesigner.getContent();
		if (tmap == null) {
			return true;
		}
		String designerName = (String) tmap.get(DESIGNER);
		if (StringUtils.isBlank(designerName)) {
			return true;
		}
		// Sub-views without a matching plugin count as committed.
		ISubDesginer plugin = getISubDesigner(designerName);
		if (plugin == null) {
			return true;
		}
		if (plugin instanceof IFormPlugin) {
			((IFormPlugin) plugin).setView(getView());
		}
		// params is the map stored by openSubDesigner. propertyName tells the plugin which
		// sub-view it is reading.
		Map<String, Object> params = (Map<String, Object>) tmap.get(DESIGNER_PARAMS);
		params.put(PROPERTY_NAME, designerName);
		Object v = plugin.getReturnData(subdesigner, params);
		if (v instanceof Boolean && !((Boolean) v)) {
			return false;
		} else if (v instanceof String) {
			if (StringUtils.isNotBlank(v)) {
				getView().showTipNotification((String) v);
			}
			return false;
		} else {
			FormDesigner designer = getView().getControl(getDesignerKey());
			Map<String, Object> propValue = (Map<String, Object>) v;
			// Unlike the overload taking content, this version pushes the value into the main
			// designer control instead of into a map.
			designer.setProperty(propValue);
		}

		return true;
	}

	/**
	 * Highlights one view button and clears the colour on the other four. Example: "btnmobile"
	 * colours btnmobile "#56aaff" and sets the colour of btnpc, btnpclist, btnmobilelist and
	 * btnxml to null.
	 */
	private void setTabColor(String btn) {
		// None of the keys contain "_", so splitting on "_" gives back exactly these five keys.
		// The contains check is a substring test on this joined string.
		String btnStr = BTN_PC + "_" + BTN_MOBILE + "_" + BTN_PC_LIST + "_" + BTN_MOBILE_LIST + "_" + BTN_XML;
		if (!btnStr.contains(btn)) {
			return;
		}

		String[] keys = btnStr.split("_");
		Map<String, Object> activeItem = new HashMap<>();
		Map<String, Object> unActiveItem = new HashMap<>();
		activeItem.put("bc", "#56aaff");
		unActiveItem.put("bc", null);
		for (String key : keys) {
			if (key.equals(btn)) {
				// 修改被选中项的颜色
				getView().updateControlMetadata(key, activeItem);
			} else {
				getView().updateControlMetadata(key, unActiveItem);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// The chosen library address is stored in the session, not in the page cache.
		if ("setaddresscallback".equals(actionId)) {
			if (returnData != null) {
				String libAddress = (String) returnData;
				SessionManager.getCurrent().put("libaddress", libAddress);
			}
		} else if ("xmledit".equals(actionId)) {
			// A null return means the XML editor was closed without changes. The view and toolbar
			// are restored either way.
			if (returnData != null) {
				updateXmlToDesigner((DesignerMetas) returnData);
			}
			String modelType = getPageCache().get("modelType");
			String formId = getPageCache().get(OPEN_FORM_ID);
			// metaData is null here, so isOldView reads the flag cached at bind time.
			initDesignerView(formId, modelType, null);
			getView().setVisible(modelType.startsWith("ParameterFormModel"), PUBLISH);
			getView().setVisible(true, new String[] { BTN_XML, PREVIEW, SAVE, BTN_LOG });
		} else if (METADATA_MERGE_CALL_BACK.equals(actionId) && returnData != null) {
			// Only the "restore" action is handled. A "success" status reloads the client page,
			// and anything else shows the returned message.
			Map<String, Object> res = (Map<String, Object>) returnData;
			String action = (String) res.get("action");
			if (StringUtils.equals("restore", action)) {
				String status = (String) res.get("status");
				if (StringUtils.equals("success", status)) {
					IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
					proxy.addAction("f5Refresh", null);//执行客户端命令刷新页面
				} else {
					String message = (String) res.get("message");
					getView().showErrorNotification(String.format(ResManager.loadKDString("\u8fd8\u539f\u5931\u8d25\uff1a%s\u3002",
							"FormDesignerPlugin_42", "bos-designer-plugin", new Object[0]), message));
				}
			}

		} else if ("propertyEdit".equalsIgnoreCase(actionId) && returnData != null) {
			//设计器
			FormDesigner designer = getView().getControl(getDesignerKey());
			// The property edit form can return a list of property changes or a single map. Both
			// are applied to the active designer.
			if (returnData instanceof List) {
				List<Map<String, Object>> returnList = (List<Map<String, Object>>) returnData;
				// 设置属性删除扩展字段
				for (Object ele : returnList) {
					// A RefField change consumes the pending "delref" request. The referenced
					// field is deleted only when its ItemId matches this element, but the cache
					// entry is removed either way.
					if (ele instanceof Map && "RefField".equals(((Map<String, Object>) ele).get("propertyName"))) {
						String delRefStr = getPageCache().get("delref");
						if(StringUtils.isNotBlank(delRefStr)) {
							String itemId = (String) ((Map<String, Object>) ele).get("itemId");
							Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(delRefStr, Map.class);
							if(itemId.equals(paramMap.get("ItemId"))) {
								PropertyEvent propertyEvent = new PropertyEvent(this, itemId, (String)paramMap.get("MetaType"), null,paramMap);
								deleteRefField(propertyEvent);
							}
							getPageCache().remove("delref");
						}
						// Records the new reference field in the "cacherefields" cache. A later
						// deleteRefField then only drops it from the cache instead of queueing a
						// database delete.
						cacheRefField(returnList);
					}
				}
				designer.setProperty(returnList);
			} else {
				designer.setProperty((Map) returnData);
			}
			//清空属性扩展页面的界面缓存
			PropertyEditHelper.clearPropEventParamCache(getView());
		} else if(CALLBACK_DOPUBLISH.equalsIgnoreCase(actionId) && returnData instanceof Map ){
			// Any map containing the "success" key counts, whatever its value. The content parked
			// by the test-deploy button is put back into the designer and then saved through
			// ExtDeployDesignerData.
			Map<String, Object> map = (Map<String, Object>) returnData;
			if(map.containsKey("success")){
				FormDesigner designer = getView().getControl(FORM_DESIGNER);
				Map<String,Object> deplydata = (Map<String,Object>)SerializationUtils.fromJsonString(getPageCache().get("deploydata"), Map.class);
				designer.setContent(deplydata);
				getPageCache().remove("deploydata");
				saveData((content,oldContent) ->{
					DesignerData designerData = new ExtDeployDesignerData();
					return designerData.save(content, oldContent);
				});
			}
		}
	}

	public void clientCallBack(ClientCallBackEvent e) {
		Map<String, Object> param = e.getParam();
		//获取gitsessionID
		if (GITMSG.equals(e.getName())) {
			// The client answers under "actonResult". A blank payload caches an empty session id.
			if (StringUtils.isNotBlank(param)) {
				String gitSessionId = (String) param.get("actonResult");
				getPageCache().put("gitSessionId", gitSessionId);
			}else{
				getPageCache().put("gitSessionId", "");
			}
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The first callback only shows an error after the box closes. The second opens the
		// extension designer for the cached "extNum" when the user answers Yes.
		if ("createextendappandpage".equals(messageBoxClosedEvent.getCallBackId())) {
			String errorMsg = ResManager.loadKDString("\u8d44\u6e90\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5f00\u53d1\u5546\uff0c\u8bf7\u901a\u8fc7\u5f00\u53d1\u5e73\u53f0\u5e94\u7528\u548c\u8d44\u6e90\u6269\u5c55\u6309\u94ae\u6269\u5c55\u540e\u518d\u8fdb\u884c\u7f16\u8f91\u3002",
					"FormDesignerPlugin_27", "bos-designer-plugin", new Object[0]);
			getView().showErrorNotification(errorMsg);
		} else if ("openeextendappandpage".equals(messageBoxClosedEvent.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				FormController srv = (FormController) getView().getService(IFormController.class);
				String extFormId = getPageCache().get("extNum");
				srv.showDesigner(extFormId);
			}
		} else {
			// For any other confirmation, answering No disables the designer header.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
				getView().setEnable(false, new String[] { "designerheader" });
			}
		}
	}

	/**
	 * Rebuilds the form from XML returned by the XML editor, reopens it in the main designer and
	 * returns to the main tab.
	 */
	private void updateXmlToDesigner(DesignerMetas designerMetas) {
		DesignFormMeta designFormMeta = designerMetas.getDesignFormMeta();
		MetadataReader reader = new MetadataReader(Boolean.FALSE);
		reader.setModelType(designFormMeta.getModelType());
		AbstractMetadata metadata = null;
		// With a parent, the parent's metadata is read first and the XML is overlaid on it, so
		// inherited items are kept and flagged.
		if (!StringUtils.isBlank(designFormMeta.getParentId())) {
			// Reading is done in runtime mode unless the parent is the master itself.
			boolean runtime = true;
			if (designFormMeta.getParentId().equals(designFormMeta.getMasterId())) {
				runtime = false;
			}
			metadata = reader.readMeta(designFormMeta.getParentId(),
					OrmUtils.getDataEntityType(DesignFormMeta.class), runtime, true);

			if (metadata instanceof FormMetadata) {
				setInherit(((FormMetadata) metadata).getItems());
			}
		}
		// The base XML is read with locale zh_CN. Each localized XML is then overlaid with its own
		// locale id, so later locales add their values to the same object.
		DcxmlSerializer xmlSerializer = reader.getDcxmlSerializer(null);
		xmlSerializer.getBinder().setLCId(ZH_CN);
		xmlSerializer.setOnlyLocaleVale(Boolean.FALSE);
		xmlSerializer.setResetLoacaleValueBy2052(Boolean.TRUE);
		metadata = (AbstractMetadata) xmlSerializer.deserializeFromString(designFormMeta.getDataXml(), metadata);

		List<DesignFormMetaL> designFormMetaLs = designerMetas.getDesignFormMetaL();
		for (DesignFormMetaL designFormMetaL : designFormMetaLs) {
			xmlSerializer.getBinder().setLCId(designFormMetaL.getLocaleId());
			metadata = (AbstractMetadata) xmlSerializer.deserializeFromString(designFormMetaL.getDataXml(), metadata);
		}

		// convertFromDesignMeta copies the design record's fields onto the deserialized metadata
		// before the entity is bound.
		metadata.convertFromDesignMeta(designFormMeta);
		// 绑定实体元数据
		if (metadata instanceof FormMetadata) {
			bindEntityMetadata(designerMetas, reader, (FormMetadata) metadata, xmlSerializer);
		}
		// The design map is built in zh_CN. Its locale items go to the page cache, as at bind
		// time, before the designer is reopened.
		Map<String, Object> tMap = metadata.buildDesignMeta(ZH_CN);
		if (tMap != null) {
			getPageCache().put(LOCALE_ITEMS, SerializationUtils.toJsonString(tMap.remove(LOCALE_ITEMS)));
		}
		FormDesigner designer = getView().getControl("formdesigner");
		designer.open(metadata.getModelType(), tMap);
		if (tMap != null) {
			designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible((String) tMap.get("id")));
		}
		switchToMainDesigner();
	}

	/**
	 * 将处理过的实体元数据设置到表单元数据中
	 * @param designerMetas
	 * @param reader
	 * @param formMetadata
	 * @param xmlSerializer
	 */
	public void bindEntityMetadata(DesignerMetas designerMetas, MetadataReader reader,FormMetadata formMetadata, DcxmlSerializer xmlSerializer){
		// The form index is built before binding. A missing entity design meta returns here with
		// only that index built.
		formMetadata.createIndex(true);

		DesignEntityMeta designEntityMeta = designerMetas.getDesignEntityMeta();
		if (designEntityMeta == null) return;

		EntityMetadata entityMetadata = null;
		// As for the form, a parent entity is read first and its items are flagged as inherited.
		if (StringUtils.isNotBlank(designEntityMeta.getParentId())) {
			boolean runtime = true;
			if (designEntityMeta.getParentId().equals(designEntityMeta.getMasterId())) {
				runtime = false;
			}

			entityMetadata = (EntityMetadata) reader.readMeta(designEntityMeta.getParentId(),
					OrmUtils.getDataEntityType(DesignEntityMeta.class), runtime, true);
			setInherit(entityMetadata.getItems());
		}
		xmlSerializer.getBinder().setLCId(ZH_CN);
		xmlSerializer.setOnlyLocaleVale(Boolean.FALSE);
		entityMetadata = (EntityMetadata) xmlSerializer.deserializeFromString(designEntityMeta.getDataXml(),
				entityMetadata);

		List<DesignEntityMetaL> designEntityMetaLs = designerMetas.getDesignEntityMetaL();
		// The entity locale XMLs are read with only-locale values. The serializer is shared with
		// the caller and keeps this setting afterwards.
		xmlSerializer.setOnlyLocaleVale(Boolean.TRUE);
		for (DesignEntityMetaL designEntityMetaL : designEntityMetaLs) {
			xmlSerializer.getBinder().setLCId(designEntityMetaL.getLocaleId());
			entityMetadata = (EntityMetadata) xmlSerializer.deserializeFromString(designEntityMetaL.getDataXml(),
					entityMetadata);
		}
		// The entity is converted and indexed before it is bound, so the form can look up entity
		// items.
		entityMetadata.convertFromDesignMeta(designEntityMeta);
		entityMetadata.createIndex(true);
		formMetadata.bindEntityMetadata(entityMetadata);
	}

	private void setInherit(List<?> items) {
		// Every element is cast to AbstractElement, so the list must hold only such elements.
		for (Object item : items) {
			((AbstractElement) item).setInherit(Boolean.TRUE);
		}
	}

	private LibAddress checkAddress(String subFNumber) {
		// A null record is passed through as null. A record with an empty address shows an error
		// and also returns null, and exportFile treats both as a missing subsystem.
		LibAddress libAddress = MetadataUtil.getLibAddress(subFNumber);
		if (libAddress != null && StringUtils.isEmpty(libAddress.getLibAddress())) {
			boolean ide_svn_choselibIsDeprecated = true;
			if (ide_svn_choselibIsDeprecated) {
				getView()
						.showErrorNotification(
								String.format(
										ResManager.loadKDString(
												"checkAddress %s \u5931\u8d25\uff0cgetLibAddress \u4e3a\u7a7a",
												"FormDesignerPlugin_4", "bos-designer-plugin", new Object[0]),
										subFNumber));
				return null;
			}
			FormShowParameter parameter = new FormShowParameter();
			// 设置页面编号
			parameter.setFormId("ide_svn_choselib");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("subFnumber", subFNumber);
			CloseCallBack closeCallBack = new CloseCallBack(this, "setaddresscallback");
			parameter.setCloseCallBack(closeCallBack);
			parameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
			getView().showForm(parameter);
			return null;
		}
		return libAddress;
	}

	private String getSubSystemNumber() {
		String subFNumber = (String) getView().getFormShowParameter().getCustomParam("subFnumber");
		// Defaults to "Bos" when the caller passed no subsystem number.
		if (StringUtils.isEmpty(subFNumber)) {
			subFNumber = "Bos";
		}
		return subFNumber;
	}

	private void exportFile(boolean isShowMessage) {
		String id = getPageCache().get("id");
		// Export needs a saved form, identified by the cached id.
		if (id == null) {
			getView().showTipNotification(
					ResManager.loadKDString("\u8bf7\u5148\u4fdd\u5b58\u3002", "FormDesignerPlugin_5", "bos-designer-plugin", new Object[0]));
			return;
		}
		String subFNumber = getSubSystemNumber();
		LibAddress libAddress = checkAddress(subFNumber);
		if (libAddress == null) {
			getView().showTipNotification(ResManager.loadKDString("\u5b50\u7cfb\u7edf\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002", "FormDesignerPlugin_6",
					"bos-designer-plugin", new Object[0]));
			return;
		}
		try {
			MetadataUtil metadataUtil = new MetadataUtil();
			OperationInfo operationInfo = metadataUtil.expMetadata(id, libAddress);
			// The exported file paths are kept in the page cache under "fileList".
			getPageCache().put("fileList", SerializationUtils.toJsonString(operationInfo.getFilePath()));
			if (isShowMessage) {
				// An empty error message means full success. Otherwise the error notification
				// lists both the exported files and the failures.
				if (operationInfo.getErrorMessage().isEmpty()) {
					getView().showSuccessNotification(
							MessageFormat.format(
									ResManager.loadKDString("\u5bfc\u51fa\u6210\u529f,\u5bfc\u51fa\u6587\u4ef6\u5217\u8868\uff1a\r\n{0}", "FormDesignerPlugin_7",
											"bos-designer-plugin", new Object[0]),
									operationInfo.getFilePathString()),
							3000);
				} else {
					getView().showErrorNotification(
							MessageFormat.format(
									ResManager.loadKDString(
											"\u5bfc\u51fa\u5931\u8d25\uff0c\u5bfc\u51fa\u6210\u529f\u6709\u6587\u4ef6\u6709\uff1a\r\n{0},\u5931\u8d25\u539f\u56e0\u5982\u4e0b:\r\n{1}", "FormDesignerPlugin_8",
											"bos-designer-plugin", new Object[0]),
									operationInfo.getFilePathString(), operationInfo.getErrorMessageString()));
				}
			}
		} catch (Exception e) {
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c%s", "FormDesignerPlugin_9", "bos-designer-plugin", new Object[0]),
					e.getMessage()));
		}
	}

	private void pcListPreview() {
		String id = getPageCache().get("id");
		// The master record's number is used, so an extension form previews the list of the form
		// it extends.
		String masterId = DesignerData.getMasterId(id);
		String key = DesignerData.getNumberById(masterId);
		// 自由表单和动态表单不支持列表预览
		String modelType = (String) getPageCache().get("modelType");
		// A null model type, and the widget and dynamic form models compared case-insensitively,
		// get a tip instead of a preview.
		if (modelType != null && !modelType.equalsIgnoreCase("WidgetFormModel") && !modelType.equalsIgnoreCase("DynamicFormModel")) {
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId(key);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
			
			Object newpagevalue = getView().getFormShowParameter().getCustomParam("newpage");
			if(newpagevalue != null) {
				parameter.setCustomParam("newpage", newpagevalue); 
			} 
			getView().showForm(parameter);
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("\u52a8\u6001\u8868\u5355\u4e0d\u5b58\u5728\u5217\u8868\uff0c\u65e0\u6cd5\u9884\u89c8\u3002", "FormDesignerPlugin_10", "bos-designer-plugin", new Object[0]));
		}
	}

	private void mobListPreview() {
		String id = getPageCache().get("id");
		String masterId = DesignerData.getMasterId(id);
		String key = DesignerData.getNumberById(masterId);

		// The mobile list preview also uses the master's number.
		preview(key, "MobileListModel");
	}

	// 卡片式模型预览
	private void cardModelPreview(String formId, FormMetadata meta) {
		// Builds the config for the client-side "showForm" action. Width, height and style are
		// included only when the root item defines them.
		Map<String, Object> config = new HashMap<>(16);
		config.put("type", "cardform");
		config.put(FORM_ID, formId);
		config.put("appId", BizAppServiceHelp.getAppIdByFormNum(formId));
		config.put("pageId", getView().getPageId());
		config.put("language", meta.getRootAp().getLanguage());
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
		IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		clientViewProxy.addAction("showForm", config);
	}

	// 套打模型预览
	private void printModelPreview(String id) {
		// The print template's entity number and key go to the print design service. A non-blank
		// URL is opened, and a blank one shows a confirm box.
		PrintMetadata printMeta = (PrintMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
		if (printMeta != null) {
			String formId = DesignerData.getEntityNumberById(printMeta.getEntityId());
			String downloadUrl = getOrCreateDesignService().preview(getView().getPageId(), formId,
					printMeta.getKey());
			if (StringUtils.isNotBlank(downloadUrl)) {
				getView().openUrl(downloadUrl);
			} else {
				getView().showConfirm(
						ResManager.loadKDString("\u6253\u5370\u65f6\u53d1\u751f\u9519\u8bef\uff0c\u53ef\u80fd\u662f\u6a21\u677f\u7ed1\u5b9a\u5b57\u6bb5\u5df2\u5728\u5355\u636e\u4e2d\u5220\u9664",
								"FormDesignerPlugin_11", "bos-designer-plugin", new Object[0]),
						MessageBoxOptions.OK);
			}
		}
	}

	private void doPreview() {
		String id = getPageCache().get("id");
		String masterId = DesignerData.getMasterId(id);
		// A missing DESIGNER entry counts as "" and means the main designer.
		String designerName = (getPageCache().get(DESIGNER) == null ? "" : getPageCache().get(DESIGNER));
		String modelType = getPageCache().get("modelType");
		// Mobile-prefixed models and the mobile user-guide model preview as mobile bills. Only
		// MobileBillFormModel with the mobile-list sub-view previews the mobile list.
		if (modelType.startsWith("Mobile") || "MobUserGuideFormModel".equals(modelType)) {
			if ("MobileBillFormModel".equals(modelType) && MOB_LIST_META.equals(designerName)) {
				mobListPreview();
			} else {
				preview(DesignerData.getNumberById(masterId), "MobileBillFormModel");
			}
		} else if ("CardModel".equals(modelType)) {
			// 卡片式预览
			String formId = DesignerData.getNumberById(masterId);
			// Card models need a number from the master record and are rendered on the client
			// through cardModelPreview.
			if (StringUtils.isBlank(formId)) {
				return;
			}
			FormMetadata meta = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
			cardModelPreview(formId, meta);
		} else {
			// 按当前子设计器预览
			if (LIST_META.equals(designerName)) {
				// For other models the active sub-view decides. Example: a bill on MobMeta with
				// master number "sal_order" previews "sal_order_mob" as a mobile bill.
				pcListPreview();
			} else if (MOB_LIST_META.equals(designerName)) {
				mobListPreview();
			} else if (MOB_META.equals(designerName)) {
				String key = DesignerData.getNumberById(masterId) + "_mob";
				preview(key, "MobileBillFormModel");
			} else {
				// A form without a number, such as one never saved, has no preview.
				String number = DesignerData.getNumberById(masterId);
				if (StringUtils.isBlank(number)) {
					return;
				}
				previewForm(modelType, id, number);
			}
		}
	}

	private void previewForm(String modelType, String id, String number) {
		// 加入套打的预览
		if (modelType.equals("PrintModel")) {
			// Print models use the print preview by id, query lists open as a list, and everything
			// else opens modally by number.
			printModelPreview(id);
		} else if ("QueryListModel".equals(modelType)) {
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId(number);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
			getView().showForm(parameter);
		} else { // 普通预览
			Map<String, Object> para = new HashMap<>();
			para.put(FORM_ID, number);
			// createFormShowParameter needs the form number under FORM_ID, not the id.
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);// 必须是key,不能是id
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
			getView().showForm(showParameter);
		}
	}

	/**
	 * 检查版本冲突
	 * 
	 * @param lastestMetadata
	 * @param errMsgBuilder
	 * @return
	 */
	private boolean checkMetaModifier(Map<String, Object> lastestMetadata, String modifyTimeStamp,
			StringBuilder errMsgBuilder) {
		// No recorded timestamp means no check.
		if (modifyTimeStamp == null) {
			return true;
		}

		Date lastestModifyDate = (Date) lastestMetadata.get(MODIFY_DATE);
		String modifyId = (String) lastestMetadata.get("modifierId");
		// 修改人不是自己且修改时间晚于记录时间5秒以上，才认为有人改过这个模型。
		if (!StringUtils.equals(RequestContext.get().getUserId(), modifyId)
				&& (lastestModifyDate != null && lastestModifyDate.getTime() >= Long.parseLong(modifyTimeStamp) + 5000)) {
			// When the modifier is known, the message names that user and the time. Otherwise a
			// generic message is used.
			if (StringUtils.isNotBlank(modifyId)) {
				Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(modifyId));
				if (userInfo != null) {
					errMsgBuilder
							.append(ResManager.loadKDString("\u8be5\u8868\u5355\u5143\u6570\u636e\u5df2\u7ecf\u88ab", "FormDesignerPlugin_12",
									"bos-designer-plugin", new Object[0]))
							.append(userInfo.get("name"))
							.append(ResManager.loadKDString("\u5728", "FormDesignerPlugin_13", "bos-designer-plugin",
									new Object[0]))
							.append(DateFormat.getDateTimeInstance().format(lastestModifyDate))
							.append(ResManager.loadKDString("\u4fdd\u5b58\uff0c\u53ef\u80fd\u5b58\u5728\u7248\u672c\u51b2\u7a81\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u540e\u4fee\u6539\u3002",
									"FormDesignerPlugin_14", "bos-designer-plugin", new Object[0]));
				}
			} else {
				errMsgBuilder.append(ResManager.loadKDString("\u8be5\u8868\u5355\u5143\u6570\u636e\u5df2\u7ecf\u88ab\u5176\u4ed6\u7528\u6237\u4fdd\u5b58\uff0c\u53ef\u80fd\u5b58\u5728\u7248\u672c\u51b2\u7a81\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u540e\u4fee\u6539\u3002",
						"FormDesignerPlugin_15", "bos-designer-plugin", new Object[0]));
			}
			return false;
		}
		return true;
	}

	/**
	 * 检查元数据版本冲突
	 * 
	 * @return
	 */
	private boolean checkMetadataVersion() {
		// A form without an id has never been saved and cannot conflict.
		String id = getPageCache().get("id");
		if (StringUtils.isBlank(id)) {
			return true;
		}
		// 在打开设计器的时候记录下来当前的modify时间，在保存的时候再做判断
		String modifyDate = getPageCache().get(MODIFY_DATE);
		// Loads the latest stored metadata and checks the modifier and time first, then the merge
		// version.
		Map<String, Object> lastestMetadata = MetadataDao.loadDesignerMetadata(id);
		StringBuilder errMsgBuilder = new StringBuilder();
		if (!checkMetaModifier(lastestMetadata, modifyDate, errMsgBuilder)) {
			getView().showErrorNotification(errMsgBuilder.toString());
			return false;
		}

		// 记录之前的MergeVersion，保存时如果不一样就不允许保存
		String oldMergeVer = getPageCache().get(MERGE_VERSION);
		// A form opened without a merge version skips the merge check.
		if (StringUtils.isBlank(oldMergeVer)) {
			return true;
		}
		String newMergeVer = (String) lastestMetadata.get(MERGE_VERSION);
		// Any difference fails the check, including a missing new version, and both versions are
		// logged.
		if (!oldMergeVer.equals(newMergeVer)) {
			log.info(String.format(
					"\u8be5\u8868\u5355\u5143\u6570\u636e\u6216\u6e90\u9875\u9762\u5df2\u7ecf\u88ab\u5176\u4ed6\u7528\u6237\u4fdd\u5b58\uff0c\u53ef\u80fd\u5b58\u5728\u7248\u672c\u51b2\u7a81\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u540e\u4fee\u6539,\u8bbe\u8ba1\u5668\u7f13\u5b58\u7248\u672c\uff1a%s,\u65b0\u7248\u672c\uff1a%s",
					oldMergeVer, newMergeVer));
			getView().showErrorNotification(ResManager.loadKDString("\u8be5\u8868\u5355\u5143\u6570\u636e\u5df2\u7ecf\u88ab\u5176\u4ed6\u7528\u6237\u4fdd\u5b58\uff0c\u53ef\u80fd\u5b58\u5728\u7248\u672c\u51b2\u7a81\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u540e\u4fee\u6539\u3002",
					"FormDesignerPlugin_15", "bos-designer-plugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 资源检查
	 */
	@SuppressWarnings("unchecked")
	protected boolean resourceCheck(Map<String, Object> content) {
		// Business-object extension forms skip the ownership check.
		if (isBizObjExt()) {
			return true;
		}
		// A session without a developer id cannot edit, whatever the resource is.
		String currentIsv = ISVService.getISVInfo().getId();
		if (StringUtils.isBlank(currentIsv)) {
			String errorMsg = ResManager.loadKDString("\u5f53\u524d\u6570\u636e\u4e2d\u5fc3\u672a\u6ce8\u518c\u5f00\u53d1\u5546\uff0c\u8bf7\u7528\u8d85\u7ea7\u7528\u6237\u767b\u5f55\u5e76\u6ce8\u518c\u5f00\u53d1\u5546\u3002", "DesignerData_1",
					"bos-designer-plugin", new Object[0]);
			getView().showErrorNotification(errorMsg);
			return false;
		}
		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		String modelType = (String) formMeta.get("ModelType");
		// The ISV rule matches checkIsvIsSame, but a failure here shows an error. Pass when
		// isDeveloper is false, or when the ISVs match, where a blank metadata ISV equals
		// "kingdee".
		AbstractMetadata meta = ((MetadataConverter) ("PrintModel".equals(modelType) ? new PrintMetadataConverter()
				: new FormMetadataConverter())).convertTo(content);
		String metadataIsv = meta.getIsv();
		if (ISV_KINGDEE.equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
			metadataIsv = currentIsv;
		}
		Boolean isDeveloper = (Boolean) content.get("isDeveloper");
		if (null == isDeveloper || isDeveloper) {
			if (!StringUtils.equals(currentIsv, metadataIsv)) {
				String errorMsg = ResManager.loadKDString("\u8d44\u6e90\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5f00\u53d1\u5546\uff0c\u8bf7\u901a\u8fc7\u5f00\u53d1\u5e73\u53f0\u5e94\u7528\u548c\u8d44\u6e90\u6269\u5c55\u6309\u94ae\u6269\u5c55\u540e\u518d\u8fdb\u884c\u7f16\u8f91\u3002",
						"FormDesignerPlugin_27", "bos-designer-plugin", new Object[0]);
				getView().showErrorNotification(errorMsg);
				return false;
			}
		}
		return true;
	}

	// 判断是否存在draft状态的操作
	@SuppressWarnings("unchecked")
	private boolean existDraftOp(Map<String, Object> content){
		// Any formmeta item whose OperationKey is exactly "draft" makes saveData refuse to save.
		List<Object> formItems = (List<Object>) ((Map<String, Object>) content.get("formmeta")).get(ITEMS);
		for(Object object : formItems){
			Map<String,Object> map = (Map<String,Object>)object;
			Object operationKey = map.get("OperationKey");
			if("draft".equals(operationKey)){
				return true;
			}
		}
		return false;
	}

	/**
	 * The normal save button, and Ctrl+S, write through plain DesignerData.
	 */
	private void saveData() {
		saveData((content,oldContent) ->{
				DesignerData designerData = new DesignerData();
				return designerData.save(content, oldContent);
			});
	}


	@SuppressWarnings("unchecked")
	private void saveData(BiFunction<Map<String, Object>, Map<String, Object>, Map<String, Object>> saveFunc) {
		//检查灰度组
		if(AppGroupUtils.isGrayGroup()) {
			String errorMsg = ResManager.loadKDString("\u7070\u5ea6\u529f\u80fd\u4e0d\u5141\u8bb8\u7f16\u8f91\u5143\u6570\u636e\u3002", "FormDesignerPlugin_32",
					"bos-designer-plugin", new Object[0]);
			getView().showErrorNotification(errorMsg);
			return;
		}
		// 生产环境不允许编辑元数据
		if (isProductEnv() && !isPrintModel()) {
			String errorMsg = ResManager.loadKDString("\u4e3a\u4fdd\u8bc1\u73af\u5883\u7a33\u5b9a\uff0c\u751f\u4ea7\u73af\u5883\u6682\u4e0d\u5141\u8bb8\u7f16\u8f91\u5143\u6570\u636e",
					"FormDesignerPlugin_28", "bos-designer-plugin", new Object[0]);
			getView().showErrorNotification(errorMsg);
			return;
		}
		if (EnvTypeHelper.isDeploying()) {
			String errorMsg = ResManager.loadKDString("\u5e73\u53f0\u6b63\u5728\u8fdb\u884c\u7cfb\u7edf\u5347\u7ea7\uff0c\u6682\u4e0d\u5141\u8bb8\u8fdb\u884c\u6b64\u64cd\u4f5c\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
					"FormDesignerPlugin_31", "bos-designer-plugin", new Object[0]);
			getView().showErrorNotification(errorMsg);
			return;
		}

		JSONObject arg = devPermission();
		boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
		if (!verifyPermissionAndLock) {
			return;
		}
		// Print templates created under another organisation cannot be saved, which repeats the
		// check made at bind time.
		if (isPrintModel()) {
			FormShowParameter showParameter = getView().getFormShowParameter();
			String tplId = (String) showParameter.getCustomParam("id");
			boolean preview = getOrCreateDesignService().isCanEditTpl(tplId);
			if (!preview) {
				getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u5957\u6253\u6a21\u7248\u521b\u5efa\u7ec4\u7ec7\u548c\u5f53\u524d\u7ec4\u7ec7\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u8fdb\u884c\u4fdd\u5b58\u3002", "FormDesignerPlugin_33",
						"bos-designer-plugin", new Object[0]));
				return;
			}
		}

		FormDesigner designer = getView().getControl("formdesigner");
		Map<String, Object> content = designer.getContent();

		// Print models skip the version conflict check. All others must pass checkMetadataVersion
		// before anything is written.
		if (content != null
				&& ("PrintModel".equalsIgnoreCase(content.get("modelType").toString()) || checkMetadataVersion())) {
			// 设计器提交的语言集合是筛选后的，这里从pageCache中获取所有语言，并赋值给LocaleItems
			content.put("localeItems", (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get(LOCALE_ITEMS), Map.class));

			// Entry primary key checking is on unless the system property
			// "<tenantCode>_validateEntryPrimary" holds a value other than "true". Example: tenant
			// "t1" reads "t1_validateEntryPrimary", with "true" as the default.
			String talentCode = RequestContext.get().getTenantCode();
	        // 标识默认额外进行实体分录主键校验。
			if ("true".equals(System.getProperty(talentCode + "_validateEntryPrimary", "true")) && !validateEntryPrimaryKey(content)) {
				return;
			}

			// The sub-designer's value is written into this content map, so the save includes
			// unsaved sub-view edits.
			boolean isCommit = commitSubDesignerData(content);
			// 先提交子设计器数据到表单数据
			if (!isCommit || content.isEmpty()) {
				return;
			} else {
				// 获取当前界面的控件的操作按钮，如果存在draft的操作则不执行保存。
				boolean flag = existDraftOp(content);
				// A "draft" operation blocks the save with an error instead of saving.
				if(!flag){
					if (!resourceCheck(content)) {
						return;
					}
					// Text columns are checked first, then picture columns. Either failure stops
					// the save after its own message.
					if (!mobTableFieldValidate(content, "text")) {
						return;
					}
					if (!mobTableFieldValidate(content, "picture")) {
						return;
					}

					// The previous snapshot is passed as the second argument, so the writer can
					// compare old and new content.
					String oldContent = (String) getPageCache().get(OLD_METADATA);
					Map<String, Object> result = new HashMap<>(16);
					try {

						result = saveFunc.apply(content,SerializationUtils.fromJsonString(oldContent, Map.class));
					} catch (Throwable e) {
						// When the public parameter asks for stack traces, the original exception
						// is rethrown. Otherwise it is logged and replaced by a KDBizException
						// with a generic message.
						if (isShowStackTrace()) {
							throw e;
						}
						log.error("\u8bbe\u8ba1\u5668\u4fdd\u5b58\u5931\u8d25.", e);
						throw new KDBizException(ResManager.loadKDString("\u8bbe\u8ba1\u5668\u4fdd\u5b58\u5931\u8d25", "FormDesignerPlugin_43",
								"bos-designer-plugin", new Object[0]));
					}
					if (isPrintModel()) {
						getOrCreateDesignService().afterSave(content);
					}
					// The cached modify time moves to the saved time, or to now if the result has
					// none, so the next save's conflict check starts from this save.
					Date date = (Date) result.get(MODIFY_DATE);
					getPageCache().put(MODIFY_DATE, String.valueOf(date == null ? System.currentTimeMillis() : date.getTime()));
					analyseSaveResult(content, result);
				}else{
					getView().showErrorNotification(ResManager
							.loadKDString("\u73b0\u5728draft\u5168\u90e8\u4fee\u6539\u4e3asave,\u8bf7\u4fee\u6539\u540e\u4fdd\u5b58", "FormDesignerPlugin_19",
									"bos-designer-plugin", new Object[0]));
				}
			}
		}
	}

	/* 根据公共参数showstacktrace决定是否抛出原始异常
	* */
	private static boolean isShowStackTrace(){
		// Missing or empty public parameters, a missing key and any failure all give false. A
		// non-Boolean value fails the cast and is caught the same way.
		try {
			Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
			if (cache.size() <= 0) {
				return false;
			}
			Object isShowStackTrace = cache.get("showstacktrace");
			if (isShowStackTrace == null) {
				return false;
			}
			return (Boolean) isShowStackTrace;
		}catch(Throwable ex){
			log.error("\u83b7\u53d6\u516c\u5171\u53c2\u6570\u5931\u8d25.",ex);
			return false;
		}
	}

	
	/**
	 * 保存前的移动表校验: 控件类型为文本时不可映射到图片，控件类型为图片时不可映射到文本
	 * 
	 * @param content
	 *            表单数据
	 * @return 校验结果 true or false
	 */
	@SuppressWarnings({ "unchecked" })
	private boolean mobTableFieldValidate(Map<String, Object> content, String fieldType) {
		// Checks one column kind at a time: "text" columns must not show a picture property and
		// "picture" columns must show one. Null content or a blank kind passes.
		if (content == null || StringUtils.isBlank(fieldType)) {
			return true;
		}
		final String TEXT = "text";
		final String PICTURE = "picture";
		String mapFieldKey = "";
		String mobTableColKey = "";
		String mobTableColName = "";
		// The column type is chosen by fieldType. recommendType is the resource string passed as
		// the last message argument and switches with it.
		String _Type_ = "TextMobTableColumnAp";
		String recommendType = ResManager.loadKDString("\u56fe\u7247", "FormDesignerPlugin_44", "bos-designer-plugin", new Object[0]);
		if (fieldType.equalsIgnoreCase(PICTURE)) {
			_Type_ = "PictureMobTableColumnAp";
			recommendType = ResManager.loadKDString("\u6587\u672c", "FormDesignerPlugin_45", "bos-designer-plugin", new Object[0]);
		}
		// MobTableColumnAp
		// 首先提取出所有的移动端表格控件
		if (content.get("formmeta") == null || ((Map<String, Object>) content.get("formmeta")).get("Items") == null) {
			return true;
		}
		// Content without a root form item, a MobMeta, or MobMeta items passes.
		Object items = ((Map<String, Object>) content.get("formmeta")).get("Items");
		if (((List<Map<String, Object>>) items).get(0) == null
				|| ((List<Map<String, Object>>) items).get(0).get("MobMeta") == null
				|| ((Map<String, Object>) ((List<Map<String, Object>>) items).get(0).get("MobMeta"))
						.get("Items") == null) {
			return true;
		}
		List<Object> mobTableList = (List<Object>) ((Map<String, Object>) ((List<Map<String, Object>>) items)
				.get(0).get("MobMeta")).get("Items");
		Iterator<Object> mobMetaIte = mobTableList.iterator();
		while (mobMetaIte.hasNext()) {
			Map<String, Object> map = (Map<String, Object>) mobMetaIte.next();
			// 1.判断大类型是否为对应的控件类型
			if (_Type_.equals(map.get("_Type_"))) {
				// 2.判断映射字段是否存在(即，该control是否从字段中拖出来的)
				mapFieldKey = (String) map.get("MobTableField");
				// A column counts only when it came from a field, so MobTableField, Key and Name
				// are all non-blank.
				mobTableColKey = (String) map.get("Key");
				mobTableColName = (String) map.get("Name");
			}
			if (StringUtils.isNotBlank(mapFieldKey) && StringUtils.isNotBlank(mobTableColKey)
					&& StringUtils.isNotBlank(mobTableColName)) {
				// 3.查询实体字段对应 DataEntityProperty, 判断控件类型是否相同
				String baseFieldId = "";
				String displayProp = "";
				String baseFieldPropKey = "";
				String baseFieldPropName = "";
				// Without entity items no field can be resolved, and the column is skipped.
				if (content.get("entitymeta") == null || ((Map<String, Object>) content.get("entitymeta")).get("Items") == null) {
					continue;
				}
				ArrayList<Map<String, Object>> entityItems = (ArrayList<Map<String, Object>>) ((Map<String, Object>) content
						.get("entitymeta")).get("Items");
				// The first entity item whose Key equals the mapped field supplies the referenced
				// base field id and display property.
				for (Map<String, Object> item : entityItems) {
					if (!mapFieldKey.equals(item.get("Key"))) {
						continue;
					}
					baseFieldId = (String) item.get("RefBaseFieldId");
					displayProp = (String) item.get("RefDisplayProp");
					baseFieldPropKey = (String) item.get("Key");
					baseFieldPropName = (String) item.get("Name");
					break;
				}
				// Only mappings through a basedata display property are checked. A blank
				// RefBaseFieldId skips the column.
				if (StringUtils.isNotBlank(baseFieldId)) {
					// 根据基础资料字段ID查询到基础资料的实体ID
					String baseEntityId = "";
					// The base field item, matched by Id case-insensitively, gives the id of the
					// basedata entity whose property is shown.
					for (Map<String, Object> item : entityItems) {
						if (baseFieldId.equalsIgnoreCase((String) item.get("Id"))) {
							baseEntityId = (String) item.get("BaseEntityId");
							break;
						}
					}
					if (StringUtils.isNotBlank(baseEntityId) && StringUtils.isNotBlank(displayProp)) {
						// Example: a text column mapped to a field whose display property on the
						// base entity is a PictureProp fails, and so does a picture column whose
						// property is not a PictureProp.
						MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(baseEntityId);
						DynamicProperty property = entityType.getProperty(displayProp);
						// 控件类型为文本且字段为图片时，或控件类型为图片字段为普通Property时
						if ((fieldType.equalsIgnoreCase(TEXT) && property instanceof PictureProp)
								|| (fieldType.equalsIgnoreCase(PICTURE) && !(property instanceof PictureProp))) {
							String errorMsg = String.format(ResManager.loadKDString(
									"\u79fb\u52a8\u8868\u5355\u7684%1$s(%2$s)\u4e0d\u53ef\u6620\u5c04\u8868\u5355\u7684%3$s(%4$s)\uff0c\u8bf7\u4f7f\u7528\u8868\u683c%5$s\u8fdb\u884c\u6620\u5c04\u3002", "FormDesignerPlugin_36",
									"bos-designer-plugin", new Object[0]), mobTableColName, mobTableColKey,
									baseFieldPropName, baseFieldPropKey, recommendType);
							getView().showErrorNotification(errorMsg);
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> dealDeleteControlApContent(Map<String, Object> content) {
		// Prunes controls that referenced deleted fields from each of the three sub-view metas,
		// using the id lists cached under their keys, and returns the same map. It expects a root
		// form item to exist.
		if (content != null) {
			Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
			List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
			Map<String, Object> formAp = items.get(0);
			Map<String, Object> listMeta = (Map<String, Object>) formAp.get("ListMeta");
			Map<String, Object> mobMeta = (Map<String, Object>) formAp.get("MobMeta");
			Map<String, Object> mobListMeta = (Map<String, Object>) formAp.get("MobListMeta");
			deleteContentControlAp(listMeta, getView().getPageCache().get(DELETE_FILED_REFERENCED_LIST_LIST_META));
			deleteContentControlAp(mobMeta, getView().getPageCache().get(DELETE_FILED_REFERENCED_LIST_MOB_META));
			deleteContentControlAp(mobListMeta, getView().getPageCache().get(DELETE_FILED_REFERENCED_LIST_MOB_LIST_META));
		}
		return content;
	}


	/**
	 * The service is held in a static field shared by every plugin instance. It is created by
	 * class name through TypesContainer on first use and reused afterwards.
	 */
	protected IFormDesignService getOrCreateDesignService() {
		if (formDesignService == null) {
			formDesignService = (IFormDesignService) TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
		}
		return formDesignService;
	}

	private JSONObject devPermission(){
		String appId = getPageCache().get(BIZ_APPID);
		String id = getPageCache().get("id");
		// Without a cached application id, it is looked up from the form id.
		if(appId == null || StringUtils.isBlank(appId)){
			appId = GitPermissionUtil.getBizAppId(id);
		}
		// The lock check uses the form number cached by initialize or analyseSaveResult, which may
		// still be null for a new form.
		String number = getPageCache().get(NUMBER);
		JSONObject arg = new JSONObject();
		arg.put(BIZ_APPID, appId);
		arg.put("biznumber", number);
		return arg;
	}

	private boolean verifyPermissionAndLock(JSONObject arg){
		//权限校验
		String bizAppId = arg.getString(BIZ_APPID);
		// Permission is checked against the application. Only when it passes is the page lock
		// checked.
		boolean isPermission = DevVerifyServiceHelper.verifyPermission(null, bizAppId);
		if(!isPermission){
			String tip = ResManager.loadKDString("\u62b1\u6b49\uff0c\u60a8\u6ca1\u6709\u5f00\u53d1\u5e73\u53f0\u4e0a\u8be5\u5e94\u7528\u7684\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "FormDesignerPlugin_34", "bos-designer-plugin", new Object[0]);
			getView().showTipNotification(tip);
			return false;
		}
		//页面锁定
		String bizNumber = arg.getString("biznumber");
		Map<String, Object> lockInfo = DevVerifyServiceHelper.verifyLock(null, bizNumber);
		// A true "result" means another user holds the lock, and that user's name is shown.
		if((boolean)lockInfo.get("result")){
			String userName = (String)lockInfo.get("username");
			String tip = String.format(ResManager.loadKDString("\u8be5\u9875\u9762\u5df2\u88ab\u3010%s\u3011\u9501\u5b9a\u3002",
                    "FormDesignerPlugin_35", "bos-designer-plugin", new Object[0]), userName);
			getView().showTipNotification(tip);
			return false;
		}
		return true;
	}

	/**
	 * 分析保存结果
	 *
	 * @param content
	 * @param result
	 */
	private void analyseSaveResult(Map<String, Object> content, Map<String, Object> result) {
		FormDesigner designer = getView().getControl(FORM_DESIGNER);
		// The save result must contain a boolean "success". A true value runs the post-save steps,
		// and false shows the errors.
		boolean success = (boolean) result.get("success");
		if (success) {
			// Reference-field bookkeeping is skipped when the field creation mode is "3".
			if(!"3".equals(FieldsType.getFieldCreateWay())){
				saveFieldsMap(designer);
			}
			// 保存元数据完成后，元数据更新，之前的元数据也需要更新
			String originMetaCache = getPageCache().get("originMetadata");
			// The ISV check compares the saved content with the snapshot taken at bind time.
			MetaIsvCheck.check(getView(), content, originMetaCache);
            // The saved content becomes the baseline for the next save.
            getPageCache().put(OLD_METADATA, SerializationUtils.toJsonString(content));
			String openformId = (String)((Map<String, Object>) content.get(FORM_META)).get("Key");
			String oldKey = getPageCache().get(OPEN_FORM_ID);
			// When the Key was changed, the cache is updated and bill types assigned to the old
			// Key are moved to the new one.
			if(!openformId.equals(oldKey)) {//如果key修改之后，更新缓存和业务单据分配了单据类型
				getPageCache().put(OPEN_FORM_ID, openformId);
				BillTypeServiceHelper.updateBillTypeFormId(openformId, oldKey);
			}
			
			Map<String, Object> contentMap = (Map<String, Object>)((Map<String, Object>) content.get(FORM_META));
    		Map<String, String> cacheValues = new HashMap<>(3);
    		cacheValues.put(OPEN_FORM_ID, openformId);
    		cacheValues.put("id", (String)contentMap.get("Id"));
    		cacheValues.put("number", (String)contentMap.get("Key"));
            // id and number now come from the saved formmeta. A new form gains its id here, which
            // later version checks, exports and logs need.
            getPageCache().put(cacheValues);

            getPageCache().remove(REALTIME_METADATA);
			// Writes the application log, then the metadata change log, then the git copy. Each
			// step is independent of the others' results.
			buildLogInfo(openformId);
			writeLog((String)contentMap.get("Id"), openformId);
			// 保存元数据的同时保存到git仓库中
            saveMetadataToRepository();
            // A "warning" flag turns the success message into a tip.
            if (Boolean.TRUE.equals(result.get("warning"))) {
                getView().showTipNotification((String) result.get("message"));
            } else {
                getView().showSuccessNotification((String) result.get("message"));
            }
        } else {
            List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			// The ErrorInfo list goes through JSON so that the designer receives plain maps for
			// highlighting.
			String strError = SerializationUtils.toJsonString(errorList);
			List<Map<String, Object>> errorMaps = SerializationUtils.fromJsonStringToList(strError, Map.class);
			designer.showErrors(errorMaps);
			getView().showErrorNotification(buildErrMsg(errorList));
		}
	}
	/**
	 * 保存元数据到git仓库
	 *
	 * @param
	 */
	private void saveMetadataToRepository() {
		// Runs after a successful save. Failures are logged at info level and do not affect the
		// saved metadata.
		try {
			GitSaveMetadata saveMetadata = new GitSaveMetadata();
			String gitSessionId=getPageCache().get("gitSessionId");
			String id = getPageCache().get("id");
			String bizAppId = getPageCache().get(BIZ_APPID);
			saveMetadata.saveMetadataToRepository(gitSessionId, bizAppId,id,"page");
		}catch(Exception e){
			log.info("git save metadata error",e);
		}
	}

	/**
	 * 构建错误消息
	 * 
	 * @param errorList
	 * @return
	 */
	private String buildErrMsg(List<ErrorInfo> errorList) {
		// Joins the error texts with no separator. Example: "A" and "B" give "AB", and an empty
		// list gives "".
		List<String> list = new ArrayList<>(10);
		for (ErrorInfo error : errorList) {
			list.add(error.getError());
		}
		StringBuilder str = new StringBuilder();
		for (String c : list) {
			str.append(c);
		}
		return str.toString();
	}

	@SuppressWarnings("unchecked")
	public boolean commitSubDesignerData(Map<String, Object> content) {
		// Variant used before saving or deploying. The sub-view's value is written onto the given
		// content's root form item instead of pushed into the designer control.
		FormDesigner subdesigner = getView().getControl(SUB_FORM_DESIGNER);
		String modelType = getPageCache().get(MODE_TYPE);
		// Query list models have no sub-designer, so their list view is validated against the
		// entity items instead.
		if (!"QueryListModel".equals(modelType)) {
			Map<String, Object> tmap = subdesigner.getContent();
			if (tmap == null) {
				return true;
			}
			String designerName = (String) tmap.get(DESIGNER);
			if (StringUtils.isBlank(designerName)) {
				return true;
			}
			ISubDesginer plugin = null;
			if (LIST_META.equals(designerName) || MOB_LIST_META.equals(designerName)) {
				plugin = new BillListCDWDesignerPlugin();
			} else if (MOB_META.equals(designerName)) {
				plugin = new MobBillDesignerPlugin();
			}
			if (plugin == null) {
				return true;
			} else {
				if (plugin instanceof IFormPlugin) {
					((IFormPlugin) plugin).setView(getView());
				}
				Map<String, Object> params = (Map<String, Object>) tmap.get(DESIGNER_PARAMS);
				params.put(PROPERTY_NAME, designerName);
				Object v = plugin.getReturnData(subdesigner, params);
				if (v instanceof Boolean && !((Boolean) v)) {
					return false;
				} else if (v instanceof String) {
					if (StringUtils.isNotBlank(v)) {
						getView().showTipNotification((String) v);
					}
					return false;
				} else {
					Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
					List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
					Map<String, Object> formAp = items.get(0);
					// metaType
					Map<String, Object> value = (Map<String, Object>) v;
					// The plugin's map names the sub-view under propertyName and carries its data
					// under value. Example: propertyName "MobMeta" replaces formAp["MobMeta"].
					formAp.put((String) value.get(PROPERTY_NAME), value.get(VALUE));
				}
			}
		} else {
			// 查询列表视图需要提交数据之前就判断数据正确性
			ListDesignerValidator listDesignerValidator = new ListDesignerValidator();
			// 获取entitymeta
			String validate = listDesignerValidator.validate(content, null, (List<Map<String, Object>>) ((Map<String, Object>) content.get(ENTITY_META)).get(ITEMS));
			// Any non-blank validator message stops the save with an error.
			if (StringUtils.isNotBlank(validate)) {
				getView().showErrorNotification(validate);
				return false;
			}
		}
		return true;
	}

	/**
	 * 发布参数表单
	 */
	private void doPublish() {
		// Opens the publish console for parameter forms. The parameter type is chosen from the
		// model type suffix.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ide_parapublishconsole");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setParentFormId(getView().getFormShowParameter().getFormId());
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		String appId = (String) params.get(BIZ_APPID);
		// Without an application id in the opening parameters, it is read from the runtime form
		// metadata.
		if(StringUtils.isBlank(appId)){
			String id = (String) params.get("id");
			// 未传递应用时从元数据中获取
			AbstractMetadata formMetadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
			appId = formMetadata.getBizappId();
		}
		String modelType = getPageCache().get(MODE_TYPE);

		// The cloud record is loaded before the switch, although only the cloud case reads it.
		DynamicObject cloudObj = BizCloudServiceHelp.getBizCloudByAppID(appId);

		switch (modelType) {
		// Public parameters publish as "public" and application parameters use the app id. Cloud
		// parameters show a message and do not open the console, and any other model shows an
		// error.
		case "ParameterFormModel_public":
			parameter.setCustomParam(PARAM_TYPE, "public");
			break;
		case "ParameterFormModel_cloud":
			parameter.setCustomParam(PARAM_TYPE, cloudObj.getString("id"));
			getView().showMessage(ResManager.loadKDString( "\u6682\u4e0d\u652f\u6301\u4e91\u53c2\u6570\u53d1\u5e03", "FormDesignerPlugin_26",
					"bos-designer-plugin", new Object[0]));
			return;
		case "ParameterFormModel_application":
			parameter.setCustomParam(PARAM_TYPE, appId);
			break;
		default:
			getView().showErrorNotification(ResManager.loadKDString( "\u53ea\u652f\u6301\u516c\u5171\u53c2\u6570\u3001\u4e91\u4ea7\u54c1\u53c2\u6570\u3001\u5e94\u7528\u53c2\u6570\u7684\u53d1\u5e03",
					"FormDesignerPlugin_20", "bos-designer-plugin", new Object[0]));
			return;
		}

		parameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
		getView().showForm(parameter);
	}

	@SuppressWarnings("unchecked")
	public void afterSetProperty(PropertyEvent e) {
		String propertyName = e.getPropertName();
		// Only a change of the Language property is handled. The whole design is rebuilt in the
		// chosen language and reopened.
		if ("Language".equals(propertyName)) {
			FormDesigner designer = getView().getControl("formdesigner");
			Map<String, Object> content = designer.getContent();
			String lang = (String) e.getParam().get(VALUE);
			// 先刷新第语言多语言实体项
			content.put("localeItems", (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get(LOCALE_ITEMS), Map.class));
			// The full locale items go back into the content before it is converted, because the
			// designer keeps only a filtered set.
			DesignerData designerData = new DesignerData();
			Map<String, Object> tMap = designerData.getMeatadata(content, lang);
			String modelType = (String) tMap.get(MODE_TYPE);
			// Inherit flags are refreshed from the stored metadata before the reopen, so the
			// rebuilt view shows current inheritance.
			fillInheritProperty(tMap, lang);

			switchPreviewLang(lang);
			designer.open(modelType, tMap);
			designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible((String) tMap.get("id")));
			// As at bind time, locale items are moved out of the map into the page cache after the
			// designer is opened.
			getPageCache().put(LOCALE_ITEMS, SerializationUtils.toJsonString(tMap.remove(LOCALE_ITEMS)));
		}
	}

	/**
	 * 切换元语言时，客户端获取的元数据信息是从初始的缓存中取的，有可能和最新的编辑设计有差别。所以切换元语言时强制刷新继承信息，保证就的实时性
	 * 
	 */
	private void fillInheritProperty(Map<String, Object> designMeta, String lang) {
		// Null metadata, a blank id (a form never saved) or missing stored metadata leaves the
		// flags as they are.
		if (null == designMeta) {
			return;
		}

		String id = (String) designMeta.get("id");
		if (StringUtils.isBlank(id)) {
			return;
		}

		Map<String, Object> originDesignMeta = MetadataDao.loadDesignerMetadata(id, lang);
		if (null == originDesignMeta) {
			return;
		}

		Map<String, Object> originFormMeta = (Map<String, Object>) originDesignMeta.get("formmeta");
		Map<String, Object> originEntityMeta = (Map<String, Object>) originDesignMeta.get("entitymeta");

		// Id → Inherit maps are built for the stored form and entity items. They overwrite flags
		// only on items with the same Id.
		Map<String, Boolean> originControlInheritMap = getInheritMap(originFormMeta);
		Map<String, Boolean> originEntityInheritMap = getInheritMap(originEntityMeta);
		Map<String, Object> formMeta = (Map<String, Object>) designMeta.get("formmeta");
		Map<String, Object> entityMeta = (Map<String, Object>) designMeta.get("entitymeta");
		fillInherit(formMeta, originControlInheritMap);
		fillInherit(entityMeta, originEntityInheritMap);
	}

	@SuppressWarnings("unchecked")
	private void fillInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap) {
		if (null == meta) {
			return;
		}

		List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get(ITEMS);
		if (null == items) {
			return;
		}

		// Items whose Id is blank or absent from the map keep their current Inherit value.
		for (Map<String, Object> item : items) {
			String id = (String) item.get("Id");
			if (StringUtils.isNotBlank(id)) {
				Object idValue = inheritMap.get(id);
				if (idValue != null) {
					item.put("Inherit", idValue);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Boolean> getInheritMap(Map<String, Object> meta) {
		Map<String, Boolean> inheritMap = new HashMap<>();
		if (null == meta) {
			return inheritMap;
		}

		List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get(ITEMS);
		if (null == items) {
			return inheritMap;
		}

		// Items with a blank Id or no Inherit value are left out. Example: items
		// {Id:"a",Inherit:true} and {Id:"b"} give {"a":true}.
		for (Map<String, Object> item : items) {
			String id = (String) item.get("Id");
			Boolean inherit = (Boolean) item.get("Inherit");

			if (StringUtils.isNotBlank(id) && null != inherit) {
				inheritMap.put(id, inherit);
			}
		}

		return inheritMap;
	}

	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		long userID = 0L;
		long themeID = 0L;
		String userIDStr = null;
		String themeIDStr = null;
		IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		// Handles theme requests from the client. Unknown keys do nothing.
		switch (key) {
		case GET_USER_THEME:
			userIDStr = RequestContext.get().getUserId();
			// A non-numeric user id ends the event silently.
			try {
				userID = Long.parseLong(userIDStr);
			} catch (Exception ex) {
				return;
			}
			Map<String, Object> theme = UserServiceHelper.getUserTheme(userID);
			// 初始加载界面时：获取当前用户的主题编号，由前端把主题编号传递回服务端，用以在服务端获取主题的内容
			clientViewProxy.invokeControlMethod(getView().getPageId(), GET_USER_THEME, new Object[] { theme });
			break;
		case "setUserTheme":
			userIDStr = RequestContext.get().getUserId();
			themeIDStr = e.getEventArgs();
			try {
				userID = Long.parseLong(userIDStr);
			} catch (Exception ex) {
				return;
			}

			// A numeric argument calls the long overload. Anything that fails to parse, or parses
			// to 0, calls the string overload. Example: "42" → setUserTheme(uid, 42L) and "dark" →
			// setUserTheme(uid, "dark").
			try {
				themeID = Long.parseLong(themeIDStr);
			} catch (Exception ex) {
				themeID = 0L;
			}
			if (themeID == 0) {
				UserServiceHelper.setUserTheme(userID, themeIDStr);
			} else {
				UserServiceHelper.setUserTheme(userID, themeID);
			}
			Map<String, Object> result = new HashMap<>();
			result.put("themeNum", themeIDStr);
			// The chosen theme number is also stored in the "bos" app cache under "theme" + user
			// id.
			AppCache.get("bos").put("theme" + userID, SerializationUtils.toJsonString(result));
			break;
		case "getThemeCSS":
			themeIDStr = e.getEventArgs();
			String themeNum = themeIDStr;
			// An empty theme number is reported back through the getUserTheme client method, not
			// getThemeCSS.
			if (StringUtils.isEmpty(themeNum)) {
				String errorMessage = ResManager.loadKDString("\u53c2\u6570\u89e3\u6790\u5f02\u5e38\uff1a \u4e0d\u5b58\u5728\u53c2\u6570 themeNum",
						"FormDesignerPlugin_21", "bos-designer-plugin", new Object[0]);
				clientViewProxy.invokeControlMethod(getView().getPageId(), GET_USER_THEME,
						new Object[] { errorMessage });
				return;
			}
			String css = UserServiceHelper.getThemeCSS(themeNum);
			clientViewProxy.invokeControlMethod(getView().getPageId(), "getThemeCSS", new Object[] { css });
			break;
		case "showMobileCtrl":
			preview("cos_component", "MobileBillFormModel");
			break;
		}
	}

	@Override
	public void keyDown(KeyPressArgs keys) {
		// Ctrl+S 保存
		if (keys.isCtrlKey() && (keys.getKeyCode() == 83)) {
			// Ctrl+S runs the same guarded saveData as the save button.
			saveData();
		}
	}

	@Override
	public void afterAddControl(AfterAddControlEvent event) {
		Map<String, Object> params = event.getParams();
		List<Map<String, Object>> ops = new ArrayList<>(10);
		List<Map<String, Object>> dataList = new ArrayList<>(10);
		// Acts only when the event carries both "operations" and "data" and neither list is empty.
		if (params.get("operations") != null && params.get("data") != null) {
			ops = (List<Map<String, Object>>) params.get("operations");
			dataList = (List<Map<String, Object>>) params.get("data");
		} else {
			return;
		}
		String rootId = "";
		if (!ops.isEmpty() && !dataList.isEmpty()) {
			for (Map<String, Object> data : dataList) {
				rootId = (String) data.get("rootId");
				String entryId = "";
				// Only card entry controls supply an entryId, so other control types are skipped
				// by the check below.
				if ("CardEntryAp".equalsIgnoreCase((String) data.get("controlType"))) {
					entryId = (String) data.get("entryId");
				}
				if (!StringUtils.isBlank(rootId) && !StringUtils.isBlank(entryId)) {
					Map<String, Object> attributes = (Map<String, Object>) data.get("setAttr");
					if (attributes == null || attributes.isEmpty())
						continue;

					List<Map<String, Object>> formDataList = new ArrayList<>(10);
					// Each card entry gets its own list of form property updates. The shared ops
					// list can grow from one entry to the next, because handleOperationData
					// appends to it.
					Map<String, Object> entityOpData = handleOperationData(attributes, formDataList, ops, entryId, rootId);
					setOperationAndContent(entityOpData, formDataList);
				}
			}
		} else {
			return;
		}
	}

	/**
	 * 处理操作数据
	 * 
	 * @param attribute
	 *            属性
	 * @param formDataList
	 *            前端控件集合
	 * @param ops
	 *            操作集合
	 * @param entryId
	 *            分录ID
	 * @param rootId
	 *            根节点ID
	 * @return Map entityOpData 操作集合
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> handleOperationData(Map<String, Object> attribute, List<Map<String, Object>> formDataList,
			List<Map<String, Object>> ops, String entryId, String rootId) {
		// Builds the property updates for a card entry. The result sets entitymeta Operations on
		// the root item, and formDataList receives the form-side changes. Missing id, prop or type
		// returns an empty map with formDataList untouched.
		Map<String, Object> entityOpData = new HashMap<>(5);
		String itemId = (String) attribute.get("id");
		String propName = (String) attribute.get("prop");
		String opName = "";
		String opKey = "";
		List<String> opTypes = (List<String>) attribute.get("type");
		if (StringUtils.isBlank(itemId) || StringUtils.isBlank(propName) || opTypes == null || opTypes.isEmpty()) {
			return entityOpData;
		}
		List<Map<String, Object>> addOps = new ArrayList<>(10);
		// For each requested type, an existing operation with the same OperationType and
		// Parameter.EntryId is reused. Otherwise one is created for the entry and appended to ops,
		// which changes the caller's list.
		for (String opType : opTypes) {
			Map<String, Object> addOp = new HashMap<>(6);
			boolean existOp = false;
			for (Map<String, Object> op : ops) {
				if (op == null || !opType.equalsIgnoreCase((String) op.get("OperationType")))
					continue;
				Map<String, Object> par = (Map<String, Object>) op.get("Parameter");
				if (par != null && entryId.equalsIgnoreCase((String) par.get("EntryId"))) {
					addOp = op;
					existOp = true;
					break;
				}
			}
			// A matching operation without an Id is replaced by a newly created one. Because
			// existOp stays true, that new operation is not appended to ops.
			if (addOp.get("Id") == null || !existOp) {
				addOp = CreateOperationUtils.createOperationByTypeAndId(opType, entryId);
			}
			// opName and opKey end up from the last type in the list. The OperationKey branch
			// below uses them.
			opName = (String) addOp.get("Name");
			opKey = (String) addOp.get("Key");
			addOps.add(addOp);
			if (!existOp) {
				ops.add(addOp);
			}
		}

		// The entity update always carries the whole ops list and a comma-joined alias of all
		// operation names.
		if (entityOpData.get("value") == null) {
			entityOpData.put("alias", getOperationAlias(ops));
			entityOpData.put("itemId", rootId);
			entityOpData.put("metaType", "entitymeta");
			entityOpData.put(PROPERTY_NAME, "Operations");
			entityOpData.put("value", ops);
		}

		Map<String, Object> formData = new HashMap<>(6);
		formData.put("itemId", itemId);
		formData.put("metaType", "formmeta");
		if ("OperationKey".equalsIgnoreCase(propName)) {
			// For an OperationKey property, two updates go out: the key with its operation data,
			// and the control's Name set to the operation name.
			formData.put(PROPERTY_NAME, propName);
			formData.put("opName", opName);
			formData.put("operations", entityOpData);
			formData.put("value", opKey);
			formDataList.add(formData);

			Map<String, Object> formData1 = new HashMap<>(6);
			formData1.put("itemId", itemId);
			formData1.put("metaType", "formmeta");
			formData1.put(PROPERTY_NAME, "Name");
			formData1.put("value", opName);
			formDataList.add(formData1);
		} else if ("CardOperationBar".equalsIgnoreCase(propName)) {
			// For a card operation bar, one bar item is built per operation. Each gets a new
			// Uuid16 id, the operation's Key as both Key and OpKey, and the fixed visibility list.
			formData.put("alias", getOperationAlias(addOps));
			formData.put(PROPERTY_NAME, propName);
			List<Map<String, Object>> valueList = new ArrayList<>(10);
			// Indexes start at 1. Example: two operations give Index 1 and Index 2.
			int index = 1;
			for (Map<String, Object> op : addOps) {
				Map<String, Object> value1 = new HashMap<>(5);
				value1.put("Id", Uuid16.create().toString());
				value1.put("Key", op.get("Key"));
				value1.put("Name", op.get("Name"));
				value1.put("Index", index++);
				value1.put("Visible", "init,new,edit,view,submit,audit");
				value1.put("OpKey", op.get("Key"));
				valueList.add(value1);
			}
			formData.put("value", valueList);
			formDataList.add(formData);
		}
		return entityOpData;
	}

	/**
	 * 向客户端发送数据, 添加单据体控件之后同步更新操作列表
	 * 
	 * @param entityOpData
	 *            实体数据操作
	 * @param formDataList
	 *            表单数据集合操作
	 */
	private void setOperationAndContent(Map<String, Object> entityOpData, List<Map<String, Object>> formDataList) {
		// The same updates go to the main designer and to the sub-designer when each control
		// exists, so both stay in step.
		IFormView formView = getView();
		FormDesigner designer = formView.getControl(FORM_DESIGNER);
		FormDesigner subDesigner = formView.getControl(SUB_FORM_DESIGNER);
		if (designer != null) {
			designer.setProperty(entityOpData);
			designer.setProperty(formDataList);
		}
		if (subDesigner != null) {
			subDesigner.setProperty(entityOpData);
			subDesigner.setProperty(formDataList);
		}
	}

	private String getOperationAlias(List<Map<String, Object>> ops) {
		StringBuilder alias = new StringBuilder();
		if (ops == null || ops.isEmpty())
			return alias.toString();
		for (Map<String, Object> op : ops) {
			if (op == null)
				continue;
			// Null operations are skipped and names are joined with commas. Example: "Add" and
			// "Remove" give "Add,Remove"; a missing name appears as "null".
			alias.append(alias.length() == 0 ? "" : ",").append(op.get("Name"));
		}
		return alias.toString();
	}

	/**
	 * 表单元数据保存成功后写入应用日志
	 * 
	 * @param formId
	 */
	protected void buildLogInfo(String formId) {
		// Writes one application log entry for a successful form save through the platform log
		// service.
		ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
		String msg = ResManager.loadKDString("\u8868\u5355\u5143\u6570\u636e\u4fdd\u5b58\u6210\u529f", "FormDesignerPlugin_22",
				"bos-designer-plugin", new Object[0]);
		AppLogInfo logInfo = doBuildLogInfo(formId, msg);
		logService.addLog(logInfo);
	}

	private AppLogInfo doBuildLogInfo(String formId, String msg) {
		AppLogInfo logInfo = new AppLogInfo();
		// Long.valueOf throws if the request user id is not numeric.
		logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		//平台的appid写死
		logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
		logInfo.setBizObjID(formId);
		logInfo.setOrgID(RequestContext.get().getOrgId());
		logInfo.setOpTime(new Date());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		logInfo.setOpName(ResManager.loadKDString("\u4fdd\u5b58\u8868\u5355\u5143\u6570\u636e", "FormDesignerPlugin_23",
				"bos-designer-plugin", new Object[0]));
		logInfo.setOpDescription(msg);
		return logInfo;
	}

	/**
	 * 写入元数据日志
	 * 
	 * @param formId
	 */
	private void writeLog(String formId, String formNumber) {
		try {
			// 记录日志
			long fid = DB.genGlobalLongId();
			// Business-extension forms log only test saves and test deploys, chosen by
			// BIZ_OPERATE_KEY. Other forms always log a form design entry. Failures are logged and
			// do not reach the caller.
			MetadataLogService logService = (MetadataLogService) ServiceFactory
					.getService(MetadataLogService.class);
			//业务扩展记录不同日志
			if(isBizObjExt()) {
				String bizOperateKey = getPageCache().get(BIZ_OPERATE_KEY);
				if(TEST_SAVE.equals(bizOperateKey)){
					logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtSave.getValue(), fid,
							MetaType.Form.getValue());
				}else if(TEST_DEPLOY.equals(bizOperateKey)){
					logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtDeploy.getValue(), fid,
							MetaType.Form.getValue());
				}
			}else {
				logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid,
						MetaType.Form.getValue());
			}
		} catch (Exception e) {
			log.error("\u4fdd\u5b58\u5143\u6570\u636e\u65e5\u5fd7\u5931\u8d25\uff0cerr\uff1a" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	/**
	 * 重新构造实体标识 【实体标识】_ext
	 * 
	 * @param number
	 * @return
	 */
	public String autoExtendedNumber(String number) {
		// 开发商
		String isv = ISVService.getISVInfo().getId();
		// 默认全为小写
		number = number.toLowerCase(Locale.ENGLISH);
		// Lowercases the number and, unless the developer is "kingdee" or blank, adds the
		// developer prefix when it is missing. Example: developer "abc" and "Sal_Order" give
		// "abc_sal_order_ext", which has 17 characters.
		if (!ISV_KINGDEE.equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv)
				&& !number.startsWith(isv.toLowerCase() + "_")) {
			number = isv.toLowerCase() + "_" + number;
		}
		number += FORM_EXT;
		// Longer results keep the first 21 characters plus "_ext". Example: a 30-character number
		// becomes 21 characters + "_ext" = 25.
		if (number.length() > 25) {
			int tag_len = FORM_EXT.length();
			number = number.substring(0, 25 - tag_len) + FORM_EXT;
		}
		return number;
	}

	public String autoFormNumber(String formNumber, String tag, String formId, String masterId) {
		// The count of forms sharing the master id is appended as a suffix when greater than 0.
		int formCounts = getExtFormCounts(formId, masterId);
		// Up to 25 characters the count is simply appended. Example: "abc_sal_ext" with 2 existing
		// forms gives "abc_sal_ext2".
		if (formNumber.length() <= 25) {
			if (formCounts > 0) {
				formNumber += formCounts;
			}
		} else {
			// Longer numbers are cut so that the tag, and then the tag plus count, still end at
			// 25. Example: tag "_ext", count 3 and a 30-character number give its first 20
			// characters + "_ext3".
			int tag_len = tag.length();
			formNumber = formNumber.substring(0, 25 - tag_len) + tag;
			if (formCounts > 0) {
				int i_len = String.valueOf(formCounts).length();
				formNumber = formNumber.substring(0, 25 - tag_len - i_len) + tag + formCounts;
			}
		}
		return formNumber;
	}

	public int getExtFormCounts(String formId, String masterId) {
		// Counts form records whose FMASTERID equals masterId, or formId when masterId is blank.
		// No row gives 0.
		String sql = String.format("select count(1) from %s where FMASTERID = ? ", "T_META_FORMDESIGN");
		SqlParameter[] params = new SqlParameter[1];
		if (StringUtils.isBlank(masterId)) {
			params[0] = new SqlParameter(":FMASTERID", Types.VARCHAR, formId);
		} else {
			params[0] = new SqlParameter(":FMASTERID", Types.VARCHAR, masterId);
		}

		return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Integer>() {

			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				int isvcount = 0;
				if (rs.next()) {
					isvcount = rs.getInt(1);
				}
				return isvcount;
			}
		});
	}

	private boolean sourceHasExtended(String sourceId, String sourceNum) {
		boolean flag = false;
		// True when a record under sourceNum exists that extends sourceId and belongs to the
		// current developer.
		QFilter[] filters = sourceBeloneToIsv(sourceId);
		if(QueryServiceHelper.exists(sourceNum, filters)){
			flag = true;
		}
		return flag;
	}

	private QFilter[] sourceBeloneToIsv(String sourceId) {
		String currentIsv = ISVService.getISVInfo().getId();
		// The filter is parentid equal to the source, type "2" and isv equal to the current
		// developer.
		QFilter q = new QFilter("parentid", "=", sourceId);
		q.and(new QFilter("type", "=", "2"));
		QFilter qIsv = new QFilter("isv", "=", currentIsv);
		// 开发商为kingdee时，isv为空或空格也视为当前开发商
		if (ISV_KINGDEE.equalsIgnoreCase(currentIsv)) {
			// For "kingdee", records whose isv is null or a single space also count as its own.
			QFilter qIsvNull = new QFilter("isv", "is null", true);
			qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
			qIsv = qIsv.or(qIsvNull);
		}
		QFilter[] filters = { q, qIsv };
		return filters;
	}
    /**
     * 扩展表单后，在bos_devportal_unitrelform创建新的应用、表单、单元映射记录
     * @param bizAppId
     * @param extAppId
     * @param newFormId
     * @param formId
     * @return
     */
	private boolean createFormRel(String bizAppId, String extAppId, String newFormId , String formId){
		// Finds the unit mapping of the original form in its application and copies its bizunit
		// onto a new mapping row for the extension app and form.
		QFilter appFilter = new QFilter("bizapp","=",bizAppId);
		QFilter formFilter = new QFilter("form","=",formId);
		QFilter[] formFilters = {appFilter,formFilter};
		DynamicObject unitRelForm = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVPORTAL_UNITRELFORM, BIZ_UNIT, formFilters);
        String bizunitId = unitRelForm.getString(BIZ_UNIT);


		DynamicObject newUnitrelform  = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
		newUnitrelform.set("bizapp",extAppId);
		newUnitrelform.set(BIZ_UNIT,bizunitId);
		newUnitrelform.set("form",newFormId);
		MainEntityType unitrelformEntityType = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_UNITRELFORM);
		// A failed save returns false instead of throwing.
		try{
			BusinessDataServiceHelper.save(unitrelformEntityType, new DynamicObject[] { newUnitrelform });
			return true;
		}catch (Exception ex){
			return false;
		}

	}
	
	/**
	 * 生成扩展单据元数据
	 * 
	 * @param content
	 * @param modelType
	 * @param newFormId
	 * @param extFormNum
	 * @param formId
	 * @param masterId 
	 * @param entityId 
	 * @return FormMetadata
	 */
	private FormMetadata createExtendFormMetadata(Map<String, Object> content, String modelType, String newFormId,
			String extAppId, String extFormNum, String formId, String masterId, String entityId) {
		// Converts the designer content and marks the result as an extension: current developer,
		// new id, extension app and dev type "2".
		DesignerData designerData = new DesignerData();
		FormMetadata metadata = (FormMetadata) designerData.convertTo(content, modelType);
		String currentIsv = ISVService.getISVInfo().getId();
		metadata.setIsv(currentIsv);
		metadata.setId(newFormId);
		metadata.setBizappId(extAppId);
		metadata.setDevType("2");

		// The original form id is appended to the inherit path. Example: a parent path "A" and
		// formId "B" give "A,B"; with no parent path the result is "B".
		String parentInheritPath = metadata.getInheritPath();
		String inheritPath = "";
		if (StringUtils.isNotBlank(parentInheritPath)) {
			inheritPath = parentInheritPath + "," + formId;
		} else {
			inheritPath = formId;
		}
		if (inheritPath!=null &&  inheritPath.trim().length()==0) {
			inheritPath = ""; // 为空白时设置为空串
		}
		metadata.setInheritPath(inheritPath);

		// The master is the given masterId when present, otherwise the original form itself, and
		// the parent is the original form.
		if (StringUtils.isNotBlank(masterId)) {
			metadata.setMasterId(masterId);
		} else {
			metadata.setMasterId(formId);
		}
		metadata.setParentId(formId);
		metadata.setKey(extFormNum);
		// 实体与表单同Id时，扩展实体也使用新的Id
		if(entityId.equals(formId)) {
			// Only when the entity shares the form's id does the extension entity take the new
			// form id.
			metadata.setEntityId(newFormId);
		}
		return metadata;
	}

	/**
	 * 创建扩展实体元数据
	 * 
	 * @param metadata
	 * @param entityMetadata
	 * @param newFormId
	 * @param extFormNum
	 * @param formId
	 * @param extAppId
	 * @return EntityMetadata
	 */
	private EntityMetadata createExtendEntityMetadata(FormMetadata metadata, EntityMetadata entityMetadata,
			String newFormId, String extFormNum, String formId, String extAppId) {
		// Changes the given entity metadata in place and returns the same object. Master id and
		// inherit path are copied from the form metadata, so the form must already be prepared.
		entityMetadata.setId(newFormId);
		entityMetadata.setKey(extFormNum);
		entityMetadata.setDevType("2");
		entityMetadata.setParentId(formId);
		entityMetadata.setMasterId(metadata.getMasterId());
		entityMetadata.setInheritPath(metadata.getInheritPath());
		entityMetadata.setBizappId(extAppId);
		return entityMetadata;
	}

	/**
	 * 旧的套打设计器判断是否是打印模型
	 * 
	 * @return
	 */
	private boolean isPrintModel() {
		try {
			// The cached model type answers first. Otherwise the metadata for the opening "id" is
			// loaded from the store on each call.
			String modelType = (String) getPageCache().get("modelType");
			if (StringUtils.isNotBlank(modelType) && "PrintModel".equals(modelType)) {
				return true;
			}
			FormShowParameter showParameter = getView().getFormShowParameter();
			String id = (String) showParameter.getCustomParam("id");
			Map<String, Object> content = MetadataDao.loadDesignerMetadata(id,
					RequestContext.get().getLang().toString());
			if (content == null || content.get("modelType") == null) {
				return false;
			}

			return "PrintModel".equals(content.get("modelType").toString());
		} catch (Exception e) {
			// Any failure is logged and treated as "not a print model".
			log.error("\u65e7\u6253\u5370\u8bbe\u8ba1\u5668\u5224\u65ad\u662f\u5426\u662f\u6253\u5370\u6a21\u578b\u51fa\u73b0\u5f02\u5e38:", e);
		}
		return false;

	}

	/**
	 * 校验实体各表的主键与数据库中已有主键是否一致
	 * @param content
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean validateEntryPrimaryKey(Map<String, Object> content) {
		// Empty content, or an entity meta without items, passes.
		if (content.isEmpty()) {
			return true;
		}
		Map<String,Object> formMeta = (Map<String,Object>)content.get("entitymeta");
		if(formMeta==null || formMeta.size()==0){
			return true;
		}
		List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get("Items");
		if (items==null || items.size()==0) {
			return true;
		}
		String routeKey = "";
		for (Map<String, Object> item : items) {
			// The route is carried over from earlier items that set dbRoute, and log bill entities
			// use the "log" route.
			Object dbRoute = item.get("dbRoute");
			if (dbRoute!=null) {
				routeKey = (String)dbRoute;
			}
			// Items without a table are not checked.
			String tableName = (String) item.get("TableName");
			if (StringUtils.isEmpty(tableName)) {
				continue;
			}
			String entryEntity = (String) item.get("Key");
			String primaryKey = "";
			String type = (String)item.get("_Type_");
			if ("LogBillEntity".equals(type)) {
				routeKey = "log";
			}
			Object  pkkFieldName=item.get("PkFieldName");
			Object entryPkFieldName=item.get("EntryPkFieldName");
			Object subEntryPkFieldName = item.get("SubEntryPkFieldName");
			// Explicit key names are used in this order: PkFieldName, EntryPkFieldName,
			// SubEntryPkFieldName. Without any, fields are skipped and defaults apply: FEntryId
			// for entries, FDetailID for sub-entries, FId otherwise.
			if (pkkFieldName!=null) {
				primaryKey=(String)pkkFieldName;
			}else if(entryPkFieldName!=null){
				primaryKey=(String)entryPkFieldName;
			}else if(subEntryPkFieldName!=null){
				primaryKey=(String)subEntryPkFieldName;
			}else {
				if(StringUtils.isEmpty(type) || type.contains("Field")){
					continue;
				}
				if("EntryEntity".equals(type) || "TreeEntryEntity".equals(type)){
					primaryKey="FEntryId";
				}  else if("TreeSubEntryEntity".equals(type) || "SubEntryEntity".equals(type) ){
					primaryKey="FDetailID";
				} else{
					primaryKey="FId";
				}
			}

			if (StringUtils.isEmpty(primaryKey)) {
				getView().showErrorNotification(String
						.format(ResManager.loadKDString("\u8bf7\u586b\u5199%1$s\u7684\u4e3b\u952e\u3002", "FormDesignerPlugin_40", "bos-designer-plugin", new Object[0]), entryEntity));
				return false;
			}
			if (StringUtils.isEmpty(routeKey)) {
				getView().showErrorNotification(
						ResManager.loadKDString("\u672c\u5355\u7684\u8def\u7531\u4e3a\u7a7a\uff0c\u8bf7\u7ed9\u672c\u5355\u6240\u5728\u5e94\u7528\u6307\u5b9a\u6570\u636e\u5e93\u3002", "FormDesignerPlugin_39", "bos-designer-plugin", new Object[0]));
				return false;
			}
			// Tables without a primary key in the database, including tables not yet created, are
			// skipped.
			List<String> primaryFields = DB.getPrimaryKeys(DBRoute.of(routeKey), tableName);
			if (primaryFields == null || primaryFields.size() == 0) {
				continue;
			}

			// Only the first primary key column is compared, case-insensitively. Example: an entry
			// table whose key is FPKID against the default FEntryId fails with the entry message.
			if (StringUtils.isNotEmpty(primaryKey)&& !primaryKey.equalsIgnoreCase(primaryFields.get(0))) {
				if ("EntryEntity".equals(type) || "TreeEntryEntity".equals(type) || "SubEntryEntity".equalsIgnoreCase(type)
						|| "TreeSubEntryEntity".equalsIgnoreCase(type)) {
					getView().showErrorNotification(String.format(
							ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u5355\u636e\u4f53%1$s\u4e2d\uff0c\u8868%2$s\u5df2\u5b58\u5728\u4e3b\u952e%3$s\uff0c\u8bf7\u52ff\u4fee\u6539\u3002", "FormDesignerPlugin_37",
									"bos-designer-plugin", new Object[0]),
							entryEntity, tableName, primaryFields.get(0)));
				}else{
					getView().showErrorNotification(String.format(
							ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u4e3b\u8868%1$s\u4e2d\uff0c\u5df2\u5b58\u5728\u4e3b\u952e%2$s\uff0c\u8bf7\u52ff\u4fee\u6539\u3002", "FormDesignerPlugin_38",
									"bos-designer-plugin", new Object[0]),
							 tableName, primaryFields.get(0)));
				}

				return false;
			}

		}
		return true;
	}

	/**
	 * 保存关联字段
	 * @param designer 设计器控件
	 */
	@SuppressWarnings("unchecked")
	private void saveFieldsMap(FormDesigner designer){
		// Updates the reference-field registry after a save. Queued deletions are applied first,
		// then every field control with a RefField gets a registry row for this entity. Errors are
		// logged only, and the caches are then kept.
		try{
			if(designer==null){
				return;
			}
			Map<String, Object> designerContent = designer.getContent();
			if (designerContent == null || designerContent.size() == 0) {
				return;
			}
			Object entityMetaObject = designerContent.get("entitymeta");
			if(entityMetaObject==null){
				return;
			}
			Object items = ((Map<String, Object>) entityMetaObject).get("Items");
			if(items==null){
				return;
			}
			ArrayList<Map<String, Object>> itemsList = (ArrayList<Map<String, Object>>)items;
			// Registry records are read and written through the bos_devpn_field entity type.
			MainEntityType type = EntityMetadataCache.getDataEntityType("bos_devpn_field");

			// The first entity item's Key is the entity number that scopes the queued deletes.
			String entityNumber = (String)itemsList.get(0).get("Key");
			// 补丁页面删除关联实体字段
			saveDeleteField2Db(entityNumber);
			// 扩展实体时取master实体
			MainEntityType entity;
			String entityId;
			// For an extension (devType "2"), fields are registered against the master entity's
			// name, so the registry points at the extended entity.
			if("2".equalsIgnoreCase((String)designerContent.get("devType"))){
				String masterId = (String)((Map<String, Object>) entityMetaObject).get("MasterId");
				entity = EntityMetadataCache.getDataEntityTypeById(masterId);
				entityId = entity.getName();
			}else{
				entity = EntityMetadataCache.getDataEntityType(entityNumber);
				entityId = entityNumber;
			}
			
			Map<String, Object> item;
            for(int i=0;i<itemsList.size();i++){
            	item = itemsList.get(i);
            	//检查是否需要处理的控件类型
            	if(FieldsType.FIELD_TYPE_MAPPER.containsKey(item.get("_Type_"))){
            		// RefField holds JSON whose Id names the registry record to update.
            		Object refField = item.get("RefField");
                    if(refField != null){
                    	Map<String, Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString((String)refField, Map.class);
						Object id = refFieldMap.get("Id");
                        DynamicObject fieldData = BusinessDataReader.loadSingle(id, type);
                        DynamicObjectCollection entryRows = fieldData.getDynamicObjectCollection("entryentity");
                        // relationType ends as the type of the last row inspected, or "R" when no
                        // row was inspected. It then decides between adding a new row and only
                        // updating.
                        boolean refContainCurrentEntity = false;
                        String relationType = "R";
                        
                        //更新字段对象
                        for (DynamicObject row : entryRows) {
                            Object entryentity = row.get("entityId");
                            if(!(entryentity instanceof DynamicObject)){
                            	continue;
                            }
                            relationType = (String) row.get("type");
                            // A row of type R for this entity means the field is already
                            // registered. Rows of type A found before it are switched to R in
                            // memory.
                            if(entityId.equalsIgnoreCase((String)((DynamicObject)entryentity).get("number"))&&
                            	"R".equalsIgnoreCase(relationType)){
                            	refContainCurrentEntity = true;
                            	break;
                            } else if("A".equalsIgnoreCase(relationType)){
                                // 应用级关联改为普通关联
                                row.set("type", "R");
                            }
                        }
						
                        //新增关联字段
                        if(!refContainCurrentEntity){
                        	// A new R row is added with the field's name, caption and seq equal to
                        	// the current row count. Otherwise the record is updated, which writes
                        	// the A→R switches.
                        	if ("R".equalsIgnoreCase(relationType)) {
								int startSeq = entryRows.size();
								long[] ids = ID.genLongIds(1);
								String fieldnumber = (String)item.get("Key");
								IDataEntityProperty property = (IDataEntityProperty) entity.getAllFields().get(fieldnumber);
								if (property == null) {
									log.error("FormDesignerPlugin.saveFieldsMap property is null, refFieldKey is {}", fieldnumber);
									// A missing field on the entity ends the whole method here, so
									// later items are skipped and the caches are not cleared.
									return;
								}
								DynamicObject newRow = entryRows.addNew();
								newRow.set("type", "R");
								newRow.set("fieldkey", property.getName());
								newRow.set("entityid_id", entityId);
								newRow.set("fieldcaption", property.getDisplayName());
								newRow.set("seq", startSeq++);
								newRow.set("id", ids[0]);
								BusinessDataWriter.save(type, new Object[] { fieldData });
							}else {
                        		BusinessDataWriter.update(type, new Object[] { fieldData });
                        	}
                        }
                    }   
            	}
            }
			// 清空缓存
			getPageCache().remove("cacherefields");
			// The ref-field caches are cleared only after every item was processed without error.
			getPageCache().remove("deleterefieldids");
			getPageCache().remove("deletefiledkey");
		}catch(Exception e){
			log.error("EntityDesignerPlugin.saveFieldsMap throw excption : {}" , e.getMessage());
		}
	}

	/**
	 * 缓存关联字段
	 * @param cacheProperty
	 */
	@SuppressWarnings("unchecked")
	private void cacheRefField(List<Map<String, Object>> cacheProperty) {
		// Each RefField change is cached. When "refEntityFieldKey" is set, the registry rows for
		// the previously linked field of this entity are also queued for deletion.
		for (int i = 0; i < cacheProperty.size(); i++) {
			Map<String, Object> prop = cacheProperty.get(i);
			if ("RefField".equalsIgnoreCase((String) prop.get("propertyName"))) {
				String refEntityFieldKey = getPageCache().get("refEntityFieldKey");
				// 当前key不为空表示实体字段切换了
				if (StringUtils.isNotBlank(refEntityFieldKey)) {
					FormDesigner designer = getView().getControl("formdesigner");
					Map<String,Object> designerContent = designer.getContent();
					if(designerContent!=null && designerContent.size() > 0){
						Object entityMetaObject = designerContent.get("entitymeta");
						if(entityMetaObject instanceof Map<?, ?>){
							String entityNumber = (String)((Map<String, Object>) entityMetaObject).get("Key");
							if(StringUtils.isNotBlank(entityNumber)){
								// Selects registry entry ids for this entity number and the cached
								// field key.
								SqlBuilder sql = new SqlBuilder();
								sql.append("select fid from t_meta_fieldsentry", new Object[0])
										.appendIn("where fentityid",new String[]{entityNumber})
										.append(" and ffieldkey = ?", new Object[] {new kd.bos.db.SqlParameter(":ffieldkey", Types.VARCHAR,refEntityFieldKey)});
								
								Set<Object> fieldsIds = DB.query(DBRoute.meta, sql, rs -> {
									Set<Object> fids = new HashSet<>(10);
									while (rs.next()) {
										fids.add(rs.getObject("fid"));
									}
									return fids;
								});
								
								if(fieldsIds.size() > 0){
									addFieldId2DeleteFieldCache(fieldsIds);
								}
							}
						}
					}
				}
				// 添加到缓存中
				String refFieldValue = (String) prop.get("value");
				// The new reference value is JSON whose Id must come back as a long. It is cached
				// under the id's decimal string.
				Map<String, Object> refFieldMap = (Map<String, Object>) SerializationUtils
						.fromJsonString(refFieldValue, Map.class);
				long fieldId = (long) refFieldMap.get("Id");

				addFieldId2CacheRefFieldCache(fieldId, refFieldMap);
			}
		}
	}
	
	/**
	 * 关联字段加入缓存
	 * @param fieldId
	 * @param refFieldMap
	 */
	@SuppressWarnings("unchecked")
	private void addFieldId2CacheRefFieldCache(long fieldId,Map<String, Object> refFieldMap){
		// Read-modify-write of the JSON map in "cacherefields". A repeated id replaces its earlier
		// entry.
		Map<String, Map<String, Object>> cacheRefFieldMap;
		String cacheRefFields = getPageCache().get("cacherefields");
		if(StringUtils.isBlank(cacheRefFields)){
			cacheRefFieldMap = new HashMap<>();
		} else {
			cacheRefFieldMap = (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(cacheRefFields,Map.class);
		}
		cacheRefFieldMap.put(Long.toString(fieldId), refFieldMap);
		getPageCache().put("cacherefields", SerializationUtils.toJsonString(cacheRefFieldMap));
	}

	/**
	 * 属性值修改时，处理实体属性手动删除对应的关联字段
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void deleteRefField(PropertyEvent e) {
		// 先从缓存中获取值
		boolean deleteRefFieldFromDb = true;
		// An id recorded in "cacherefields" during this session is only dropped from that cache.
		// Any other id is queued in "deleterefieldids" for saveDeleteField2Db.
		long deleteFieldId = 0;
		String cacheRefFields = getPageCache().get("cacherefields");
		if (StringUtils.isNotBlank(cacheRefFields)) {
			Map<String, Map<String, Object>> cacheRefFieldMap = (Map<String, Map<String, Object>>) SerializationUtils
					.fromJsonString(cacheRefFields, Map.class);
			String refFieldValue = (String) e.getParam().get("RefField");
			if (StringUtils.isNotBlank(refFieldValue)) {
				Map<String, Object> refFieldMap = (Map<String, Object>) SerializationUtils
						.fromJsonString(refFieldValue, Map.class);
				if (refFieldMap != null && refFieldMap.size() > 0) {
					deleteFieldId = (long) refFieldMap.get("Id");
					if (cacheRefFieldMap.containsKey(Long.toString(deleteFieldId))) {
						deleteRefFieldFromDb = false;
						cacheRefFieldMap.remove(Long.toString(deleteFieldId));
						getPageCache().put("cacherefields", SerializationUtils.toJsonString(cacheRefFieldMap));
					}
				}
			}

		}

		// The control's RefField is cleared in the designer in every case.
		Map<String, Object> propMap = new HashMap<>();
		propMap.put("itemId", e.getItemId());
		propMap.put("metaType", e.getMetaType());
		propMap.put(PROPERTY_NAME, "RefField");
		propMap.put("value", "");
		FormDesigner designer = getView().getControl(getDesignerKey());
		designer.setProperty(propMap);

		// The id is read from the parameter again, whether or not the cache path found one. An
		// empty or "\"\"" value leaves the id as it was (0 if nothing was found), and it is still
		// queued.
		if (deleteRefFieldFromDb) {
			Object refFieldObject = e.getParam().get("RefField");
			if (refFieldObject instanceof String && StringUtils.isNotBlank(refFieldObject)
					&& !"\"\"".equals(refFieldObject)) {
				Map<String, Object> refFieldMap = (Map<String, Object>) SerializationUtils
						.fromJsonString((String) refFieldObject, Map.class);
				if (refFieldMap != null && refFieldMap.size() > 0) {
					deleteFieldId = (long) refFieldMap.get("Id");
				}
			}
			Set<Object> deleteFields = new HashSet<>();
			deleteFields.add(deleteFieldId);
			addFieldId2DeleteFieldCache(deleteFields);
		}

	}

	/**
	 * 当前删除的字段加入缓存
	 * @param deleteFieldId
	 */
	@SuppressWarnings("unchecked")
	private void addFieldId2DeleteFieldCache(Set<Object> deleteFieldId){
		// Union of the given ids with the JSON set in "deleterefieldids". After the JSON round
		// trip ids may come back as strings, which saveDeleteField2Db converts.
		String deleteRefFieldStr = getPageCache().get("deleterefieldids");
		Set<Object> deleteIdsCache;
		if(StringUtils.isBlank(deleteRefFieldStr)){
			deleteIdsCache = new HashSet<>();
		} else {
			deleteIdsCache = (Set<Object>) SerializationUtils.fromJsonString(deleteRefFieldStr, Set.class);
		}

		deleteIdsCache.addAll(deleteFieldId);
		getPageCache().put("deleterefieldids", SerializationUtils.toJsonString(deleteIdsCache));
	}

	/**
	 * 保存删除的控件里面的关联字段
	 * @param entityNumber 实体编号
	 */
	@SuppressWarnings("unchecked")
	private void saveDeleteField2Db(String entityNumber){
		// A blank entity number deletes nothing and leaves both caches in place.
		if (StringUtils.isNotBlank(entityNumber)) {
			String deleteRefFieldStr = getPageCache().get("deleterefieldids");
			if (StringUtils.isNotBlank(deleteRefFieldStr)) {
				List<Object> fids = new ArrayList<>();
				Set<Object> deleteIdsCache = (Set<Object>) SerializationUtils.fromJsonString(deleteRefFieldStr,
						Set.class);
				// String ids are converted to Long, and other values are passed as they are.
				// Example: "101" and 102 give 101L and 102.
				for (Object id : deleteIdsCache) {
					if (id instanceof String) {
						fids.add(Long.valueOf((String) id));
					} else {
						fids.add(id);
					}
				}
				if (fids.size() > 0) {
					// Only rows of type R with these ids and this entity are deleted.
					SqlBuilder sql = new SqlBuilder();
					sql.append("delete from t_meta_fieldsentry ", new Object[0]).appendIn("where fid", fids)
							.appendIn(" and fentityid", new String[] { entityNumber })
							.append(" and ftype= 'R'", new Object[0]);
					DB.execute(DBRoute.meta, sql);
				}
			}

			// Whole field keys queued in "deletefiledkey" delete every registry row of that key
			// for this entity, whatever its type. Non-string entries are ignored.
			String deleteFieldStr = getPageCache().get("deletefiledkey");
			if (StringUtils.isNotBlank(deleteFieldStr)) {
				List<Object> fieldsNumbers = new ArrayList<>();
				Set<Object> cacheDeletField = (Set<Object>) SerializationUtils.fromJsonString(deleteFieldStr,
						Set.class);
				for (Object fieldNum : cacheDeletField) {
					if (fieldNum instanceof String) {
						fieldsNumbers.add(fieldNum);
					}
				}
				if (fieldsNumbers.size() > 0) {
					SqlBuilder sql = new SqlBuilder();
					sql.append("delete from t_meta_fieldsentry ", new Object[0])
							.appendIn("where fentityid", new String[] { entityNumber }).appendIn("and ffieldkey",fieldsNumbers);
					DB.execute(DBRoute.meta, sql);
				}
			}

		}
	}
}
