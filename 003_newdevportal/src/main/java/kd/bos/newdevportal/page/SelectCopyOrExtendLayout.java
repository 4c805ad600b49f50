/*
 * Lists the forms that can be the source for copying, extending or inheriting a page, and opens
 * the next dialog for the chosen one. The entityId and operationType custom parameters drive the
 * list. getLayout reads the entity and its inheritance path from t_meta_formdesign, loads the
 * matching bos_formmeta records and trims them by operation, then refreshEntryGrid writes them
 * into the entry grid. The search box rebuilds the list through the same getLayout call with a
 * name/number filter. The next button checks the selected form's extend, inherit and
 * parallel-extension flags before opening bos_devpn_copylayout modally, and closedCallBack passes
 * any returned data up and closes this form.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 选择复制或扩展页面 插件
 */
public class SelectCopyOrExtendLayout extends AbstractFormPlugin implements SearchEnterListener, HyperLinkClickListener {
	
	//子页面列表IdentityInfo
	private static final String ID = "id";
	private static final String TYPE = "type";
	private static final String TERMINAL = "terminal";
	private static final String ENTITY_ID_INFO = "entityid";
	private static final String ENTITY_NAME = "entityname";
	private static final String ENTITY_NUMBER = "entitynumber";
	private static final String PAGE_ID = "pageid";
	private static final String PAGE_NAME = "pagename";
	private static final String PAGE_NUMBER = "pagenumber";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String BTN_NEXT = "next";
	private static final String SEARCH_AP = "searchap";
	private static final String ENTITY_ID = "entityId";
	private static final String BOS_FORM_META = "bos_formmeta";
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
		
	
	/**
	 * 注册监听事件
	 * @param e 事件对象
	 * @return void
	 */
	@Override
	public void registerListener(EventObject e) {	
		// Hyperlinks on the grid go to hyperLinkClick, the next button goes to click, and Enter in
		// the search box goes to search.
		EntryGrid entryGrid=this.getControl(ENTRY_ENTITY);
		entryGrid.addHyperClickListener(this);	
		addClickListeners(BTN_NEXT);
		Search search = this.getControl(SEARCH_AP);
		search.addEnterListener(this);	  	
	}

	@Override
	public void afterCreateNewData(EventObject e) {	
		// The title custom parameter is copied into the model's title field, and then the grid is
		// filled with the unfiltered list.
		String title = (String) this.getView().getFormShowParameter().getCustomParam("title");
		this.getModel().setValue("title", title);
		this.getLayout(null);
	}
	
    @Override
    public void click(EventObject evt) {
		String key = ((Button) evt.getSource()).getKey();
    	// Only the next button is handled. The caption is chosen from operationType, and any other
    	// value leaves the caption empty but still passes the value on to next.
    	if(key.equals(BTN_NEXT)) {		
    		String caption ="";
    		String logo = (String)this.getView().getFormShowParameter().getCustomParam("operationType");
    		if("copy".equals(logo)) {
    			caption = ResManager.loadKDString("复制页面","SelectCopyOrExtendLayout_0",BOS_DEVPORTAL_NEW_PLUGIN);
    		} else if ("extend".equals(logo)) {
    			caption = ResManager.loadKDString("扩展页面","SelectCopyOrExtendLayout_1",BOS_DEVPORTAL_NEW_PLUGIN);
    		}else if ("inherit".equals(logo)) {
    			caption = ResManager.loadKDString("继承页面","SelectCopyOrExtendLayout_2",BOS_DEVPORTAL_NEW_PLUGIN);
    		} 
    		this.next(caption,logo);
    	}
    }

