/*
 * Lists the layouts of one business entity in an entry grid and opens modal child forms to create,
 * copy, extend, inherit, preview, delete or set default layouts. Each reload queries
 * t_meta_formdesign joined to the current locale's names, filters by model type, by the entity's
 * form ids and by the search text kept in the page cache, then rebuilds the grid with parent links
 * between rows. Child forms report back through close callbacks, which show the outcome and reload
 * the grid, focusing any form id returned. Deletion caches its parameters in the page cache before
 * opening a confirm dialog, and the delete callback reads them back. The grid row to select is
 * stored as a model context variable so afterBindData can apply it again after binding.
 */
package kd.bos.newdevportal.page;

import com.alibaba.fastjson.JSONArray;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.devportal.bizobjext.DevpPermissionUtils;
import kd.bos.newdevportal.app.my.DevportalModelTypes;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

@SuppressWarnings("serial")
public class PageLayoutPlugin extends AbstractFormPlugin implements HyperLinkClickListener,SearchEnterListener {
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String PID = "pid";
	private static final String FORMID = "formid";
	private static final String TERMINAL = "terminal";
	private static final String MODIFIER = "modifier";
	private static final String MOD_TIME = "modtime";
	private static final String ISV = "isv";
	private static final String MASTERID="masterid"; 
	/**
	 * Row field holding t1.ftype; the value "2" marks an extension layout in hideButton, copyPage
	 * and the operation-column locking.
	 */
	private static final String DEVTYPE="devtype";
    private static final String PAGE_NUMBER = "pagenumber";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String NEW_PAGE = "newpage";
    private static final String COPY_PAGE = "copypage";
    private static final String EXTEND_PAGE = "extendpage";
    private static final String INHERIT_PAGE = "inheritpage";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DEFAULT_LAYOUT="defaultlayout";
	private static final String BTN_REFRESH = "refresh";
    private static final String VECTOR_CLOSE = "closevector";
    private static final String SEARCHAP = "searchap";
    /**
     * Page cache key for the last search text, so the filter survives between requests and applies
     * to every later reload, including those run by callbacks.
     */
    private static final String CACHE_SEARCHVALUE = "cache_searchvalue";
	/**
	 * Close-callback action id of the default-page dialog; closedCallBack handles it even when the
	 * dialog returns no data.
	 */
	private static final String ACTIONID_DEFAULTPAGE="defaultpagesetting";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String BIZAPPID = "bizappid";
	private static final String KINGDEE = "kingdee";