	/**
     * 新建
     * @param caption 
     * @param logo
     * @return void
     */
    private void next(String caption,String logo) {
    	
    	EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
    	// Only the first selected row is used. With no selection the user gets a tip and nothing
    	// opens.
    	int[] rows = entryGrid.getEntryState().getSelectedRows();
    	if(rows.length < 1) {
    		this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "SelectCopyOrExtendLayout_3",BOS_DEVPORTAL_NEW_PLUGIN));
    		return;
    	}
    	int row = rows[0];
    	DynamicObject data = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
    	String name =data.getString(PAGE_NAME);
    	String fid =data.getString(PAGE_ID);
    	String number =data.getString(PAGE_NUMBER);
    	
    	// Only the isextended and isinherit flags are loaded from the cache. When no record is
    	// found, both checks below count as passed.
    	DynamicObject oriForm = BusinessDataServiceHelper.loadSingleFromCache(fid,BOS_FORM_META,"isextended,isinherit");
		boolean isExtended =oriForm ==null?true:oriForm.getBoolean("isextended");
		if(!isExtended) {
			this.getView().showTipNotification(ResManager.loadKDString("本页面不允许被扩展。", "SelectCopyOrExtendLayout_4",BOS_DEVPORTAL_NEW_PLUGIN));
			return;
		}
		// The inherit flag is checked for every operation, copy and extend included, not just for
		// inherit.
		boolean isInherit = oriForm ==null?true:oriForm.getBoolean("isinherit");
		if(!isInherit) {
			this.getView().showTipNotification(ResManager.loadKDString("本页面不允许被继承。", "SelectCopyOrExtendLayout_5",BOS_DEVPORTAL_NEW_PLUGIN));
			return;
		}
    	//判断是否拥有上级页面标识和可并行扩展页面标识
		String count = DevportalUtil.getParallelExtCountByIsv(fid, BOS_FORM_META, "parentid");
		// Any count other than "0" stops copy and extend, while inherit goes ahead whatever the
		// count.
		if(!"0".equals(count) && !"inherit".equals(logo)) {
			this.getView().showTipNotification(ResManager.loadKDString("该页面只允许扩展1次。", "SelectCopyOrExtendLayout_6",BOS_DEVPORTAL_NEW_PLUGIN));
			return;
		}   	
    	
    	// The child dialog gets the chosen form's id, name and number, plus the entityId and
    	// bizAppId passed into this form and the same operationType.
    	FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_devpn_copylayout");
		showParameter.setCustomParam("id", fid);
		showParameter.setCustomParam("name", name);
		showParameter.setCustomParam("number", number);
		showParameter.setCustomParam("entityId", this.getView().getFormShowParameter().getCustomParam(ENTITY_ID));
		showParameter.setCustomParam("bizAppId", this.getView().getFormShowParameter().getCustomParam("bizAppId"));
		showParameter.setCustomParam("operationType", logo);
		// When the dialog closes, closedCallBack receives it under the nextCloseCallBack action
		// id.
		showParameter.setCloseCallBack(new CloseCallBack(this, "nextCloseCallBack"));		
		showParameter.setCaption(caption);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);	
    	this.getView().showForm(showParameter);
	}

	
	
	
	/**
     * 搜索事件
     * @param event 事件对象
     * @return void
     */
	@Override
	public void search(SearchEnterEvent event) {
		Search search = (Search)event.getSource();
		if (StringUtils.equals(SEARCH_AP, search.getKey())) {
			String searchText = event.getText();
			this.doSearch(searchText);
		}
	}
	private void doSearch(String searchText) {			
		// 搜索条件
		QFilter numberOrNameFilter = null;
		// Empty search text leaves the filter null, so the full list is reloaded.
		if (!searchText.equals("")) {
			// 格式化匹配参数
			String formatSearchText = String.format("%s%s%s", "%", searchText, "%");
			numberOrNameFilter = new QFilter("name", "like", formatSearchText);
			numberOrNameFilter.or(new QFilter("number", "like", formatSearchText));
		}
		this.getLayout(numberOrNameFilter);
	}
	
	/**
     * 关闭回调
     * @param e 回调事件对象
     * @return void
     */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// If the child closes without return data, this form stays open so another row can be
		// picked.
		if ("nextCloseCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
			this.getView().returnDataToParent(e.getReturnData());
			this.getView().close();
		}
	}
	
	
	/**
	 * 刷新布局模板标识信息
	 * @param filter 过滤条件
	 * @return void
	 */
	private void getLayout(QFilter filter) {
		String entityId =(String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
		String operationType =(String) this.getView().getFormShowParameter().getCustomParam("operationType");
		QFilter f = null;
		// For inherit, records of type 2 are left out of the query.
		if("inherit".equals(operationType)) {
			//继承时排除类型为2的页面
			f =new QFilter("type","!=", "2");
		}
		
		//获取实体及其继承路径上的实体Id
		String sql = "select fid,finheritpath from t_meta_formdesign where fid = ?";
		// The result holds the entity's own id first, then each id from its comma-separated
		// inheritance path. An entity id with no matching row gives an empty list.
		List<String> idList = DB.query(DBRoute.meta, sql, new Object[]{entityId}, rs -> {List<String> ids = new ArrayList<>(10);
			if (rs.next()) {
				String id = rs.getString(1);
				ids.add(id);
				
				String inheritPath = rs.getString(2);
				if (StringUtils.isNotBlank(inheritPath)) {
					// For example, entity E1 with inheritance path "P1,P2" gives [E1, P1, P2].
					String[] split = inheritPath.split(",");
					ids.addAll(Arrays.asList(split));
				}
			}
			return ids;});	
		
		// Forms are kept when their basedatafield is one of those ids and their model is a base or
		// bill form. The search filter and the type filter are passed alongside.
		QFilter[] filter1 = {
				new QFilter("basedatafield.id", "in", idList),
				new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel")),
				filter,f
		};
		Map<Object, DynamicObject> bosFormMeta = BusinessDataServiceHelper.loadFromCache(BOS_FORM_META, "number,name,modeltype,basedatafield,type,parentid.id",filter1);
		// Extend and inherit both drop records whose key equals their own basedatafield id, except
		// the record for the current entity. Extend also drops any form that is the parent of a
		// type 2 record.
		if("extend".equals(operationType)) {
			//获取所有的扩展界面的上级界面Id
			List<String> parentids =bosFormMeta.entrySet().stream()
					.filter(r -> "2".equals(r.getValue().getString("type")))
					.map(s -> s.getValue().getString("parentid.id"))
					 .collect(Collectors.toList());
			//去除重复扩展的界面
			bosFormMeta = bosFormMeta.entrySet().stream()
					.filter(r -> {return !r.getKey().equals(r.getValue().getString("basedatafield.id")) || r.getKey().equals(entityId);})
					.collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));
			//去除已被扩展过的上级界面
			if(parentids.size()>0) {
				// For example, if record X has type 2 and parent P, then P leaves the list, while
				// X stays if it passed the previous filter.
				bosFormMeta = bosFormMeta.entrySet().stream()
						.filter(r -> !parentids.contains(r.getKey()) )
						.collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));
			}
		}else if("inherit".equals(operationType)) {
			//去除重复继承的界面
			bosFormMeta = bosFormMeta.entrySet().stream()
					.filter(r -> !r.getKey().equals(r.getValue().getString("basedatafield.id"))|| r.getKey().equals(entityId))
					.collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));
		}
		
		// The map's values become the grid rows in the map's iteration order.
		Collection<DynamicObject> values = bosFormMeta.values();
		List<DynamicObject> entityDataList = new ArrayList<>(values);
		this.refreshEntryGrid(entityDataList);

	}

	/**
	 * 初始化布局标识信息
	 * @param entityDataList 标识信息
	 * @return void
	 */
	private void refreshEntryGrid(List<DynamicObject> entityDataList) {	
		// Rows are rebuilt from scratch: old entries are deleted, new rows are written between
		// beginInit and endInit, and updateView then refreshes the grid.
		getModel().beginInit();
		getModel().deleteEntryData(ENTRY_ENTITY);
		// An empty list leaves the grid cleared.
		if(entityDataList.size()>0) {
    		getModel().batchCreateNewEntryRow(ENTRY_ENTITY, entityDataList.size());
    		
    		int i =0;
    		for (DynamicObject info : entityDataList) {
    			getModel().setValue(PAGE_NUMBER, info.getString("number"), i);
    			getModel().setValue(PAGE_NAME, info.getString("name"), i);
    			getModel().setValue(PAGE_ID, info.getString("id"), i);
    			// The type column always shows the form plus list label and the terminal column
    			// always shows PC, whatever the record holds.
    			getModel().setValue(TYPE, ResManager.loadKDString("表单+列表", "SelectCopyOrExtendLayout_7",BOS_DEVPORTAL_NEW_PLUGIN), i); 
    			getModel().setValue(TERMINAL, "PC", i);
    			// The entity columns come from the record's basedatafield reference, so each
    			// loaded record needs that reference set.
    			DynamicObject entityInfo =(DynamicObject)info.get("basedatafield");
    			getModel().setValue(ENTITY_NUMBER, entityInfo.getString("number"), i);
    			getModel().setValue(ENTITY_NAME, entityInfo.getString("name"), i);
    			getModel().setValue(ENTITY_ID_INFO, entityInfo.getString("id"), i);
    			i++;
			}

		}
		getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);
	}
	
	/**
     * 跳转表单/实体设计器
     * @param event 事件对象
     * @return void
     */
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName =event.getFieldName();
		int rowIndex =event.getRowIndex();
		String formId = "";
		// The page number link opens the page designer for the row's page id, and the entity
		// number link opens the entity designer for its entity id. Clicks on other fields do
		// nothing.
		if(fieldName.equals(PAGE_NUMBER)) {
			formId =(String) this.getModel().getValue(PAGE_ID, rowIndex);
			DevportalUtil.gotoNewPageDesinger(this.getView(),formId,"bos_devportal_bizpagelist");
		}else if(fieldName.equals(ENTITY_NUMBER)) {
			formId =(String) this.getModel().getValue(ENTITY_ID_INFO, rowIndex);
			DevportalUtil.gotoEntityDesigner(this.getView(),formId);
		} 

	}
	
}