    /**
     * Installs a package-data listener that runs while each operation-column cell is formatted and
     * locks items per row, so the lock rules apply row by row rather than to the whole column.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Read once and captured by the lambda, so every row is compared with the ISV id current
        // when the form initialized.
        String isv =ISVService.getISVInfo().getId();
        EntryGrid entryGrid=(EntryGrid) getControl(ENTRY_ENTITY);
        entryGrid.addPackageDataListener(event -> {
            if(event.getSource() instanceof OperationColumn) {
            	if("operationcolumnap".equals(((OperationColumn)event.getSource()).getKey())) {
                    List<OperationColItem> opItems=(List<OperationColItem>)event.getFormatValue();
                    String devType=event.getRowData().getString(DEVTYPE);
                    // Extension rows get copy and inherit locked, which matches copyPage's own
                    // refusal of dev type "2".
                    boolean isExt=StringUtils.equals("2",devType);
                    String dataIsv=event.getRowData().getString(ISV);
                    // && binds tighter than ||: a row counts as the current developer's when its
                    // isv equals the current one, or when the platform ISV check passes and the
                    // row's isv is blank. Example: current "abc", row "" is the current
                    // developer's only if isKingdeeISV() returns true.
                    boolean isCurrentIsv=StringUtils.equals(isv,dataIsv) || ISVServiceHelper.isKingdeeISV() && StringUtils.isBlank(dataIsv);

                    for(OperationColItem item:opItems) {
                        if(isExt && (StringUtils.equals("copy",item.getOperationKey()) || StringUtils.equals("inherit",item.getOperationKey() ))){
                            item.setLocked(true);
                        }
                        // Delete is locked for other developers' rows; preview and the other items
                        // stay usable.
                        if(!isCurrentIsv&& StringUtils.equals("delete",item.getOperationKey())){
                            item.setLocked(true);
                        }
                    }
            		
            	}
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid=(EntryGrid) getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
        // "vectorap" is the close icon; click() treats it like the cancel button.
        this.addClickListeners(NEW_PAGE, COPY_PAGE,EXTEND_PAGE, BTN_OK, BTN_CANCEL,BTN_DEFAULT_LAYOUT,INHERIT_PAGE,BTN_REFRESH,"vectorap");
        Search search=(Search)this.getControl(SEARCHAP);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	hideButton();
        // The caller's formId parameter is the focus id, so the layout that opened this list is
        // selected after the first load.
        initLayoutEntryEntity((String) this.getView().getFormShowParameter().getCustomParam("formId"));
		String btnVisible= (String)this.getView().getFormShowParameter().getCustomParam("fromProDesigner");
		// parseBoolean accepts "true" in any case; null or any other text hides the button area.
		if(Boolean.parseBoolean(btnVisible)){
	        this.getView().setVisible(true,"btnflex");
		}else{
	        this.getView().setVisible(false,"btnflex");
		}
    }
    
    /**
     * Shows the extend button only when the entity's design row has ftype "2", then hides all
     * editing controls when the app does not belong to the current developer.
     */
    private void hideButton() {
    	String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
    	SqlBuilder builder = new SqlBuilder();
    	builder.append("select ftype from t_meta_formdesign where ");
    	builder.appendIn("fid",new String[] {entityId});
    	// The handler returns "" when no design row matches, so an unknown entity id hides the
    	// extend button.
    	String fType = DB.query(DBRoute.meta, builder, (ResultSet resultSet) -> {
								String type = "";
								if (resultSet.next()) {
									  type =  resultSet.getString(1);
								}
								return type;
        });
    	if ("2".equals(fType)) {
    		this.getView().setVisible(Boolean.TRUE, new String[] {EXTEND_PAGE});
        } else {
        	this.getView().setVisible(Boolean.FALSE, new String[] {EXTEND_PAGE});
        }

        String appId =(String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
		// A null bizappid skips the ownership check entirely, leaving the buttons as set above.
		if (appId != null&&!AppUtils.checkResourceBelongsToCurDeveloper(appId)){
			this.getView().setVisible(Boolean.FALSE, new String[]{"newpage","extendpage","inheritpage","copypage","defaultlayout"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
			this.getView().showErrorNotification(ResManager.loadKDString("资源不属于当前开发商，请通过开发平台应用和资源扩展按钮扩展后再进行编辑。", "PageLayoutPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
		}
    }

    /**
     * Builds and runs the layout query, turns each result row into a map keyed by grid field
     * names, and passes the list to refreshEntryGrid with the id of the row to focus ("" selects
     * nothing).
     */
    private void initLayoutEntryEntity(String focusId) {

    	Long userId = RequestContext.get().getCurrUserId();
		// layout_entityId takes precedence; entityId is only the fallback when it is blank.
		String entityId = (String)this.getView().getFormShowParameter().getCustomParam("layout_entityId");
		if(StringUtils.isBlank(entityId)){
			entityId =(String) this.getView().getFormShowParameter().getCustomParam("entityId");
		}
		List<String> formTypes = DevportalModelTypes.getModelTypesByType(PageType.LayOut.getValue());
		List<String> formIds = BizObjectLayoutPageUtils.getExtFormIds(entityId);
		String searchValue = this.getPageCache().get(CACHE_SEARCHVALUE);
		SqlBuilder builder = new SqlBuilder();
		// Left join keeps layouts that have no name in the current locale; their null name becomes
		// "" below.
		builder.append("select t1.fnumber,t1.fmodeltype,t1.fmodifierid,t1.fmodifydate,t1.fid,t1.ftype,t1.fbizappid,t1.fisv,t2.fname,t1.fparentid,t1.fmasterid from t_meta_formdesign t1 left join t_meta_formdesign_l t2 on t1.fid=t2.fid and t2.flocaleid = ? where ",new SqlParameter(":flocaleid", 12, Lang.get().toString()));
		// The two IN clauses are joined by "and", so a row must both have a layout model type and
		// be one of the entity's form ids.
		builder.appendIn("t1.fmodeltype", formTypes.toArray()).append(" and ");
		builder.appendIn("t1.fid", formIds.toArray());
		if(StringUtils.isNotBlank(searchValue)) {
			// Search text is wrapped in % for substring matching, e.g. "sal" becomes "%sal%"; the
			// parentheses keep the OR on number or name inside the AND of the earlier conditions.
			builder.append(" and (t1.fnumber like ? ", new SqlParameter(":fnumber", 12, "%" + searchValue + "%"))
					.append(" or t2.fname like ?) ", new SqlParameter(":fname", 12, "%" + searchValue + "%"));
		}
		// Newest first; refreshEntryGrid relies on the index map rather than order to find
		// parents, because a parent can appear after its children.
		builder.append(" ORDER BY t1.fmodifydate desc");
		Set<Integer> emptyFormNames=new HashSet<>(10);
		List<Map<String, Object>> list = DB.query(DBRoute.meta, builder, (
				 ResultSet rs) -> {
					List<Map<String, Object>> list1 = new ArrayList<>(10);
					int index=0;
					while(rs.next()) {
						Map<String, Object> map = new HashMap<>(20);
						map.put(PAGE_NUMBER,rs.getString(1));
						// Map keys mirror grid field names, so refreshEntryGrid copies values
						// across by the same keys.
						map.put(TYPE,getLayoutType(rs.getString(2)));
						map.put(TERMINAL,getTerminalByModelType(rs.getString(2)));
						// Issues a separate user query for every result row.
						map.put(MODIFIER,getUserNameById(rs.getString(3)));
						Timestamp timestamp = rs.getTimestamp(4);
						// The modification timestamp becomes a java.sql.Date and is formatted with
						// the current user's time settings.
						map.put(MOD_TIME, getLayoutDate(new Date(timestamp.getTime()), userId));
						map.put(FORMID,rs.getString(5));
						map.put(DEVTYPE,rs.getString(6));
						map.put(BIZAPPID,rs.getString(7));
						map.put(ISV,rs.getString(8));
						String name=rs.getString(9);
						if(StringUtils.isBlank(name)){
							name="";
							emptyFormNames.add(index);
						}
						index++;
						map.put(NAME,name);
						// pid and masterid are not grid columns; refreshEntryGrid uses them only
						// to link each row to its parent row.
						map.put("pid",rs.getString(10));
						map.put(MASTERID,rs.getString(11));
						list1.add(map);
					}
					return list1;
				});
		refreshEntryGrid(list,focusId);
	}

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    /**
     * Handles only Donothing operations from the operation column, acting on the first selected
     * row; copy and inherit share copyPage, which gets the key to tell them apart.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof Donothing){
            Donothing op = (Donothing)args.getSource();
            String key = op.getOperateKey();
            EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ENTITY);
            int[] rows = entryGrid.getEntryState().getSelectedRows();
            // When several rows are selected, only the first is acted on.
            int row = rows[0];
            DynamicObject data = this.getModel().getEntryRowEntity(ENTRY_ENTITY,row);
            switch (key) {
                case "preview": {
                	preview(data);
                    break;
                }
                case "delete": {
                	delete(data);
                    break;
                }
                case "copy" :
                case "inherit":{
				        copyPage(data,key);
                    break;
            }
            default:
                    break;
            }
        }
    }

    /**
     * Refuses extension layouts, then collects the source layout's name, number, app, model type
     * and development unit and opens the copy-layout dialog in copy or inherit mode.
     */
    private void copyPage(DynamicObject data,String type) {
	    Object id=data.get(FORMID);
        IDataEntityType metadataType = OrmUtils.getDataEntityType(DesignFormMeta.class);
	    DesignFormMeta formMeta=(DesignFormMeta)BusinessDataReader.read(id,metadataType,false);
	    	if("2".equals(formMeta.getDevType())) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("扩展表单不支持复制。", "PageLayoutPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}));
            return;
        }
	    
		// Metadata is read a second time as form metadata for the localized name and key passed to
		// the dialog.
		AbstractMetadata metadata = MetadataDao.readMeta(id.toString(), MetaCategory.Form);
		String bizAppId = metadata.getBizappId();
		String pageName = ((FormMetadata)metadata).getName().getLocaleValue();
		String pageNumber = ((FormMetadata)metadata).getKey();
		String modelType = metadata.getModelType();
		// 查询开发单元
		String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
		QFilter[] qFilters = {new QFilter("form", "=", id)};
		Map<Object, DynamicObject> mapUnit = BusinessDataServiceHelper.loadFromCache("bos_devportal_unitrelform","bizunit",
				qFilters);
		// Only the first value of the returned map is used as the development unit.
		DynamicObject unitInfo = new ArrayList<>(mapUnit.values()).get(0);
		String bizUnitId = unitInfo.getString("bizunit");
		
	    Boolean isCopy = StringUtils.equals("copy",type);
	    
	    FormShowParameter fsp=new FormShowParameter();
	    fsp.setCustomParam("optype",type);
	    fsp.getOpenStyle().setShowType(ShowType.Modal);
	    fsp.setFormId("bos_devpn_copylayout");
	    fsp.setCustomParam("pk",id);
	    // closedCallBack handles both action ids the same way, reporting the outcome and focusing
	    // the returned form id.
	    fsp.setCloseCallBack(new CloseCallBack(this, isCopy?"pageCopyCallBack":"pageInheritCallBack"));
	    String caption = isCopy?ResManager.loadKDString("复制布局","PageLayoutPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN ,new Object[]{}):ResManager.loadKDString("继承布局","PageLayoutPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN ,new Object[]{});
	    fsp.setCaption(caption);
	    fsp.setCustomParam("name",pageName);
	    fsp.setCustomParam("number",pageNumber);
	    fsp.setCustomParam("app",bizAppId);
	    fsp.setCustomParam("formid",id);
	    fsp.setCustomParam("modeltype",modelType);
	    fsp.setCustomParam("bizUnitId",bizUnitId);
	    fsp.setCustomParam("entityId",entityId);
	    this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    	// Returns early when a dialog closes with no data, except the default-page dialog;
    	// copyOrExtendCallBack has no case of its own, so when it returns data the grid is only
    	// reloaded.
    	if(event.getReturnData()==null && !StringUtils.equals(event.getActionId(),ACTIONID_DEFAULTPAGE)) {
    		return;
    	}
		String focusId = "";
        Map<String, Object> map = (Map<String, Object>) event.getReturnData();
        String message = "";
        switch ((event.getActionId())){
			case "newPageCallBack":
			case "pageInheritCallBack":
            case "pageCopyCallBack":
				message = (String) map.get("message");
				// The child form must return a Boolean "success" and a "message" in its map.
				if ((boolean) map.get("success")) {
					getView().showSuccessNotification(message);
					// Only successful new, copy and inherit results set a focus id; every other
					// path reloads with "" and selects nothing.
					focusId = map.get("formid") == null ? "" : map.get("formid").toString();
				} else {
					getView().showErrorNotification(message);
				}
				break;
            case "pageDeleteCallBack":
                // Acts only when the confirm dialog returns btn "ok"; the delete parameters come
                // from the page cache written by delete(), since the dialog returns only the
                // button.
                if (map != null && "ok".equals(map.get("btn"))) {
                    String formId = this.getPageCache().get("formId");
                    String bizUnitId = this.getPageCache().get("bizUnitId");
                    String collection = this.getPageCache().get("isCollection");
                    boolean isCollection = "true".equals(collection);
                    String bizAppId = this.getPageCache().get("bizAppId");
                    String type = this.getPageCache().get("type");
                    Map<String, Object> result = DevportalUtil.deletePage(formId, bizUnitId, isCollection, bizAppId, type, "PAGE_TYPE", "bos_formmeta");
                    message = (String) result.get("message");
                    if ((boolean) result.get("success")) {
                        getView().showSuccessNotification(message);
                    } else {
                        getView().showErrorNotification(message);
                    }
                }
                break;
			// This case still runs when the dialog returns null, because of the exception in the
			// early-return check above.
			case ACTIONID_DEFAULTPAGE:
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PageLayoutPlugin_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				break;
            default:
                break;
        }
        // Every handled callback ends with a reload, so the grid reflects creations and deletions
        // made in the child forms.
        initLayoutEntryEntity(focusId);
    }

	/**
	 * Checks in turn for production environment, missing metadata, the layout being edited,
	 * entity-generated layout, default layout, ownership, permission and resource references; any
	 * failed check shows a message and returns before the confirm dialog opens.
	 */
	private void delete(DynamicObject data) {
		if(EnvTypeHelper.isProductEnv()){
            getView().showErrorNotification(ResManager
                    .loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。",  "PageLayoutPlugin_10", BOS_DEVPORTAL_NEW_PLUGIN , new Object[]{}));
            return;
		}
        String formid = data.getString(FORMID);
        String formName = data.getString(NAME);
        QFilter[] qFilter = {new QFilter(ID, "=", formid)};
        Map<Object, DynamicObject> formMeta = BusinessDataServiceHelper.loadFromCache(
                "bos_formmeta","bizappid, modifierid, type, basedatafield.id", qFilter);
        // A null map or a missing entry means another user already deleted the layout.
        if (formMeta == null || formMeta.get(formid) == null) {
            getView().showTipNotification(ResManager
                    .loadKDString("当前布局可能已被其他用户删除，请刷新列表后重试。", "PageLayoutPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}));
			return;
		}
		String focusFormId = (String)this.getView().getFormShowParameter().getCustomParam("formId");
		// The layout whose id opened this list cannot be deleted from here.
		if(StringUtils.equals(focusFormId,formid)){
            getView().showTipNotification(ResManager
                    .loadKDString("当前布局正在编辑。",  "PageLayoutPlugin_11", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}));
			return;
		}
        DynamicObject dy = formMeta.get(formid);
        String bizAppId = dy.getString("bizappid");
        String entityId= dy.getString("basedatafield.id");//所属实体
		// A layout whose id equals its own basedatafield entity id, compared ignoring case, is the
		// one generated with the business object.
		if (StringUtils.equalsIgnoreCase(formid,entityId)) {
			showDeleteFailTips(ResManager
					.loadKDString("业务对象自动生成布局不允许删除。", "PageLayoutPlugin_12", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}));
			return;
		}
		if(checkDefaulLayout(formid)){
            showDeleteFailTips(ResManager
                    .loadKDString("默认布局不允许删除。", "PageLayoutPlugin_13", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}) );
			return;
		}
        long userId = dy.getLong("modifierid");//页面修改者
        String type = dy.getString("type");
        // 是否收藏
        QFilter q1 = new QFilter("bizapp", "=", bizAppId);
        QFilter q2 = new QFilter("user", "=", userId);
        QFilter q3 = new QFilter("bizpage", "=", formid);
        QFilter [] filters = {q1, q2, q3};
        boolean exists = QueryServiceHelper.exists("bos_devportal_shortcut", filters);
        String isCollection = exists ? "true" : "false";
		if( !AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)){
			getView().showTipNotification(DevportalUtil.getNoPermissionTip());
			return;
		}
		//删除资源权限校验
		boolean isHasPermisson = DevpPermissionUtils.hasBizPageViewPermission(getView().getFormShowParameter().getAppId(),"4715e1f1000000ac");
		if( !isHasPermisson ){
			getView().showMessage(ResManager
					.loadKDString("没有权限，请添加权限后再试。",  "PageLayoutPlugin_14", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}));
			return;
		}
		// checkDeleteResource receives the view, so it can show its own message; this method just
		// returns when it fails.
		boolean checkDeleteResource = AppUtils.checkDeleteResource(formid, bizAppId, this.getView(), "page","devportal");
		if (!checkDeleteResource) {
			return;
		}
		// 查询开发单元
		QFilter[] qFilters = {new QFilter("form", "=", formid)};
		DynamicObject mapUnit = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_unitrelform","bizunit",
				qFilters);
		// Stays null when no development unit relates to the form, and that null is what gets
		// cached.
		String bizUnitId=null;
		if(mapUnit != null) {
			bizUnitId= mapUnit.getString("bizunit");
		}
        // Source entries have the form "<formid>-<true|false>", e.g. "123-false", wrapped in a
        // one-element JSON array.
        String source = formid + "-" + isCollection;
        JSONArray pageArray = new JSONArray();
        pageArray.add(source);
		//缓存参数以备回调处理
		this.getPageCache().put("formId",formid);
		this.getPageCache().put("bizUnitId",bizUnitId);
		this.getPageCache().put("isCollection",isCollection);
		this.getPageCache().put("bizAppId",bizAppId);
		this.getPageCache().put("type",type);
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devportal_confirmdel");
		parameter.setCustomParam("message", String.format(ResManager
				.loadKDString("确定删除页面%s吗?", "PageLayoutPlugin_18", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}), formName));
        parameter.setCustomParam("source", pageArray.toJSONString());
		parameter.setCustomParam("type", "page");
		parameter.setCustomParam("bizAppId", bizAppId);
		// "bizAppId" carries the app id while "bizappid" carries the development unit id.
		parameter.setCustomParam("bizappid", bizUnitId);
		parameter.setCustomParam("jsessionid", "");
		parameter.setCloseCallBack(new CloseCallBack(this, "pageDeleteCallBack"));
		this.getView().showForm(parameter);
	}

	/**
	 * Returns true when this id resolves to the pcbill or pclist form number in the main entity's
	 * DefaultPageSetting JSON, and false when metadata, entitymeta or the setting is missing.
	 * Example: setting {"pcbill":"x_bill"} with getIdByNumber("x_bill") equal to id returns true.
	 */
	private boolean checkDefaulLayout(String id) {
		Map<String,Object> metaData=MetadataDao.loadDesignerMetadata(id);
		if(metaData==null)
			return false;
		Map<String,Object> entityMeta=( Map<String,Object>)metaData.get("entitymeta");
		if(entityMeta==null)
			return false;

		List<Map<String,Object>> entityItems=(List<Map<String,Object>>)entityMeta.get("Items");
		// Takes the first item of entitymeta's Items as the main entity.
		Map<String,Object> mainEntity=entityItems.get(0);
		String settingStr=(String)mainEntity.get("DefaultPageSetting");
		if(StringUtils.isBlank(settingStr)) {
			return false;
		}
		Map<String,Object> pageSetting=SerializationUtils.fromJsonString(settingStr,Map.class);
			String pcbillNumber=(String)pageSetting.get("pcbill");
			if(StringUtils.isNotBlank(pcbillNumber)) {
				String pcBillId=MetadataDao.getIdByNumber(pcbillNumber,MetaCategory.Form);
				if(StringUtils.equals(pcBillId,id)){
					return true;
				}
			}
			String pclistNumber=(String)pageSetting.get("pclist");
			if(StringUtils.isNotBlank(pclistNumber)) {
				String pclistId=MetadataDao.getIdByNumber(pclistNumber,MetaCategory.Form);
				if(StringUtils.equals(pclistId,id)){
					return true;
				}
			}
		return false;
	}
	
	/**
	 * Shows a modal tip with details hidden, used for deletion refusals that need more room than a
	 * notification.
	 */
	private void showDeleteFailTips(String message) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_delresourcetip");
		parameter.setCaption(ResManager.loadKDString("删除页面提示",  "PageLayoutPlugin_17", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}));
		parameter.setCustomParam("scenetype","devportal");
		parameter.setCustomParam("message", message);
		parameter.setCustomParam("hideDetails", true);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	/**
	 * Opens the preview-and-debug form with the five parameters it reads; dev type and model type
	 * come from bos_formmeta rather than from the grid row.
	 */
	private void preview(DynamicObject data) {
        String formid = data.getString(FORMID);
        QFilter[] qFilter = {new QFilter(ID, "=", formid)};
        Map<Object, DynamicObject> formMeta = BusinessDataServiceHelper.loadFromCache(
                "bos_formmeta", "type, modeltype", qFilter);
        String type = formMeta.get(formid).getString("type");
        String modelType = formMeta.get(formid).getString("modeltype");
	    Map<String, Object> map = new HashMap<>(5);//{"formnumber", "formname","devtype", "formid", "modeltype"}
	    map.put("formname", data.getString(NAME));//表单页面名称
	    map.put("formnumber", data.getString(PAGE_NUMBER));
	    map.put("devtype", type);
	    map.put("formid", formid);
	    map.put("modeltype", modelType);
	    FormShowParameter parameter = new FormShowParameter();
	    parameter.setFormId("bos_devp_pagepreview");
	    parameter.getOpenStyle().setShowType(ShowType.Modal);
	    parameter.setCustomParams(map);
	    parameter.setCaption(ResManager.loadKDString("预览与调试",  "PageLayoutPlugin_19", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}));
	    this.getView().showForm(parameter);
	}
	
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Copy, extend and inherit open the same picker and differ only by title and operation
        // type.
        switch (key) {
            case NEW_PAGE: {
                newPage();
                break;
            }
            case COPY_PAGE:{
				chooseCopyOrExtendLayout(ResManager.loadKDString("选择复制页面","PageLayoutPlugin_20", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}),"copy");
				break;
			}
            case EXTEND_PAGE:{
				chooseCopyOrExtendLayout(ResManager.loadKDString("选择扩展页面","PageLayoutPlugin_21", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}),"extend");
				break;
			}
            case INHERIT_PAGE:{
				chooseCopyOrExtendLayout(ResManager.loadKDString("选择继承页面","PageLayoutPlugin_22", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{}),"inherit");
				break;
			}
            case BTN_OK: {
				switchLayout();
                break;
            }
			case BTN_DEFAULT_LAYOUT:{
				showDefaultLayoutPage();
				break;
			}
            case "btncancel":
            case "vectorap":{
                this.getView().close();
                break;
            }
            case BTN_REFRESH :{
				initLayoutEntryEntity("");
				break;
			}
			default:
				break;
        }
    }

    /**
     * Opens the designer for a mobile layout (terminal "1") or returns the form id to the parent
     * for any other, then closes the form even when no row has focus (-1).
     */
    private void switchLayout() {
        EntryGrid grid = (EntryGrid) getView().getControl(ENTRY_ENTITY);
        int row = grid.getEntryState().getFocusRow();
        if (row >= 0) {	
			String formid = this.getModel().getValue(FORMID, row).toString();
			String teminal = this.getModel().getValue(TERMINAL,row).toString();
        	if (teminal.equals("1")) {
				GotoDesignerUtils.gotoDesigner(PageType.LayOut.getValue(), this.getView(), formid);
        	} else {
                getView().returnDataToParent(formid);
            }
		}
        getView().close();

    }

	/**
	 * Passes the entity's current DefaultPageSetting to the default-page dialog; the value is read
	 * from the root entity, cast to BillEntity.
	 */
	private void showDefaultLayoutPage(){
		String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
		EntityMetadata entityMetadata=(EntityMetadata)MetadataDao.readMeta(entityId,MetaCategory.Entity);
		BillEntity billEntity=(BillEntity)entityMetadata.getRootEntity();
		String defaultPageSetting=billEntity.getDefaultPageSetting();
		FormShowParameter showParameter=new FormShowParameter();
		showParameter.setFormId("ide_setdefaultpage");
		Map<String,Object> map=new HashMap<>(3);
		map.put("itemId",entityId);
		map.put("metaType","entitymeta");
		map.put("propertyName","DefaultPageSetting");
		map.put("value",defaultPageSetting);
		map.put("modelType",entityMetadata.getModelType());
		map.put("tag","mxfl_defaultLayout");
		showParameter.setCloseCallBack(new CloseCallBack(this,ACTIONID_DEFAULTPAGE));
		showParameter.setCustomParams(map);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * The picker's result comes back under copyOrExtendCallBack, which closedCallBack only answers
	 * with a reload.
	 */
	private void chooseCopyOrExtendLayout(String title,String logo){
		FormShowParameter showParameter=new FormShowParameter();
		showParameter.setFormId("bos_devpn_selectlayout");
		showParameter.setCustomParam("title",title);
		showParameter.setCustomParam("entityId",this.getView().getFormShowParameter().getCustomParam("entityId"));
		showParameter.setCustomParam("bizAppId",this.getView().getFormShowParameter().getCustomParam(BIZAPPID));
		showParameter.setCustomParam("operationType",logo);
		showParameter.setCloseCallBack(new CloseCallBack(this,"copyOrExtendCallBack"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Opens the layout-type picker, passing the entity's name and number as defaults and its first
	 * related development unit; newPageCallBack reports the result and focuses the new form.
	 */
	private void newPage() {
		String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
		AbstractMetadata metadata = MetadataDao.readMeta(entityId, MetaCategory.Entity);
		String bizAppId = metadata.getBizappId();
		String pageName = ((EntityMetadata)metadata).getName().getLocaleValue();
		String pageNumber = ((EntityMetadata)metadata).getKey();
		String modelType = metadata.getModelType();
		// 查询开发单元
		QFilter[] qFilters = {new QFilter("form", "=", entityId)};
		Map<Object, DynamicObject> mapUnit = BusinessDataServiceHelper.loadFromCache("bos_devportal_unitrelform","bizunit",
				qFilters);
		DynamicObject unitInfo = new ArrayList<>(mapUnit.values()).get(0);
		String bizUnitId = unitInfo.getString("bizunit");
		FormShowParameter showParameter=new FormShowParameter();
		showParameter.setFormId("bos_devpn_sellayouttype");
		showParameter.setCustomParam("entityId",entityId);
		showParameter.setCustomParam("bizAppId",bizAppId);
		showParameter.setCustomParam("pageName",pageName);
		showParameter.setCustomParam("pageNumber",pageNumber);
		showParameter.setCustomParam("modelType",modelType);
		showParameter.setCustomParam("bizUnitId",bizUnitId);
		showParameter.setCloseCallBack(new CloseCallBack(this,"newPageCallBack"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}
    
    /**
     * Loads a form's name by number from bos_formmeta and returns its string form.
     */
    private String getFormNameByNumber(String number) {
    	String formName = "";
    	QFilter[] filters = new QFilter[] { 
    			new QFilter("number", "=", number) };
    	DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "name", filters);
    	formName = dynamicObject.get("name").toString();
    	return formName;
    }

    /**
     * Returns the user's true name from t_SEC_User on the sys route, or "" when no user row
     * matches the id.
     */
    private String getUserNameById(String id) {
        SqlParameter[] params=new SqlParameter[1];
        params[0]=new SqlParameter(":fid",-5,id);
        String sql="select ftruename from t_SEC_User where fid =?";
        String name = DB.query(new DBRoute("sys"),sql,params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if(rs.next()){
                    return rs.getString(1);
                }
                return "";
            }
        });
        return name;
    }

    /**
     * Returns "2" for every model type, so every row's type column holds the same value.
     */
    private String getLayoutType(String type) {
    	return "2";
    }

    /**
     * Maps the three mobile model types to "1" and any other non-empty type to "0"; an empty type
     * gives "". Example: "MobileBillFormModel" gives "1", "BillFormModel" gives "0".
     */
    private String getTerminalByModelType(String modelType) {
    	
    	String terminal = "";
    	
    	if (modelType.isEmpty()) {
    		return terminal;
    	}
    	
    	if ("MobUserGuideFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)
    			|| "MobileFormModel".equals(modelType)) {
    		terminal = "1";
    	} else {
    		terminal = "0";
    	}
    	
    	return terminal;
    }
    
    private String getLayoutDate(Date date, Long userId) {
        return TimeServiceHelper.formatUserTime(date, userId);
    }
    
    /**
     * Clears and refills the grid in two passes: the first copies the fields and records each form
     * id's row index and the focus row, and the second sets each child's pid to the grid row id of
     * the row whose form id equals its masterid.
     */
    private void refreshEntryGrid(List<Map<String, Object>> formList,String focusId) {
        // 清空表格
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        int selectRow=-1;
        if (!formList.isEmpty()) {
			Map<String,Integer> formIdIndex=new HashMap<>(formList.size());
            // Rows are created in one batch so entryEntity index i lines up with formList index i.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, formList.size());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            for (int i = 0; i < formList.size(); i++) {
                Map<String, Object> val = formList.get(i);
                DynamicObject row = entryEntity.get(i);
                row.set(FORMID, val.get(FORMID));
                row.set(PAGE_NUMBER, val.get(PAGE_NUMBER));
                row.set(NAME, val.get(NAME));
                row.set(TYPE, val.get(TYPE));
                row.set(TERMINAL, val.get(TERMINAL));
                row.set(MODIFIER, val.get(MODIFIER));
                row.set(MOD_TIME, val.get(MOD_TIME));
                row.set(ISV, val.get(ISV));
                row.set(DEVTYPE,val.get(DEVTYPE));
                if(StringUtils.equals(String.valueOf(val.get(FORMID)),focusId)){
                    selectRow=i;
                }
				formIdIndex.put(val.get(FORMID).toString(),i);
			}
			// A second pass is needed because a parent row may come later in the list than its
			// child, so the index map must be complete first.
			for(int i=0;i<formList.size();i++) {
				Map<String, Object> val = formList.get(i);
				String pid=val.get(PID).toString();
				String masterId=val.get(MASTERID).toString();
				// Rows with a blank pid or masterid, or whose masterid is not listed, stay
				// top-level. Example: a row with masterid "A" whose parent sits at index 3 gets
				// pid set to row 3's id.
				if(StringUtils.isNotBlank(pid) && StringUtils.isNotBlank(masterId)) {
					Integer parentId=formIdIndex.get(masterId);
					if(parentId!=null) {
						DynamicObject row = entryEntity.get(parentId);
						if(row!=null) {
							Long parentRowNum=row.getLong("id");
							DynamicObject row2 = entryEntity.get(i);
							row2.set(PID,parentRowNum);
						}
					}
				}
			}
        }
        this.getView().updateView(ENTRY_ENTITY);
        // selectRow stays -1 when focusId matches no row; stored so afterBindData can select the
        // row again after data binding.
        this.getModel().putContextVariable("firstSelectRow",selectRow);
        EntryGrid entryGrid= (EntryGrid) getControl(ENTRY_ENTITY);
        entryGrid.selectRows(selectRow,true);
    }
    
    @Override
    public void afterBindData(EventObject e) {
    	Object row=this.getModel().getContextVariable("firstSelectRow");
    	if(row!=null) {
    		EntryGrid entryGrid= (EntryGrid) getControl(ENTRY_ENTITY);
    		entryGrid.selectRows((int)row,true);
    	}
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        // The link reads the row's "formid" field, which holds the layout's form id.
        String formId =(String) this.getModel().getValue(FORMID, rowIndex);
        // Opens the page designer for that form, passing "bos_devportal_bizpagelist" as the page
        // to return to.
        DevportalUtil.gotoNewPageDesinger(this.getView(),formId,"bos_devportal_bizpagelist");

    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Blank search text removes the LIKE filter on the next load, since initLayoutEntryEntity
        // adds it only for non-blank values.
        this.getPageCache().put(CACHE_SEARCHVALUE, searchEnterEvent.getText());
        initLayoutEntryEntity("");
    }
}
